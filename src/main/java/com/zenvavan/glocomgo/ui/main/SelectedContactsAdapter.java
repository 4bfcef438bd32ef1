/*
 * Shows the current selection as a strip of chips, each with a name and an icon built from a
 * letter or an avatar. onBindViewHolder picks the text and image from the contact's type code, and
 * a tap on a chip reports that contact to the SelectionListener, which removes it from the
 * selection. setContacts replaces the whole list, and each call rebinds every chip.
 */
package com.zenvavan.glocomgo.ui.main;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.ui.contacts.Contact;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

/**
 * For each selected contact letter and name is bind and on click listener passed back for remove
 * selected numbers;
 */
public class SelectedContactsAdapter extends RecyclerView.Adapter<SelectedContactsAdapter.SelectedViewHolder> {

    private List<BaseContact> contacts = new ArrayList<>();
    private SelectionListener listener;
    private LayoutInflater inflater;

    /**
     * Implemented by PickContactsActivity, which removes the tapped entry from its view model.
     */
    public interface SelectionListener {
        void onSelectedRemoved(int position, BaseContact baseContact);
    }

    public class SelectedViewHolder extends RecyclerView.ViewHolder {

        ContactIconView contactIcon;
        TextView nameView;

        public SelectedViewHolder(View itemView) {
            super(itemView);
            contactIcon = itemView.findViewById(R.id.contacticon_list_item_contact_picker_selected_contact_contact_icon);
            nameView = itemView.findViewById(R.id.textview_list_item_contact_picker_selected_contact_name);
        }
    }

    public SelectedContactsAdapter(Context context, SelectionListener listener) {
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public void onBindViewHolder(SelectedViewHolder holder, int position) {
        final BaseContact contact = contacts.get(position);

        String name = contact.getName();

        // The icon letter starts as the name; an empty name gets a fallback by type. An extension
        // shows its extension number as both text and letter, a contact shows its phone number
        // with "#", and an extension phone number (type 3) keeps empty text.
        String letter = name;

        // types: 0 contact, 1 extension, 2 phone number, 3 extension phone number
        if (TextUtils.isEmpty(name)) {
            if (contact.getType() == 1) {
                name = ((Extension) contact).getExtension();
                letter = ((Extension) contact).getExtension();
            } else if (contact.getType() == 0) {
                letter = "#";
                name = ((Contact) contact).getPhoneNumber();
            } else if (contact.getType() == 2) {
                name = ((PhoneNumber) contact).getFormattedNumber();
            }
        } else {
            letter = name;
        }
        // Typed phone numbers always get "#", because PhoneNumber.getName returns the digits
        // themselves.
        if (contact.getType() == 2) {
            letter = "#";
        }

        holder.nameView.setText(name);
        holder.contactIcon.setLetter(letter);
        // Type 2 gets no avatar; onViewRecycled clears any avatar left over from an earlier bind.
        if (contact.getType() == 1) {
            holder.contactIcon.setAvatarUrl(((Extension) contact).getAvatar());
        } else  if (contact.getType() == 0) {
            holder.contactIcon.setUri(((Contact)contact).getPhotoUri());
        } else if (contact.getType() == 3) {
            holder.contactIcon.setAvatarUrl(((ExtensionPhoneNumber)contact).getAvatarUrl());
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time; setContacts triggers a full rebind, so it
                // stays in step with the list.
                listener.onSelectedRemoved(position, contact);
            }
        });
    }

    @Override
    public SelectedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_contact_picker_selected_contact, parent, false);
        return new SelectedViewHolder(view);
    }

    @Override
    public void onViewRecycled(SelectedViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.contactIcon != null) {
            holder.contactIcon.resetAvatar();
        }
    }

    public void setContacts(List<BaseContact> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list, which setContacts accepts, shows as empty.
        return contacts == null ? 0 : contacts.size();
    }
}
