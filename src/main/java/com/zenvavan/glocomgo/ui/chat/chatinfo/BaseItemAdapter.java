package com.zenvavan.glocomgo.ui.chat.chatinfo;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * bind receives the base ChatInfoItem rather than Item, so implementations narrow the
 * type themselves.
 */
public abstract class BaseItemAdapter<Item extends ChatInfoItem, VH extends RecyclerView.ViewHolder > {

	public abstract int getItemCount();

	public abstract void bind(ChatInfoItem item, VH holder, int adapterPosition, ChatInfoAdapter.OnItemClickListener listener);

	public abstract VH createViewHolder(ViewGroup parent);

}
