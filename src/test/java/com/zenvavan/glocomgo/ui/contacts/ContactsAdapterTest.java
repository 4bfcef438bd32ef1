/*
 * Binds ContactsAdapter rows from a two-row MatrixCursor and clicks them to check the two tap
 * modes. Normally a tap hands the row's contact to startCall; in multi-select mode it goes to
 * onItemSelectionToggled instead. Ids passed to setFavorites make the favourite view visible only
 * on rows whose _id matches.
 */
package com.zenvavan.glocomgo.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.telcoswitch.callswitchcommunicator6.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsAdapterTest {

    /**
     * These record the contacts each listener callback receives. JUnit builds a new test instance
     * per test, so they start empty every time.
     */
    private final List<Contact> called = new ArrayList<>();
    private final List<Contact> toggled = new ArrayList<>();

    private final ContactsAdapter.ContactsAdapterListener listener = new ContactsAdapter.ContactsAdapterListener() {
        @Override
        public boolean onItemSelectionToggled(Contact contact) {
            toggled.add(contact);
            return true;
        }

        @Override
        public void showItemPopup(Contact contact, View v) {
        }

        @Override
        public void startCall(Contact contact) {
            called.add(contact);
        }
    };

    /**
     * Creates a holder with a bare FrameLayout parent and view type 0, then binds the given cursor
     * row into it. This lets the test click rows without a RecyclerView.
     */
    private RecyclerView.ViewHolder bind(ContactsAdapter adapter, int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder((ContactsAdapter.ContactViewHolder) holder, position);
        return holder;
    }

    private ContactsAdapter adapterWithTwoNumbers() {
        // The _id values are 7 for Ann and 9 for Bob, and setFavorites matches against these ids.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name", "number", "type", "photo"});
        cursor.addRow(new Object[]{7L, "Ann", "+15551234", 2, null});
        cursor.addRow(new Object[]{9L, "Bob", "200", 1, null});
        // Built with the application context and the recording listener, with null and false as
        // the last two arguments.
        ContactsAdapter adapter = new ContactsAdapter(RuntimeEnvironment.getApplication(), listener, null, false);
        adapter.swapCursor(cursor);
        return adapter;
    }

    @Test
    public void tappingANumberCallsIt() {
        ContactsAdapter adapter = adapterWithTwoNumbers();
        // There is one item per cursor row.
        assertEquals(2, adapter.getItemCount());
        RecyclerView.ViewHolder holder = bind(adapter, 0);
        holder.itemView.performClick();
        assertEquals("+15551234", called.get(0).getNumber());
        assertEquals("Ann", called.get(0).getName());
        assertTrue(toggled.isEmpty());
    }

    @Test
    public void whileSelectingATapTogglesAndFavouritesAreMarked() {
        ContactsAdapter adapter = adapterWithTwoNumbers();
        adapter.setMultiSelect(true);
        // Only Bob's id 9 is a favourite, so Bob's favourite view is visible and Ann's, for id 7,
        // is gone.
        adapter.setFavorites(Collections.singletonList(9L));
        RecyclerView.ViewHolder bob = bind(adapter, 1);
        assertEquals(View.VISIBLE, bob.itemView.findViewById(R.id.list_item_contact_favorite).getVisibility());
        assertEquals(View.GONE, bind(adapter, 0).itemView.findViewById(R.id.list_item_contact_favorite).getVisibility());
        bob.itemView.performClick();
        // The toggle receives Bob's contact with number 200, and startCall is never reached.
        assertEquals("200", toggled.get(0).getNumber());
        assertTrue(called.isEmpty());
    }
}
