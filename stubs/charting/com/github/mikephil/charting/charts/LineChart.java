// Stand-in for the chart library, written for this project from the calls its pages make.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Draws each data set as a polyline in a plot rectangle, with axis labels, limit lines, legend,
 * description, border, highlight lines and the marker. The x range is the data's, cut to the
 * visible maximum when one is set (from the first x); fitScreen shows the whole data again. The
 * y range is the left axis minimum/maximum where set, else the data's. A tap highlights the entry
 * of the first data set nearest in x; dragging does too when highlight-per-drag is on (default).
 * Sizes given to the chart and its parts (text, widths, extra offsets) are in dp.
 */
public class LineChart extends View {
    /**
     * This stub is a plain View, whereas the library's charts are ViewGroups.
     */
    private static final int TEXT_COLOR = Color.DKGRAY;
    private static final int BORDER_COLOR = Color.GRAY;
    private static final int MAX_TICKS = 6;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float density;

    private LineData data;
    private IMarker marker;
    private Highlight highlight;
    private Entry highlightedEntry;
    private boolean highlightPerDrag = true;
    private boolean drawBorders;
    private float visibleXMin;
    private float visibleXMax;
    private boolean showWholeData;
    private float extraLeft, extraTop, extraRight, extraBottom;

    // Layout of the last layoutChart() call, in pixels and values.
    private float left, top, right, bottom;
    private float legendTop, xLo, xHi, yLo, yHi, rightLo, rightHi;
    private boolean hasEntries;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = context.getResources().getDisplayMetrics().density;
        density = d > 0 ? d : 1f;
    }

    public void setData(LineData data) {
        this.data = data;
        this.highlight = null;
        this.highlightedEntry = null;
        this.showWholeData = false;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** Removes the data and the highlight. */
    public void clear() {
        data = null;
        highlight = null;
        highlightedEntry = null;
        invalidate();
    }

    /**
     * Null removes the highlight. Otherwise selects the entry nearest to the highlight's x in the
     * data set it names and passes both to the marker; a missing or empty data set clears it.
     */
    public void highlightValue(Highlight h) {
        ILineDataSet set = (h == null || data == null) ? null : data.getDataSetByIndex(h.getDataSetIndex());
        Entry e = set == null ? null : nearestEntry(set, h.getX());
        if (e == null) {
            highlight = null;
            highlightedEntry = null;
        } else {
            highlight = h;
            highlightedEntry = e;
            if (marker != null) {
                marker.refreshContent(e, h);
            }
        }
        invalidate();
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
    }

    public IMarker getMarker() {
        return marker;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        this.highlightPerDrag = enabled;
    }

    /** Shows the whole x range of the data again. */
    public void fitScreen() {
        // Only a flag is set here. The library's fitScreen resets its zoom and drag transform,
        // while this stub has no zoom and just drops the visible-maximum cut until setData or
        // setVisibleXRangeMaximum is called.
        showWholeData = true;
        invalidate();
    }

    /** The visible x span is never cut below this. */
    public void setVisibleXRangeMinimum(float minXRange) {
        visibleXMin = minXRange;
        invalidate();
    }

    /** A wider data x range shows only this span, from its first x (until fitScreen). */
    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXMax = maxXRange;
        showWholeData = false;
        invalidate();
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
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

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
        invalidate();
    }

    /**
     * Only tap and drag highlighting are handled here. The library's chart also pans and
     * pinch-zooms through its touch listener, which this stub lacks.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (highlightPerDrag) {
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    highlightAt(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
                highlightAt(event.getX());
                performClick();
                return true;
            default:
                return true;
        }
    }

    private void highlightAt(float px) {
        ILineDataSet set = data == null ? null : data.getDataSetByIndex(0);
        if (set == null || set.getEntryCount() == 0 || !layoutChart()) {
            return;
        }
        float x = xLo + (px - left) / (right - left) * (xHi - xLo);
        Entry e = nearestEntry(set, x);
        if (e != null) {
            highlightValue(new Highlight(e.getX(), e.getY(), 0));
        }
    }

    private static Entry nearestEntry(ILineDataSet set, float x) {
        Entry best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            float distance = Math.abs(e.getX() - x);
            if (best == null || distance < bestDistance) {
                best = e;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Works out ranges and the plot rectangle; false when there is no room to draw. */
    private boolean layoutChart() {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return false;
        }
        float dxMin = Float.MAX_VALUE, dxMax = -Float.MAX_VALUE;
        float dyMin = Float.MAX_VALUE, dyMax = -Float.MAX_VALUE;
        int setCount = data == null ? 0 : data.getDataSetCount();
        for (int s = 0; s < setCount; s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; set != null && i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                dxMin = Math.min(dxMin, e.getX());
                dxMax = Math.max(dxMax, e.getX());
                dyMin = Math.min(dyMin, e.getY());
                dyMax = Math.max(dyMax, e.getY());
            }
        }
        hasEntries = dxMin <= dxMax;
        float pad = 4 * density;
        float l = extraLeft * density + pad;
        float t = extraTop * density + pad;
        float r = w - extraRight * density - pad;
        float b = h - extraBottom * density - pad;
        if (legend.isEnabled() && setCount > 0) {
            float legendHeight = legend.getTextSize() * density * 1.5f;
            if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
                legendTop = t;
                t += legendHeight;
            } else {
                b -= legendHeight;
                legendTop = b;
            }
        }
        if (hasEntries) {
            xLo = dxMin;
            xHi = dxMax;
            if (!showWholeData && visibleXMax > 0 && xHi - xLo > visibleXMax) {
                xHi = xLo + Math.max(visibleXMax, visibleXMin);
            }
            if (xHi <= xLo) {
                xLo -= 0.5f;
                xHi += 0.5f;
            }
            float[] leftRange = yRange(axisLeft, dyMin, dyMax);
            yLo = leftRange[0];
            yHi = leftRange[1];
            float[] rightRange = yRange(axisRight, dyMin, dyMax);
            rightLo = rightRange[0];
            rightHi = rightRange[1];
            if (xAxis.isEnabled()) {
                float labelHeight = xAxis.getTextSize() * density * 1.5f;
                if (xAxis.getPosition() == XAxis.XAxisPosition.TOP) {
                    t += labelHeight;
                } else {
                    b -= labelHeight;
                }
            }
            if (axisLeft.isEnabled()) {
                l += maxLabelWidth(axisLeft, yLo, yHi) + pad;
            }
            if (axisRight.isEnabled()) {
                r -= maxLabelWidth(axisRight, rightLo, rightHi) + pad;
            }
        }
        left = l;
        top = t;
        right = r;
        bottom = b;
        return r > l && b > t;
    }

    private static float[] yRange(YAxis axis, float dataMin, float dataMax) {
        float lo = Float.isNaN(axis.getAxisMinimum()) ? dataMin : axis.getAxisMinimum();
        float hi = Float.isNaN(axis.getAxisMaximum()) ? dataMax : axis.getAxisMaximum();
        if (hi <= lo) {
            if (Float.isNaN(axis.getAxisMaximum())) {
                hi = lo + 1f;
            } else {
                lo = hi - 1f;
            }
        }
        return new float[] {lo, hi};
    }

    private float maxLabelWidth(YAxis axis, float lo, float hi) {
        paint.setTextSize(axis.getTextSize() * density);
        float[] ticks = ticks(lo, hi, 0f);
        ValueFormatter f = new DefaultValueFormatter(digits(ticks));
        float max = 0f;
        for (float v : ticks) {
            max = Math.max(max, paint.measureText(f.getFormattedValue(v)));
        }
        return max;
    }

    /** Round-numbered label positions within [lo, hi], at least minStep apart. */
    private static float[] ticks(float lo, float hi, float minStep) {
        double range = (double) hi - lo;
        if (!(range > 0) || Double.isInfinite(range)) {
            return new float[0];
        }
        double raw = range / (MAX_TICKS - 1);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double n = raw / magnitude;
        double step = (n <= 1 ? 1 : n <= 2 ? 2 : n <= 5 ? 5 : 10) * magnitude;
        if (minStep > 0 && step < minStep) {
            step = minStep;
        }
        double first = Math.ceil(lo / step) * step;
        int count = (int) Math.floor((hi - first) / step + 1e-6) + 1;
        if (count <= 0) {
            return new float[0];
        }
        count = Math.min(count, 2 * MAX_TICKS);
        float[] out = new float[count];
        for (int i = 0; i < count; i++) {
            out[i] = (float) (first + i * step) + 0f;
        }
        return out;
    }

    /** Decimals enough to tell neighbouring ticks apart. */
    private static int digits(float[] ticks) {
        if (ticks.length < 2) {
            return 1;
        }
        double step = Math.abs((double) ticks[1] - ticks[0]);
        return step >= 1 ? 0 : Math.min(6, (int) Math.ceil(-Math.log10(step) - 1e-9));
    }

    private float px(float x) {
        return left + (x - xLo) / (xHi - xLo) * (right - left);
    }

    private float py(float y, float lo, float hi) {
        return bottom - (y - lo) / (hi - lo) * (bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!layoutChart()) {
            return;
        }
        drawLegend(canvas);
        if (hasEntries) {
            drawYLabels(canvas, axisLeft, yLo, yHi, true);
            drawYLabels(canvas, axisRight, rightLo, rightHi, false);
            drawXLabels(canvas);
            int save = canvas.save();
            canvas.clipRect(left, top, right, bottom);
            drawLimitLines(canvas);
            drawDataSets(canvas);
            drawHighlight(canvas);
            canvas.restoreToCount(save);
            drawMarker(canvas);
        }
        drawDescription(canvas);
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(BORDER_COLOR);
            paint.setStrokeWidth(density);
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    private void textPaint(float sizeDp, int color, Paint.Align align) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(sizeDp * density);
        paint.setTextAlign(align);
    }

    private void drawLegend(Canvas canvas) {
        int count = data == null ? 0 : data.getDataSetCount();
        if (!legend.isEnabled() || count == 0) {
            return;
        }
        float size = legend.getTextSize() * density;
        float x = left;
        float baseline = legendTop + size * 1.1f;
        for (int s = 0; s < count; s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            if (set == null) {
                continue;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getColor());
            canvas.drawRect(x, baseline - size * 0.8f, x + size * 0.8f, baseline, paint);
            x += size * 0.8f + 4 * density;
            String label = set.getLabel() == null ? "" : set.getLabel();
            textPaint(legend.getTextSize(), TEXT_COLOR, Paint.Align.LEFT);
            canvas.drawText(label, x, baseline, paint);
            x += paint.measureText(label) + 12 * density;
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, float lo, float hi, boolean onLeft) {
        if (!axis.isEnabled()) {
            return;
        }
        float[] ticks = ticks(lo, hi, 0f);
        ValueFormatter f = new DefaultValueFormatter(digits(ticks));
        textPaint(axis.getTextSize(), TEXT_COLOR, onLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float x = onLeft ? left - 4 * density : right + 4 * density;
        float half = axis.getTextSize() * density * 0.35f;
        for (float v : ticks) {
            canvas.drawText(f.getFormattedValue(v), x, py(v, lo, hi) + half, paint);
        }
    }

    private void drawXLabels(Canvas canvas) {
        if (!xAxis.isEnabled()) {
            return;
        }
        float[] ticks = ticks(xLo, xHi, xAxis.getGranularity());
        ValueFormatter f = xAxis.getValueFormatter();
        if (f == null) {
            f = new DefaultValueFormatter(digits(ticks));
        }
        float size = xAxis.getTextSize() * density;
        float y = xAxis.getPosition() == XAxis.XAxisPosition.TOP ? top - size * 0.4f : bottom + size * 1.2f;
        textPaint(xAxis.getTextSize(), TEXT_COLOR, Paint.Align.CENTER);
        for (float v : ticks) {
            String label = f.getFormattedValue(v);
            canvas.drawText(label == null ? "" : label, px(v), y, paint);
        }
    }

    private void drawLimitLines(Canvas canvas) {
        for (LimitLine line : xAxis.getLimitLines()) {
            float x = line.getLimit();
            if (x < xLo || x > xHi) {
                continue;
            }
            float p = px(x);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(line.getLineWidth() * density);
            canvas.drawLine(p, top, p, bottom, paint);
            if (!line.getLabel().isEmpty()) {
                textPaint(line.getTextSize(), line.getLineColor(), Paint.Align.LEFT);
                canvas.drawText(line.getLabel(), p + 4 * density,
                        top + line.getTextSize() * density * 1.2f, paint);
            }
        }
    }

    private void drawDataSets(Canvas canvas) {
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            if (set == null || set.getEntryCount() == 0) {
                continue;
            }
            path.reset();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getX());
                float y = py(e.getY(), yLo, yHi);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, paint);
            if (set.isDrawCirclesEnabled() || set.isDrawValuesEnabled()) {
                drawPoints(canvas, set);
            }
        }
    }

    private void drawPoints(Canvas canvas, ILineDataSet set) {
        ValueFormatter values = new DefaultValueFormatter(1);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getX() < xLo || e.getX() > xHi) {
                continue;
            }
            float x = px(e.getX());
            float y = py(e.getY(), yLo, yHi);
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                canvas.drawCircle(x, y, 3 * density, paint);
            }
            if (set.isDrawValuesEnabled()) {
                textPaint(9f, TEXT_COLOR, Paint.Align.CENTER);
                canvas.drawText(values.getFormattedValue(e.getY()), x, y - 5 * density, paint);
            }
        }
    }

    private void drawHighlight(Canvas canvas) {
        ILineDataSet set = highlight == null ? null : data.getDataSetByIndex(highlight.getDataSetIndex());
        if (set == null || highlightedEntry == null) {
            return;
        }
        float x = px(highlightedEntry.getX());
        float y = py(highlightedEntry.getY(), yLo, yHi);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getHighLightColor());
        paint.setStrokeWidth(set.getHighlightLineWidth() * density);
        canvas.drawLine(x, top, x, bottom, paint);
        canvas.drawLine(left, y, right, y, paint);
    }

    private void drawMarker(Canvas canvas) {
        if (marker == null || highlight == null || highlightedEntry == null) {
            return;
        }
        float x = px(highlightedEntry.getX());
        float y = py(highlightedEntry.getY(), yLo, yHi);
        if (x < left || x > right) {
            return;
        }
        MPPointF offset = marker.getOffsetForDrawingAtPoint(x, y);
        marker.draw(canvas, x + (offset == null ? 0 : offset.x), y + (offset == null ? 0 : offset.y));
    }

    private void drawDescription(Canvas canvas) {
        String text = description.getText();
        if (!description.isEnabled() || text.isEmpty()) {
            return;
        }
        textPaint(description.getTextSize(), TEXT_COLOR, Paint.Align.RIGHT);
        canvas.drawText(text, right - 4 * density, bottom - 4 * density, paint);
    }
}
