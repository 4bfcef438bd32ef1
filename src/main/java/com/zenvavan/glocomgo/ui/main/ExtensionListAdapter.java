/*
 * Shows extensions as RecyclerView rows with a name, an icon with presence, and either the
 * extension code with a check mark or, when showNumbers is set, a phone number summary with no
 * check mark. onBindViewHolder reads the extension list, the selected list and existingIds. Rows
 * whose code is in existingIds get a red already-in-chat or already-in-call hint and a hidden
 * check mark. The setters replace data and call notifyDataSetChanged so every visible row rebinds,
 * and clicks go straight to the listener. When showNumbers is false, setSelectedExtensions must be
 * called before rows bind, since binding reads that list.
 */
package com.zenvavan.glocomgo.ui.main;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

public class ExtensionListAdapter extends RecyclerView.Adapter<ExtensionListAdapter.ViewHolder> {
    private List<Extension> extensions;
    /**
     * Extension codes matched against Extension.getExtension(). A null argument becomes an empty
     * list, so binding can call contains without a null check.
     */
    private List<String> existingIds;
    private List<ExtensionPhoneNumber> selectedExtensionPhoneNumbers;
    private List<Extension> selectedExtensions;
    private ExtensionClickListener listener;
    /**
     * Chooses the hint text for rows in existingIds: already_in_chat when true, already_in_call
     * when false.
     */
    private boolean inChat = false;
    /**
     * Switches every row between the extension code with a check mark and a phone number summary
     * with the check mark gone.
     */
    private boolean showNumbers = false;

    public ExtensionListAdapter(List<Extension> extensions, List<String> existingIds, ExtensionClickListener listener, boolean inChat, boolean showNumbers, PickContactsActivity pickContactsActivity) {
        new ArrayList<>();
        this.listener = listener;
        this.extensions = extensions;
        this.existingIds = existingIds == null ? new ArrayList<>() : existingIds;
        this.inChat = inChat;
        this.showNumbers = showNumbers;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View root = layoutInflater.inflate(R.layout.list_item_extension_compact, parent, false);
        return new ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each part of the row is set on every bind because holders are reused and would otherwise
        // keep the previous row's text, visibility and presence.
        Extension extension = extensions.get(position);

        holder.nameText.setText(extension.getName());
        if (showNumbers) {
            bindNumber(holder, extension);
        } else {
            holder.extensionText.setText(extension.getExtension());
        }

        holder.iconView.setLetter(extension.getName());
        holder.iconView.setAvatarUrl(extension.getAvatar());
        // Presence is looked up in the app-wide presences map by extension code. 0 is passed when
        // there is no entry, so a reused icon does not keep another row's presence.
        if (App.getInstance().presences.containsKey(extension.getExtension())) {
            holder.iconView.setPresenceIcon(App.getInstance().presences.get(extension.getExtension()).getStatusIcon());
        } else {
            holder.iconView.setPresenceIcon(0);
        }

        holder.rootView.setOnClickListener(v -> onItemClick(extension, v));
        holder.rootView.setTag(holder.getAdapterPosition());

        if (showNumbers) {
            holder.checkedIndicator.setVisibility(View.GONE);
        } else {
            holder.checkedIndicator.setVisibility(View.VISIBLE);
            // contains relies on Extension.equals, so the check mark follows whatever equality
            // that class defines.
            holder.checkedIndicator.setSelected(selectedExtensions.contains(extension));
        }

        // The first branch appends to text already set above, so the red hint follows the
        // extension code or number. INVISIBLE, not GONE, keeps the indicator's space in the row.
        if (existingIds.contains(extension.getExtension())) {
            String id = holder.itemView.getContext().getString(inChat ? R.string.already_in_chat : R.string.already_in_call);
            CharSequence styledHint = AppUtils.colorize(id, Color.RED);
            holder.extensionText.append(styledHint);
            holder.checkedIndicator.setVisibility(View.INVISIBLE);
        } else {
            if (showNumbers) {
                bindNumber(holder, extension);
            } else {
                // VISIBLE is set again because a recycled holder may have been made INVISIBLE by
                // an earlier row that was in existingIds.
                holder.checkedIndicator.setVisibility(View.VISIBLE);
                holder.extensionText.setText(extension.getExtension());
            }
        }
    }

    /**
     * Prefers smsDid, then the first phone number. count includes smsDid: with smsDid and 2 phone
     * numbers, count is 3 and sms_number_more gets smsDid and 2. When count is 0 the text is
     * cleared.
     */
    private void bindNumber(ViewHolder holder, Extension extension) {
        String numberText = null;
        int count = extension.getPhoneNumbers().size();
        if (showNumbers && extension.getSmsDid() != null && !extension.getSmsDid().isEmpty()) {
            numberText = extension.getSmsDid();
            ++count;
        } else if (count > 0) {
            // Without smsDid and with three numbers, this shows the first number, and count 3
            // makes sms_number_more get that number and 2.
            numberText = ((PhoneNumber) extension.getPhoneNumbers().get(0)).phoneNumber;
        }
        if (count == 0) {
            holder.extensionText.setText("");
        } else if (count == 1) {
            holder.extensionText.setText(numberText);
        } else if (count > 1) {
            String countText = holder.itemView.getContext()
                    .getString(R.string.sms_number_more, numberText, count - 1);
            holder.extensionText.setText(countText);
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // resetAvatar runs when the holder is recycled, before it is bound to another extension.
        // The null check covers a layout where findViewById found no icon view.
        if (holder.iconView != null) {
            holder.iconView.resetAvatar();
        }
    }

    private void onItemClick(Extension extension, View v){
        // Every click passes true as the second argument.
        listener.onExtensionClick(extension, true);
    }

    public void setExtensions(List<Extension> extensions) {
        // Edits the list given to the constructor in place, so that list must be mutable.
        // notifyDataSetChanged then rebinds every row.
        this.extensions.clear();
        this.extensions.addAll(extensions);
        notifyDataSetChanged();
    }

    public void setSelectedExtensions(List<Extension> selectedExtensions) {
        // Stores the reference as given. Later changes to that list show only after another notify
        // call.
        this.selectedExtensions = selectedExtensions;
        notifyDataSetChanged();
    }

    public void setSelectedExtensionPhoneNumbers(List<ExtensionPhoneNumber> selectedExtensionPhoneNumbers) {
        this.selectedExtensionPhoneNumbers = selectedExtensionPhoneNumbers;
        notifyDataSetChanged();
    }

    public interface ExtensionClickListener {
        void onExtensionClick(Extension e, boolean b);
    }

    @Override
    public int getItemCount() {
        // A null list from the constructor counts as empty.
        return extensions == null ? 0 : extensions.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ContactIconView iconView;
        TextView nameText;
        TextView extensionText;
        View checkedIndicator;

        /**
         * Views are looked up once per holder, so binding does not search the layout each time.
         */
        public ViewHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.item_extension_root);
            iconView = view.findViewById(R.id.list_item_extension_contact_icon);
            nameText = view.findViewById(R.id.list_item_extension_name);
            extensionText = view.findViewById(R.id.list_item_extension_ext);
            checkedIndicator = view.findViewById(R.id.list_item_extension_checked_indicator);
        }
    }
}
