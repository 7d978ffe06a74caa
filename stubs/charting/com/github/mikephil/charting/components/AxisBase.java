// Stand-in for the chart library, written for this project from the calls its pages make.
package com.github.mikephil.charting.components;

/** An axis with optional fixed bounds; a bound that was never set reads as NaN (taken from the data). */
public abstract class AxisBase extends ComponentBase {
    /**
     * An unset bound reads NaN here; MPAndroidChart returns the bound computed from the data
     * instead.
     */
    private float axisMinimum = Float.NaN;
    private float axisMaximum = Float.NaN;

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        this.axisMaximum = max;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }
}
