// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry serves here:
// a view that draws each data set as a polyline between the axes' limits, over its axes (lines and
// their end and middle values) and under a legend of the data sets' labels in their colours.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private boolean drawGridBackground = true;
    private int maxVisibleValueCount = 100;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        setClickable(enabled);
    }

    /**
     * This stub handles no gestures, so drag, scale and pinch zoom do nothing, unlike the
     * library's chart.
     */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    /**
     * The library uses this to cap how many point values are drawn; this stub uses it as the
     * x-axis end when no axis maximum is set.
     */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || getWidth() == 0 || getHeight() == 0) return;
        // The x axis always starts at 0 here, whereas the library takes its range from the data.
        float xMax = Float.isNaN(xAxis.getAxisMaximum()) ? maxVisibleValueCount : xAxis.getAxisMaximum();
        float yMin = Float.isNaN(axisLeft.getAxisMinimum()) ? data.getYMin() : axisLeft.getAxisMinimum();
        float yMax = Float.isNaN(axisLeft.getAxisMaximum()) ? data.getYMax() : axisLeft.getAxisMaximum();
        if (yMax <= yMin) {
            // A flat series without set limits sits in the middle of a span of one.
            yMin -= 0.5f;
            yMax = yMin + 1f;
        }
        float density = getResources().getDisplayMetrics().density;
        text.setTextSize(11 * density);
        float line = text.getFontSpacing();
        // The legend: one row per data set, its colour and its label.
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            paint.setColor(set.getColor());
            canvas.drawRect(4 * density, i * line + line * 0.25f, 4 * density + line * 0.6f, i * line + line * 0.85f, paint);
            text.setColor(Color.DKGRAY);
            canvas.drawText(set.getLabel() == null ? "" : set.getLabel(), 8 * density + line * 0.6f, (i + 0.8f) * line, text);
        }
        // The plot: right of the values axis, above the time axis, below the legend.
        String[] yLabels = {label(yMax), label((yMin + yMax) / 2), label(yMin)};
        float left = 8 * density + Math.max(text.measureText(yLabels[0]), text.measureText(yLabels[2]));
        float top = data.getDataSetCount() * line + line / 2;
        float right = getWidth() - 8 * density;
        float bottom = getHeight() - line - 4 * density;
        if (bottom <= top || right <= left) return;
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(density);
        text.setColor(Color.GRAY);
        // Only the left axis is drawn; the library also draws the right axis, grid lines and the
        // description unless they are turned off.
        if (axisLeft.isEnabled()) {
            canvas.drawLine(left, top, left, bottom, paint);
            for (int i = 0; i < 3; i++) {
                float y = top + i * (bottom - top) / 2;
                canvas.drawText(yLabels[i], left - 4 * density - text.measureText(yLabels[i]), y + line / 3, text);
            }
        }
        if (xAxis.isEnabled()) {
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawText("0", left, bottom + line, text);
            canvas.drawText(label(xMax), right - text.measureText(label(xMax)), bottom + line, text);
        }
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(Math.max(2f, set.getLineWidth() * density));
            paint.setStrokeCap(Paint.Cap.ROUND);
            List<Entry> values = set.getValues();
            for (int k = 0; k < values.size(); k++) {
                Entry a = values.get(k > 0 ? k - 1 : k), b = values.get(k);
                canvas.drawLine(left + a.getX() / xMax * (right - left), bottom - (a.getY() - yMin) / (yMax - yMin) * (bottom - top),
                        left + b.getX() / xMax * (right - left), bottom - (b.getY() - yMin) / (yMax - yMin) * (bottom - top), paint);
            }
        }
    }

    private static String label(float value) {
        return value == Math.round(value) ? String.valueOf(Math.round(value)) : String.format("%.1f", value);
    }
}
