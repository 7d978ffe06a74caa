// Stand-in for the chart library, written for this project from the calls its pages make.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/** Told about each new highlight, and drawn at the highlighted point. */
public interface IMarker {
    /** Called with the selected entry whenever a highlight is set. */
    void refreshContent(Entry e, Highlight highlight);

    /** Called from the chart's onDraw at the point plus getOffsetForDrawingAtPoint. */
    void draw(Canvas canvas, float posX, float posY);

    /** May return null (no offset). */
    MPPointF getOffset();

    /** May return null (no offset). */
    MPPointF getOffsetForDrawingAtPoint(float posX, float posY);
}
