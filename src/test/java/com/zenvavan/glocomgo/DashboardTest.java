/*
 * Opens the dashboard for a logged-in user against the test server started before each test. It
 * checks that the call statistics and both switches are present, then turns call forwarding on
 * with a number. Finally it checks that the server's confirmation, and the dashboard rendered
 * again after it, still show that number and the switch on.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.telcoswitch.callswitchcommunicator6.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

/** The dashboard, as Alice opens it from the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class DashboardTest {

    @Before
    public void startServer() throws IOException {
        AppDriver.startServer();
    }

    @Test
    public void aForwardingNumberTheServerAcceptedIsShownBackInItsField() {
        Activity main = Screens.aliceLoggedIn();
        View dashboard = Screens.openFromDrawer(main, "Dashboard");
        // The other labels are only checked once "Total calls" shows, so the statistics have
        // arrived before the assertion below.
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(main).contains("Total calls"), 5000);
        List<String> texts = AppDriver.visibleTexts(main);
        // Passing the whole list as the message prints every visible text when a label is missing.
        assertTrue(texts.toString(), texts.contains("Answered calls") && texts.contains("Devices"));
        SwitchCompat forwarding = dashboard.findViewById(R.id.activity_self_care_call_forwarding_switch);
        assertTrue(forwarding.isEnabled());
        assertTrue(dashboard.findViewById(R.id.activity_self_care_caller_id_switch).isEnabled());

        forwarding.performClick();
        // Any toast counts here as the sign that the switch's request has been answered; its text
        // is not checked.
        AppDriver.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        EditText number = dashboard.findViewById(R.id.activity_self_care_call_forwarding_number);
        assertTrue(number.isShown());
        number.setText("15557770100");
        // Clearing the toasts means the wait below can only succeed on the update's own toast, not
        // on one left over from the switch.
        ShadowToast.reset();
        dashboard.findViewById(R.id.activity_self_care_call_forwarding_update).performClick();
        assertTrue(AppDriver.idleUntil(() -> "Settings updated".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The server's forwarding event follows its answer and renders the dashboard again.
        AppDriver.idleUntil(() -> false, 1000);
        assertTrue(AppDriver.visibleTexts(main).contains("Call forwarding is on"));
        // The field keeps the same digits that were typed, even after the dashboard is rendered
        // again.
        assertEquals("15557770100", number.getText().toString());
        assertTrue(forwarding.isChecked());
    }
}
