/*
 * Draws a divider line across the bottom edge of each visible RecyclerView row, using the
 * line_divider drawable inset from both sides.
 */
package com.zenvavan.glocomgo.ui.phone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.utils.AppUtils;
import com.telcoswitch.callswitchcommunicator6.R;

public class LineDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public LineDividerDecoration(Context ctx) {
        divider = ContextCompat.getDrawable(ctx, R.drawable.line_divider);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int dividerLeft = parent.getPaddingLeft() + AppUtils.dpToPx(16);
        int dividerRight = parent.getWidth() - parent.getPaddingRight() - AppUtils.dpToPx(16);

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The line starts just below the row plus its bottom margin and is as tall as the
            // drawable's intrinsic height. onDrawOver paints after the rows, so the line stays on
            // top.
            int dividerTop = child.getBottom() + params.bottomMargin;
            int dividerBottom = dividerTop + divider.getIntrinsicHeight();

            // The left edge adds 61dp to the 16dp inset, so with zero padding the line starts 77dp
            // in, while the right edge stops 16dp short of the right padding.
            divider.setBounds(dividerLeft + AppUtils.dpToPx(61), dividerTop, dividerRight, dividerBottom);
            divider.draw(c);
        }
    }
}
