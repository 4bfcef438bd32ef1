/*
 * Shows a single-choice list of devices. Each row has a name and a radio indicator that mirrors
 * ContextMenuItem.isSelected. isEnabled returns false for every row, so the list gives no
 * item-click callback, and selection runs through a click listener set on each row view instead.
 * Clicking a row marks only the item at that row's position as selected and clears all others,
 * then notifyDataSetChanged redraws the rows. The no-argument constructor starts with an empty
 * list through the mask constructor.
 */
package com.zenvavan.glocomgo.ui.chat.options.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuItem;
import com.telcoswitch.callswitchcommunicator6.R;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

public final class DeviceSwitchAdapter extends OptionListAdapter {
    @Override
    public ContextMenuItem getItem(int position) {
        return (ContextMenuItem)super.getItems().get(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabled rows get no item-click callback from the list, but the row's own
        // OnClickListener still fires.
        return false;
    }

    public int getCount() {
        return super.getItems().size();
    }

    public long getItemId(final int position) {
        return ((ContextMenuItem)super.getItems().get(position)).getId();
    }

    @Override
    public View getView(final int  position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // The parent view supplies the context used to inflate the row.
            view = LayoutInflater.from(viewGroup != null ? viewGroup.getContext() : null).inflate(R.layout.list_item_device_to_switch, null);
        }
        ContextMenuItem item = (ContextMenuItem)super.getItems().get(position);
        View radioButton = view != null ? view.findViewById(R.id.radioButton) : null;
        TextView nameTextView = view != null ? (TextView)view.findViewById(R.id.deviceNameTextView) : null;
        if (radioButton != null) {
            // Set on every bind, so a recycled row never keeps the previous item's selection.
            radioButton.setSelected(item.isSelected());
        }

        if (view != null) {
            // A fresh listener is attached on each bind, so a recycled row always carries the
            // position it now shows.
            view.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View it) {
                    Iterator iterator = DeviceSwitchAdapter.this.getItems().iterator();

                    int index = 0;

                    while(iterator.hasNext()) {

                        Object elementAdapter = iterator.next();
                        int nextIndex = index + 1;
                        // Guards against the int index wrapping negative after Integer.MAX_VALUE
                        // items.
                        if (index < 0) {
                            CollectionsKt.throwIndexOverflow();
                        }

                        ContextMenuItem item = (ContextMenuItem)elementAdapter;
                        boolean selected;
                        // For example, clicking row 2 of four items sets selected to false, false,
                        // true, false.
                        if (index == position) {
                            selected = true;
                        } else {
                            selected = false;
                        }

                        item.setSelected(selected);
                        index = nextIndex;
                    }

                    // Redraws every row so each radio picks up its item's new state.
                    DeviceSwitchAdapter.this.notifyDataSetChanged();
                }
            });
        }

        if (nameTextView != null) {
            nameTextView.setText(item.getTitle());
        }

        Intrinsics.checkNotNull(view);
        return view;
    }

    /**
     * super(list) stores the list; the check then rejects a null list.
     */
    public DeviceSwitchAdapter(List<? extends ContextMenuItem> list) {
        super(list);
        Intrinsics.checkNotNullParameter(list, "list");
    }

    // Uses an empty list when bit 0 of the mask is set.
    public DeviceSwitchAdapter(List list, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? (List)CollectionsKt.emptyList() : list);
    }

    /**
     * Passes null with bit 0 set, so the list argument is ignored and the adapter starts empty.
     */
    public DeviceSwitchAdapter() {
        this((List) null, 1, (DefaultConstructorMarker) null);
    }
}
