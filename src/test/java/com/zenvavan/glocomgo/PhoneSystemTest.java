package com.zenvavan.glocomgo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.ui.chat.ChatActivity;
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
 * stand-in server (ServerClient, SipPhone): calls that ring through the server, and a chat change that the
 * server confirms to the user who made it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSystemTest {

    @Before
    public void startServer() throws Exception {
        AppDriver.startServer();
    }

    /** Alice logged in: init done, her app's phone registered. */
    private static Activity alice() {
        AppDriver.launch();
        AppDriver.logIn(AppDriver.awaitActivity(LoginActivity.class, 1000), "alice@example.test", "alice-pass", "127.0.0.1");
        Activity main = AppDriver.awaitActivity(MainActivity.class, 30000);
        assertTrue(AppDriver.idleUntil(() -> App.getInstance().connectionStatus.isPwReady() && App.getInstance().connectionStatus.isSipConnected(), 10000));
        return main;
    }

    /** Taps the row of the dialog on top whose title is given. */
    private static void tapMenuItem(String title) {
        assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof ContextMenuItem && title.equals(((ContextMenuItem) list.getItemAtPosition(i)).getTitle())) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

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
                if (call.getInvState() == 5) {
                    return App.getInstance().callsManager.findCallBySipId(call.getCallId());
                }
            }
        } catch (PjSipException e) {
            throw new AssertionError(e);
        }
        return null;
    }

    @Test
    public void aCallFromAnotherClientRingsOnTheIncomingScreenAndIsAnswered() throws Exception {
        alice();
        try (SipPhone bob = new SipPhone("101", "sip-secret-101")) {
            bob.send("INVITE", "bob-call", "sip:100@127.0.0.1");
            Activity incoming = AppDriver.awaitActivity(IncomingCallActivity.class, 10000);
            assertNotNull(incoming);
            assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(incoming).contains("Bob Brown"), 3000));

            incoming.findViewById(R.id.activity_incoming_call_answer).performClick();
            bob.await(m -> m.equals("STATUS\tbob-call\t200\tOK"));
            assertNotNull(AppDriver.awaitActivity(OngoingCallActivity.class, 3000));
        }
    }

    @Test
    public void switchDeviceRingsTheUsersOtherPhoneWithTheCallOfTheServer() throws Exception {
        Activity main = alice();
        try (SipPhone deskphone = new SipPhone("100", "sip-secret-100")) {
            ((EditText) main.findViewById(R.id.view_dialpad_number)).setText("12025550199");
            main.findViewById(R.id.view_dialpad_call).performClick();
            Activity ongoing = AppDriver.awaitActivity(OngoingCallActivity.class, 3000);
            // Answered by the outside world, and known to the app as the server's call.
            assertTrue(AppDriver.idleUntil(() -> answeredCall() != null, 5000));
            String uid = answeredCall().getUid();

            ongoing.findViewById(R.id.fragment_ongoing_call_options).performClick();
            tapMenuItem("Switch device");
            tapMenuItem("Ring all my devices");
            // The server finds the call by its id and rings Alice's deskphone with its far party.
            String[] invite = deskphone.await(m -> m.startsWith("INVITE")).split("\t");
            assertTrue(invite[2].contains("sip:12025550199@"));
            deskphone.send("STATUS", invite[1], "200", "OK");
            assertTrue(AppDriver.idleUntil(() -> App.getInstance().callsManager.findCallByUid(uid) == null, 5000));
            assertTrue(AppDriver.idleUntil(ongoing::isFinishing, 5000));
        }
    }

    /** The chat list, reached by the bottom navigation, once it shows a row. */
    private static RecyclerView chats(Activity main) {
        BottomNavigationView navigation = main.findViewById(R.id.activity_main_bottom_navigation);
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            if ("Chats".contentEquals(navigation.getMenu().getItem(i).getTitle())) {
                navigation.setSelectedItemId(navigation.getMenu().getItem(i).getItemId());
            }
        }
        assertTrue(AppDriver.idleUntil(() -> main.findViewById(R.id.chatListRecyclerView) != null, 3000));
        RecyclerView rows = main.findViewById(R.id.chatListRecyclerView);
        assertTrue(AppDriver.idleUntil(() -> rows.getChildCount() > 0, 10000));
        return rows;
    }

    @Test
    public void chatHistoryFromBeforeLoginArrivesAndPullingFetchesOlderMessages() throws Exception {
        String[] messages = new String[30];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = "Message " + (i + 1);
        }
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            bob.chat("u100", messages);
        }
        chats(alice()).getChildAt(0).performClick();
        Activity chat = AppDriver.awaitActivity(ChatActivity.class, 3000);
        RecyclerView list = chat.findViewById(R.id.recyclerview_fragment_chat_messages);
        // The newest page came with the backup at login.
        assertTrue(AppDriver.idleUntil(() -> list.getAdapter().getItemCount() >= 20, 5000));
        assertTrue(list.getAdapter().getItemCount() < 30);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(chat).contains("Message 30"), 3000));

        // The user pulls the list down: older messages are fetched from the server.
        ((SwipeRefreshLayout.OnRefreshListener) ((FragmentActivity) chat).getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
        assertTrue(AppDriver.idleUntil(() -> list.getAdapter().getItemCount() >= 30, 5000));
        list.scrollToPosition(0);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(chat).contains("Message 1"), 3000));
    }

    @Test
    public void aChatPinnedIsShownPinnedToTheUserWhoPinnedIt() throws Exception {
        Activity main = alice();
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            bob.chat("u100", "Hi Alice");
        }
        RecyclerView rows = chats(main);
        rows.getChildAt(0).performLongClick();
        tapMenuItem("Pin chat session");
        assertTrue(AppDriver.idleUntil(() -> rows.getChildAt(0).findViewById(R.id.imageview_chat_session_item_pinned).getVisibility() == View.VISIBLE, 5000));
    }
}
