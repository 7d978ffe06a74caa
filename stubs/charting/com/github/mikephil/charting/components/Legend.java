// Stand-in for the chart library, written for this project from the calls its pages make.
package com.github.mikephil.charting.components;

/** One colour box and label per data set, in a row above or below the plot. */
public class Legend extends ComponentBase {
    /**
     * MPAndroidChart's enum also has CENTER.
     */
    public enum LegendVerticalAlignment { TOP, BOTTOM }

    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        if (alignment != null) {
            this.verticalAlignment = alignment;
        }
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }
}
