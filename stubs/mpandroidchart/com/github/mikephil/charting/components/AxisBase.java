// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry serves here:
// what the chart's axes share.
package com.github.mikephil.charting.components;

public class AxisBase {
    private boolean enabled = true;
    private boolean drawGridLines = true;
    private boolean drawLimitLinesBehindData;
    private float axisMaximum = Float.NaN;
    private float axisMinimum = Float.NaN;
    private float granularity = 1f;
    private float gridDashLength;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public void setDrawLimitLinesBehindData(boolean behind) {
        this.drawLimitLinesBehindData = behind;
    }

    /**
     * The space and phase are ignored here, and this stub's chart never draws grid lines.
     */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDashLength = lineLength;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
