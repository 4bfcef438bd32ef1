/*
 * Starts the add-numbers screen for conference 8000, types three numbers separated by a comma and
 * a newline, presses done and checks the result: one contact per number in typed order, and the
 * conference number passed back unchanged.
 */
package com.zenvavan.glocomgo.ui.phone;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.ui.contacts.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AddNumbersActivityTest {

    @Test
    public void typedNumbersComeBackAsTheConferenceParticipants() {
        Intent start = AddNumbersActivity.createIntent(RuntimeEnvironment.getApplication(), "8000");
        AddNumbersActivity activity = Robolectric.buildActivity(AddNumbersActivity.class, start).setup().get();
        ((EditText) activity.findViewById(R.id.activity_add_numbers_numbers)).setText("201, 202\n+15550100");
        activity.findViewById(R.id.activity_add_numbers_done).performClick();

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        Intent result = Shadows.shadowOf(activity).getResultIntent();
        ArrayList<Contact> contacts = result.getParcelableArrayListExtra("SELECTED_CONTACTS");
        // 201, 202 and +15550100 give three entries; entry 1 reads 202, so the space after the
        // comma is not kept.
        assertEquals(3, contacts.size());
        assertEquals("202", contacts.get(1).getNumber());
        assertEquals("+15550100", contacts.get(2).getNumber());
        assertEquals("8000", result.getStringExtra("EXTRA_CONFERENCE_NUMBER"));
    }
}
