/*
 * Shows the chat-info list by handing each row to a renderer chosen by the item's view type. The
 * constructor registers one renderer per type in a sparse array keyed by that renderer's
 * getItemCount value. onCreateViewHolder and onBindViewHolder look the renderer up again by type.
 * Every renderer receives the same click listener, so all row clicks arrive at one
 * OnItemClickListener with the item and its bound position.
 */
package com.zenvavan.glocomgo.ui.chat.chatinfo;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.CopyOnWriteArrayList;

public class ChatInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each view type constant must match exactly one renderer's getItemCount and each item's
     * getViewType, and no two renderers may share one.
     */
    static final int ITEM_HEADER = 1;
    static final int ITEM_MUTE = 2;
    static final int ITEM_TITLE = 3;
    static final int ITEM_PARTICIPANT = 4;
    public static final int ITEM_ADD_PARTICIPANT = 5;
    static final int ITEM_SHOW_ALL = 6;
    static final int ITEM_LEAVE = 7;
    static final int ITEM_DELETE = 8;
    static final int ITEM_CREATE_CONF = 9;


    private final OnItemClickListener listener;
    private final SparseArray<BaseItemAdapter> renderers = new SparseArray<>();

    /**
     * The list is held by reference, so the caller's later changes to it show through getItemCount
     * and getItem.
     */
    private CopyOnWriteArrayList<ChatInfoItem> items;

    public ChatInfoAdapter(CopyOnWriteArrayList<ChatInfoItem> items, OnItemClickListener listener) {
        registerRenderer(new HeaderRenderer());
        registerRenderer(new MuteRenderer());
        registerRenderer(new TitleRenderer());
        registerRenderer(new ParticipantRenderer());
        registerRenderer(new AddParticipantRenderer());
        registerRenderer(new ShowAllRenderer());
        registerRenderer(new DeleteRenderer());
        registerRenderer(new LeaveRenderer());
        registerRenderer(new CreateConfRenderer());


        this.items = items;
        this.listener = listener;
    }

    private ChatInfoItem getItem(int position) {
        return items == null ? null : items.get(position);
    }

    /**
     * Registering a second renderer for a type that is already present throws, so the constructor
     * fails if two renderers report the same value.
     */
    public void registerRenderer(BaseItemAdapter renderer) {
        int viewType = renderer.getItemCount();
        BaseItemAdapter existing = renderers.get(viewType);

        if (existing != null) {
            throw new RuntimeException("ViewRenderer already exist with this type: " + viewType);
        }

        renderers.put(viewType, renderer);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChatInfoItem item = getItem(position);
        // A null entry maps to type 0. No renderer registers 0, so onCreateViewHolder throws for
        // such a row.
        return item != null ? item.getViewType() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatInfoItem item = getItem(position);
        BaseItemAdapter renderer = renderers.get(item.getViewType());
        if (renderer == null) {
            throw new RuntimeException("Not supported View Holder: " + holder);
        }
        renderer.bind(item, holder, position, listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseItemAdapter renderer = renderers.get(viewType);
        if (renderer == null) {
            throw new RuntimeException("Not supported Item View Type: " + viewType);
        }
        return renderer.createViewHolder(parent);
    }

    public interface OnItemClickListener {
        void onItemClick(ChatInfoItem item, int position);
    }
}
