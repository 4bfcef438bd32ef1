/*
 * Renders context menu rows with a title and an optional icon, taken from the ContextMenuItem list
 * in OptionListAdapter. The constructor relies on the parent's no-argument constructor, which
 * starts with an empty list, and then replaces that list with setItems. getView reuses or inflates
 * list_item_context_menu, sets the title, and either sets the icon or hides the image view.
 */
package com.zenvavan.glocomgo.ui.chat.options.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuItem;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.List;

public class ContextMenuAdapter extends OptionListAdapter {

    private Context context;

    /**
     * The implicit super() installs an empty list first. setItems then swaps in the given list and
     * rejects null.
     */
    public ContextMenuAdapter(Context context, List<ContextMenuItem> list) {
        this.context = context;
        super.setItems(list);
    }

    @Override
    public int getCount() {
        return super.getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return super.getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItems().get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // check for reusable view or else inflate
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.list_item_context_menu, null);

        // get item at position
        ContextMenuItem item = super.getItems().get(position);
        // A null entry leaves the row as it was inflated, or as it was last bound if it was
        // recycled.
        if (item != null) {

            // set values on views
            ((TextView) view.findViewById(R.id.context_menu_text_view)).setText(item.getTitle());

            ImageView contextMenuImageView = view.findViewById(R.id.context_menu_image_view);

            // An icon resource of -1 marks an item with no icon.
            if(item.getIconRes() != -1) {
                contextMenuImageView.setImageResource(item.getIconRes());
            }
            else {
                contextMenuImageView.setVisibility(View.GONE);
            }
        }
        return view;
    }
}
