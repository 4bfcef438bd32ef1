/*
 * Logs in from the launcher and connects a second account through ServerClient. It then picks
 * status position 1 with a message in the presence dialog opened from the drawer. The test passes
 * when the drawer header shows the message and the second client has received a line containing
 * it, whose info object holds 100 under ex and 1 under sc.
 */
package com.zenvavan.glocomgo.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.AppDriver;
import com.zenvavan.glocomgo.ServerClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Presence as Alice sets it (drawer, Presence): the status and message she picks reach the others
 * (Bob's client) and show in her drawer header.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    @Test
    public void aChosenStatusWithMessageIsSentAndShown() throws Exception {
        AppDriver.startServer();
        Activity main = AppDriver.logInFromLauncher("alice@example.test", "alice-pass");
        // The second client is closed by try-with-resources even when an assertion fails.
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            AppDriver.openDrawerItem(main, "Presence");
            // The dialog fragment is found by its tag; the wait covers the drawer item showing it
            // on a later looper turn.
            AppDriver.idleUntil(() -> ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("fragment_edit_presence") != null, 3000);
            AlertDialog dialog = (AlertDialog) ((DialogFragment) ((FragmentActivity) main).getSupportFragmentManager()
                    .findFragmentByTag("fragment_edit_presence")).getDialog();
            ((Spinner) dialog.findViewById(R.id.spinner_status)).setSelection(1);
            ((EditText) dialog.findViewById(R.id.edit_text_presence_msg)).setText("In a meeting");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            TextView header = main.findViewById(R.id.textview_my_presence);
            // The header and the other client must both show the message within 10 seconds.
            assertTrue(AppDriver.idleUntil(() -> header.getText().toString().equals("In a meeting")
                    && bob.received.stream().anyMatch(line -> line.toString().contains("In a meeting")), 10000));
            // Takes the first received line with the message; get() cannot fail here because the
            // wait above has already seen such a line.
            JsonObject alice = bob.received.stream().filter(line -> line.toString().contains("In a meeting")).findFirst().get()
                    .getAsJsonObject("info");
            assertEquals("100", alice.get("ex").getAsString());
            // Spinner position 1, chosen above, is expected back as 1.
            assertEquals(1, alice.get("sc").getAsInt());
        }
    }
}
