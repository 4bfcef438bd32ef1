package com.zenvavan.glocomgo.ui.chat;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.ChatMessage;
import com.zenvavan.glocomgo.roomdb.ChatWithRelations;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import com.telcoswitch.callswitchcommunicator6.R;

import androidx.paging.PagedListAdapter;

import java.util.Objects;

/**
 * Binds each ChatWithRelations row into a session list item: name, avatar, last-message preview or
 * draft, unread badge and icons.
 */
public class ChatSessionAdapter extends PagedListAdapter<ChatWithRelations, ChatSessionAdapter.SessionViewHolder> {
    private SessionActionListener listener;

    /**
     * a compares the displayed fields and b compares row identity. Two nulls count as equal; one
     * null never matches.
     */
    private static DiffUtil.ItemCallback<ChatWithRelations> DIFF_CALLBACK = new DiffUtil.ItemCallback<ChatWithRelations>() {
        @Override
        public boolean areContentsTheSame(ChatWithRelations oldItem, ChatWithRelations newItem) {
            if (oldItem == null && newItem == null) {
                return true;
            }

            if (oldItem == null && newItem != null) {
                return false;
            }

            if (oldItem != null && newItem == null) {
                return false;
            }

            // Only the fields listed here count. A change in any other field, such as lastMsgBody
            // or remoteExtensionAvatar, does not by itself mark the row as changed.
            return oldItem == null || newItem == null ||
                    (Objects.equals(oldItem.sessionId, newItem.sessionId) &&
                            Objects.equals(oldItem.remote, newItem.remote) &&
                            Objects.equals(oldItem.lastMsgId, newItem.lastMsgId) &&
                            Objects.equals(oldItem.groupName, newItem.groupName) &&
                            Objects.equals(oldItem.createdTimestamp, newItem.createdTimestamp) &&
                            Objects.equals(oldItem.updatedTimestamp, newItem.updatedTimestamp) &&
                            Objects.equals(oldItem.lastMsgStatus, newItem.lastMsgStatus) &&
                            Objects.equals(oldItem.lastMsgFileName, newItem.lastMsgFileName) &&
                            oldItem.unread == newItem.unread && oldItem.deleted == newItem.deleted && oldItem.isMuted == newItem.isMuted && oldItem.markedAsUnread == newItem.markedAsUnread);
        }

        @Override
        public boolean areItemsTheSame(ChatWithRelations oldItem, ChatWithRelations newItem) {
            // Rows are matched by sessionId alone, and a null item never matches anything.
            return oldItem != null && newItem != null && Objects.equals(oldItem.sessionId, newItem.sessionId);
        }
    };

    /**
     * "image" and "gif" share the photo label. Any other type, including null, gets the generic
     * file label.
     */
    private String getMediaLabel(String type, String name) {
        String label;
        if ("image".equals(type) || "gif".equals(type)) {
            label = App.getInstance().getApplicationContext().getString(R.string.photo_message);
        } else if ("video".equals(type)) {
            label = App.getInstance().getApplicationContext().getString(R.string.video_message);
        } else if ("audio".equals(type)) {
            label = App.getInstance().getApplicationContext().getString(R.string.audio_message);
        } else {
            label = App.getInstance().getApplicationContext().getString(R.string.file_message);
        }
        return label;
    }

    public ChatSessionAdapter(SessionActionListener listener) {
        super(DIFF_CALLBACK);
        this.listener = listener;
    }

    private void updateMutedIcon(SessionViewHolder holder, ChatWithRelations session) {
        if (session.isMuted == 1 && session.isHidden) {
            holder.mutedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.mutedIcon.setVisibility(View.GONE);
        }
    }

