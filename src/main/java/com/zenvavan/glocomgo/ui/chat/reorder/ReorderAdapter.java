/*
 * Supplies the rows of a draggable list of chats: setItems swaps in a whole new list and rebinds
 * every row, and ChatViewHolder.bind fills each row from one ChatWithRelations. bind takes the
 * display name, avatar letter, avatar image and preview text from the chat's type. It also wires
 * the row's drag handle so that pressing it reports the holder to the OnDragStartListener given at
 * construction. Recycled rows have their avatar reset so an old image does not carry over to the
 * next chat.
 */
package com.zenvavan.glocomgo.ui.chat.reorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ViewIds;
import com.zenvavan.glocomgo.roomdb.ChatWithRelations;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import com.telcoswitch.callswitchcommunicator6.R;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ReorderAdapter extends RecyclerView.Adapter<ReorderAdapter.ChatViewHolder> {
    // data
    private List<? extends ChatWithRelations> items;
    // listeners
    private OnDragStartListener listener;

    public ReorderAdapter(OnDragStartListener listener) {
        this.listener = listener;
        // Starts empty, so getItemCount returns 0 until the first setItems call.
        items = CollectionsKt.emptyList();
    }

    public final List<ChatWithRelations> getItems() {
        // Returns the list last passed to setItems; the cast only narrows the wildcard type.
        return (List<ChatWithRelations>) items;
    }

    public final void setItems(List<? extends ChatWithRelations> value) {
        Intrinsics.checkNotNullParameter(value, "value");
        items = value;
        // Every visible row is rebound because the old and new lists are not compared.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        // Every row gets the same adapter-wide listener, so all drag handles report to one
        // receiver.
        holder.bind(items.get(position), listener);
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_reorder_pined_chat, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onViewRecycled(ChatViewHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        super.onViewRecycled(holder);
        // Clears the avatar of a row leaving the screen so the next chat bound into it does not
        // show the previous chat's image; an exception from resetAvatar is printed and swallowed
        // so recycling goes on.
        ContactIconView icon = holder.itemView != null ?
                holder.itemView.findViewById(ViewIds.contactIconView) : null;
        if (icon != null) {
            try {
                icon.resetAvatar();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the holder of the pressed row so the caller can start dragging exactly that row.
     */
    public interface OnDragStartListener {
        void onDragStart(ChatViewHolder viewHolder);
    }

    public static final class ChatViewHolder extends RecyclerView.ViewHolder {
        public ChatViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
        }

        @SuppressLint("ClickableViewAccessibility")
        public final void bind(ChatWithRelations chat, OnDragStartListener listener) {
            String name = null;
            String placeholder = null;
            final Context context = itemView.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "itemView.context");
            // The type string picks the branch: "group_chat" uses the group name and a per-session
            // icon, "chat" uses the remote extension's name or number, and any other type shows an
            // empty name and leaves the icon as it was.
            if (Intrinsics.areEqual(chat.type, "group_chat")) {
                name = chat.groupName;
                if (name == null) {
                    name = App.getInstance().getString(R.string.group);
                }
                GroupChatIconUtils utils = GroupChatIconUtils.INSTANCE;
                // The group icon is looked up by session id, so each group session can have its
                // own image.
                Uri uri = utils.getIconUri(context, chat.sessionId);
                ((ContactIconView) itemView.findViewById(ViewIds.contactIconView)).setGroupImage(uri);
            } else if (Intrinsics.areEqual(chat.type, "chat")) {
                // The name falls back from extension name to extension number to a localized
                // unknown label; in these fallback cases placeholder stays null, so the avatar
                // letter is taken from the shown name.
                name = chat.remoteExtensionName;
                if (name == null) {
                    name = chat.remoteExtensionNumber;
                    if (name == null) {
                        name = App.getInstance().getString(R.string.unknown);
                    }
                } else if (chat.isPinned) {
                    name = App.getInstance().getString(R.string.extension_deleted) + " " + chat.remoteExtensionName;
                    placeholder = chat.remoteExtensionName;
                } else {
                    placeholder = chat.remoteExtensionName;
                }
                // The avatar is reset when there is no URL because a recycled row may still hold
                // another chat's image.
                if (chat.remoteExtensionAvatar != null) {
                    ((ContactIconView) itemView.findViewById(ViewIds.contactIconView)).setAvatarUrl(chat.remoteExtensionAvatar);
                } else {
                    ((ContactIconView) itemView.findViewById(ViewIds.contactIconView)).resetAvatar();
                }
            } else {
                name = "";
            }
            // Name
            ((TextView) itemView.findViewById(ViewIds.nameTextView)).setText(name);
            // Last message
            ((TextView) itemView.findViewById(ViewIds.lastMessageTextView))
                    .setText(chat.getPreviewText(context));
            // Avatar
            ((ContactIconView) itemView.findViewById(ViewIds.contactIconView))
                    .setLetter(placeholder != null ? placeholder : name);

            ((ImageView) itemView.findViewById(ViewIds.dragHandleImageView)).setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public final boolean onTouch(View v, MotionEvent event) {
                            if (event != null) {
                                // The drag starts on the first touch-down on the handle, without
                                // waiting for a long press; returning true consumes every event on
                                // the handle so it does not also act as a press on the row.
                                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                                    if (listener != null) {
                                        listener.onDragStart(ChatViewHolder.this);
                                    }
                                }
                            }
                            return true;
                        }
                    });
        }
    }
}
