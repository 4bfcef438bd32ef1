/*
 * Binds a paged list of ChatListItem rows, each wrapping a ChatMessage, to one layout whose
 * gravity, colours and visible parts are chosen per message: events centred, outgoing at the end,
 * incoming at the start. Clicks and binds go to the MessageActionListener, and a long press opens
 * a menu built from ChatMenuActions. A file row reads its progress from CallManager at bind time.
 * updateName redraws that one row when the progress changes, because the diff callback does not
 * compare progress.
 */
package com.zenvavan.glocomgo.ui.chat;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.roomdb.CallerDisplayName;
import com.zenvavan.glocomgo.roomdb.ChatListItem;
import com.zenvavan.glocomgo.roomdb.ChatMessage;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.ui.chat.menu.ChatMenuActions;
import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuDialogFragment;
import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuTitleFactory;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;

import java.util.Objects;

/**
 * The messages of one chat, oldest first: a bubble per message with its text, file or event, its
 * time and, for outgoing messages, its status. Incoming messages show the sender's avatar, and in
 * a group chat the sender's name. A file in transfer shows its progress from CallManager.
 */
public class MessageRecyclerAdapter extends PagedListAdapter<ChatListItem, MessageRecyclerAdapter.MessageViewHolder> {

    /**
     * The first two get the position from getAdapterPosition at click time; the other three get
     * the bound item itself.
     */
    public interface MessageActionListener {
        void onAvatarClicked(int position);

        void onRetryClicked(int position);

        void onMessageClicked(ChatListItem item);

        void onMessageBound(ChatListItem item);

        /** Asks to pin the message. */
        void onMessageSelected(ChatListItem item);
    }

    /**
     * Rows are the same message when their uids match; their contents are then compared field by
     * field, so a change of status, body, deletion, transfer state, file URL or time text redraws
     * the row.
     */
    private static final DiffUtil.ItemCallback<ChatListItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<ChatListItem>() {
        @Override
        public boolean areItemsTheSame(@NonNull ChatListItem oldItem, @NonNull ChatListItem newItem) {
            return Objects.equals(oldItem.message.uid, newItem.message.uid);
        }

        @Override
        public boolean areContentsTheSame(@NonNull ChatListItem oldItem, @NonNull ChatListItem newItem) {
            // Messages are equal by uid: the row changes with what it shows.
            ChatMessage before = oldItem.message, after = newItem.message;
            return oldItem.equals(newItem) && Objects.equals(before.status, after.status) && Objects.equals(before.body, after.body)
                    && before.deleted == after.deleted && before.fileTransferStatus == after.fileTransferStatus
                    && Objects.equals(before.fileUrl, after.fileUrl) && Objects.equals(before.timeText, after.timeText);
        }
    };

    /**
     * Null for a group chat; each row's sender then comes from the item's own contact.
     */
    private final Extension contact;
    private final MessageActionListener listener;
    /**
     * Set after construction; until it is, group is false on bind and no sender names show.
     */
    private CallerDisplayName chatDetails;

    /** A one-to-one chat with the given contact. */
    public MessageRecyclerAdapter(Extension contact, MessageActionListener listener) {
        super(DIFF_CALLBACK);
        this.contact = contact;
        this.listener = listener;
    }

    /** A group chat: each message shows its own sender. */
    public MessageRecyclerAdapter(MessageActionListener listener) {
        this(null, listener);
    }

    public void setChatDetails(CallerDisplayName chatDetails) {
        this.chatDetails = chatDetails;
    }

    @Override
    public ChatListItem getItem(int position) {
        // PagedListAdapter.getItem is protected; overriding it as public lets callers map a
        // listener's position back to its item. It gives null for a placeholder not yet loaded.
        return super.getItem(position);
    }

