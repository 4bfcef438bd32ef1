package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.TransferActivity;
import com.zenvavan.glocomgo.ui.phone.call.transfer.SupervisedCallTransferActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The call screens as Bob uses them, with Carol's phone (SipPhone) and outside numbers on the
 * stand-in server: a ringing call rejected, declined or answered from its notification, a waiting
 * call and the active calls list, recording, supervised transfer; and as Alice uses them, the
 * callback dialog (to her mobile number) and the dialpad's contact. An incoming call answered on
 * its screen and switch device are PhoneSystemTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    @Before
    public void startServer() throws IOException {
        AppDriver.startServer();
    }

    /** Alice logged in, the app's permissions allowed, her phone registered, on the dialpad. */
    private static Activity alice() {
        return onDialpad("alice@example.test", "alice-pass");
    }

    /**
     * Bob, on the dialpad: the calls of the call screens' tests are his, so that Alice's history,
     * which the recents tests read, keeps its rows.
     */
    private static Activity bob() {
        return onDialpad("bob@example.test", "bob-pass");
    }

    private static Activity onDialpad(String email, String password) {
        Activity main = AppDriver.logInFromLauncher(email, password);
        AppDriver.allowPermissions(main);
        assertTrue(AppDriver.idleUntil(() -> App.getInstance().connectionStatus.isPwReady() && App.getInstance().connectionStatus.isSipConnected(), 10000));
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).select();
        return main;
    }

    /**
     * The user calls the number from the dialpad and the phone answers (no phone: an outside
     * number, which the server answers): the call's screen.
     */
    private static Activity call(Activity main, String number, SipPhone phone) throws Exception {
        ((EditText) main.findViewById(R.id.view_dialpad_number)).setText(number);
        main.findViewById(R.id.view_dialpad_call).performClick();
        Activity ongoing = AppDriver.awaitActivity(OngoingCallActivity.class, 3000);
        if (phone != null) {
            phone.send("STATUS", phone.await(m -> m.startsWith("INVITE")).split("\t")[1], "200", "OK");
        }
        assertTrue(AppDriver.idleUntil(() -> ongoing.findViewById(R.id.fragment_ongoing_call_options).isEnabled(), 5000));
        return ongoing;
    }

    private static boolean shows(Activity activity, String text) {
        return AppDriver.idleUntil(() -> AppDriver.visibleTexts(activity).contains(text), 5000);
    }

    /** Taps the action of the ringing call's notification with that title; the system delivers it. */
    private static void tapNotificationAction(String title) throws PendingIntent.CanceledException {
        AppDriver.idleUntil(() -> false, 300);
        NotificationManager notifications = App.getInstance().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
                if (title.contentEquals(notification.actions[i].title)) {
                    notification.actions[i].actionIntent.send();
                    AppDriver.idleUntil(() -> false, 300);
                    return;
                }
            }
        }
        throw new AssertionError("no notification action " + title);
    }

    @Test
    public void aRingingCallIsRejectedOnItsScreenAndDeclinedOrAnsweredFromItsNotification() throws Exception {
        bob();
        try (SipPhone carol = new SipPhone("102", "sip-secret-102")) {
            carol.send("INVITE", "carol-1", "sip:101@127.0.0.1");
            Activity incoming = AppDriver.awaitActivity(IncomingCallActivity.class, 5000);
            assertTrue(shows(incoming, "Carol Clark"));
            incoming.findViewById(R.id.activity_incoming_call_reject).performClick();
            carol.await(m -> m.equals("STATUS\tcarol-1\t603\tDecline"));
            assertTrue(AppDriver.idleUntil(incoming::isDestroyed, 3000));

            carol.send("INVITE", "carol-2", "sip:101@127.0.0.1");
            assertNotNull(AppDriver.awaitActivity(IncomingCallActivity.class, 5000));
            tapNotificationAction("Decline");
            carol.await(m -> m.equals("STATUS\tcarol-2\t603\tDecline"));

            carol.send("INVITE", "carol-3", "sip:101@127.0.0.1");
            assertNotNull(AppDriver.awaitActivity(IncomingCallActivity.class, 5000));
            tapNotificationAction("Answer");
            Activity ongoing = AppDriver.awaitActivity(OngoingCallActivity.class, 3000);
            carol.await(m -> m.equals("STATUS\tcarol-3\t200\tOK"));
            assertTrue(shows(ongoing, "Carol Clark"));
        }
    }

    /** Carol calls Bob while he is in a call, and he answers her on the incoming call's screen. */
    private static Activity answerCarolWaiting(SipPhone carol) throws Exception {
        carol.send("INVITE", "carol-call", "sip:101@127.0.0.1");
        Activity incoming = AppDriver.awaitActivity(IncomingCallActivity.class, 5000);
        assertTrue(shows(incoming, "Carol Clark"));
        incoming.findViewById(R.id.activity_incoming_call_answer).performClick();
        Activity withCarol = AppDriver.awaitActivity(OngoingCallActivity.class, 3000);
        carol.await(m -> m.equals("STATUS\tcarol-call\t200\tOK"));
        assertTrue(shows(withCarol, "Carol Clark"));
        return withCarol;
    }

    @Test
    public void aWaitingCallIsAnsweredAndTheActiveCallsListSwapsBackToTheHeldOne() throws Exception {
        Activity main = bob();
        try (SipPhone carol = new SipPhone("102", "sip-secret-102")) {
            call(main, "5551234", null);
            Activity withCarol = answerCarolWaiting(carol);

            withCarol.invalidateOptionsMenu();
            AppDriver.idleUntil(() -> false, 300);
            Toolbar toolbar = withCarol.findViewById(R.id.activity_module_toolbar);
            assertTrue(toolbar.getMenu().findItem(R.id.activity_ongoing_call_active_calls).isVisible());
            toolbar.getMenu().performIdentifierAction(R.id.activity_ongoing_call_active_calls, 0);
            assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000));
            RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.fragment_active_calls_recycler);
            assertTrue(AppDriver.idleUntil(() -> rows.getChildCount() == 2, 3000));
            assertTrue(AppDriver.visibleTexts(withCarol).containsAll(Arrays.asList("5551234", "On hold", "Carol Clark")));

            Screens.rowWith(rows, "5551234").performClick();
            Activity withOutside = AppDriver.awaitActivity(OngoingCallActivity.class, 3000);
            assertTrue(shows(withOutside, "5551234"));
        }
    }

    @Test
    public void aCallRecordingIsStartedPausedAndStoppedOnTheServer() throws Exception {
        Activity main = bob();
        try (SipPhone carol = new SipPhone("102", "sip-secret-102");
             ServerClient desk = new ServerClient("bob@example.test", "bob-pass")) {
            Activity ongoing = call(main, "102", carol);
            View recording = ongoing.findViewById(R.id.callRecordingMotionLayout);
            assertFalse(recording.isShown());
            // Frames come at the display's pace as time passes, not at once: the recording mark
            // blinks for as long as it shows.
            ShadowChoreographer.setPaused(true);
            // Recording is offered once the server has listed the account's services after login.
            assertTrue(AppDriver.idleUntil(() -> PbxwareConfig.getInstance(main).isServiceEnabled("inst_rec"), 5000));

            ongoing.findViewById(R.id.fragment_ongoing_call_options).performClick();
            Screens.choose("Record call");
            assertEquals(1, recordingState(desk, 1));
            assertTrue(AppDriver.idleUntil(recording::isShown, 3000));

            ongoing.findViewById(R.id.callRecordingExpandButton).performClick();
            ongoing.findViewById(R.id.callRecordingPauseResumeButton).performClick();
            assertEquals(2, recordingState(desk, 2));
            ongoing.findViewById(R.id.callRecordingStopButton).performClick();
            assertEquals(0, recordingState(desk, 0));
            assertTrue(AppDriver.idleUntil(() -> !recording.isShown(), 3000));
        }
    }

    /** The recording state that Bob's other client hears of, waiting for the expected one. */
    private static int recordingState(ServerClient client, int expected) {
        int[] state = {-1};
        AppDriver.idleUntil(() -> {
            for (JsonObject line : client.received) {
                if (line.has("event") && line.get("event").getAsString().equals("event_call_record_status")) {
                    state[0] = line.get("state").getAsInt();
                }
            }
            return state[0] == expected;
        }, 5000);
        return state[0];
    }

    /**
     * Transfers Bob's call with an outside number to Carol with a supervised transfer, cancelled first, then finished. The
     * SIP stack reports the transfer call's end before the screen has left, as a device takes
     * longer to close a screen than the stack to report.
     */
    @Test
    public void aSupervisedTransferCancelledOrFinishedShowsNoErrorDialog() throws Exception {
        Activity main = bob();
        try (SipPhone carol = new SipPhone("102", "sip-secret-102")) {
            Activity ongoing = call(main, "5551234", null);
            for (int viewId : new int[]{R.id.activity_supervised_call_transfer_cancel, R.id.activity_supervised_call_transfer_finish}) {
                ongoing.findViewById(R.id.fragment_ongoing_call_options).performClick();
                Screens.choose("Transfer call");
                Activity transfer = AppDriver.awaitActivity(TransferActivity.class, 3000);
                ((EditText) transfer.findViewById(R.id.activity_transfer_number)).setText("102");
                transfer.findViewById(R.id.activity_transfer_supervised).performClick();
                Activity supervised = AppDriver.awaitActivity(SupervisedCallTransferActivity.class, 3000);
                carol.send("STATUS", carol.await(m -> m.startsWith("INVITE")).split("\t")[1], "200", "OK");
                assertTrue(shows(supervised, "Connected"));

                supervised.findViewById(viewId).performClick();
                Thread.sleep(300);
                AppDriver.idleUntil(() -> false, 1000);
                assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
                transfer.finish();
                AppDriver.idleUntil(() -> false, 300);
            }
            // Finished: the outside caller and Carol talk on, and Bob's call screen has closed.
            assertTrue(AppDriver.idleUntil(ongoing::isDestroyed, 3000));
        }
    }

    /**
     * The transfer screen, left open for Bob's outside call, comes back to the front for Carol's
     * call that he answered meanwhile: it transfers Carol's call to another outside number.
     */
    @Test
    public void theTransferScreenBroughtBackForAnotherCallTransfersThatCall() throws Exception {
        Activity main = bob();
        try (SipPhone carol = new SipPhone("102", "sip-secret-102")) {
            Activity ongoing = call(main, "5551234", null);
            ongoing.findViewById(R.id.fragment_ongoing_call_options).performClick();
            Screens.choose("Transfer call");
            assertNotNull(AppDriver.awaitActivity(TransferActivity.class, 3000));
            Activity withCarol = answerCarolWaiting(carol);

            withCarol.findViewById(R.id.fragment_ongoing_call_options).performClick();
            Screens.choose("Transfer call");
            Activity transfer = AppDriver.awaitActivity(TransferActivity.class, 3000);
            ((EditText) transfer.findViewById(R.id.activity_transfer_number)).setText("5559876");
            transfer.findViewById(R.id.activity_transfer_direct).performClick();
            AppDriver.idleUntil(() -> false, 500);
            // Carol, put through to the outside number, hears it ring.
            carol.await(m -> m.equals("STATUS\tcarol-call\t180\tRinging"));
        }
    }

    @Test
    public void theCallbackDialogAsksForACallbackNumberUntilOneIsChosenThenCallsBack() throws Exception {
        Activity main = alice();
        try (SipPhone bob = new SipPhone("101", "sip-secret-101")) {
            ((EditText) main.findViewById(R.id.view_dialpad_number)).setText("101");
            main.findViewById(R.id.view_dialpad_call).performLongClick();
            assertTrue(shows(main, "Set up your callback number first."));
            assertFalse(AppDriver.visibleTexts(main).contains("Confirm"));
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

            Activity settings = AppDriver.awaitActivity(CountryAndPhoneActivity.class, 3000);
            assertTrue(shows(settings, "Alice mobile"));
            Screens.rowWith(settings.findViewById(R.id.numbersRecyclerView), "Alice mobile").performClick();
            AppDriver.idleUntil(() -> false, 300);
            settings.finish();

            main.findViewById(R.id.view_dialpad_call).performLongClick();
            assertTrue(shows(main, "Use callback to make call: +1 555-777-0100"));
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            assertNotNull(AppDriver.awaitActivity(OngoingCallActivity.class, 3000));
            // The server rings Alice's mobile (the outside world answers), then Bob.
            bob.await(m -> m.startsWith("INVITE"));
        }
    }

    @Test
    public void typingANumberShowsItsContactOrOffersToAddIt() throws Exception {
        Activity main = alice();
        ArrayList<ContentProviderOperation> bob = new ArrayList<>();
        bob.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
        bob.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, "Bob Brown").build());
        bob.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, "101").build());
        main.getContentResolver().applyBatch(ContactsContract.AUTHORITY, bob);

        for (int key : new int[]{R.id.dialer_1, R.id.dialer_0, R.id.dialer_1}) {
            main.findViewById(key).performClick();
        }
        assertTrue(shows(main, "Bob Brown"));
        main.findViewById(R.id.dialer_5).performClick();
        assertTrue(shows(main, "Add number"));
        main.findViewById(R.id.view_dialpad_del).performLongClick();
        assertTrue(AppDriver.idleUntil(() -> !AppDriver.visibleTexts(main).contains("Add number"), 3000));
    }
}
