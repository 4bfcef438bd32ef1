/*
 * Binds a list of DrawerItem objects to drawer rows for an AdapterView. getView inflates
 * drawer_item only when no recycled row is offered, caches the row's child views in a ViewHolder
 * stored as the row's tag, then fills the name, notification badge, icon and warning marker from
 * the item at that position. The adapter keeps the very list passed to its constructor, so
 * getCount and getItem read whatever that list holds when they are called.
 */
package com.zenvavan.glocomgo.ui.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.glocomgo.ui.widgets.CheckableDrawerItemLayout;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends BaseAdapter {

    LayoutInflater inflater;
    List<DrawerItem> items = new ArrayList<>();

    public DrawerAdapter(Context c, List<DrawerItem> data) {

        inflater = LayoutInflater.from(c);
        items = data;
    }

    /**
     * Holds a row's child views so that a reused row skips the findViewById lookups.
     */
    static class ViewHolder {
        public ImageView icon, warning;
        public TextView name, notifCount;

        public ViewHolder(View root) {
            icon = (ImageView) root.findViewById(R.id.drawer_grid_item_icon);
            name = (TextView) root.findViewById(R.id.drawer_grid_item_name);
            CheckableDrawerItemLayout item = root.findViewById(R.id.drawer_grid_item);
            notifCount = (TextView) root.findViewById(R.id.drawer_grid_item_notif);
            warning = (ImageView) root.findViewById(R.id.drawer_grid_item_warning);
        }
    }

    @Override
    public DrawerItem getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an item's id changes if the list is reordered.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup vg) {

        ViewHolder holder;

        // A null view means no recycled row is available; otherwise the tag set here on first
        // inflation already holds the holder.
        if (view == null) {
            view = inflater.inflate(R.layout.drawer_item, vg, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.name.setText(getItem(i).getName());
        // Adding "" turns the count into text; passing a bare int to setText would treat it as a
        // string resource id.
        holder.notifCount.setText(getItem(i).getNotifCount()+"");
        // A count of zero hides the badge instead of showing "0".
        holder.notifCount.setVisibility(getItem(i).getNotifCount() == 0 ? View.GONE : View.VISIBLE);
        // An icon resource id of -1 marks an item with no icon and hides the icon view; otherwise
        // a Drawable set on the item takes priority over the resource id.
        if (getItem(i).getIconResourceId() == -1) {
            holder.icon.setVisibility(View.GONE);
        } else {
            if (getItem(i).icon != null) {
                holder.icon.setImageDrawable(getItem(i).icon);
            } else {
                holder.icon.setImageResource(getItem(i).getIconResourceId());
            }
            holder.icon.setVisibility(View.VISIBLE);
        }

        holder.warning.setVisibility(getItem(i).isWarning() ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