    private void updatePinnedIcon(SessionViewHolder holder, ChatWithRelations session) {
        if (session.updatedTimestamp > 0) {
            holder.pinnedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.pinnedIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(SessionViewHolder holder, final int position) {
        final ChatWithRelations session = getItem(position);
        // A null item returns early, so the holder keeps whatever it showed from its previous
        // bind.
        if (session == null) {
            return;
        }
        String lastMessage = "";
        String contactName = "";
        // Stays null unless an extension name is known. In that case the avatar letter falls back
        // to the displayed contactName.
        String letterName = null;

        // type must not be null here. A type other than "group_chat" or "chat" leaves the name
        // empty and the avatar untouched.
        if (session.type.equals("group_chat")) {
            contactName = session.groupName != null ? session.groupName : App.getInstance().getString(R.string.group);
            Uri iconUri = GroupChatIconUtils.INSTANCE.getIconUri(App.getInstance().getApplicationContext(), session.sessionId);
            holder.avatarView.setGroupImage(iconUri);
        } else if (session.type.equals("chat")) {
            if (session.remoteExtensionName != null) {
                contactName = session.remoteExtensionName;
                // The extension-deleted label is prefixed to the shown name only. letterName keeps
                // the bare name, so the avatar letter is unchanged.
                if (session.isPinned) {
                    contactName = App.getInstance().getString(R.string.extension_deleted) + " " + session.remoteExtensionName;
                }
                letterName = session.remoteExtensionName;
            } else if (session.remoteExtensionNumber != null) {
                contactName = session.remoteExtensionNumber;
            } else {
                contactName = App.getInstance().getString(R.string.unknown);
            }

            if (session.remoteExtensionAvatar != null) {
                // With no avatar URL the avatar is reset, so a reused holder never shows another
                // contact's picture.
                holder.avatarView.setAvatarUrl(session.remoteExtensionAvatar);
            } else {
                holder.avatarView.resetAvatar();
            }
        }

        holder.nameView.setText(contactName);
        holder.avatarView.setLetter(letterName == null ? contactName : letterName);

        // Preview and typefaces are set only when both lastMsgId and lastMsgStatus exist.
        // Otherwise the preview stays empty and the typefaces keep their previous state.
        if (session.lastMsgId != null && session.lastMsgStatus != null) {
            // Outgoing messages and seen incoming ones render normal; everything else renders
            // bold. markedAsUnread forces bold either way.
            if (((session.lastMsgIsOutgoing || session.lastMsgStatus.equals("seen"))) && !session.markedAsUnread) {
                if (session.deleted) {
                    holder.nameView.setTypeface(null, Typeface.NORMAL);
                    holder.lastMessageView.setTypeface(null, Typeface.ITALIC);
                } else {
                    holder.lastMessageView.setTypeface(null, Typeface.NORMAL);
                    holder.nameView.setTypeface(null, Typeface.NORMAL);
                }
            } else {
                holder.lastMessageView.setTypeface(null, Typeface.BOLD);
                holder.nameView.setTypeface(null, Typeface.BOLD);
            }

            if (session.deleted) {
                // lastMsgType must not be null in this branch.
                if (session.lastMsgType.equals("file")) {
                    lastMessage = App.getInstance().getString(R.string.chat_file_deleted);
                } else {
                    lastMessage = App.getInstance().getString(R.string.chat_message_deleted);
                }
            } else {
                if (session.type.equals("chat")) {
                    // One-to-one chats prefix only outgoing messages. Group chats below also
                    // prefix the sender's extension name.
                    if (session.lastMsgType.equals("text") && session.lastMsgBody != null) {
                        if (session.lastMsgIsOutgoing) {
                            lastMessage = App.getInstance().getApplicationContext().getString(R.string.you) + ": " + session.lastMsgBody;
                        } else {
                            lastMessage = session.lastMsgBody;
                        }
                    } else if (session.lastMsgType.equals("event") && session.lastMsgInfo != null) {
                        lastMessage = ChatMessage.formatEvent(session.lastMsgInfo, session.lastMsgExtensionName);
                    } else if (session.lastMsgType.equals("file")) {
                        if (session.fileAttachment != null && session.fileAttachment.getName() != null) {
                            lastMessage = getMediaLabel(session.fileAttachment.getType(), session.fileAttachment.getName());
                        } else if (session.chatFileMessage != null && session.chatFileMessage.getName() != null) {
                            lastMessage = getMediaLabel(session.chatFileMessage.getType(), session.chatFileMessage.getName());
                        }
                        // If neither attachment has a name the label stays empty, and an outgoing
                        // message then shows just the "You: " prefix.
                        if (session.lastMsgIsOutgoing) lastMessage = App.getInstance().getApplicationContext().getString(R.string.you) + ": " + lastMessage;
                    }
                } else {
                    if (session.lastMsgType.equals("text") && session.lastMsgBody != null) {
                        if (session.lastMsgIsOutgoing) {
                            lastMessage = App.getInstance().getApplicationContext().getString(R.string.you) + ": " + session.lastMsgBody;
                        } else if (session.lastMsgExtensionName != null) {
                            lastMessage = session.lastMsgExtensionName + ": " + session.lastMsgBody;
                        } else {
                            lastMessage = session.lastMsgBody;
                        }
                    } else if (session.lastMsgType.equals("event") && session.lastMsgInfo != null) {
                        lastMessage = ChatMessage.formatEvent(session.lastMsgInfo, session.lastMsgExtensionName);
                    } else if (session.lastMsgType.equals("file")) {
                        if (session.fileAttachment != null && session.fileAttachment.getName() != null) {
                            lastMessage = getMediaLabel(session.fileAttachment.getType(), session.fileAttachment.getName());
                        } else if (session.chatFileMessage != null && session.chatFileMessage.getName() != null) {
                            lastMessage = getMediaLabel(session.chatFileMessage.getType(), session.chatFileMessage.getName());
                        }
                        if (lastMessage != null) {
                            if (session.lastMsgIsOutgoing) {
                                lastMessage = App.getInstance().getApplicationContext().getString(R.string.you) + ": " + lastMessage;
                            } else if (session.lastMsgExtensionName != null) {
                                lastMessage = session.lastMsgExtensionName + ": " + lastMessage;
                            }
                        }
                    }
                }
            }
        }

        // A non-empty draft replaces the preview in italics. nameView keeps the bold or normal
        // style set above.
        String draftMessage = session.draft;
        if (!TextUtils.isEmpty(draftMessage)) {
            holder.lastMessageView.setText(draftMessage);
            holder.lastMessageView.setTypeface(null, Typeface.ITALIC);
        } else {
            holder.lastMessageView.setText(lastMessage);
        }
        updateMutedIcon(holder, session);
        updatePinnedIcon(holder, session);

        // The badge shows the count when unread > 0, for example "3". A chat that is only marked
        // unread shows "*".
        if (session.unread > 0 || session.markedAsUnread) {
            if (session.unread > 0) {
                holder.unreadCountView.setText(String.valueOf(session.unread));
            } else {
                holder.unreadCountView.setText("*");
            }
            holder.unreadContainer.setVisibility(View.VISIBLE);
        } else {
            holder.unreadContainer.setVisibility(View.GONE);
        }

        // Both listeners capture the position and session of this bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position, session);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Forwarded only for stored rows (id > 0) that have a sessionId and a known type.
                // The press is consumed either way because true is returned.
                if (listener != null && session.id > 0 && !TextUtils.isEmpty(session.sessionId)
                        && ("chat".equals(session.type) || "group_chat".equals(session.type))) {
                    listener.onItemLongClick(position, session);
                }

                return true;
            }
        });
    }

    @Override
    public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_chat_sesion, parent, false);
        return new SessionViewHolder(itemView);
    }

    @Override
    public void onViewRecycled(SessionViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder.avatarView != null) {
            try {
                holder.avatarView.resetAvatar();
            } catch (Exception e) {
                // Failing to reset the avatar of a recycled view is ignored
            }
        }
    }

    public class SessionViewHolder extends RecyclerView.ViewHolder {

        ContactIconView avatarView;
        TextView nameView;
        TextView lastMessageView;
        LinearLayout unreadContainer;
        TextView unreadCountView;
        ImageView mutedIcon;
        ImageView pinnedIcon;

        /**
         * The ids must exist in list_item_chat_sesion, otherwise the matching fields stay null.
         */
        public SessionViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatarContactIconView);
            nameView = itemView.findViewById(R.id.nameTextView);
            lastMessageView = itemView.findViewById(R.id.lastMessageTextView);
            unreadContainer = itemView.findViewById(R.id.llUnread);
            unreadCountView = itemView.findViewById(R.id.textview_chat_session_item_unread_count);
            mutedIcon = itemView.findViewById(R.id.imageview_chat_session_item_muted);
            pinnedIcon = itemView.findViewById(R.id.imageview_chat_session_item_pinned);

        }
    }

    public interface SessionActionListener {
        void onItemClick(int position, ChatWithRelations chat);
        void onItemLongClick(int position, ChatWithRelations chat);
    }
}
