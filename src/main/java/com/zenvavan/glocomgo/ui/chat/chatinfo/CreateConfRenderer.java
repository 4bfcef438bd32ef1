/*
 * Builds and binds the CreateConf row for ChatInfoAdapter. createViewHolder inflates its layout,
 * and the holder finds the clickable container. bind forwards taps on that container to the
 * adapter listener, and getItemCount supplies the view type used as the registration key.
 */
package com.zenvavan.glocomgo.ui.chat.chatinfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.telcoswitch.callswitchcommunicator6.R;

public class CreateConfRenderer extends BaseItemAdapter<CreateConfItem, CreateConfRenderer.CreateConfHolder> {

    /**
     * Only the container gets a click handler, and only when a listener was passed. The reported
     * position is the one at bind time.
     */
    @Override
    public void bind(final ChatInfoItem item, final CreateConfHolder holder, final int position, final ChatInfoAdapter.OnItemClickListener listener) {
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
    public CreateConfHolder createViewHolder(ViewGroup parent) {
        int layout = R.layout.list_item_chat_info_create_conf;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layout, parent, false);

        return new CreateConfHolder(view);
    }

    /**
     * Returns ITEM_CREATE_CONF as the registration key, not a count.
     */
    @Override
    public int getItemCount() {
        return ChatInfoAdapter.ITEM_CREATE_CONF;
    }


    public class CreateConfHolder extends RecyclerView.ViewHolder {

        LinearLayout container;

        public CreateConfHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.layout_chat_info_conf);
        }
    }
}
