// Stand-in for the chart library, written for this project from the calls its pages make.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/** What the chart reads from a line data set. */
public interface ILineDataSet {
    String getLabel();

    int getEntryCount();

    /** Throws IndexOutOfBoundsException for an index outside 0..getEntryCount()-1. */
    Entry getEntryForIndex(int index);

    boolean isDrawCirclesEnabled();

    boolean isDrawValuesEnabled();

    int getColor();

    /** Line width in dp. */
    float getLineWidth();

    int getHighLightColor();

    /** Highlight line width in dp. */
    float getHighlightLineWidth();
}
