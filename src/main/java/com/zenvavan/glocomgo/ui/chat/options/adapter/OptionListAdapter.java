/*
 * Serves as the base for the option adapters by holding the ContextMenuItem list that subclasses
 * index in getItem, getItemId and getView. The list is stored as given, without copying, so
 * changes to its items show up at the next redraw after notifyDataSetChanged. The no-argument
 * constructor, and the mask constructor with bit 0 set, start with an empty list.
 */
package com.zenvavan.glocomgo.ui.chat.options.adapter;

import android.widget.BaseAdapter;

import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuItem;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public abstract class OptionListAdapter extends BaseAdapter {

    /**
     * Never null, because each constructor and setItems either reject null or replace it with an
     * empty list.
     */
    private List<? extends ContextMenuItem> items;

    /**
     * Returns the same list object, cast so that callers read its elements as ContextMenuItem.
     */
    public final List<ContextMenuItem> getItems() {
        return (List<ContextMenuItem>) this.items;
    }

    /**
     * Only swaps the reference and does not notify the adapter; notifyDataSetChanged is needed for
     * the views to redraw.
     */
    public final void setItems(List<? extends ContextMenuItem> items) {
        Intrinsics.checkNotNullParameter(items, "<set-?>");
        this.items = items;
    }

    public OptionListAdapter(List<? extends ContextMenuItem> list) {
        super();
        Intrinsics.checkNotNullParameter(list, "list");
        this.items = list;
    }

    // Uses an empty list when bit 0 of the mask is set.
    public OptionListAdapter(List list, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? CollectionsKt.emptyList() : list);
    }

    /**
     * Passes null with bit 0 set, so the adapter starts with an empty list.
     */
    public OptionListAdapter() {
        this((List)null, 1, (DefaultConstructorMarker)null);
    }
}
