/*
 * Reads each cursor row into a new Contact when it is bound, and draws the favourite star, the
 * checkbox and its checked state from the adapter's id list and selection list. Whether the
 * adapter is selecting (multiSelect or pickerMode) is read at bind time. The listener decides
 * whether a tapped contact is now selected, and the adapter mirrors that answer in its own list.
 * Setters that change the cursor, favourites or selection redraw every row; setQuery,
 * setMultiSelect and setPickerMode only store their value.
 */
package com.zenvavan.glocomgo.ui.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The address-book numbers of the contacts cursor (columns: id, name, number, type, photo, as
 * ContactsFragment queries them). A tap calls the number, or, while selecting, toggles it; a long
 * tap opens the favourites popup.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {

    /**
     * Implemented by the screen hosting the list; the adapter only reports taps and never calls or
     * selects on its own.
     */
    public interface ContactsAdapterListener {
        /** Returns whether the contact is selected after the toggle. */
        boolean onItemSelectionToggled(Contact contact);

        /**
         * v is the row that was long-tapped.
         */
        void showItemPopup(Contact contact, View v);

        void startCall(Contact contact);
    }

    private final Context context;
    private final ContactsAdapterListener listener;
    private final boolean onlyOneContact;
    private Cursor cursor;
    /**
     * Contact ids (cursor column 0), matched against getContactId with a linear contains for each
     * bound row.
     */
    private List<Long> favorites = new ArrayList<>();
    /**
     * Matched with Contact.equals, which compares numbers only, so two rows with the same number
     * share one checked state.
     */
    private List<Contact> selectedContacts = new ArrayList<>();
    private String query = "";
    private boolean multiSelect;
    private boolean pickerMode;

    public ContactsAdapter(Context context, ContactsAdapterListener listener, Cursor cursor, boolean onlyOneContact) {
        this.context = context;
        this.listener = listener;
        this.cursor = cursor;
        this.onlyOneContact = onlyOneContact;
    }

    /**
     * The previous cursor is left open here; closing it is up to the caller.
     */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public List<Long> getFavorites() {
        return favorites;
    }

    /**
     * The list is kept, not copied, and getFavorites hands back the same instance.
     */
    public void setFavorites(List<Long> favorites) {
        this.favorites = favorites;
        notifyDataSetChanged();
    }

    /**
     * The caller's list is kept and then changed in place by row taps, so the caller sees every
     * toggle.
     */
    public void setSelectedContacts(List<Contact> selectedContacts) {
        this.selectedContacts = selectedContacts;
        notifyDataSetChanged();
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Takes effect only on rows bound afterwards; already drawn rows keep the old mode until the
     * caller refreshes.
     */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setPickerMode(boolean pickerMode) {
        this.pickerMode = pickerMode;
    }

    /**
     * Moves the one shared cursor, so the row read is only valid until the next move. Columns are
     * by index: 0 id, 1 name, 2 number, 3 phone type, 4 photo.
     */
    private Contact contactAt(int position) {
        cursor.moveToPosition(position);
        // getTypeLabel turns the numeric type into its localized text; the mobile type, for
        // example, becomes the device's Mobile label.
        int type = cursor.getInt(3);
        return new Contact(cursor.getLong(0), cursor.getString(4), cursor.getString(1), cursor.getString(2),
                ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString());
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ContactViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
        // A new Contact for each bind; the listeners below capture this instance, not the
        // position.
        final Contact contact = contactAt(position);
        holder.nameView.setText(contact.getName());
        holder.numberView.setText(contact.getNumber());
        holder.labelView.setText(contact.getNumberLabel());
        // Matched by contact id, so every number of a favourite contact shows the star.
        holder.favoriteView.setVisibility(favorites.contains(contact.getContactId()) ? View.VISIBLE : View.GONE);
        // Captured when the row is bound; the tap handler keeps this value even if the mode
        // changes later.
        final boolean selecting = multiSelect || pickerMode;
        holder.checkBox.setVisibility(selecting ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(selectedContacts.contains(contact));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selecting) {
                    boolean selected = listener.onItemSelectionToggled(contact);
                    // The listener's answer decides, so the list stays in step with the host. A
                    // full redraw also updates other rows that share this number.
                    if (selected) selectedContacts.add(contact); else selectedContacts.remove(contact);
                    notifyDataSetChanged();
                } else {
                    listener.startCall(contact);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.showItemPopup(contact, v);
                // Returning true consumes the long tap, so no click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null cursor, such as one not loaded yet, shows an empty list.
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * Looks up each row's views once so binding does not repeat findViewById.
     */
    static class ContactViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView numberView;
        final TextView labelView;
        final ImageView favoriteView;
        final CheckBox checkBox;

        ContactViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.list_item_contact_name);
            numberView = itemView.findViewById(R.id.list_item_contact_number);
            labelView = itemView.findViewById(R.id.list_item_contact_label);
            favoriteView = itemView.findViewById(R.id.list_item_contact_favorite);
            checkBox = itemView.findViewById(R.id.list_item_contact_checkbox);
        }
    }
}
