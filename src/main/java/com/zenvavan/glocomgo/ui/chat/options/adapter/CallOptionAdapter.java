/*
 * Renders option rows, each with a bold title and a subtitle, backed by the ContextMenuItem list
 * that OptionListAdapter holds. getItem and getItemId index that list directly, and the id comes
 * from ContextMenuItem.getId. getView reuses a recycled row or inflates list_item_call_option with
 * the stored context, then fills the two text views.
 */
package com.zenvavan.glocomgo.ui.chat.options.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvavan.glocomgo.ui.chat.menu.ContextMenuItem;
import com.telcoswitch.callswitchcommunicator6.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class CallOptionAdapter extends OptionListAdapter {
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

    @Override
    public View getView(int position, View view, ViewGroup group) {
        if (view == null) {
            // Inflated with a null root, so the inflater does not apply the row root's layout
            // params.
            view = LayoutInflater.from(this.context).inflate(R.layout.list_item_call_option, (ViewGroup)null);
        }

        ContextMenuItem item = (ContextMenuItem)super.getItems().get(position);
        TextView titleTextView = view != null ? (TextView)view.findViewById(R.id.titleTextView) : null;
        if (titleTextView != null) {
            // Bold is reapplied on every bind, so recycled rows keep the same style.
            titleTextView.setTypeface(null, Typeface.BOLD);
        }

        TextView descriptionTextView = view != null ? (TextView)view.findViewById(R.id.descriptionTextView) : null;
        // Both text views are null-checked, so a layout that lacks either id just skips that text.
        if (titleTextView != null) {
            titleTextView.setText(item.getTitle());
        }

        if (descriptionTextView != null) {
            descriptionTextView.setText(item.getSubtitle());
        }

        // Kotlin's check throws NullPointerException if view is still null.
        Intrinsics.checkNotNull(view);
        return view;
    }

    /**
     * super(list) stores the list before the checks here run. The context is kept for inflating
     * rows in getView.
     */
    public CallOptionAdapter(Context context, List<? extends ContextMenuItem> list) {
        super(list);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(list, "list");
        this.context = context;
    }
}
