package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

    @Test
    public void theParticipantMenuMutesAndRemovesThroughTheServer() {
        Activity conference = open(startConferenceWith("101"));
        ViewGroup participants = conference.findViewById(R.id.fragment_call_conference_recycler);
        Screens.rowWith(participants, "Bob Brown").findViewById(R.id.list_item_participant_more).performClick();
        Screens.choose("Mute");
        assertTrue(AppDriver.idleUntil(() -> {
            ImageView status = Screens.rowWith(participants, "Bob Brown").findViewById(R.id.list_item_participant_status);
            return shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.ic_mic_off_blue_24dp;
        }, 5000));

        Screens.rowWith(participants, "Bob Brown").findViewById(R.id.list_item_participant_more).performClick();
        Screens.choose("Remove");
        assertTrue(AppDriver.idleUntil(() -> Screens.rowWith(participants, "Bob Brown") == null, 5000));
        assertNotNull(Screens.rowWith(participants, "Alice Adams"));
    }

    private int conferencesListed() {
        return ((RecyclerView) conferences).getAdapter().getItemCount();
    }

    /** Picks the extension of that name in the contacts picker the app opened, and confirms. */
    private static void pick(String name) {
        Activity picker = AppDriver.awaitActivity(PickContactsActivity.class, 3000);
        AppDriver.idleUntil(() -> Screens.findText(picker.getWindow().getDecorView(), name) != null, 3000);
        View row = Screens.findText(picker.getWindow().getDecorView(), name);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        AppDriver.idleUntil(() -> false, 300);
        picker.findViewById(R.id.activity_pick_contacts_invite_selected).performClick();
    }

    @Test
    public void inviteAddsTheExtensionPickedInThePicker() {
        Screens.rowWith(conferences, "Team room").findViewById(R.id.list_item_conference_invite).performClick();
        pick("Carol Clark");
        assertTrue(AppDriver.idleUntil(() -> Screens.findText(Screens.rowWith(conferences, "Team room"), "Participants (2)") != null, 5000));
        Activity conference = open(Screens.rowWith(conferences, "Team room"));
        assertNotNull(Screens.rowWith(conference.findViewById(R.id.fragment_call_conference_recycler), "Carol Clark"));
        assertNull(Screens.rowWith(conference.findViewById(R.id.fragment_call_conference_recycler), "Bob Brown"));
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
        pick("Carol Clark");
        AppDriver.idleUntil(() -> false, 1000);
        call.onBackPressed();

        assertTrue(AppDriver.idleUntil(() -> Screens.rowWith(conferences, number) != null
                && Screens.findText(Screens.rowWith(conferences, number), "Participants (3)") != null, 5000));
        // Carol joined that conference: no other one was made for her.
        assertEquals(listed + 1, conferencesListed());
        Activity conference = open(Screens.rowWith(conferences, number));
        assertNotNull(Screens.rowWith(conference.findViewById(R.id.fragment_call_conference_recycler), "Carol Clark"));
    }
}
