/*
 * Shows the chosen chats as a list, each row with an avatar and a name, and reports a tap on a row
 * to the registered listener. The caller supplies the whole list through setItems, which redraws
 * every row. onBindViewHolder fills a row from its item and attaches the click handler, and
 * onViewRecycled clears the avatar when a row is recycled. Group chats get the group icon, while
 * one-to-one chats get the remote avatar URL or a reset avatar.
 */
package com.zenvavan.glocomgo.ui.share;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.ChatWithRelations;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

public class SelectedContactsAdapter extends RecyclerView.Adapter<SelectedContactsAdapter.SelectedContactViewHolder> {

  private OnContactClickListener listener;
  /**
   * Starts empty. setItems may replace it with null, which getItemCount reports as zero rows.
   */
  private List<ChatWithRelations> items = new ArrayList<>();

  public class SelectedContactViewHolder extends RecyclerView.ViewHolder {

    ContactIconView avatarView;
    TextView nameView;

    public SelectedContactViewHolder(View itemView) {
      super(itemView);

      avatarView = itemView.findViewById(R.id.contacticon_list_item_contact_picker_selected_contact_contact_icon);
      nameView = itemView.findViewById(R.id.textview_list_item_contact_picker_selected_contact_name);
    }
  }

  public interface OnContactClickListener {
    public void onContactClick(ChatWithRelations contact);
  }

  @Override
  public void onBindViewHolder(final SelectedContactViewHolder holder, int position) {
    final ChatWithRelations item = items.get(position);

    bindItem(item, holder);

    // The handler captures the item bound at this position, so a tap reports that item rather than
    // one looked up when the tap happens.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onContactClick(item);
      }
    });
  }

  private void bindItem(ChatWithRelations item, SelectedContactViewHolder holder) {
    if (item == null) {
      return;
    }

    // A group uses its group name or else the localized group string. A chat uses the extension
    // name, then the number, then the localized unknown string. Any other type keeps the empty
    // string and leaves the avatar image untouched.
    String displayName = "";
    String avatarLetterSource = null;

    if (item.type.equals("group_chat")) {
      displayName = item.groupName;
      if (displayName == null) {
        displayName = App.getInstance().getString(R.string.group);
      }

      holder.avatarView.setImageResource(R.drawable.ic_groupicon);
    } else if (item.type.equals("chat")) {
      displayName = item.remoteExtensionName;
      if (displayName != null) {
        // For a pinned chat the name is prefixed. For example, extension name "Ann" shows as the
        // extension_deleted string, a space and "Ann", while the letter source stays "Ann".
        if (item.isPinned)
          displayName = App.getInstance().getString(R.string.extension_deleted) + " " + item.remoteExtensionName;
        avatarLetterSource = item.remoteExtensionName;
      } else if (item.remoteExtensionNumber != null) {
        displayName = item.remoteExtensionNumber;
      } else {
        displayName = App.getInstance().getString(R.string.unknown);
      }

      if (item.remoteExtensionAvatar != null) {
        holder.avatarView.setAvatarUrl(item.remoteExtensionAvatar);
      } else {
        holder.avatarView.resetAvatar();
      }
    }

    holder.nameView.setText(displayName);
    // The letter comes from the raw extension name when one exists, else from the shown name, so
    // groups use their group name and number-only chats use the number.
    holder.avatarView.setLetter(avatarLetterSource != null ? avatarLetterSource : displayName);
  }

  @Override
  public SelectedContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
    View view = layoutInflater.inflate(R.layout.list_item_contact_picker_selected_contact, parent, false);
    return new SelectedContactViewHolder(view);
  }

  @Override
  public void onViewRecycled(SelectedContactViewHolder holder) {
    super.onViewRecycled(holder);

    // Resetting on recycle clears the previous item's avatar before the row is bound to another
    // item. The null check covers a layout whose icon view was not found.
    final ContactIconView contactIcon = holder.avatarView;

    if (contactIcon != null) {
      contactIcon.resetAvatar();
    }
  }

  public void setListener(OnContactClickListener listener) {
    this.listener = listener;
  }

  public void setItems(List<ChatWithRelations> items) {
    // Stores the given list itself and redraws all rows, so later changes made to that list show
    // only after another notify.
    this.items = items;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return items == null ? 0 : items.size();
  }
}
