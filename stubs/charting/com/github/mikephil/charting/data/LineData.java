// Stand-in for the chart library, written for this project from the calls its pages make.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/** The data sets one chart shows. */
public class LineData {
    private final List<ILineDataSet> dataSets;

    /** The list is copied; a null list gives no data sets. */
    public LineData(List<ILineDataSet> dataSets) {
        // MPAndroidChart keeps the caller's list itself, not a copy.
        this.dataSets = dataSets == null ? new ArrayList<ILineDataSet>() : new ArrayList<ILineDataSet>(dataSets);
    }

    /** Returns null for an index outside 0..getDataSetCount()-1. */
    public ILineDataSet getDataSetByIndex(int index) {
        if (index < 0 || index >= dataSets.size()) {
            return null;
        }
        return dataSets.get(index);
    }

    public int getDataSetCount() {
        return dataSets.size();
    }
}
