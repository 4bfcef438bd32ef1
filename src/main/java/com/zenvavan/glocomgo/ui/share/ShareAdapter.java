/*
 * Displays a paged list of chats and marks rows that appear in a separately supplied selection.
 * Paged data arrives through the PagedListAdapter base and is diffed with DIFF_CALLBACK. setItems
 * holds the selection list, which is used only to set each row's checked view. Each bound row
 * forwards taps to the current listener, and recycled rows lose their checked state and avatar.
 * ShareViewHolder works out the display name and avatar from the chat's type.
 */
package com.zenvavan.glocomgo.ui.share;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.ChatWithRelations;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.telcoswitch.callswitchcommunicator6.R;

import androidx.paging.PagedListAdapter;

import java.util.ArrayList;
import java.util.Objects;

public final class ShareAdapter extends PagedListAdapter<ChatWithRelations, ShareAdapter.ShareViewHolder> {
  /**
   * Rows are the same chat when their session ids are equal, with null matching null. Contents
   * match only when every listed field agrees, so a change in any other field, such as the
   * extension name or avatar, does not rebind the row.
   */
  private static final DiffUtil.ItemCallback<ChatWithRelations> DIFF_CALLBACK = new DiffUtil.ItemCallback<ChatWithRelations>() {

    @Override
    public boolean areContentsTheSame(ChatWithRelations oldItem, ChatWithRelations newItem) {
      return Objects.equals(oldItem.sessionId, newItem.sessionId)
          && Objects.equals(oldItem.remote, newItem.remote)
          && Objects.equals(oldItem.lastMsgId, newItem.lastMsgId)
          && Objects.equals(oldItem.groupName, newItem.groupName)
          && Objects.equals(oldItem.createdTimestamp, newItem.createdTimestamp)
          && Objects.equals(oldItem.lastMsgStatus, newItem.lastMsgStatus)
          && Objects.equals(oldItem.lastMsgFileName, newItem.lastMsgFileName)
          && oldItem.unread == newItem.unread
          && oldItem.deleted == newItem.deleted
          && oldItem.isMuted == newItem.isMuted;
    }

    @Override
    public boolean areItemsTheSame(ChatWithRelations oldItem, ChatWithRelations newItem) {
      return Objects.equals(oldItem.sessionId, newItem.sessionId);
    }
  };

  private OnItemClickListener listener;
  /**
   * Holds the current selection, not the paged data. It stays null until setItems is called, and
   * while it is null isItemSelected returns false for every row.
   */
  private ArrayList<ChatWithRelations> items;

  public ShareAdapter() {
    super(DIFF_CALLBACK);
  }

  /**
   * A row counts as selected if any selected entry matches by one of three rules, tried in order:
   * an equal non-null session id of the row, an equal id when the selected id is above zero, or an
   * equal non-null remote of the selected entry. For example, a selected entry with id 0 and a
   * null session id and remote never matches.
   */
  private boolean isItemSelected(ChatWithRelations cr) {
    if (items != null) {
      for (ChatWithRelations selected : items) {
        if (cr.sessionId != null && cr.sessionId.equals(selected.sessionId)) {
          return true;
        } else if (selected.id > 0 && selected.id == cr.id) {
          return true;
        } else if (selected.remote != null && selected.remote.equals(cr.remote)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void onBindViewHolder(ShareViewHolder holder, int position) {
    ChatWithRelations item = getItem(position);
    // A null item leaves the row unbound and without a new click handler.
    if (item != null) {
      holder.bind(item);
      holder.getCheckedView().setSelected(isItemSelected(item));

      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The listener is read when the tap happens, so one set after binding still receives
          // taps, and a null listener makes the tap do nothing.
          OnItemClickListener listener = ShareAdapter.this.listener;
          if (listener != null) {
            listener.onItemClick(item);
          }
        }
      });
    }
  }

  @Override
  public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
    View view = layoutInflater.inflate(R.layout.list_item_share, parent, false);
    return new ShareViewHolder(view);
  }

  @Override
  public void onViewRecycled(ShareViewHolder holder) {
    super.onViewRecycled(holder);
    // De-highlight selected contacts
    holder.getCheckedView().setSelected(false);
    // Reset the avatar to its default
    final ContactIconView contactIcon = holder.getAvatarView();
    // Any exception from resetting the avatar is printed and swallowed, so recycling goes on.
    try {
      contactIcon.resetAvatar();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setListener(OnItemClickListener listener) {
    this.listener = listener;
  }

  public void setItems(ArrayList<ChatWithRelations> items) {
    // All bound rows are redrawn because the paged data has not changed, so no diff would rebind
    // them and refresh their checked views.
    this.items = items;
    notifyDataSetChanged();
  }

  public interface OnItemClickListener {
    public void onItemClick(ChatWithRelations contact);
  }

  public static final class ShareViewHolder extends RecyclerView.ViewHolder {

    private final ContactIconView avatarView;
    private final TextView nameView;
    private final View checkedView;

    public ShareViewHolder(View itemView) {
      super(itemView);
      avatarView = itemView.findViewById(R.id.shareAvatarContactIconView);
      nameView = itemView.findViewById(R.id.shareSessionNameTextView);
      checkedView = itemView.findViewById(R.id.checkedView);
    }

    public View getCheckedView() {
      return checkedView;
    }

    public ContactIconView getAvatarView() {
      return avatarView;
    }

    /**
     * Returns the empty string for any type other than group_chat or chat. In the pinned case the
     * extension name is prefixed with the extension_deleted string and a space. Comparing from the
     * literal side means a null type falls into the empty case instead of throwing.
     */
    private String getDisplayName(ChatWithRelations cr) {
      String name = "";
      if ("group_chat".equals(cr.type)) {
        name = cr.groupName;
        if (name == null) {
          name = App.getInstance().getString(R.string.group);
        }
      } else if ("chat".equals(cr.type)) {
        name = cr.remoteExtensionName;
        if (name != null) {
          if (cr.isPinned) {
            name = App.getInstance().getString(R.string.extension_deleted).toString()
                + " "
                + cr.remoteExtensionName;
          }
        } else if (cr.remoteExtensionNumber != null) {
          name = cr.remoteExtensionNumber;
        } else {
          name = App.getInstance().getString(R.string.unknown);
        }
      }
      return name;
    }

    private void bindAvatar(ChatWithRelations cr) {
      // A group keeps its icon with no letter set. A chat gets its avatar URL or a reset avatar,
      // then a letter from the raw extension name or, when that is null, from the display name,
      // such as the extension number.
      if ("group_chat".equals(cr.type)) {
        avatarView.setImageResource(R.drawable.ic_groupicon);
      } else if ("chat".equals(cr.type)) {
        if (cr.remoteExtensionAvatar != null) {
          avatarView.setAvatarUrl(cr.remoteExtensionAvatar);
        } else {
          avatarView.resetAvatar();
        }
        String letterSource = cr.remoteExtensionName;
        if (letterSource != null) {
          avatarView.setLetter(letterSource);
        } else {
          avatarView.setLetter(getDisplayName(cr));
        }
      }
    }

    public void bind(ChatWithRelations cr) {
      // A null chat leaves the row's previous name and avatar in place.
      if (cr != null) {
        nameView.setText(getDisplayName(cr));
        bindAvatar(cr);
      }
    }
  }
}
