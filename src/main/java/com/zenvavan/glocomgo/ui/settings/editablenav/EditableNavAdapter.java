/*
 * Shows the flattened navigation list as two kinds of row, menu entries and a divider, chosen by
 * NavEntry's type code: 1 for the divider and 2 for an entry. moveItem reorders the shared list in
 * place and notifies the RecyclerView. getBottomMenuItems and getSideMenuItems recover the two
 * sections by scanning from either end to the divider. Pressing an entry row starts a drag through
 * the ItemTouchHelper passed in, whose callback in the activity decides whether the move stands.
 */
package com.zenvavan.glocomgo.ui.settings.editablenav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class EditableNavAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One list row: the String constructor makes the divider (type 1) with only a label, and the
     * NavItem constructor makes an entry (type 2) with no label.
     */
    public static class NavEntry {

        private int type;
        private String label;
        private NavItem item;

        public NavEntry(String label) {
            this.label = label;
            this.type = 1;
        }

        public NavEntry(NavItem item) {
            this.type = 2;
            this.item = item;
        }

        public NavItem getItem() {
            return item;
        }

        public int getType() {
            return type;
        }
    }

    private Context context;
    /**
     * The caller's list is kept and mutated directly, not copied.
     */
    private List<NavEntry> items;
    private LayoutInflater inflater;
    private ItemTouchHelper touchHelper;

    public EditableNavAdapter(Context context, ItemTouchHelper touchHelper, List<NavEntry> items) {
        this.context = context;
        this.items = items;
        this.touchHelper = touchHelper;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Walks back from the end to the first divider it meets, then reverses so the result keeps
     * list order. Example: [Phone, Chats, divider, SMS, Presence] gives [SMS, Presence]. With no
     * divider, every entry would be returned.
     */
    public List<NavItem> getSideMenuItems() {
        List<NavItem> items = new ArrayList<>();
        for (int i = this.items.size() - 1; i >= 0; i--) {
            if (this.items.get(i).getType() == 1) {
                break;
            }
            items.add(this.items.get(i).getItem());
        }
        Collections.reverse(items);
        return items;
    }

    /**
     * Collects entries from the start up to the divider; for the example above it returns [Phone,
     * Chats]. It builds a fresh list on each call, so callers may change it freely.
     */
    public List<NavItem> getBottomMenuItems() {
        List<NavItem> items = new ArrayList<>();
        for (NavEntry item : this.items) {
            if (item.getType() == 1) {
                break;
            }
            items.add(item.getItem());
        }
        return items;
    }

    /**
     * Moves the entry by adjacent swaps so the others keep their order, which matches a single
     * notifyItemMoved. Example: [A, B, C, D] with moveItem(0, 2) becomes [B, C, A, D]. Equal
     * positions change nothing but still notify.
     */
    public void moveItem(int oldPosition, int newPosition) {
        if (oldPosition < newPosition) {
            for (int i = oldPosition; i < newPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = oldPosition; i > newPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(oldPosition, newPosition);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public ImageView icon;
        public LinearLayout container;

        public ItemViewHolder(View v) {
            super(v);

            // The layout's root view must be a LinearLayout, or this cast fails.
            this.container = (LinearLayout)v;
            this.icon = v.findViewById(R.id.list_item_botton_nav_edit_icon);
            this.name = v.findViewById(R.id.list_item_botton_nav_edit_name);
            ImageView handle = v.findViewById(R.id.list_item_botton_nav_edit_handle);
        }

    }

    public class DividerViewHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public DividerViewHolder(View v) {
            super(v);
            this.label = v.findViewById(R.id.list_item_bottom_nav_edit_divider_name);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
            itemViewHolder.name.setText(items.get(position).getItem().getTitle());
            itemViewHolder.icon.setImageResource(items.get(position).getItem().getIconResId(context));
            // The listener returns false, so the touch is not consumed. A drag starts on
            // ACTION_DOWN, so an entry row can be dragged on first touch without a long press.
            itemViewHolder.container.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        touchHelper.startDrag(holder);
                    }

                    return false;
                }
            });

        }

        if (holder instanceof DividerViewHolder) {
            DividerViewHolder dividerViewHolder = (DividerViewHolder) holder;
            dividerViewHolder.label.setText(items.get(position).label);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                return new DividerViewHolder(inflater.inflate(R.layout.list_item_bottom_nav_edit_divider, parent, false));
            case 2:
                return new ItemViewHolder(inflater.inflate(R.layout.list_item_bottom_nav_edit, parent, false));
        }
        // NavEntry only yields types 1 and 2, so this null is reached only for any other view
        // type.
        return null;
    }
}
