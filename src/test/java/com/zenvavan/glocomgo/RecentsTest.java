/*
 * Checks the recents list on the main screen against call history held by the test server. It
 * covers row layout, opening a row's info, the long-press items Call, Delete, Edit and call, and
 * Add to contacts, and clearing the list from the toolbar. Each test starts the server, logs in
 * through Screens and waits until a known name is shown before touching rows. row finds a list
 * child by its text with Screens.rowWith, and Screens.choose taps an item in whichever window
 * holds a list with that text.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.phone.recent.RecentInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.call.CallInfo;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.List;

/**
 * The recents tab of the phone screen, as Alice reaches it after logging in: its rows, a row's
 * long-press menu and clearing the history.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class RecentsTest {

    /**
     * Runs before every test; each login through Screens connects to this server.
     */
    @Before
    public void startServer() throws IOException {
        AppDriver.startServer();
    }

    /** Alice logged in, on the phone screen's recents tab, once her history has arrived. */
    private static Activity aliceOnRecents() {
        Activity main = Screens.aliceLoggedIn();
        // The wait is not asserted: if Bob Brown never appears, row fails afterwards and names the
        // texts that are shown.
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(main).contains("Bob Brown"), 10000);
        return main;
    }

    private static View row(Activity main, String text) {
        View row = Screens.rowWith(main.findViewById(R.id.fragment_recents_list), text);
        // The failure message includes the visible texts, so a failed lookup shows what the screen
        // held.
        assertNotNull(text + " in " + AppDriver.visibleTexts(main), row);
        return row;
    }

    @Test
    public void rowsShowNameOrNumberAndTimeAndTheCallItemCallsTheRowsNumber() throws Exception {
        Activity main = aliceOnRecents();
        View bob = row(main, "Bob Brown");
        View number = row(main, "15551234567");
        // A row must be under 200 pixels on the 360x640 dp screen configured above; the next check
        // requires that the two rows do not overlap, whichever is higher.
        assertTrue(bob.getHeight() > 0 && bob.getHeight() < 200);
        assertTrue(number.getTop() >= bob.getBottom() || bob.getTop() >= number.getBottom());
        // The time column must show a day of one or two digits followed by Dec, such as 7 Dec or
        // 24 Dec.
        assertTrue(((TextView) bob.findViewById(R.id.list_item_recent_time_text_view)).getText().toString().matches("\\d{1,2} Dec"));

        // Bob's phone is on, so his line rings.
        try (SipPhone bobsPhone = new SipPhone("101", "sip-secret-101")) {
            bob.performLongClick();
            Screens.choose("Call");
            Activity call = AppDriver.awaitActivity(OngoingCallActivity.class, 3000);
            assertNotNull(call);
            // An exception from getCalls counts as not yet; success needs exactly one call whose
            // remote info contains 101, Bob's extension.
            assertTrue(AppDriver.idleUntil(() -> {
                try {
                    List<CallInfo> calls = App.getInstance().pwService.getCalls();
                    return calls.size() == 1 && calls.get(0).getRemoteInfo().contains("101");
                } catch (Exception e) {
                    return false;
                }
            }, 5000));
        }
    }

    @Test
    public void aRowOpensItsInfoWithNameAndNumberOnTop() {
        Activity main = aliceOnRecents();
        row(main, "Bob Brown").performClick();
        Activity info = AppDriver.awaitActivity(RecentInfoActivity.class, 3000);
        assertNotNull(info);
        // Waits, unasserted, for the number 101 so the info screen has filled in before the name
        // is read.
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(info).contains("101"), 3000);
        TextView name = info.findViewById(R.id.textview_activity_recent_info_name);
        assertEquals("Bob Brown", name.getText().toString());
        // isShown also requires every ancestor to be visible, and the name must sit above the
        // list.
        assertTrue(name.isShown() && name.getTop() < info.findViewById(R.id.recyclerview_activity_recent_info).getTop());
    }

    @Test
    public void theDeleteItemTakesTheRowOffTheList() {
        Activity main = aliceOnRecents();
        row(main, "15551234567").performLongClick();
        Screens.choose("Delete");
        // The row counts as gone once rowWith returns null; the Bob Brown row that remains shows
        // that only the chosen row was deleted.
        assertTrue(AppDriver.idleUntil(() -> Screens.rowWith(main.findViewById(R.id.fragment_recents_list), "15551234567") == null, 5000));
        assertNotNull(Screens.rowWith(main.findViewById(R.id.fragment_recents_list), "Bob Brown"));
    }

    @Test
    public void editAndCallPutsTheRowsNumberIntoTheDialpad() {
        Activity main = aliceOnRecents();
        row(main, "15551234567").performLongClick();
        Screens.choose("Edit and call");
        // A condition that never holds turns idleUntil into a fixed half second of running the
        // app, giving the dialpad time to take the number.
        AppDriver.idleUntil(() -> false, 500);
        EditText number = main.findViewById(R.id.view_dialpad_number);
        assertEquals("15551234567", number.getText().toString());
        assertTrue(number.isShown());
    }

    @Test
    public void clearFromTheMenuEmptiesTheList() {
        // Bob clears his own history on the server, which the other tests leave to Alice.
        Activity main = Screens.loggedIn("bob@example.test", "bob-pass");
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(main).contains("Alice Adams"), 10000);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Runs the clear action through the toolbar menu by its id, the way tapping that menu item
        // would.
        toolbar.getMenu().performIdentifierAction(R.id.menu_recents_clear, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete every call from the history?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView list = main.findViewById(R.id.fragment_recents_list);
        // The adapter must reach zero items after the positive button, and only then is the
        // empty-list text checked.
        assertTrue(AppDriver.idleUntil(() -> list.getAdapter().getItemCount() == 0, 10000));
        assertTrue(AppDriver.visibleTexts(main).contains("No recent calls"));
    }

    @Test
    public void anOutsideNumberCalledIsListedByItsNumberAndOffersAddToContacts() {
        // Bob's history, as the call screens' tests use, so that Alice's keeps its rows.
        Activity main = Screens.loggedIn("bob@example.test", "bob-pass");
        // Permissions are granted and SIP is awaited here, because Screens.loggedIn waits only for
        // the server connection.
        AppDriver.allowPermissions(main);
        assertTrue(AppDriver.idleUntil(() -> App.getInstance().connectionStatus.isSipConnected(), 10000));
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Tab 0 holds the dialpad used next, and tab 1 holds the recents list selected after the
        // hangup.
        tabs.getTabAt(0).select();
        ((EditText) main.findViewById(R.id.view_dialpad_number)).setText("12025550177");
        main.findViewById(R.id.view_dialpad_call).performClick();
        // The outside world answers, then Bob hangs up.
        Activity call = AppDriver.awaitActivity(OngoingCallActivity.class, 3000);
        // The options button turning enabled is the condition waited for before hanging up.
        assertTrue(AppDriver.idleUntil(() -> call.findViewById(R.id.fragment_ongoing_call_options).isEnabled(), 5000));
        call.findViewById(R.id.fragment_ongoing_call_hangup).performClick();
        tabs.getTabAt(1).select();
        assertTrue(AppDriver.idleUntil(() -> Screens.rowWith(main.findViewById(R.id.fragment_recents_list), "12025550177") != null, 10000));

        row(main, "12025550177").performLongClick();
        Screens.choose("Add to contacts");
        // Add to contacts must start an activity for result with ACTION_INSERT, read from the
        // shadow of the main activity.
        assertEquals(Intent.ACTION_INSERT, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }
}
