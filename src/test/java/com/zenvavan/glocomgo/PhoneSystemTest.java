/*
 * Drives Alice's logged-in app against the test server and a second SIP line opened through
 * SipPhone. One test covers a call from extension 101 that she answers; the other moves her
 * outgoing call onto another phone registered as her own extension 100. Each test starts the
 * server, logs Alice in through alice, then exchanges tab-separated lines with the SipPhone while
 * AppDriver.idleUntil runs the app until a condition holds. answeredCall links the app's SIP call
 * list to callsManager, and tapMenuItem with find works the dialogs that the ongoing-call options
 * open.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuItem;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app with the phone system's stand-ins joined: Alice's app, and another client on the
 * stand-in server (SipPhone): calls that ring through the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSystemTest {

    /**
     * Runs before every test, so the login in alice and each SipPhone line have a server to
     * connect to.
     */
    @Before
    public void startServer() throws Exception {
        AppDriver.startServer();
    }

    /** Alice logged in: init done, her app's phone registered. */
    private static Activity alice() {
        AppDriver.launch();
        // The login screen has to be up within a second of launch; the server is given as the
        // loopback address, which is also where SipPhone connects.
        AppDriver.logIn(AppDriver.awaitActivity(LoginActivity.class, 1000), "alice@example.test", "alice-pass", "127.0.0.1");
        Activity main = AppDriver.awaitActivity(MainActivity.class, 30000);
        // Both the server session and SIP registration must be up before a test goes on, since the
        // calls that follow travel over SIP and answeredCall reads pwService.
        assertTrue(AppDriver.idleUntil(() -> App.getInstance().connectionStatus.isPwReady() && App.getInstance().connectionStatus.isSipConnected(), 10000));
        return main;
    }

    /** Taps the row of the dialog on top whose title is given. */
    private static void tapMenuItem(String title) {
        // The latest showing dialog is taken as the one on top, so two taps in a row each act on
        // the dialog that the previous tap opened.
        assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof ContextMenuItem && title.equals(((ContextMenuItem) list.getItemAtPosition(i)).getTitle())) {
                // performItemClick gets the child view, which is indexed from the first visible
                // row: for item 3 with row 1 first visible, child 2 is passed.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // Reached only when no ContextMenuItem row has exactly this title, so a renamed item fails
        // here instead of tapping a wrong row.
        throw new AssertionError("no item " + title);
    }

    /**
     * Depth-first search that returns the view itself if it matches, otherwise the first match
     * among its descendants in child order, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The server's call for the app's answered SIP call, or null. */
    private static Call answeredCall() {
        try {
            for (CallInfo call : App.getInstance().pwService.getCalls()) {
                // Only the first call whose invite state equals 5 is used; its SIP call id is then
                // looked up in callsManager, and that lookup may itself give null.
                if (call.getInvState() == 5) {
                    return App.getInstance().callsManager.findCallBySipId(call.getCallId());
                }
            }
        } catch (PjSipException e) {
            // Wrapped as an unchecked error because a checked exception cannot leave the idleUntil
            // lambdas that call this method.
            throw new AssertionError(e);
        }
        return null;
    }

    @Test
    public void aCallFromAnotherClientRingsOnTheIncomingScreenAndIsAnswered() throws Exception {
        alice();
        // Bob registers as 101 before sending the INVITE; the INVITE's fields are the call id
        // bob-call and Alice's extension 100 at the server.
        try (SipPhone bob = new SipPhone("101", "sip-secret-101")) {
            bob.send("INVITE", "bob-call", "sip:100@127.0.0.1");
            Activity incoming = AppDriver.awaitActivity(IncomingCallActivity.class, 10000);
            assertNotNull(incoming);
            // The caller's name is polled for up to three seconds rather than read once when the
            // screen opens.
            assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(incoming).contains("Bob Brown"), 3000));

            incoming.findViewById(R.id.activity_incoming_call_answer).performClick();
            // Answering has to reach Bob's side as a 200 status for bob-call; SipPhone.await drops
            // other lines and fails after ten seconds.
            bob.await(m -> m.equals("STATUS\tbob-call\t200\tOK"));
            assertNotNull(AppDriver.awaitActivity(OngoingCallActivity.class, 3000));
        }
    }

    @Test
    public void switchDeviceRingsTheUsersOtherPhoneWithTheCallOfTheServer() throws Exception {
        // The deskphone registers as Alice's own extension 100, so it acts as her other device.
        Activity main = alice();
        try (SipPhone deskphone = new SipPhone("100", "sip-secret-100")) {
            ((EditText) main.findViewById(R.id.view_dialpad_number)).setText("12025550199");
            main.findViewById(R.id.view_dialpad_call).performClick();
            Activity ongoing = AppDriver.awaitActivity(OngoingCallActivity.class, 3000);
            // Answered by the outside world, and known to the app as the server's call.
            assertTrue(AppDriver.idleUntil(() -> answeredCall() != null, 5000));
            // The uid is kept because after the switch the call leaves callsManager, and
            // findCallByUid returning null is the sign that the move finished.
            String uid = answeredCall().getUid();

            ongoing.findViewById(R.id.fragment_ongoing_call_options).performClick();
            // Two taps in order: the first opens a further dialog, and the second picks an option
            // from that dialog.
            tapMenuItem("Switch device");
            tapMenuItem("Ring all my devices");
            // The server finds the call by its id and rings Alice's deskphone with its far party.
            String[] invite = deskphone.await(m -> m.startsWith("INVITE")).split("\t");
            assertTrue(invite[2].contains("sip:12025550199@"));
            deskphone.send("STATUS", invite[1], "200", "OK");
            assertTrue(AppDriver.idleUntil(() -> App.getInstance().callsManager.findCallByUid(uid) == null, 5000));
            // The ongoing-call screen has to close once the call has moved away.
            assertTrue(AppDriver.idleUntil(ongoing::isFinishing, 5000));
        }
    }
}
