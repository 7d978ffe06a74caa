// Stand-in for the chart library, written for this project from the calls its pages make.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** A vertical line at an x value, with a label. Width and text size are in dp. */
public class LimitLine {
    private final float limit;
    private final String label;
    /**
     * MPAndroidChart defaults to rgb(237, 91, 91) and 2 dp, clamps widths to 0.2..12 dp and stores
     * pixels.
     */
    private int lineColor = Color.RED;
    private float lineWidth = 1f;
    private float textSize = 10f;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label == null ? "" : label;
    }

    public float getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    public void setLineColor(int color) {
        this.lineColor = color;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setTextSize(float size) {
        this.textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
