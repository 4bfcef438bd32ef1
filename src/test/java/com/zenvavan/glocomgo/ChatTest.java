/*
 * Drives the app's chat screens under Robolectric while a ServerClient logged in as Bob talks to
 * the server in JSON actions. Each test first seeds the server through that client (a chat, a
 * group, messages, deletions, uploads), then logs Alice in with alice(), which stores her main
 * screen in the main field. The helpers chats, conversation and messages navigate from that
 * screen. The helpers poll with AppDriver.idleUntil under timeouts, because syncs, sends and
 * receipts arrive asynchronously. Results are read either from the rows the lists show
 * (Screens.rowWith, visible texts, the info line's last word) or from the events that Bob's client
 * has received.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.roomdb.ChatListItem;
import com.zenvavan.glocomgo.ui.chat.ChatActivity;
import com.zenvavan.glocomgo.ui.chat.ChatSyncManager;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.chat.MessageRecyclerAdapter;
import com.zenvavan.glocomgo.ui.chat.mediapicker.MediaPickerActivity;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.share.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

/**
 * Chat as Alice reaches it (bottom navigation, Chats), with Bob's client on the stand-in server
 * writing to her: the list's actions, a message's long-press menu, failed sends and files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {

    /**
     * Alice's main screen, set by alice(); chats, conversation and longPressedFromBob read it, so
     * alice() must run before them in a test.
     */
    private Activity main;

    /**
     * Runs before every test, so each test meets a running server before it opens any ServerClient
     * or logs Alice in.
     */
    @Before
    public void startServer() throws Exception {
        AppDriver.startServer();
    }

    /** Alice logged in from the launcher, her chats synced. */
    private void alice() {
        // Logs in through the launcher and keeps the screen that login ends on; the remaining
        // helpers find their views from it.
        main = AppDriver.logInFromLauncher("alice@example.test", "alice-pass");
        // Login alone does not mean the chats have synced: this waits up to 10 seconds for the
        // connection status to report the account ready, and fails the test otherwise.
        assertTrue(AppDriver.idleUntil(() -> App.getInstance().connectionStatus.isPwReady(), 10000));
    }

    /** The chat list, reached by the bottom navigation, once it shows the row with the text (if one is given). */
    private RecyclerView chats(String text) {
        // The bottom navigation is searched by item title rather than by a fixed index, so the
        // Chats item is found wherever it sits in the menu.
        BottomNavigationView navigation = main.findViewById(R.id.activity_main_bottom_navigation);
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            if ("Chats".contentEquals(navigation.getMenu().getItem(i).getTitle())) {
                navigation.setSelectedItemId(navigation.getMenu().getItem(i).getItemId());
            }
        }
        // The list view exists only once the chats screen has been built after the selection, so
        // it is polled for before it is read.
        assertTrue(AppDriver.idleUntil(() -> main.findViewById(R.id.chatListRecyclerView) != null, 3000));
        RecyclerView rows = main.findViewById(R.id.chatListRecyclerView);
        // Chats synced after the list showed arrive above its top row: the user scrolls back up.
        assertTrue(text == null || AppDriver.idleUntil(() -> {
            rows.scrollToPosition(0);
            return Screens.rowWith(rows, text) != null;
        }, 10000));
        return rows;
    }

    /** Opens the chat of the list's row with the text; its messages once one shows the message. */
    private RecyclerView conversation(String row, String message) {
        // Navigates to the list, waiting for the row, then taps it; the chat screen that opens is
        // awaited for 3 seconds.
        Screens.rowWith(chats(row), row).performClick();
        RecyclerView list = messages(AppDriver.awaitActivity(ChatActivity.class, 3000));
        assertTrue(AppDriver.idleUntil(() -> Screens.rowWith(list, message) != null, 5000));
        return list;
    }

    /** The chat screen's messages, once its fragment has come with the chat from the database. */
    private static RecyclerView messages(Activity chat) {
        assertNotNull(chat);
        // Returns the messages view once it appears within 5 seconds; a null activity or a missing
        // view fails the assertions here rather than with a later null pointer.
        RecyclerView list = AppDriver.awaitView(chat, R.id.recyclerview_fragment_chat_messages, 5000);
        assertNotNull(list);
        return list;
    }

    /**
     * Types the text into the message field and taps send, as a user would; the caller waits for
     * the result through status or Bob's received events.
     */
    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.edittext_fragment_chat_message)).setText(text);
        chat.findViewById(R.id.button_fragment_chat_send).performClick();
    }

    /** The time and status under the message, or null while no row shows it. */
    private static String info(RecyclerView list, String message) {
        // The info line holds the message's time followed by its status; status() below takes its
        // last word.
        View row = Screens.rowWith(list, message);
        return row == null ? null : ((TextView) row.findViewById(R.id.messageInfoTextView)).getText().toString();
    }

    private static void longPress(RecyclerView list, String message) {
        // The long press goes to the message bubble inside the row, not to the row itself.
        Screens.rowWith(list, message).findViewById(R.id.msgBubble).performLongClick();
    }

    /** Bob's message to Alice, long-pressed in their chat after her login: the chat's messages. */
    private RecyclerView longPressedFromBob(String message) throws Exception {
        // Bob's client sends and is closed before Alice logs in, so the message reaches her only
        // through the sync at login.
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            bob.chat("u100", message);
        }
        alice();
        RecyclerView list = conversation("Bob Brown", message);
        longPress(list, message);
        return list;
    }

    /** Presses the button (android.R.id.button1, 2 or 3) of the dialog on top. */
    private static void press(int button) {
        // Waits up to 3 seconds for a dialog that is showing, so that a press never lands on a
        // dialog that is still being built or has already gone.
        assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000));
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** Bob's new group with Alice, with his first message in it: its session id. Dave, archived, is its third member. */
    private static String group(ServerClient bob, String name, String message) throws Exception {
        // Clearing the received lines makes the await below match this group's create reply, not
        // one left over from an earlier call on the same client.
        bob.received.clear();
        bob.send("{\"action\":\"chat_action_create_group\",\"participants\":[\"u100\",\"u103\"],\"name\":\"" + name + "\"}");
        // Blocks until the create-group reply arrives and takes the new session id from it; the
        // first message then gets the id session plus "-1", so a session "g7" would give "g7-1".
        String session = bob.await("chat_action_create_group").get("session_id").getAsString();
        say(bob, session, session + "-1", message);
        return session;
    }

    private static void say(ServerClient bob, String session, String id, String text) throws Exception {
        // Builds the send action by concatenating strings; the caller chooses the message id,
        // which later deletes and receipts refer back to.
        bob.send("{\"action\":\"chat_action_send_msg\",\"session_id\":\"" + session + "\",\"msg_id\":\"" + id
                + "\",\"msg_type\":\"text\",\"body\":\"" + text + "\"}");
    }

    /**
     * A message pushed (the push service hands it on) for a chat that holds none yet, one that
     * Alice opened with Dave from her desk client, is listed.
     */
    @Test
    public void aMessagePushedForAChatWithNoMessagesYetIsListed() throws Exception {
        alice();
        // A one-element array lets the lambda passed to idleUntil read the session id that is
        // assigned inside the try block.
        String[] session = new String[1];
        try (ServerClient desk = new ServerClient("alice@example.test", "alice-pass")) {
            // The chat is created from a second client of Alice's own account, so the app learns
            // of it as a chat with no messages yet.
            desk.send("{\"action\":\"chat_action_create_session\",\"remote\":\"u103\"}");
            session[0] = desk.await("chat_action_create_session").get("session_id").getAsString();
        }
        // Waits until the new chat is in the app's Room database before the push is handled, so
        // the push is applied to an existing, empty chat.
        assertTrue(AppDriver.idleUntil(() -> App.getInstance().roomDb.getChatDao().getChatByUid(session[0]) != null, 5000));
        JsonObject push = new JsonObject();
        push.addProperty("what", "im");
        push.addProperty("from", "u103");
        // The push payload is a JSON array held as a string; its timestamp is the current
        // milliseconds times 1000000, which is the time in nanoseconds.
        push.addProperty("message", "[{\"notif_type\":\"chat_event_msg\",\"session_id\":\"" + session[0] + "\",\"msg_id\":\""
                + session[0] + "-push\",\"body\":\"Are you there?\",\"msg_type\":\"text\",\"timestamp\":" + System.currentTimeMillis() * 1000000 + "}]");
        // Calls the sync manager's handler directly, in the same way that the push service hands
        // on a received message.
        ChatSyncManager.getInstance().handleChatNotification(push);
        assertNotNull(Screens.rowWith(chats("Are you there?"), "Are you there?"));
    }

    @Test
    public void aChatPinnedIsShownPinned() throws Exception {
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            bob.chat("u100", "Pin this chat");
        }
        alice();
        RecyclerView rows = chats("Pin this chat");
        // The long press on the chat row opens its actions; choosing the pin action there should
        // mark the row within 10 seconds.
        Screens.rowWith(rows, "Pin this chat").performLongClick();
        Screens.choose("Pin chat session");
        assertTrue(AppDriver.idleUntil(() -> shownPinned(rows, "Pin this chat"), 10000));
    }

    /** Whether the list, scrolled to its top where pinned chats go, shows the row with the text marked pinned. */
    private static boolean shownPinned(RecyclerView rows, String text) {
        // Pinned chats go to the top, so the list is scrolled there before every look; a row that
        // has scrolled out of view is not found by rowWith.
        rows.scrollToPosition(0);
        View row = Screens.rowWith(rows, text);
        // A row counts as pinned only while its pin icon is VISIBLE; a row that is missing, or
        // whose icon is hidden, gives false.
        return row != null && row.findViewById(R.id.imageview_chat_session_item_pinned).getVisibility() == View.VISIBLE;
    }

    /** Presses at the view's centre, moves by dy in steps and lifts, as a finger on the list. */
    private static void drag(RecyclerView list, View handle, int dy) {
        int[] at = new int[2];
        int[] origin = new int[2];
        // Both positions are in window coordinates, so subtracting the list's origin gives the
        // handle's position inside the list, which is what touch events dispatched to the list
        // expect.
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Worked example: a 48 by 48 handle at (300, 500) in a list whose origin is (0, 200) is
        // pressed at (324, 324).
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        // Every event shares this down time; the event times advance by 20 ms per move, so the
        // gesture looks like a steady finger drag rather than a jump.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves cover the distance in equal tenths: with dy 150 the finger goes to y+15,
            // y+30 and so on up to y+150 at down+200 ms.
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x, y + dy * step / 10f, 0));
        }
        // The lift comes at down+300 ms, after the last move, at the full distance dy.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** Whether the list shows the row with the first text above the row with the second. */
    private static boolean above(RecyclerView list, String first, String second) {
        View one = Screens.rowWith(list, first);
        View two = Screens.rowWith(list, second);
        // Compares the rows' top edges on screen; if either row is not laid out, the result is
        // false, so a poll keeps waiting.
        return one != null && two != null && one.getTop() < two.getTop();
    }

    @Test
    public void pinnedChatsDraggedInTheReorderDialogKeepTheirNewOrder() throws Exception {
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            // Two groups, so that two chats can be pinned and their order changed.
            group(bob, "Roadmap", "Pin me first");
            group(bob, "Planning", "Pin me second");
        }
        alice();
        RecyclerView rows = chats("Planning");
        // Pins both chats in turn, waiting for each to show pinned before going on to the next.
        for (String name : new String[]{"Roadmap", "Planning"}) {
            Screens.rowWith(rows, name).performLongClick();
            Screens.choose("Pin chat session");
            assertTrue(AppDriver.idleUntil(() -> shownPinned(rows, name), 5000));
        }
        // The chat pinned last, Planning, is expected to sit above the one pinned first.
        assertTrue(AppDriver.idleUntil(() -> shownPinned(rows, "Roadmap") && above(rows, "Planning", "Roadmap"), 3000));

        Screens.rowWith(rows, "Roadmap").performLongClick();
        Screens.choose("Reorder pinned chats");
        // The reorder dialog is awaited until its recycler view exists, since the dialog may show
        // before its content has been inflated.
        assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.reorderRecyclerView) != null, 3000));
        RecyclerView pinned = ShadowDialog.getLatestDialog().findViewById(R.id.reorderRecyclerView);
        assertTrue(AppDriver.idleUntil(() -> above(pinned, "Planning", "Roadmap"), 3000));
        View top = Screens.rowWith(pinned, "Planning");
        // Drags Planning's handle down by one and a half row heights (integer maths: a 100 px row
        // gives 150 px), enough to pass below Roadmap.
        drag(pinned, top.findViewById(R.id.dragHandleImageView), top.getHeight() * 3 / 2);

        // The new order must show first in the dialog, then within 10 seconds in the main list,
        // where both chats stay pinned.
        assertTrue(AppDriver.idleUntil(() -> above(pinned, "Roadmap", "Planning"), 5000));
        assertTrue(AppDriver.idleUntil(() -> shownPinned(rows, "Planning") && above(rows, "Roadmap", "Planning"), 10000));
    }

    /** The unread badge of the list's row with the text, or null while the row shows none. */
    private static String badge(RecyclerView rows, String text) {
        View row = Screens.rowWith(rows, text);
        // Gives null while the unread container is not visible, so callers can wait for a badge to
        // appear or disappear; otherwise it returns the count's text.
        return row == null || row.findViewById(R.id.llUnread).getVisibility() != View.VISIBLE ? null
                : ((TextView) row.findViewById(R.id.textview_chat_session_item_unread_count)).getText().toString();
    }

    @Test
    public void aChatMarkedReadLosesItsBadgeAndMarkedUnreadGetsOne() throws Exception {
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            group(bob, "Lunch club", "Pizza on Friday?");
        }
        alice();
        RecyclerView rows = chats("Lunch club");
        // Bob's group message is unread for Alice, so the row starts with a badge.
        assertTrue(AppDriver.idleUntil(() -> badge(rows, "Lunch club") != null, 5000));
        Screens.rowWith(rows, "Lunch club").performLongClick();
        Screens.choose("Mark as read");
        assertTrue(AppDriver.idleUntil(() -> badge(rows, "Lunch club") == null, 5000));
        Screens.rowWith(rows, "Lunch club").performLongClick();
        Screens.choose("Mark as unread");
        // A chat marked unread shows "*" as its badge instead of a count.
        assertTrue(AppDriver.idleUntil(() -> "*".equals(badge(rows, "Lunch club")), 5000));
    }

    @Test
    public void aChatDeletedFromTheListIsGone() throws Exception {
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            group(bob, "Old project", "Archive this");
        }
        alice();
        RecyclerView rows = chats("Old project");
        Screens.rowWith(rows, "Old project").performLongClick();
        Screens.choose("Delete");
        // The confirmation (a platform AlertDialog) shows its buttons' words in the app's colour.
        assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000));
        // The positive button of the delete confirmation; its colour is compared with the app's
        // primary colour before it is pressed.
        TextView delete = ShadowDialog.getLatestDialog().findViewById(android.R.id.button1);
        assertEquals(main.getColor(R.color.primary), delete.getCurrentTextColor());
        press(android.R.id.button1);
        assertTrue(AppDriver.idleUntil(() -> Screens.rowWith(rows, "Old project") == null, 5000));
    }

    @Test
    public void theListSearchFindsAChatByItsName() throws Exception {
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            group(bob, "Project Falcon", "Kickoff at ten");
        }
        alice();
        RecyclerView rows = chats("Project Falcon");
        main.findViewById(R.id.chat_search).performClick();
        EditText search = main.findViewById(R.id.search_src_text);
        // The lowercase query finds "Project Falcon", so the search matches names regardless of
        // letter case; exactly one row must remain.
        search.setText("falcon");
        assertTrue(AppDriver.idleUntil(() -> rows.getChildCount() == 1 && Screens.rowWith(rows, "Project Falcon") != null, 5000));
        search.setText("no such chat");
        // A query that matches no chat must leave the list with no child rows at all.
        assertTrue(AppDriver.idleUntil(() -> rows.getChildCount() == 0, 5000));
    }

    @Test
    public void aMessageCopiedFromItsLongPressMenuIsOnTheClipboard() throws Exception {
        longPressedFromBob("The code is 4711");
        Screens.choose("Copy");
        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
        // Polls until the clipboard holds a clip, then checks that the first item's text is the
        // whole message.
        assertTrue(AppDriver.idleUntil(clipboard::hasPrimaryClip, 3000));
        assertEquals("The code is 4711", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aMessageForwardedFromItsLongPressMenuIsSentInTheChosenChat() throws Exception {
        longPressedFromBob("Tell Carol the room moved");
        Screens.choose("Forward");
        Activity share = AppDriver.awaitActivity(ShareActivity.class, 3000);
        assertNotNull(share);
        Toolbar toolbar = share.findViewById(R.id.activity_module_toolbar);
        // The search item is expanded first so that its SearchView exists; the query is set
        // without being submitted.
        toolbar.getMenu().getItem(0).expandActionView();
        ((SearchView) toolbar.getMenu().getItem(0).getActionView()).setQuery("Carol", false);
        RecyclerView targets = share.findViewById(R.id.shareRecyclerView);
        assertTrue(AppDriver.idleUntil(() -> Screens.rowWith(targets, "Carol Clark") != null, 3000));
        Screens.rowWith(targets, "Carol Clark").performClick();
        // Send is pressed before and after the permissions are granted, since the first press may
        // stop at a permission request; the chat that then opens must show the forwarded message
        // as sent.
        share.findViewById(R.id.sendBtn).performClick();
        AppDriver.allowPermissions(share);
        share.findViewById(R.id.sendBtn).performClick();

        Activity carol = AppDriver.awaitActivity(ChatActivity.class, 5000);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(carol).contains("Carol Clark"), 3000));
        RecyclerView forwarded = messages(carol);
        assertTrue(AppDriver.idleUntil(() -> sent(forwarded, "Tell Carol the room moved"), 5000));
    }

    @Test
    public void aMessageDeletedForEveryoneFromItsLongPressMenuIsGoneForBoth() throws Exception {
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            group(bob, "Reports", "Did you send the report?");
            alice();
            RecyclerView list = conversation("Reports", "Did you send the report?");
            // The messages list's context is the chat activity, so its views can be reached from
            // the list.
            send((Activity) list.getContext(), "Wrong chat, sorry");
            // Bob's client receives Alice's message as a chat_event_msg; its msg_id is compared
            // with the delete event later on.
            JsonObject sent = bob.await("chat_event_msg");
            assertTrue(AppDriver.idleUntil(() -> sent(list, "Wrong chat, sorry"), 5000));

            longPress(list, "Wrong chat, sorry");
            Screens.choose("Delete message");
            // In this delete dialog, the second button (android.R.id.button2) deletes the message
            // for everyone, as the event Bob's client then receives shows.
            press(android.R.id.button2);
            assertTrue(AppDriver.idleUntil(() -> Screens.rowWith(list, "Wrong chat, sorry") == null, 5000));
            JsonObject deleted = bob.await("chat_event_msgs_deleted");
            // The first id in the delete event must equal the id of the message Alice sent.
            assertEquals(sent.get("msg_id"), deleted.getAsJsonArray("msg_ids").get(0));
        }
    }

    @Test
    public void aMessageDeletedForEveryoneBeforeLoginArrivesDeleted() throws Exception {
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            String typos = group(bob, "Typos", "Keep this one");
            say(bob, typos, typos + "-2", "Wrong chat, ignore");
            // Bob deletes his second message for everyone while Alice is logged out; awaiting the
            // reply means the delete has been handled before the client closes.
            bob.send("{\"action\":\"chat_action_msgs_delete\",\"session_id\":\"" + typos + "\",\"msg_ids\":[\"" + typos
                    + "-2\"],\"everyone\":true}");
            bob.await("chat_action_msgs_delete");
        }
        alice();
        RecyclerView list = conversation("Typos", "Keep this one");
        // At Alice's login the deleted message shows as the app's deleted-message text, and its
        // own text does not appear anywhere.
        assertNotNull(Screens.rowWith(list, main.getString(R.string.chat_message_deleted)));
        assertNull(Screens.rowWith(list, "Wrong chat, ignore"));
    }

    private static String status(RecyclerView list, String message) {
        String info = info(list, message);
        // Takes the last word of the info line; for "10:15 delivered" this gives "delivered". With
        // no space in the line, lastIndexOf returns -1 and the whole line is returned.
        return info == null ? null : info.substring(info.lastIndexOf(' ') + 1);
    }

    @Test
    public void aMessagePinnedFromItsLongPressMenuShowsInThePinnedBar() throws Exception {
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            group(bob, "Front desk", "The door code is 2468");
        }
        alice();
        RecyclerView list = conversation("Front desk", "The door code is 2468");
        longPress(list, "The door code is 2468");
        Screens.choose("Pin message");
        // The pinned bar belongs to the chat screen, not to the message list, so it is looked up
        // from the activity.
        TextView pinned = ((Activity) list.getContext()).findViewById(R.id.textview_pinned_message_fragment_chat_message);
        assertTrue(AppDriver.idleUntil(() -> pinned.isShown() && "The door code is 2468".contentEquals(pinned.getText()), 5000));
    }

    @Test
    public void aSentMessageShowsDeliveredAndSeenAsBobsClientAcknowledgesIt() throws Exception {
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            String session = group(bob, "Receipts", "Are you in today?");
            alice();
            RecyclerView list = conversation("Receipts", "Are you in today?");
            send((Activity) list.getContext(), "Yes, from ten");
            assertTrue(AppDriver.idleUntil(() -> "sent".equals(status(list, "Yes, from ten")), 5000));
            // The id of Alice's message, as Bob's client received it, is what his delivered and
            // seen actions refer to.
            String sent = bob.await("chat_event_msg").get("msg_id").getAsString();

            // Each acknowledgement from Bob should move the status one step on: sent, then
            // delivered, then seen.
            bob.send("{\"action\":\"chat_action_delivered\",\"session_id\":\"" + session + "\",\"msg_id\":\"" + sent + "\"}");
            assertTrue(AppDriver.idleUntil(() -> "delivered".equals(status(list, "Yes, from ten")), 5000));
            bob.send("{\"action\":\"chat_action_seen\",\"session_id\":\"" + session + "\",\"msg_id\":\"" + sent + "\"}");
            assertTrue(AppDriver.idleUntil(() -> "seen".equals(status(list, "Yes, from ten")), 5000));
        }
    }

    /** Taps the rows of the contacts picker with the names, then its button. */
    private static void pick(Activity picker, String... names) {
        for (String name : names) {
            // The name is searched in the whole window, since the picker's rows may be nested
            // inside other layouts.
            assertTrue(AppDriver.idleUntil(() -> Screens.findText(picker.getWindow().getDecorView(), name) != null, 3000));
            View row = Screens.findText(picker.getWindow().getDecorView(), name);
            // Climbs from the matched text up to the view that is a direct child of the
            // RecyclerView, which is the row that takes the tap; the name must therefore lie
            // inside a RecyclerView.
            while (!(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            row.performClick();
        }
        // After all the names are tapped, the picker's button confirms the selection and goes on.
        picker.findViewById(R.id.activity_pick_contacts_invite_selected).performClick();
    }

    /** Chooses the item of the chat screen's options menu, once the menu offers it. */
    private static void option(Activity chat, int item) {
        Menu menu = ((Toolbar) chat.findViewById(R.id.activity_module_toolbar)).getMenu();
        // Menu items exist only once the chat screen has inflated its menu, so the item is polled
        // for up to 3 seconds.
        assertTrue(AppDriver.idleUntil(() -> menu.findItem(item) != null, 3000));
        // Selects the item through the options-panel path, in the same way as a tap on it in the
        // toolbar menu.
        chat.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(item));
    }

    @Test
    public void aParticipantRemovedFromAGroupAndAddedBackIsGoneAndBackForTheOthers() throws Exception {
        alice();
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            // With a null text, the helper only opens the chat list and waits for nothing.
            chats(null);
            main.findViewById(R.id.chatListFloatingActionButton).performClick();
            pick(AppDriver.awaitActivity(PickContactsActivity.class, 3000), "Bob Brown", "Carol Clark");
            // The group the app creates includes Bob, so his client receives the group_created
            // event.
            assertTrue(AppDriver.idleUntil(() -> bob.find("chat_event_group_created") != null, 10000));
            // The new group is named Group; its row opens it.
            Screens.rowWith(chats("Group"), "Group").performClick();
            Activity chat = AppDriver.awaitActivity(ChatActivity.class, 5000);

            option(chat, R.id.chat_info);
            assertTrue(AppDriver.idleUntil(() -> chat.findViewById(R.id.recyclerview_chat_info) != null, 3000));
            RecyclerView participants = chat.findViewById(R.id.recyclerview_chat_info);
            assertTrue(AppDriver.idleUntil(() -> Screens.rowWith(participants, "Carol Clark") != null, 3000));
            Screens.rowWith(participants, "Carol Clark").performClick();
            // The participant's actions offer the removal, which the dialog that follows confirms
            // with its positive button.
            Screens.choose("Remove Carol Clark");
            press(android.R.id.button1);
            assertTrue(AppDriver.idleUntil(() -> bob.find("chat_event_participant_kicked") != null, 5000));
            assertEquals("u102", bob.find("chat_event_participant_kicked").get("participant").getAsString());

            // Going back leaves the chat info and returns to the chat, where the add-participant
            // item is chosen next.
            chat.onBackPressed();
            option(chat, R.id.chat_add_participant);
            pick(AppDriver.awaitActivity(PickContactsActivity.class, 3000), "Carol Clark");
            assertTrue(AppDriver.idleUntil(() -> bob.find("chat_event_participants_joined") != null, 5000));
            // The joined event lists the added participants as a JSON array; its text form is
            // compared as a whole.
            assertEquals("[\"u102\"]", bob.find("chat_event_participants_joined").get("participants").toString());
        }
    }

    /** Whether the row shows the message as the server has it (sent, delivered or seen), its transfer done. */
    private static boolean sent(RecyclerView list, String message) {
        // Counts only the statuses that come after the server has accepted the message; a missing
        // row gives a null status and so false.
        return Arrays.asList("sent", "delivered", "seen").contains(status(list, message));
    }

    @Test
    public void aSendTheServerRejectsIsMarkedFailedAndRetrySendsIt() throws Exception {
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            String team = group(bob, "Night shift", "Who is on tonight?");
            alice();
            RecyclerView list = conversation("Night shift", "Who is on tonight?");
            // Bob removes Alice from the group so that her next send is rejected and marked
            // failed.
            bob.send("{\"action\":\"chat_action_kick_participant\",\"session_id\":\"" + team + "\",\"participant\":\"u100\"}");
            bob.await("chat_action_kick_participant");
            send((Activity) list.getContext(), "I am");
            assertTrue(AppDriver.idleUntil(() -> "failed".equals(status(list, "I am")), 5000));

            // Alice is added back before the retry is tapped, so the second attempt can go
            // through.
            bob.send("{\"action\":\"chat_action_add_participants\",\"session_id\":\"" + team + "\",\"participants\":[\"u100\"]}");
            bob.await("chat_action_add_participants");
            Screens.rowWith(list, "I am").findViewById(R.id.messageRetryTextView).performClick();
            assertTrue(AppDriver.idleUntil(() -> !"failed".equals(status(list, "I am")) && !"sending".equals(status(list, "I am")), 5000));
            assertTrue(AppDriver.idleUntil(() -> bob.received.stream().anyMatch(line -> line.toString().contains("\"body\":\"I am\"")), 5000));
        }
    }

    @Test
    public void aFilePickedInTheChatIsUploadedAndShown() throws Exception {
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            group(bob, "Minutes", "Send me the minutes");
            alice();
            RecyclerView list = conversation("Minutes", "Send me the minutes");
            Activity chat = (Activity) list.getContext();
            chat.findViewById(R.id.fab_view_chat_share_menu).performClick();
            // The share menu opens first; its files item starts the system document picker, after
            // the permissions are allowed.
            chat.findViewById(R.id.fab_view_chat_share_files).performClick();
            AppDriver.allowPermissions(chat);
            // The next activity started for a result is the picker; it must use
            // ACTION_OPEN_DOCUMENT.
            ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
            File minutes = new File(chat.getFilesDir(), "minutes.txt");
            Files.write(minutes.toPath(), "Minutes of Monday".getBytes(StandardCharsets.UTF_8));
            // The file is offered through the app's FileProvider, whose authority here is the
            // package name plus ".provider", and is delivered as the picker's result.
            Uri picked = FileProvider.getUriForFile(chat, chat.getPackageName() + ".provider", minutes);
            shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
            // The dialog that follows the pick is confirmed with its positive button.
            press(android.R.id.button1);

            // Waits up to 15 seconds for a line naming the file among Bob's received events, then
            // for the row to show it as sent.
            assertTrue(AppDriver.idleUntil(() -> bob.received.stream().anyMatch(line -> line.toString().contains("minutes.txt")), 15000));
            assertTrue(AppDriver.idleUntil(() -> sent(list, "minutes.txt"), 10000));
        }
    }

    /** A photo on the device's storage, in the pictures' folder of that name, as a camera leaves it. */
    private static File photo(String folder, String name, int color) throws IOException {
        // Creates the named folder under the public pictures directory if it is absent; mkdirs
        // leaves an existing folder as it is.
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
        pictures.mkdirs();
        // Each photo is a 640 by 480 bitmap filled with one colour and saved as PNG; PNG is
        // lossless, so the quality argument of 100 does not change the output.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        File file = new File(pictures, name);
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void anImagePickedFromTheGalleryIsUploadedAndShown() throws Exception {
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            group(bob, "Trip photos", "Photos from the trip?");
            alice();
            // The photo is written before the chat opens, so the media picker finds its folder.
            photo("Trip", "lake.png", Color.BLUE);
            RecyclerView list = conversation("Trip photos", "Photos from the trip?");
            Activity chat = (Activity) list.getContext();
            chat.findViewById(R.id.fab_view_chat_share_menu).performClick();
            chat.findViewById(R.id.fab_view_chat_share_galery).performClick();
            AppDriver.allowPermissions(chat);
            Activity picker = AppDriver.awaitActivity(MediaPickerActivity.class, 3000);
            RecyclerView folders = picker.findViewById(R.id.recyclerview_fragment_media_picker_file);
            // The picker first lists folders; tapping "Trip" shows its files, of which there must
            // be exactly one before it is tapped.
            assertTrue(AppDriver.idleUntil(() -> Screens.rowWith(folders, "Trip") != null, 3000));
            Screens.rowWith(folders, "Trip").performClick();
            assertTrue(AppDriver.idleUntil(() -> picker.findViewById(R.id.mediaPickerFileFragmentSendFAB) != null
                    && ((RecyclerView) picker.findViewById(R.id.recyclerview_fragment_media_picker_file)).getChildCount() == 1, 3000));
            ((RecyclerView) picker.findViewById(R.id.recyclerview_fragment_media_picker_file)).getChildAt(0).performClick();
            picker.findViewById(R.id.mediaPickerFileFragmentSendFAB).performClick();

            // The file message reaches Bob as a JSON string inside the event, so the type field's
            // quotes appear escaped in the line's text.
            assertTrue(AppDriver.idleUntil(() -> bob.received.stream().anyMatch(line -> line.toString().contains("lake.png")
                    && line.toString().contains("\\\"type\\\":\\\"image\\\"")), 20000));
            assertTrue(AppDriver.idleUntil(() -> sent(list, "lake.png"), 10000));
        }
    }

    @Test
    public void twoImagesSharedFromTheGalleryAreSentToTheChosenChat() throws Exception {
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            group(bob, "Screenshots", "Share the screenshots");
            alice();
            // The gallery shares its items by their media store addresses.
            ArrayList<Uri> images = new ArrayList<>();
            for (File file : new File[]{photo("Screenshots", "first.png", Color.RED), photo("Screenshots", "second.png", Color.GREEN)}) {
                // Looks up the media store's row for the file by its path; the assertion fails
                // when the store holds no row for the file.
                try (Cursor item = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + " = ?", new String[]{file.getPath()}, null)) {
                    assertTrue(item.moveToFirst());
                    // The content URI is the media store's images URI with the row's _ID appended.
                    images.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.getLong(0)));
                }
            }
            // Starts the share screen directly with ACTION_SEND_MULTIPLE and both URIs, as a
            // gallery would when it shares two images.
            Activity share = AppDriver.start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images).setClass(main, ShareActivity.class));
            AppDriver.allowPermissions(share);
            RecyclerView targets = share.findViewById(R.id.shareRecyclerView);
            assertTrue(AppDriver.idleUntil(() -> Screens.rowWith(targets, "Screenshots") != null, 5000));
            Screens.rowWith(targets, "Screenshots").performClick();
            share.findViewById(R.id.sendBtn).performClick();

            // Exactly two of Bob's received lines must name one of the two files within 20
            // seconds.
            assertTrue(AppDriver.idleUntil(() -> bob.received.stream().filter(line -> line.toString().contains("first.png")
                    || line.toString().contains("second.png")).count() == 2, 20000));
            RecyclerView list = messages(AppDriver.awaitActivity(ChatActivity.class, 3000));
            assertTrue(AppDriver.idleUntil(() -> sent(list, "first.png") && sent(list, "second.png"), 10000));
        }
    }

    @Test
    public void textSharedFromAnotherAppIsSentToTheChosenChatOnceStorageIsAllowed() throws Exception {
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            bob.chat("u100", "Send me the agenda link");
            alice();
            // Waits until Bob's chat is listed, so it can appear among the share targets.
            chats("Bob Brown");
            Activity share = AppDriver.start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "https://example.test/agenda").setClass(main, ShareActivity.class));
            RecyclerView targets = share.findViewById(R.id.shareRecyclerView);
            // The share screen requests the storage-read permission first and keeps its targets
            // hidden (GONE) until that permission is granted.
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(share).getLastRequestedPermission().requestedPermissions[0]);
            assertEquals(View.GONE, targets.getVisibility());
            AppDriver.allowPermissions(share);
            // Once allowed, the targets show and include Bob's chat; tapping it and then send
            // delivers the text.
            assertTrue(AppDriver.idleUntil(() -> targets.isShown() && Screens.rowWith(targets, "Bob Brown") != null, 5000));
            Screens.rowWith(targets, "Bob Brown").performClick();
            share.findViewById(R.id.sendBtn).performClick();

            assertTrue(AppDriver.idleUntil(() -> bob.received.stream().anyMatch(line -> line.toString().contains("https://example.test/agenda")), 10000));
            RecyclerView list = messages(AppDriver.awaitActivity(ChatActivity.class, 3000));
            assertTrue(AppDriver.idleUntil(() -> sent(list, "https://example.test/agenda"), 10000));
        }
    }

    @Test
    public void aFileFromBobIsDownloadedAndOpened() throws Exception {
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            bob.chat("u100", "Agenda follows");
            // The session id is taken from the create-session line that Bob's client received when
            // it opened the chat.
            String session = bob.find("chat_action_create_session").get("session_id").getAsString();
            HttpURLConnection upload = (HttpURLConnection) new URL("https://127.0.0.1/fss/file?name=agenda.txt").openConnection();
            upload.setRequestMethod("POST");
            upload.setDoOutput(true);
            // The upload uses Basic authorization with Bob's email and password, Base64-encoded as
            // UTF-8.
            upload.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob@example.test:bob-pass".getBytes(StandardCharsets.UTF_8)));
            upload.getOutputStream().write("Agenda for Monday".getBytes(StandardCharsets.UTF_8));
            // The reply body describes the uploaded file; it is sent unchanged as the file
            // message's body.
            String file = new String(upload.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            bob.send("{\"action\":\"chat_action_send_msg\",\"session_id\":\"" + session + "\",\"msg_id\":\"" + session
                    + "-agenda\",\"msg_type\":\"file\",\"body\":" + new JsonPrimitive(file) + "}");
            bob.await("chat_action_send_msg");
        }
        alice();
        RecyclerView list = conversation("Bob Brown", "agenda.txt");
        Activity chat = (Activity) list.getContext();
        // A viewer for text files is installed, as on a device.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        shadowOf(chat.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.addDataType("text/*");
        shadowOf(chat.getPackageManager()).addIntentFilterForActivity(viewer, text);

        // The first tap on the bubble downloads the file; the permissions are allowed as they are
        // asked for.
        Screens.rowWith(list, "agenda.txt").findViewById(R.id.msgBubble).performClick();
        AppDriver.allowPermissions(chat);
        // Downloaded: the message holds its file, which is in the downloads, and shows no progress.
        assertTrue(AppDriver.idleUntil(() -> localFile(list, "agenda.txt") != null && Screens.rowWith(list, "agenda.txt") != null, 10000));
        // The downloaded path must lie inside the public downloads directory.
        assertTrue(localFile(list, "agenda.txt").startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()));
        // Drains the activities started so far, so that the next one read is the one started by
        // the second tap.
        while (shadowOf(chat).getNextStartedActivity() != null) {
            // what was started before the file was tapped again
        }
        Screens.rowWith(list, "agenda.txt").findViewById(R.id.msgBubble).performClick();
        Intent[] opened = new Intent[1];
        // The one-element array catches the intent that the lambda reads, for checks after the
        // wait.
        assertTrue(AppDriver.idleUntil(() -> (opened[0] = shadowOf(chat).getNextStartedActivity()) != null, 3000));
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        // Opens the viewer intent's data through the content resolver; its bytes must equal those
        // uploaded.
        try (InputStream in = chat.getContentResolver().openInputStream(opened[0].getData())) {
            assertEquals("Agenda for Monday", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The device's file of the chat's file message of that name, once it is downloaded; else null. */
    private static String localFile(RecyclerView list, String name) {
        // Searches the adapter's current list, skipping null items; a message counts as downloaded
        // when its fileUrl ends with an underscore and the name, such as "_agenda.txt".
        for (ChatListItem item : ((MessageRecyclerAdapter) list.getAdapter()).getCurrentList()) {
            if (item != null && item.message.fileUrl != null && item.message.fileUrl.endsWith("_" + name)) {
                return item.message.fileUrl;
            }
        }
        return null;
    }

    @Test
    public void chatHistoryFromBeforeLoginArrivesAndPullingFetchesOlderMessages() throws Exception {
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            String history = group(bob, "History", "Message 1");
            // Adds messages 2 to 30 to the group, each with id session-N, making 30 messages in
            // all.
            for (int i = 2; i <= 30; i++) {
                say(bob, history, history + "-" + i, "Message " + i);
            }
            // The client waits for the reply to this get-session request before it closes.
            bob.send("{\"action\":\"chat_action_get_session\",\"session_id\":\"" + history + "\"}");
            bob.await("chat_action_get_session");
        }
        alice();
        Screens.rowWith(chats("History"), "History").performClick();
        Activity chat = AppDriver.awaitActivity(ChatActivity.class, 3000);
        RecyclerView list = messages(chat);
        // The newest page came with the backup at login.
        assertTrue(AppDriver.idleUntil(() -> list.getAdapter().getItemCount() >= 20, 5000));
        assertTrue(list.getAdapter().getItemCount() < 30);
        // Scrolling to the last position shows the newest message, "Message 30".
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(chat).contains("Message 30"), 3000));

        // The user pulls the list down: older messages are fetched from the server.
        ((SwipeRefreshLayout.OnRefreshListener) ((FragmentActivity) chat).getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
        // After the fetch all 30 messages are present, and scrolling to position 0 reveals the
        // oldest, "Message 1".
        assertTrue(AppDriver.idleUntil(() -> list.getAdapter().getItemCount() >= 30, 10000));
        list.scrollToPosition(0);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(chat).contains("Message 1"), 3000));
    }

    @Test
    public void twoGroupsMadeBeforeLoginAreBothListedWithTheirMessages() throws Exception {
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            group(bob, "Design review", "Mockups attached");
            group(bob, "Budget", "Numbers for Q3");
        }
        alice();
        RecyclerView rows = chats("Budget");
        // Waiting for Budget, the second group, comes first; Design review must then be listed as
        // well and open with its message.
        assertNotNull(Screens.rowWith(rows, "Design review"));
        conversation("Design review", "Mockups attached");
    }

    @Test
    public void aConferenceStartedFromAGroupChatOpensItsCall() throws Exception {
        try (ServerClient bob = new ServerClient("bob@example.test", "bob-pass")) {
            group(bob, "Standup", "Call us all");
        }
        alice();
        // The conference rings Alice's phone, so the SIP connection must be up before it is
        // started.
        assertTrue(AppDriver.idleUntil(() -> App.getInstance().connectionStatus.isSipConnected(), 10000));
        Screens.rowWith(chats("Standup"), "Standup").performClick();
        Activity chat = AppDriver.awaitActivity(ChatActivity.class, 3000);
        Menu menu = ((Toolbar) chat.findViewById(R.id.activity_module_toolbar)).getMenu();
        // The conference item is ready only once it has an action view, which is then tapped; the
        // dialog that follows is confirmed.
        assertTrue(AppDriver.idleUntil(() -> menu.findItem(R.id.chat_create_conference) != null
                && menu.findItem(R.id.chat_create_conference).getActionView() != null, 3000));
        menu.findItem(R.id.chat_create_conference).getActionView().performClick();
        press(android.R.id.button1);
        // The server calls the user's phone into the conference, and the app answers it at once.
        Activity call = AppDriver.awaitActivity(OngoingCallActivity.class, 5000);
        // The call screen that opens must show "Dynamic conference" within 5 seconds.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(call).contains("Dynamic conference"), 5000));
    }
}
