/*
 * Lists extension numbers, each row with a title, a details text and a checked indicator taken
 * from ContextMenuItem.isSelected, backed by OptionListAdapter's item list. getView reuses or
 * inflates list_item_extension_number with the stored context and fills whichever of the three
 * views the layout has. It sets no click listener and never changes isSelected, so the indicator
 * only shows the state already on the items.
 */
package com.zenvavan.glocomgo.ui.chat.options.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuItem;
import com.telcoswitch.callswitchcommunicator6.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ExtensionNumberAdapter extends OptionListAdapter {
    private final Context context;

    /**
     * The cast narrows the base list's element to ContextMenuItem. An out-of-range position throws
     * from List.get.
     */
    public ContextMenuItem getItem(int position) {
        return (ContextMenuItem)super.getItems().get(position);
    }

    public int getCount() {
        return super.getItems().size();
    }

    public long getItemId(int position) {
        return ((ContextMenuItem)super.getItems().get(position)).getId();
    }

    public View getView( int position, View convertView, ViewGroup parentView) {
        if (convertView == null) {
            // Inflated with a null root, so the inflater does not apply the row root's layout
            // params.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.list_item_extension_number, (ViewGroup)null);
        }

        ContextMenuItem item = (ContextMenuItem)super.getItems().get(position);
        // Each view is looked up and null-checked separately, so a missing id only skips that one
        // field.
        TextView numberItemTextView = convertView != null ? (TextView)convertView.findViewById(R.id.list_item_number_textview) : null;
        TextView detailsTextView = convertView != null ? (TextView)convertView.findViewById(R.id.detailsTextView) : null;
        View checkedIndicator = convertView != null ? convertView.findViewById(R.id.list_item_extension_checked_indicator) : null;
        if (numberItemTextView != null) {
            numberItemTextView.setText(item.getTitle());
        }

        if (detailsTextView != null) {
            detailsTextView.setText(item.getSubtitle());
        }

        if (checkedIndicator != null) {
            // Set on every bind, so a recycled row never keeps the previous item's checked mark.
            checkedIndicator.setSelected(item.isSelected());
        }

        // Kotlin's check throws NullPointerException if convertView is still null.
        Intrinsics.checkNotNull(convertView);
        return convertView  ;
    }

    /**
     * The context is kept for inflating rows in getView, and super(list) stores the list.
     */
    public ExtensionNumberAdapter(Context context, List<? extends ContextMenuItem> list) {
        super(list);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(list, "list");
        this.context = context;
    }
}
