/*
 * Builds and binds the add-participant row for ChatInfoAdapter. createViewHolder inflates a fixed
 * layout, and bind only wires a click on the whole row to the adapter listener. getItemCount
 * returns the view type under which the adapter registers this renderer.
 */
package com.zenvavan.glocomgo.ui.chat.chatinfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.telcoswitch.callswitchcommunicator6.R;

public class AddParticipantRenderer extends BaseItemAdapter<AddParticipantItem, AddParticipantRenderer.AddParticipantHolder> {

    /**
     * Nothing from the item is displayed. When a listener exists, a tap reports the item and the
     * position captured at bind time.
     */
    @Override
    public void bind(final ChatInfoItem item, final AddParticipantHolder holder, final int position, final ChatInfoAdapter.OnItemClickListener listener) {
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    @Override
    public AddParticipantHolder createViewHolder(ViewGroup parent) {
        int layout = R.layout.list_item_chat_info_add_participant;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layout, parent, false);

        return new AddParticipantHolder(view);
    }

    /**
     * Returns a view type, not a count, because ChatInfoAdapter.registerRenderer keys renderers by
     * this value.
     */
    @Override
    public int getItemCount() {
        return ChatInfoAdapter.ITEM_ADD_PARTICIPANT;
    }

    public class AddParticipantHolder extends RecyclerView.ViewHolder {

        public AddParticipantHolder(View itemView) {
            super(itemView);
            LinearLayout celUserOption = (LinearLayout) itemView;
        }
    }
}
