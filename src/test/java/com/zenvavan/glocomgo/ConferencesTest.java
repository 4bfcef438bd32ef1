package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.phone.AddNumbersActivity;
import com.zenvavan.glocomgo.ui.phone.ConferenceActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.List;

/** The conferences screen, as Alice opens it from the drawer, and one conference's participants. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ConferencesTest {

    private Activity main;
    private View screen;
    private ViewGroup conferences;

    @Before
    public void aliceOnConferences() throws IOException {
        AppDriver.startServer();
        main = Screens.aliceLoggedIn();
        screen = Screens.openFromDrawer(main, "Conferences");
        conferences = screen.findViewById(R.id.fragment_conferences_recycler);
        assertTrue(AppDriver.idleUntil(() -> Screens.rowWith(conferences, "Team room") != null, 5000));
    }

    /** A new conference with the numbers typed into the menu's number screen: its row once they have joined. */
    private View startConferenceWith(String numbers) {
        List<String> before = AppDriver.visibleTexts(main);
        Toolbar toolbar = screen.findViewById(R.id.activity_module_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.conferences_invite_number, 0);
        Activity add = AppDriver.awaitActivity(AddNumbersActivity.class, 3000);
        ((EditText) add.findViewById(R.id.activity_add_numbers_numbers)).setText(numbers);
        add.findViewById(R.id.activity_add_numbers_done).performClick();
        View[] row = new View[1];
        assertTrue(AppDriver.idleUntil(() -> (row[0] = newRow(before)) != null, 5000));
        return row[0];
    }

    /** The row of a conference with two participants whose number was not listed before. */
    private View newRow(List<String> before) {
        for (int i = 0; i < conferences.getChildCount(); i++) {
            View row = conferences.getChildAt(i);
            TextView number = row.findViewById(R.id.list_item_conference_number);
            if (!before.contains(number.getText().toString()) && Screens.findText(row, "Participants (2)") != null) {
                return row;
            }
        }
        return null;
    }

    private Activity open(View conferenceRow) {
        conferenceRow.performClick();
        Activity conference = AppDriver.awaitActivity(ConferenceActivity.class, 3000);
        assertNotNull(conference);
        AppDriver.idleUntil(() -> false, 500);
        return conference;
    }

    @Test
    public void aNewConferenceWith101ListsBothParticipants() {
        Activity conference = open(startConferenceWith("101"));
        ViewGroup participants = conference.findViewById(R.id.fragment_call_conference_recycler);
        View alice = Screens.rowWith(participants, "Alice Adams");
        View bob = Screens.rowWith(participants, "Bob Brown");
        assertNotNull(alice);
        assertNotNull(bob);
        assertTrue(bob.getTop() >= alice.getBottom());
        assertTrue(AppDriver.visibleTexts(conference).contains("101"));
    }

    /** Mutes one participant and removes another from their rows' menus: each shows once the server's event is in. */
    private static void muteAndRemove(ViewGroup participants, String muted, String removed) {
        Screens.rowWith(participants, muted).findViewById(R.id.list_item_participant_more).performClick();
        Screens.choose("Mute");
        assertTrue(AppDriver.idleUntil(() -> {
            ImageView status = Screens.rowWith(participants, muted).findViewById(R.id.list_item_participant_status);
            return shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.ic_mic_off_blue_24dp;
        }, 5000));

        Screens.rowWith(participants, removed).findViewById(R.id.list_item_participant_more).performClick();
        Screens.choose("Remove");
        assertTrue(AppDriver.idleUntil(() -> Screens.rowWith(participants, removed) == null, 5000));
        assertNotNull(Screens.rowWith(participants, "Alice Adams"));
    }

    @Test
    public void theParticipantMenuMutesAndRemovesThroughTheServer() {
        Activity conference = open(startConferenceWith("101"));
        muteAndRemove(conference.findViewById(R.id.fragment_call_conference_recycler), "Bob Brown", "Bob Brown");
    }

    private int conferencesListed() {
        return ((RecyclerView) conferences).getAdapter().getItemCount();
    }

    /**
     * Picks the extension of that name in the contacts picker the app opened, types each number
     * into the dialog of the picker's Add number menu item, and confirms.
     */
    private static void pick(String name, String... typed) {
        Activity picker = AppDriver.awaitActivity(PickContactsActivity.class, 3000);
        assertTrue(AppDriver.idleUntil(() -> Screens.findText(picker.getWindow().getDecorView(), name) != null, 3000));
        View row = Screens.findText(picker.getWindow().getDecorView(), name);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        AppDriver.idleUntil(() -> false, 300);
        for (String number : typed) {
            Menu menu = picker.<Toolbar>findViewById(R.id.toolbar).getMenu();
            picker.onOptionsItemSelected(menu.findItem(R.id.menu_pick_contacts_add_numbers));
            AppDriver.idleUntil(() -> false, 300);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edit_text_edit_fragment_value)).setText(number);
            dialog.findViewById(android.R.id.button1).performClick();
            AppDriver.idleUntil(() -> false, 300);
        }
        picker.findViewById(R.id.activity_pick_contacts_invite_selected).performClick();
    }

    /** The participants that the row of the conference with that name counts, or -1 while none is listed. */
    private int participants(String name) {
        View row = Screens.rowWith(conferences, name);
        return row == null ? -1 : Integer.parseInt(((TextView) row.findViewById(R.id.list_item_conference_participants))
                .getText().toString().replaceAll("\\D", ""));
    }

    /** The row's call button, and the call screen that it brings up. */
    private Activity call(String name) {
        Screens.rowWith(conferences, name).findViewById(R.id.list_item_conference_call).performClick();
        Activity call = AppDriver.awaitActivity(OngoingCallActivity.class, 5000);
        assertNotNull(call);
        return call;
    }

    @Test
    public void aRoomCalledFromItsRowIsJoinedAndAnInviteFromThatCallJoinsTheRoomUntilHangUp() {
        assertTrue(AppDriver.idleUntil(() -> App.getInstance().connectionStatus.isSipConnected(), 10000));
        int listed = conferencesListed();
        int before = participants("Team room");
        Activity call = call("Team room");
        assertTrue(AppDriver.idleUntil(() -> call.findViewById(R.id.fragment_ongoing_call_invite) != null
                && call.findViewById(R.id.fragment_ongoing_call_invite).isEnabled(), 5000));
        call.onBackPressed();
        // Alice is in the room: its row counts her, and its call button brings her call back.
        assertTrue(AppDriver.idleUntil(() -> participants("Team room") == before + 1, 5000));
        Activity back = call("Team room");
        AppDriver.awaitView(back, R.id.fragment_ongoing_call_invite, 3000).performClick();
        pick("Bob Brown");
        AppDriver.idleUntil(() -> false, 1000);
        back.onBackPressed();
        assertTrue(AppDriver.idleUntil(() -> participants("Team room") == before + 2, 5000));
        // Bob joined the room: no other conference was made for him.
        assertEquals(listed, conferencesListed());

        Activity again = call("Team room");
        AppDriver.awaitView(again, R.id.fragment_ongoing_call_hangup, 3000).performClick();
        assertTrue(AppDriver.idleUntil(() -> participants("Team room") == before + 1, 5000));
        Activity room = open(Screens.rowWith(conferences, "Team room"));
        ViewGroup people = room.findViewById(R.id.fragment_call_conference_recycler);
        assertNull(Screens.rowWith(people, "Alice Adams"));
        assertNotNull(Screens.rowWith(people, "Bob Brown"));
    }

    @Test
    public void inviteAddsTheExtensionPickedInThePicker() {
        int before = participants("Team room");
        Screens.rowWith(conferences, "Team room").findViewById(R.id.list_item_conference_invite).performClick();
        pick("Carol Clark");
        // Carol joins the room, and Alice with her when the invite starts the room's conference (others stay in it
        // from earlier tests).
        assertTrue(AppDriver.idleUntil(() -> participants("Team room") == (before == 0 ? 2 : before + 1), 5000));
        Activity conference = open(Screens.rowWith(conferences, "Team room"));
        assertNotNull(Screens.rowWith(conference.findViewById(R.id.fragment_call_conference_recycler), "Carol Clark"));
    }

    @Test
    public void inviteFromTheConferenceCallJoinsThePickedExtensionIntoThatConference() {
        assertTrue(AppDriver.idleUntil(() -> App.getInstance().connectionStatus.isSipConnected(), 10000));
        int listed = conferencesListed();
        String number = ((TextView) startConferenceWith("101").findViewById(R.id.list_item_conference_number)).getText().toString();
        // The server calls Alice's phone into the new conference, and the app answers at once.
        Activity call = AppDriver.awaitActivity(OngoingCallActivity.class, 5000);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(call).contains(number), 5000));
        call.findViewById(R.id.fragment_ongoing_call_invite).performClick();
        pick("Carol Clark", "103");
        // 103 is Dave's archived extension: the call screen tells why he was not added.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.visibleTexts(call)
                .contains("Could not add 103 into the call: Unavailable"), 5000));
        call.onBackPressed();

        assertTrue(AppDriver.idleUntil(() -> Screens.rowWith(conferences, number) != null
                && Screens.findText(Screens.rowWith(conferences, number), "Participants (3)") != null, 5000));
        // Carol joined that conference: no other one was made for her.
        assertEquals(listed + 1, conferencesListed());
        Activity conference = open(Screens.rowWith(conferences, number));
        ViewGroup participants = conference.findViewById(R.id.fragment_call_conference_recycler);
        assertNotNull(Screens.rowWith(participants, "Carol Clark"));
        // The conference rebuilt after the invite is still the server's: mute and remove act on it.
        muteAndRemove(participants, "Bob Brown", "Carol Clark");
    }
}
