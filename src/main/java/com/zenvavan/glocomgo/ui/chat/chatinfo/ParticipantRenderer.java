/*
 * Binds a participant row. createViewHolder inflates the layout, and the holder finds the
 * container, avatar and name views. bind puts the extension into the avatar letter, the getName
 * label into the name view, and the avatar URL when present. It then forwards container taps to
 * the adapter listener. getItemCount returns the view type used to register this renderer.
 */
package com.zenvavan.glocomgo.ui.chat.chatinfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.telcoswitch.callswitchcommunicator6.R;

public class ParticipantRenderer extends BaseItemAdapter<ParticipantItem, ParticipantRenderer.ParticipantHolder> {

    @Override
    public void bind(final ChatInfoItem item, ParticipantHolder holder, final int position, final ChatInfoAdapter.OnItemClickListener listener) {
        ParticipantItem participantItem = (ParticipantItem) item;

        holder.avatarView.setLetter(participantItem.getExtension());
        // The name view shows getName, which is built from the extension, not getDisplayName.
        holder.nameView.setText(participantItem.getName());

        // resetAvatar runs on every bind, ahead of setAvatarUrl, so a URL that is present is
        // applied after the reset. A null URL leaves the avatar as the reset left it.
        holder.avatarView.resetAvatar();
        if (participantItem.getAvatarUrl() != null) {
            holder.avatarView.setAvatarUrl(participantItem.getAvatarUrl());
        }

        if (listener != null) {
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    @Override
    public ParticipantHolder createViewHolder(ViewGroup parent) {
        int layout = R.layout.list_item_chat_info_participant;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layout, parent, false);

        return new ParticipantHolder(view);
    }

    @Override
    public int getItemCount() {
        return ChatInfoAdapter.ITEM_PARTICIPANT;
    }


    public class ParticipantHolder extends RecyclerView.ViewHolder {

        LinearLayout container;
        ContactIconView avatarView;
        TextView nameView;

        public ParticipantHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.layout_chat_info_participant);
            avatarView = itemView.findViewById(R.id.contact_icon_view_chat_info_participant_avatar);
            nameView = itemView.findViewById(R.id.textview_chat_info_participant_name);
        }
    }
}
