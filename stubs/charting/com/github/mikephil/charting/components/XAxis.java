// Stand-in for the chart library, written for this project from the calls its pages make.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The horizontal axis: label position, label formatter, label spacing and vertical limit lines. */
public class XAxis extends AxisBase {
    /**
     * MPAndroidChart also has BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE, and starts at TOP, not
     * BOTTOM.
     */
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private ValueFormatter valueFormatter;
    private float granularity;
    private final List<LimitLine> limitLines = new ArrayList<>();

    public void setPosition(XAxisPosition position) {
        if (position != null) {
            this.position = position;
        }
    }

    public XAxisPosition getPosition() {
        return position;
    }

    /** Null goes back to plain decimal labels. */
    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        // Null when unset; MPAndroidChart's getter falls back to a default formatter instead.
        return valueFormatter;
    }

    /** Smallest x distance between two labels; 0 or less means no limit. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void addLimitLine(LimitLine line) {
        if (line != null) {
            limitLines.add(line);
        }
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    /** A read-only view of the limit lines, in the order added. */
    public List<LimitLine> getLimitLines() {
        return Collections.unmodifiableList(limitLines);
    }
}
