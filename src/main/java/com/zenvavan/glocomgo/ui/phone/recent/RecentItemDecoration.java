/*
 * Decorates the recent list by day. It reserves space for a centered bold date header above each
 * item that starts a new day and draws it there, and draws an inset divider under items whose next
 * item falls on the same day. Day boundaries come from comparing neighbouring entries of the
 * adapter's current paged list with isSameDayAs, and header text comes from the item's date label.
 * Each step checks that the RecyclerView's adapter is a RecentAdapter; with any other adapter
 * nothing is offset or drawn. The divider drawable and the header view are loaded on every draw
 * pass, before they are used.
 */
package com.zenvavan.glocomgo.ui.phone.recent;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.paging.PagedList;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.roomdb.GroupChatSummary;
import com.zenvavan.glocomgo.roomdb.Recent;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

public class RecentItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Used for date labels and dp conversion.
     */
    private Context context;
    /**
     * Inflated but never attached to a window, so it is measured, laid out and drawn by hand onto
     * the list canvas.
     */
    private TextView dateView;
    private Drawable divider;

    public RecentItemDecoration(Context context) {
        Logger.log("RecentItemDecoration", "RecentItemDecoration: ");
        this.context = context;
    }

    private String getHeaderText(RecentAdapter adapter, int pos) {
        Recent item = getItemAt(adapter, pos);
        return (item != null) ? item.getDateLabel(context) : "";
    }

    /**
     * Scales by the display density and rounds: 61 dp at density 2.0 gives 122 px.
     */
    private int dpToPx(int dp) {
        Resources r = context.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Insets each divider 61 dp from the padded left edge and 16 dp from the padded right edge.
     * Each divider starts just below the child's bottom margin and is as tall as the drawable's
     * intrinsic height.
     */
    private void drawDividers(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount ; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int position = parent.getChildAdapterPosition(child);

            if (parent.getAdapter() instanceof RecentAdapter &&
                isGroupEnd((RecentAdapter) parent.getAdapter(), position)) {
                int top  = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();
                divider.setBounds(left + dpToPx(61), top, right - dpToPx(16), bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Centers the header on the canvas width and puts its bottom 10 px above the child's top,
     * inside the 40 dp top offset from getItemOffsets. With a 1080 px canvas and a 300 px wide
     * header, x is 540 - 150 = 390.
     */
    private void drawHeaders(Canvas c, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount ; i++) {
            final View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);
            if (parent.getAdapter() instanceof RecentAdapter) {
                RecentAdapter adapter = (RecentAdapter) parent.getAdapter();
                if (isGroupStart(adapter, position)) {
                    dateView.setText(getHeaderText(adapter, position));
                    dateView.setTypeface(null, Typeface.BOLD);
                    measureAndLayout(dateView, parent);
                    // save and restore undo the translation, so later headers and other drawing
                    // keep the original origin.
                    c.save();
                    c.translate(c.getWidth()/2 - dateView.getWidth()/2,
                                child.getTop() - dateView.getHeight() - 10);
                    dateView.draw(c);
                    c.restore();
                }
            }
        }
    }

    /**
     * Width is forced to the parent's width and height is left unconstrained, then both are
     * narrowed by the parent's padding and the view's own layout params. Without this measure and
     * layout the view has zero size and draws nothing.
     */
    private void measureAndLayout(View view, ViewGroup parent) {
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(),
                View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(),
                View.MeasureSpec.UNSPECIFIED);

        final int widthChildSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);
        final int heightChildSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height);

        view.measure(widthChildSpec, heightChildSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private void initDateView(RecyclerView parent) {
        // Passing the parent without attaching gives the view layout params from its layout file,
        // which measureAndLayout reads.
        dateView = (TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.decoration_item_recent_date, parent, false);
    }

    /**
     * Reads the theme's listDivider drawable and recycles the TypedArray right after.
     */
    private void loadDivider(RecyclerView parent) {
        final TypedArray a = parent.getContext().obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    /**
     * Returns null when there is no list yet, for NO_POSITION (-1), and for positions past the
     * list end.
     */
    private Recent getItemAt(RecentAdapter adapter, int pos) {
        PagedList<GroupChatSummary> currentItems = adapter.getCurrentList();
        if (currentItems == null || pos < 0 || pos >= currentItems.size())
            return null;
        else
            return currentItems.get(pos);
    }

    /**
     * Position 0 always starts a group once a list exists. A later position starts one when its
     * item falls on a different day than the item before it; missing neighbours and negative
     * positions are not starts.
     */
    private boolean isGroupStart(RecentAdapter adapter, int pos) {
        PagedList<GroupChatSummary> currentItems = adapter.getCurrentList();
        if (currentItems == null) return false;

        if (pos == 0) {
            return true;
        } else if (pos > 0) {
            Recent currentItem = currentItems.get(pos);
            Recent previousItem = currentItems.get(pos - 1);
            if (currentItem == null || previousItem == null) return false;
            return !currentItem.isSameDayAs(previousItem);
        }
        return false;
    }

    /**
     * Returns true when the next item falls on the same day as this one. It returns false for the
     * last item, a missing neighbour or a negative position. The divider and the 16 px bottom
     * offset both follow this result.
     */
    private boolean isGroupEnd(RecentAdapter adapter, int pos) {
        PagedList<GroupChatSummary> currentItems = adapter.getCurrentList();
        if (currentItems == null) return false;

        if (pos >= 0 && pos+1 < currentItems.size()) {
            Recent currentItem = currentItems.get(pos);
            Recent nextItem = currentItems.get(pos + 1);
            if (currentItem == null || nextItem == null) return false;
            return currentItem.isSameDayAs(nextItem);
        }
        return false;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getAdapter() instanceof RecentAdapter) {
            RecentAdapter adapter = (RecentAdapter) parent.getAdapter();
            if (isGroupStart(adapter, parent.getChildAdapterPosition(view))) {
                // 40 dp makes room for the header drawn in onDrawOver. The bottom offset below is
                // 16 raw pixels, not converted from dp.
                outRect.top = AppUtils.dpToPx(40);
            }
            if (isGroupEnd(adapter, parent.getChildAdapterPosition(view))) {
                outRect.bottom = 16;
            }
        }
    }

    // Draws a divider below each item followed by one of the same day.
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        Logger.log("RecentItemDecoration", "onDraw: ");
        super.onDraw(c, parent, state);
        // Must run before drawDividers, which draws with the divider field.
        loadDivider(parent);
        drawDividers(c, parent);
    }

    // Draws a date header above the first item of each day.
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        Logger.log("RecentItemDecoration", "onDrawOver: ");
        super.onDrawOver(c, parent, state);
        // Must precede drawHeaders, which writes into dateView. onDrawOver paints after the rows,
        // so headers sit on top of them.
        initDateView(parent);
        drawHeaders(c, parent);
    }
}
