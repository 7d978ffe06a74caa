// Stand-in for the chart library, written for this project from the calls its pages make.
package com.github.mikephil.charting.components;

/** What the axes, the legend and the description share: shown or not, and a text size in dp. */
public abstract class ComponentBase {
    private boolean enabled = true;
    private float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Text size in dp. */
    public void setTextSize(float size) {
        // Kept as given in dp; MPAndroidChart clamps the size to 6..24 dp and stores pixels.
        this.textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
