package com.zenvavan.glocomgo.ui.sms;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.roomdb.SmsConversationWithLastMessage;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.Objects;

/**
 * Shows paged conversations as list rows; each row's clicks go to the listener given at
 * construction.
 */
public final class SmsSessionAdapter extends PagedListAdapter<SmsConversationWithLastMessage, SmsSessionAdapter.SmsSessionViewHolder> {

    /**
     * Rows match by phone number, so two conversations sharing a number count as one row. Only the
     * fields compared below trigger a rebind; changes elsewhere leave the row as drawn.
     */
    private static final DiffUtil.ItemCallback<SmsConversationWithLastMessage> diffCallback = new DiffUtil.ItemCallback<SmsConversationWithLastMessage>() {

        @Override
        public boolean areItemsTheSame(SmsConversationWithLastMessage oldItem, SmsConversationWithLastMessage newItem) {
            return Objects.equals(oldItem.getNumber(), newItem.getNumber());
        }

        @Override
        public boolean areContentsTheSame(SmsConversationWithLastMessage oldItem, SmsConversationWithLastMessage newItem) {
            return Objects.equals(oldItem.getName(), newItem.getName()) && Objects.equals(oldItem.getExtensionUserId(), newItem.getExtensionUserId()) && Objects.equals(oldItem.getAvatar(), newItem.getAvatar()) && Objects.equals(oldItem.getContactId(), newItem.getContactId()) && oldItem.getUnreadCount() == newItem.getUnreadCount() && Objects.equals(oldItem.getLastMessageId(), newItem.getLastMessageId());
        }
    };

    private final SmsClickListener listener;

    public SmsSessionAdapter(SmsClickListener onSmsClickListener) {
        super(diffCallback);
        listener = onSmsClickListener;
    }

    @Override
    public void onBindViewHolder(SmsSessionViewHolder holder, int position) {
        SmsConversationWithLastMessage smsConversation = getItem(position);
        // Placeholder items are null; the row is left unbound and keeps whatever it showed before.
        if (smsConversation == null) {
            return;
        }
        holder.bind(smsConversation, listener);
    }

    @Override
    public SmsSessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_sms_session, parent, false);
        return new SmsSessionViewHolder(view);
    }

    @Override
    public void onViewRecycled(SmsSessionViewHolder holder) {
        super.onViewRecycled(holder);
        ContactIconView avatarView = holder.getAvatarView();
        // Any exception while resetting the avatar is ignored, so recycling goes on.
        try {
            avatarView.resetAvatar();
        } catch (Exception e) {
        }
    }

    public interface SmsClickListener {
        void onSmsClick(Context context, SmsConversationWithLastMessage smsConversationWithLastMessage);

        boolean onSmsLongClick(Context context, SmsConversationWithLastMessage smsConversationWithLastMessage);
    }

    public static final class SmsSessionViewHolder extends RecyclerView.ViewHolder {
        private final ContactIconView avatarView;
        private final TextView lastMsgView;
        private final TextView nameView;
        private final LinearLayout unreadLayout;
        private final TextView unreadCountView;

        /**
         * The layout must hold these ids with these view types, or the casts throw.
         */
        public SmsSessionViewHolder(View view) {
            super(view);
            View iconView = view.findViewById(R.id.smsContactIconView);
            this.avatarView = (ContactIconView) iconView;
            View nameTextView = view.findViewById(R.id.smsNameTextView);
            this.nameView = (TextView) nameTextView;
            View lastMsgTextView = view.findViewById(R.id.smsLastMsgTextView);
            this.lastMsgView = (TextView) lastMsgTextView;
            View unreadCountLayout = view.findViewById(R.id.smsUnreadCountLayout);
            this.unreadLayout = (LinearLayout) unreadCountLayout;
            View unreadCountTextView = view.findViewById(R.id.smsUnreadCountTextView);
            this.unreadCountView = (TextView) unreadCountTextView;
        }

        private final void bindAvatar(SmsConversationWithLastMessage smsConversation) {
            // Priority is extension avatar URL, then contact URI, then a letter, then the default
            // icon. The letter comes from the display name, but only when the stored name is
            // non-empty.
            if (smsConversation.getExtensionUserId() != null) {
                this.avatarView.setAvatarUrl(smsConversation.getRemoteExtensionAvatar());
            } else if (smsConversation.getAvatar() != null) {
                this.avatarView.setUri(smsConversation.getAvatar());
            } else if (!TextUtils.isEmpty(smsConversation.getName())) {
                this.avatarView.setLetter(smsConversation.getDisplayName());
            } else {
                this.avatarView.setImageResource(R.drawable.ic_avatar);
            }
        }

        private final void bindUnreadCount(SmsConversationWithLastMessage smsConversation) {
            // Holders are reused, so the badge is hidden explicitly when nothing is unread.
            if (smsConversation.getUnreadCount() > 0) {
                this.unreadLayout.setVisibility(View.VISIBLE);
                this.unreadCountView.setText(String.valueOf(smsConversation.getUnreadCount()));
                return;
            }
            this.unreadLayout.setVisibility(View.GONE);
        }

        public final ContactIconView getAvatarView() {
            return this.avatarView;
        }

        public final void bind(SmsConversationWithLastMessage smsConversation, SmsClickListener onSMSClickListener) {
            String name = smsConversation.getDisplayName();
            this.nameView.setText(name);

            // A last message status of -1 marks an incoming message; others are prefixed with "You".
            Integer lastMessageStatus = smsConversation.getLastMessageStatus();
            if (lastMessageStatus != null && lastMessageStatus.intValue() == -1) {
                Integer type = smsConversation.getType();
                // Type 0 shows the message text; any other type, or none, shows the MMS label.
                if (type != null && type.intValue() == 0) {
                    name = smsConversation.getLastMessageMessage();
                } else {
                    name = this.itemView.getContext().getString(R.string.mms_message);
                }
            } else {
                Integer type2 = smsConversation.getType();
                if (type2 != null && type2.intValue() == 0) {
                    name = this.itemView.getContext().getString(R.string.you) + ": " + smsConversation.getLastMessageMessage();
                } else {
                    String string = this.itemView.getContext().getString(R.string.you);
                    name = string + ": " + this.itemView.getContext().getString(R.string.mms_message);
                }
            }
            this.lastMsgView.setText(name);

            bindAvatar(smsConversation);
            bindUnreadCount(smsConversation);
            // Listeners are replaced on every bind, so a click always reports the conversation
            // currently bound.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    onSMSClickListener.onSmsClick(SmsSessionViewHolder.this.itemView.getContext(), smsConversation);
                }
            });
            this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View view) {
                    return onSMSClickListener.onSmsLongClick(SmsSessionViewHolder.this.itemView.getContext(), smsConversation);
                }
            });
        }
    }
}
