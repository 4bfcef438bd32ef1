/*
 * Draws a circular progress ring: an optional filled disc at half its color's alpha, a faint track
 * circle, an arc swept clockwise from the top by progress over max, and a drawable in the middle.
 * Styled attributes read in the constructor set the stroke, colors, range and starting progress,
 * then build the paints. onMeasure forces a square and computes the arc rectangle, the drawable
 * bounds and the disc geometry that onDraw uses; setters change a value or paint and redraw.
 */
package com.zenvavan.glocomgo.ui.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.zenvavan.glocomgo.StyleableAttrIds;
import com.telcoswitch.callswitchcommunicator6.R;

public class CircleProgressBar extends View{

    /**
     * In pixels, as returned by getDimension; shared by track and arc and also used to inset the
     * arc rectangle.
     */
    private float strokeWidth = 4f;
    private float progress = 0f;
    private int color = Color.DKGRAY;
    private int min = 0;
    private int max = 100;
    /**
     * Canvas angles run clockwise from three o'clock, so -90 starts the arc at twelve o'clock.
     */
    private int startAngle = -90;
    private RectF arcBounds;
    private Paint progressPaint;
    private Paint trackPaint;
    private Paint centerPaint;
    private Drawable innerDrawable;
    private int drawableColor = Color.DKGRAY;
    /**
     * Zero, the default, means no center disc: centerPaint then stays null and onDraw and
     * onMeasure skip it.
     */
    private int centerColor;
    private int centerX;
    private int centerY;
    private int radius;
    private Rect drawableBounds;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        arcBounds = new RectF();
        drawableBounds = new Rect();

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, StyleableAttrIds.circleProgressBar, 0, 0);
        try {
            // Indices are positions in StyleableAttrIds.circleProgressBar; each read falls back to
            // the field's current value.
            strokeWidth = typedArray.getDimension(3, strokeWidth);
            progress = typedArray.getFloat(0, progress);
            color = typedArray.getColor(6, color);
            min =  typedArray.getInt(2, min);
            max =  typedArray.getInt(1, max);
            // The drawable color falls back to the ring color, not to its own field's default.
            drawableColor = typedArray.getColor(4, color);
            centerColor = typedArray.getColor(5, centerColor);
        } finally {
            typedArray.recycle();
        }

        if(centerColor != 0) {
            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setColor(withAlpha(centerColor, (float) 0.5));
            centerPaint.setStyle(Paint.Style.FILL);
        }

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(withAlpha(color, (float) 0.3));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(color);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        // No drawable has been assigned at this point in construction, so the transparent
        // placeholder is loaded; onDraw and onMeasure use it without a null check.
        if(innerDrawable == null) {
            //default inner drawable
            innerDrawable = getResources().getDrawable(R.drawable.ic_transparent, null);
        } else {
            innerDrawable.mutate().setColorFilter(drawableColor, PorterDuff.Mode.MULTIPLY);
        }

    }

    /**
     * Scales only the alpha channel and keeps red, green and blue; an opaque color with 0.3 gives
     * 255 * 0.3 = 76.5, rounded to 77.
     */
    public int withAlpha(int color, float alpha) {
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    public void resetInnerDrawable() {
        innerDrawable = getResources().getDrawable(R.drawable.ic_transparent, null);
        // A fresh drawable has empty bounds, so the bounds from the last measure pass are
        // reapplied.
        innerDrawable.setBounds(drawableBounds);
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public float getProgress() {
        return progress;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(centerPaint != null) {
            canvas.drawCircle(centerX, centerY, radius, centerPaint);
        }

        canvas.drawOval(arcBounds, trackPaint);

        // Example: progress 25 of max 100 gives 360 * 25 / 100 = 90 degrees, a quarter ring
        // starting at the top.
        float sweepAngle = 360 * progress / max;
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, progressPaint);

        innerDrawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        // Uses the smaller default size for both sides, so a 300 by 200 space yields a 200 by 200
        // view.
        int min = Math.min(width, height);
        setMeasuredDimension(min, min);

        // Inset by half the stroke so the stroke is not clipped: size 200 with stroke 4 gives a
        // rectangle from 2 to 198.
        arcBounds.set(0f + strokeWidth / 2, 0f + strokeWidth / 2, min - strokeWidth / 2, min - strokeWidth / 2);
        // The drawable gets the middle three fifths: size 200 gives bounds from 40 to 160.
        drawableBounds.set(min/5, min/5, min-min/5, min-min/5);
        if(centerPaint != null) {
            radius = min/2;
            centerY = min /2;
            centerX = min /2;
        }
        innerDrawable.setBounds(drawableBounds);
    }

    public void setColor(int color) {
        this.color = color;
        // The track keeps 30 percent of the new color's alpha; the drawable and disc colors do not
        // follow the change.
        trackPaint.setColor(withAlpha(color, (float) 0.3));
        progressPaint.setColor(color);
        invalidate();
        requestLayout();
    }

    public void setInnerDrawable(int resourceId) {
        innerDrawable = getResources().getDrawable(resourceId, null);
        innerDrawable.setBounds(drawableBounds);
        // mutate keeps the tint from reaching other users of the same resource; SRC_IN paints the
        // drawable's shape in drawableColor.
        innerDrawable.mutate().setColorFilter(drawableColor, PorterDuff.Mode.SRC_IN);
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Set the progress to a specific value,
     * the bar will smoothly animate until that value
     * @param progress the new progress
     */
    public void setProgressWithAnimation(float progress) {
        // The animator finds setProgress and getProgress through the property name "progress",
        // animating from the current value over 500 ms while slowing down; renaming them breaks
        // the animation.
        ObjectAnimator animation = ObjectAnimator.ofFloat(this, "progress", progress);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        trackPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeWidth(strokeWidth);
        invalidate();
        // Relayout reruns onMeasure, which recomputes the arc inset for the new width.
        requestLayout();
    }

}
