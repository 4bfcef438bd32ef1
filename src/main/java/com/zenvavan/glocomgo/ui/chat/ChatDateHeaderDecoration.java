/*
 * Draws a date label above every RecyclerView item that the callbacks mark as a header.
 * getItemOffsets reserves headerHeight pixels of empty space above each such item. onDrawOver then
 * paints one shared, lazily inflated TextView into that space for each visible header item. For
 * every header the same view is given new text, measured, laid out and drawn, in that order.
 */
package com.zenvavan.glocomgo.ui.chat;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telcoswitch.callswitchcommunicator6.R;

/**
 * The decoration cannot tell by itself where a header goes or what it says; DateHeaderCallbacks
 * answers both for each adapter position.
 */
public class ChatDateHeaderDecoration extends RecyclerView.ItemDecoration {
    private final DateHeaderCallbacks callbacks;
    private final int headerHeight;
    /**
     * One view is reused for every header drawn. It is created on the first onDrawOver, after the
     * RecyclerView exists and can supply a context.
     */
    private TextView headerView;

    public ChatDateHeaderDecoration(int headerHeight, DateHeaderCallbacks callbacks) {
        this.headerHeight = headerHeight;
        this.callbacks = callbacks;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // For a view with no adapter position this is RecyclerView.NO_POSITION (-1), and that
        // value is passed to the callback unchanged.
        int position = parent.getChildAdapterPosition(view);
        if (this.callbacks.isHeaderPosition(position)) {
            outRect.top = this.headerHeight;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        if (headerView == null)
            headerView = inflateHeaderView(parent);

        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);
            String dateHeader = this.callbacks.getHeaderText(position);
            if (this.callbacks.isHeaderPosition(position)) {
                // The text is set before measuring, so the width and height used for drawing fit
                // this header's own label.
                headerView.setText(dateHeader);
                measureAndLayoutHeader(headerView, parent);
                drawHeader(c, child, headerView);
            }

        }
    }

    private void measureAndLayoutHeader(View headerView, ViewGroup parent) {
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        final int childWidthSpec = ViewGroup.getChildMeasureSpec(
                widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                headerView.getLayoutParams().width
        );
        final int childHeightSpec = ViewGroup.getChildMeasureSpec(
                heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                headerView.getLayoutParams().height
        );
        // The width follows the parent width less its padding, as set by the layout params; the
        // height is measured unspecified, so the view takes its content height.
        headerView.measure(childWidthSpec, childHeightSpec);
        // The header is laid out at the origin; drawHeader moves the canvas to the spot instead of
        // moving the view.
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
    }

    private void drawHeader(Canvas c, View view, View header) {
        c.save();
        // Centered horizontally, just above the item it belongs to
        c.translate(c.getWidth() / 2 - header.getWidth() / 2, view.getTop() - header.getHeight() - (10));
        header.draw(c);
        c.restore();
    }

    private TextView inflateHeaderView(RecyclerView recyclerView) {
        // Passing the RecyclerView as parent with attachToRoot false applies the XML layout params
        // without adding the view as a child; measureAndLayoutHeader reads those params.
        return (TextView) LayoutInflater.from(recyclerView.getContext())
                .inflate(R.layout.list_item_chat_messages_rv_decorator, recyclerView, false);
    }

    public interface DateHeaderCallbacks {
        boolean isHeaderPosition(int itemPosition);

        String getHeaderText(int pos);
    }
}
