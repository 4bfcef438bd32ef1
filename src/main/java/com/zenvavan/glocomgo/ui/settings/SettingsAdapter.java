/*
 * Feeds a list of settings entries to an AdapterView, showing each entry's title, description and
 * icon from a SettingsItem. The list starts empty and is replaced as a whole by setItems, which
 * notifies observers so the view redraws. Row ids come from SettingsItem.getId, and row views are
 * recycled through a view holder kept in each view's tag.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.glocomgo.ui.settings.SettingsItem;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * The list starts empty, so getCount is 0 until setItems is called.
     */
    private List<SettingsItem> items = new ArrayList<SettingsItem>();

    public SettingsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public SettingsItem getItem(int position) {
        return items.get(position);
    }

    public void setItems(List<SettingsItem> items) {
        // The caller's list is held as is. Later changes the caller makes to it appear only at the
        // next redraw, because no notification is sent for them.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row layout is inflated only when there is no recycled view. The holder stored in the
        // tag saves three findViewById lookups on every later bind of that view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_settings, parent, false);
            convertView.setTag(new SettingsViewHolder(convertView));
        }

        final SettingsViewHolder holder = (SettingsViewHolder) convertView.getTag();

        holder.titleView.setText(getItem(position).getTitle());
        holder.descriptionView.setText(getItem(position).getDescription());
        holder.iconView.setImageResource(getItem(position).getIcon());

        return convertView;
    }

    static class SettingsViewHolder {
        public TextView titleView;
        public TextView descriptionView;
        public ImageView iconView;

        public SettingsViewHolder(View view) {
            titleView = view.findViewById(R.id.list_item_settings_title);
            descriptionView = view.findViewById(R.id.list_item_settings_description);
            iconView = view.findViewById(R.id.list_item_settings_icon);
        }
    }
}