    /** Redraws the row of the message with this uid, e.g. when its transfer progress changed. */
    public void updateName(String uid) {
        PagedList<ChatListItem> items = getCurrentList();
        if (items == null || uid == null) {
            return;
        }
        // A linear scan of the loaded list, where null entries are placeholders; only the first
        // row with the uid is redrawn.
        for (int i = 0; i < items.size(); i++) {
            ChatListItem item = items.get(i);
            if (item != null && item.message != null && uid.equals(item.message.uid)) {
                notifyItemChanged(i);
                return;
            }
        }
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_message, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        ChatListItem item = getItem(position);
        // A placeholder or empty row: every view and listener is reset because the holder may be
        // recycled from a real message, whose click handlers would otherwise still fire.
        if (item == null || item.message == null) {
            holder.body.setText("");
            holder.info.setText("");
            holder.avatar.setVisibility(View.GONE);
            holder.sender.setVisibility(View.GONE);
            holder.retry.setVisibility(View.GONE);
            holder.bubble.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.transparent));
            holder.avatar.setOnClickListener(null);
            holder.retry.setOnClickListener(null);
            holder.bubble.setOnClickListener(null);
            holder.bubble.setOnLongClickListener(null);
            return;
        }
        ChatMessage message = item.message;
        boolean event = "event".equals(message.type);
        boolean incoming = !message.outgoing && !event;
        // Event rows are centred whatever their direction; otherwise outgoing rows go to the end
        // and incoming rows to the start.
        holder.row.setGravity(event ? Gravity.CENTER_HORIZONTAL : message.outgoing ? Gravity.END : Gravity.START);

        // The chat's contact wins in a one-to-one chat; in a group chat the item's contact is the
        // sender, and it may be null.
        Extension sender = contact != null ? contact : item.contact;
        holder.avatar.setVisibility(incoming ? View.VISIBLE : View.GONE);
        if (incoming && sender != null) {
            holder.avatar.setLetter(sender.getName());
            holder.avatar.setAvatarUrl(sender.getAvatar());
        }
        // Only a "group_chat" session shows the sender's name above an incoming message.
        boolean group = chatDetails != null && chatDetails.chat != null && "group_chat".equals(chatDetails.chat.type);
        holder.sender.setVisibility(incoming && group && sender != null ? View.VISIBLE : View.GONE);
        if (sender != null) {
            holder.sender.setText(sender.getName());
        }

        holder.body.setText(bodyText(holder.itemView, message, sender));
        // Outgoing non-event messages append their status, e.g. "10:42" and "sent" give "10:42
        // sent".
        String info = message.timeText == null ? "" : message.timeText;
        if (message.outgoing && !event && message.status != null) {
            info += " " + message.status;
        }
        holder.info.setText(info);

        boolean failed = "failed".equals(message.status);
        holder.retry.setVisibility(failed && message.outgoing ? View.VISIBLE : View.GONE);
        // Colour priority is deleted, then failed, then event, then direction, so a deleted
        // outgoing message that had failed still gets the deleted colour.
        holder.bubble.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                message.deleted ? R.color.chat_deleted_msg_bg
                        : failed ? R.color.chat_failed_msg_bg
                        : event ? android.R.color.transparent
                        : message.outgoing ? R.color.gray : R.color.incoming_chat_msg_color));

        // The position is read at click time rather than captured now, because rows shift as pages
        // load or messages arrive.
        holder.avatar.setOnClickListener(v -> listener.onAvatarClicked(holder.getAdapterPosition()));
        holder.retry.setOnClickListener(v -> listener.onRetryClicked(holder.getAdapterPosition()));
        holder.bubble.setOnClickListener(v -> listener.onMessageClicked(item));
        holder.bubble.setOnLongClickListener(v -> showMessageMenu(v, item));
        // Reported on every bind, including rebinds of the same message.
        listener.onMessageBound(item);
    }

    /**
     * The long-press menu of a message: copy and forward its text (forward its file), pin it, delete
     * it. Events and deleted messages have none.
     */
    private boolean showMessageMenu(View view, ChatListItem item) {
        ChatMessage message = item.message;
        // Returning false leaves the long click unconsumed for these rows.
        if (message.deleted || "event".equals(message.type)) {
            return false;
        }
        Context context = view.getContext();
        ContextMenuDialogFragment menu = new ContextMenuDialogFragment();
        // The header uses bodyText with no sender, so a file's header shows its name and any
        // running progress.
        menu.setHeaderView(ContextMenuTitleFactory.INSTANCE.createTitle(context, bodyText(view, message, null), R.drawable.ic_chat_message));
        // Only text messages can be copied; other types with a body are forwarded whole, and those
        // without a body get just pin and delete.
        if ("text".equals(message.type)) {
            menu.addItem(ChatMenuActions.INSTANCE.copyText(context, message.body, context.getString(R.string.text_copied_to_clipboard)));
            menu.addItem(ChatMenuActions.INSTANCE.forwardText(context, message.body));
        } else if (message.body != null) {
            menu.addItem(ChatMenuActions.INSTANCE.forward(context, message));
        }
        menu.addItem(ChatMenuActions.INSTANCE.pinMessage(context, item, listener));
        menu.addItem(ChatMenuActions.INSTANCE.deleteMessage(context, item));
        // The view's context must be a FragmentActivity for this cast to hold.
        menu.show(((FragmentActivity) context).getSupportFragmentManager(), "MessageMenu");
        return true;
    }

    /** An event's text is described from its JSON (kept as the message info) with the sender's name. */
    private static String bodyText(View view, ChatMessage message, Extension sender) {
        // Checked first, so a deleted event or file shows only the deleted text.
        if (message.deleted) {
            return view.getContext().getString(R.string.chat_message_deleted);
        }
        if ("event".equals(message.type)) {
            // messageInfo is preferred; body is used when no info was kept.
            return ChatMessage.formatEvent(message.messageInfo != null ? message.messageInfo : message.body, sender != null ? sender.getName() : null);
        }
        if ("file".equals(message.type)) {
            // The name falls back from the received file info to the outgoing attachment, then to
            // an empty string.
            String name = message.fileInfo != null && message.fileInfo.getName() != null ? message.fileInfo.getName()
                    : message.attachment != null ? message.attachment.getName() : "";
            int progress = CallManager.getInstance().getProgress(message.uid);
            // getProgress gives -1 when no transfer is running, so only running transfers show a
            // percent, e.g. "photo.jpg 45%".
            return progress >= 0 ? name + " " + progress + "%" : name;
        }
        return message.body == null ? "" : message.body;
    }

    /**
     * Holds the row's views, looked up once when the row is inflated.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout row;
        final ContactIconView avatar;
        final View bubble;
        final TextView sender;
        final TextView body;
        final TextView info;
        final TextView retry;

        MessageViewHolder(View itemView) {
            super(itemView);
            // The layout's root must be a LinearLayout, since onBindViewHolder sets its gravity.
            row = (LinearLayout) itemView;
            avatar = itemView.findViewById(R.id.messageAvatarContactIconView);
            bubble = itemView.findViewById(R.id.msgBubble);
            sender = itemView.findViewById(R.id.messageSenderTextView);
            body = itemView.findViewById(R.id.messageBodyTextView);
            info = itemView.findViewById(R.id.messageInfoTextView);
            retry = itemView.findViewById(R.id.messageRetryTextView);
        }
    }
}
