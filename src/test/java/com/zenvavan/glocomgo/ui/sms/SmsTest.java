/*
 * Drives the SMS screens end to end against a local server. Setup starts the server, calls
 * acknowledgeSms through a short-lived client logged in as Alice, logs her in, opens the SMS list,
 * has Bob's client send to her number and opens the listed conversation. The fields are set in the
 * order bob, main, conversation, and every test uses them. Each test acts in that conversation,
 * and send waits until Bob's client holds an event_sms_received message. closeBob closes Bob's
 * connection after each test.
 */
package com.zenvavan.glocomgo.ui.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.AppDriver;
import com.zenvavan.glocomgo.ServerClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * SMS as Alice reaches it (drawer, SMS), with Bob's client writing to her SMS number: his message
 * lists their conversation, and what she sends from it reaches him through the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    private ServerClient bob;
    private Activity main;
    private Activity conversation;

    @Before
    public void openBobsConversation() throws Exception {
        AppDriver.startServer();
        // The separate client is closed by try-with-resources before the app itself logs in as
        // Alice.
        try (ServerClient earlierRuns = new ServerClient("alice@example.test", "alice-pass")) {
            earlierRuns.acknowledgeSms();
        }
        main = AppDriver.logInFromLauncher("alice@example.test", "alice-pass");
        AppDriver.openDrawerItem(main, "SMS");
        bob = new ServerClient("bob@example.test", "bob-pass");
        // Bob's client writes the raw cmd_send_sms command, and the list must show its text within
        // ten seconds.
        bob.send("{\"action\":\"cmd_send_sms\",\"to\":\"12025550100\",\"message\":\"Lunch today?\",\"type\":\"SMS\",\"glocom_id\":1}");
        assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(main).contains("Lunch today?"), 10000));
        ((RecyclerView) main.findViewById(R.id.smsListRecyclerView)).getChildAt(0).performClick();
        // awaitActivity gives null if SmsActivity has not started within five seconds, which the
        // next assertion turns into a setup failure.
        conversation = AppDriver.awaitActivity(SmsActivity.class, 5000);
        assertNotNull(conversation);
    }

    @After
    public void closeBob() throws Exception {
        // Null when setup failed before Bob's client was made.
        if (bob != null) {
            bob.close();
        }
    }

    /** Types the text, presses send, and returns the SMS as Bob receives it. */
    private JsonObject send(String text) {
        ((EditText) conversation.findViewById(R.id.smsScreenEditText)).setText(text);
        conversation.findViewById(R.id.smsScreenSendButton).performClick();
        // Polls for up to ten seconds, then looks the event up again to return it.
        assertTrue(AppDriver.idleUntil(() -> bob.find("event_sms_received") != null, 10000));
        return bob.find("event_sms_received");
    }

    @Test
    public void aReplyFromTheListedConversationReachesTheSender() {
        JsonObject sms = send("See you at noon");
        assertEquals("See you at noon", sms.get("message").getAsString());
        // Bob sees the reply coming from the number he wrote to.
        assertEquals("12025550100", sms.get("from").getAsString());
    }

    @Test
    public void aPickedImageGoesAsMmsWithItsUploadedFile() throws Exception {
        conversation.findViewById(R.id.fab_view_chat_share_menu).performClick();
        conversation.findViewById(R.id.fab_view_chat_share_files).performClick();
        // Grants the permissions asked for before the document picker is started.
        AppDriver.allowPermissions(conversation);
        // The picker started for a result; its intent is needed to route the answer back to the
        // activity.
        ShadowActivity.IntentForResult documentPicker = shadowOf(conversation).getNextStartedActivityForResult();
        File photo = new File(conversation.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A content URI under the app's .provider authority, in the form a picker answers with,
        // rather than a file path.
        Uri picked = FileProvider.getUriForFile(conversation, conversation.getPackageName() + ".provider", photo);
        shadowOf(conversation).receiveResult(documentPicker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        RecyclerView files = conversation.findViewById(R.id.smsActivitySmsBoxMMSItemsRecyclerView);
        // One attachment row appears once the picked file is handled.
        assertTrue(AppDriver.idleUntil(() -> files.getChildCount() == 1, 5000));

        JsonObject mms = send("Here it is");
        assertEquals("MMS", mms.get("message_type").getAsString());
        assertEquals("photo.png", mms.getAsJsonArray("files").get(0).getAsJsonObject().get("name").getAsString());
        // The size Bob receives must equal the PNG's length on disk.
        assertEquals(photo.length(), mms.getAsJsonArray("files").get(0).getAsJsonObject().get("size").getAsLong());
    }

    /** With push notifications switched off, the SMS list says so in its banner. */
    @Test
    public void theSmsListShowsTheConnectionBanner() {
        // Closes the conversation and idles for 300 ms, since the condition never holds, before
        // the preference changes.
        conversation.finish();
        AppDriver.idleUntil(() -> false, 300);
        // apply updates the in-memory preferences at once, so the reopened list reads the new
        // value.
        App.getInstance().preferences.edit().putBoolean("PUSH_NOTIFICATIONS_ENABLED", false).apply();
        AppDriver.openDrawerItem(main, "SMS");
        assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(main).contains("Push notifications are off"), 5000));
    }
}
