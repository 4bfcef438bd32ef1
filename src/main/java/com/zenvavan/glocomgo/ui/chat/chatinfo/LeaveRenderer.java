/*
 * Builds and binds the leave row. createViewHolder inflates its layout, and the holder looks up
 * the container and title. bind writes the item's text and forwards container taps to the adapter
 * listener. getItemCount gives the view type used as the registration key in ChatInfoAdapter.
 */
package com.zenvavan.glocomgo.ui.chat.chatinfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telcoswitch.callswitchcommunicator6.R;

public class LeaveRenderer extends BaseItemAdapter<LeaveItem, LeaveRenderer.LeaveHolder> {

    /**
     * The cast to LeaveItem means only items whose view type is ITEM_LEAVE may reach this
     * renderer. With a null listener, no click handler is attached.
     */
    @Override
    public void bind(final ChatInfoItem item, LeaveHolder holder, final int position, final ChatInfoAdapter.OnItemClickListener listener) {
        holder.titleView.setText(((LeaveItem) item).getText());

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
    public LeaveHolder createViewHolder(ViewGroup parent) {
        int layout = R.layout.list_item_chat_info_leave;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layout, parent, false);

        return new LeaveHolder(view);
    }

    @Override
    public int getItemCount() {
        return ChatInfoAdapter.ITEM_LEAVE;
    }


    public class LeaveHolder extends RecyclerView.ViewHolder {

        LinearLayout container;
        TextView titleView;

        public LeaveHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.layout_chat_info_leave_item);
            titleView = itemView.findViewById(R.id.textview_chat_info_leave_item_title);
        }
    }
}
