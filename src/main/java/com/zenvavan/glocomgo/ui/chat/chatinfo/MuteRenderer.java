/*
 * Builds and binds the mute row: an inflated layout with a container, a title and a Switch. bind
 * sets the title, shows the item's muted state in the switch, and forwards container taps to the
 * adapter listener. getItemCount returns the view type used as the registration key.
 */
package com.zenvavan.glocomgo.ui.chat.chatinfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telcoswitch.callswitchcommunicator6.R;

public class MuteRenderer extends BaseItemAdapter<MuteItem, MuteRenderer.MuteHolder> {

    @Override
    public void bind(final ChatInfoItem item, MuteHolder holder, final int position, final ChatInfoAdapter.OnItemClickListener listener) {
        holder.titleView.setText(((MuteItem) item).getTitle());

        MuteItem muteItem = (MuteItem) item;

        // A non-toggleable item always shows an unchecked, disabled switch, whatever its muted
        // flag. Both branches set checked and enabled, so a recycled holder keeps no switch state
        // from its previous row.
        if (muteItem.isToggleable()) {
            holder.toggle.setChecked(muteItem.isMuted());
            holder.toggle.setEnabled(true);
        } else {
            holder.toggle.setChecked(false);
            holder.toggle.setEnabled(false);
        }

        // Container taps are reported whether or not the item is toggleable; the switch itself
        // gets no listener here.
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
    public MuteHolder createViewHolder(ViewGroup parent) {
        int layout = R.layout.list_item_chat_info_mute;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layout, parent, false);

        return new MuteHolder(view);
    }

    @Override
    public int getItemCount() {
        return ChatInfoAdapter.ITEM_MUTE;
    }


    public class MuteHolder extends RecyclerView.ViewHolder {

        LinearLayout container;
        TextView titleView;
        Switch toggle;

        public MuteHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.layout_chat_info_mute_item);
            titleView = itemView.findViewById(R.id.textview_chat_info_mute_item_title);
            toggle = itemView.findViewById(R.id.switch_chat_info_mute_item);
        }
    }
}
