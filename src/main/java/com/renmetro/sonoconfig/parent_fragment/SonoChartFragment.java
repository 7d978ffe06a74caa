/*
 * Shows a loaded log as four line charts, each with a text readout of the point highlighted on it,
 * plus buttons and fields that adjust how the charts display. onCreateView binds the views and
 * wires the controls. populateCharts takes the log's rows, finds the header row and samples the
 * data rows at the x stride. It then hands four value series, a shared time-label array, labels
 * and titles to the four showChartData methods. Those methods read the shared dotsVisible and
 * scaleFactorY fields while building each chart, so changes to the stride, dots or y scale show
 * only on the next build, and onCreateView must run before any method that touches a view field.
 */
package com.renmetro.sonoconfig.parent_fragment;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.renmetro.sonoconfig.MainActivity;
import com.renmetro.sonoconfig.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registered as the click listener of the four action buttons only; the dots toggle and both scale
 * fields use their own listeners.
 */
public class SonoChartFragment extends Fragment implements View.OnClickListener {
    /**
     * Root view inflated in onCreateView and returned to the framework; it is null before that
     * runs.
     */
    public View fragmentView;
    private ViewPager viewPager;
    private TextView textView_chart1Title;
    private TextView textView_chart1Marker;
    private TextView textView_chart2Title;
    private TextView textView_chart2Marker;
    private TextView textView_chart3Title;
    private TextView textView_chart3Marker;
    private TextView textView_chart4Title;
    private TextView textView_chart4Marker;
    private TextView textView_log_file_name;
    private EditText editText_scale_factor_x;
    private EditText editText_scale_factor_y;
    private ToggleButton toggleButton_dots;
    private ScrollView scroll_view;
    private LineChart lineChart1;
    private LineChart lineChart2;
    private LineChart lineChart3;
    private LineChart lineChart4;
    /**
     * Passed to setDrawCircles when each chart's data set is built, so a change shows only after
     * the next build.
     */
    private boolean dotsVisible = false;
    /**
     * Row stride when sampling the log: every scaleFactorX-th data row becomes a point. The x
     * field keeps it in 1..10, and the default 1 charts every row.
     */
    private int scaleFactorX = 1;
    /**
     * Multiplier on the y bounds found in the data, kept in 1..20 by the y field; the default 1.2
     * leaves a fifth of headroom above the largest positive value.
     */
    private float scaleFactorY = 1.2f;
    /**
     * Set when a value cell fails to parse and reset at the start of each populateCharts call.
     */
    private boolean badData = false;

    /**
     * Returns a new fragment with no arguments, so every setting starts at its field default.
     */
    public static SonoChartFragment getInstance() {
        return new SonoChartFragment();
    }

    /**
     * Inflates the layout, looks up every view field and wires the controls, then fills the two
     * scale fields from the stored factors. The factors live on the fragment instance, so a
     * recreated view shows the values set earlier rather than the defaults.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_sono_chart, container, false);

        viewPager = getActivity().findViewById(R.id.viewpager);
        textView_chart1Title = (TextView) fragmentView.findViewById(R.id.textView_chart1_title);
        textView_chart2Title = (TextView) fragmentView.findViewById(R.id.textView_chart2_title);
        textView_chart3Title = (TextView) fragmentView.findViewById(R.id.textView_chart3_title);
        textView_chart4Title = (TextView) fragmentView.findViewById(R.id.textView_chart4_title);
        textView_chart1Marker = (TextView) fragmentView.findViewById(R.id.textView_chart1_marker);
        textView_chart2Marker = (TextView) fragmentView.findViewById(R.id.textView_chart2_marker);
        textView_chart3Marker = (TextView) fragmentView.findViewById(R.id.textView_chart3_marker);
        textView_chart4Marker = (TextView) fragmentView.findViewById(R.id.textView_chart4_marker);
        textView_log_file_name = (TextView) fragmentView.findViewById(R.id.textViewLognameValue);

        Button buttonScreenShot = (Button) fragmentView.findViewById(R.id.buttonScreenshot);
        buttonScreenShot.setOnClickListener(this);
        Button buttonSaveCsv = (Button) fragmentView.findViewById(R.id.buttonSaveCsv);
        buttonSaveCsv.setOnClickListener(this);
        Button buttonResetZoom = (Button) fragmentView.findViewById(R.id.buttonResetZoom);
        buttonResetZoom.setOnClickListener(this);
        Button buttonClearMarkers = (Button) fragmentView.findViewById(R.id.buttonClearMarkers);
        buttonClearMarkers.setOnClickListener(this);
        toggleButton_dots = (ToggleButton) fragmentView.findViewById(R.id.toggleButtonDots);
        editText_scale_factor_x = (EditText) fragmentView.findViewById(R.id.editTextScaleFactorX);
        editText_scale_factor_y = (EditText) fragmentView.findViewById(R.id.editTextScaleFactorY);

        lineChart1 = (LineChart) fragmentView.findViewById(R.id.lineChartLogs1);
        lineChart2 = (LineChart) fragmentView.findViewById(R.id.lineChartLogs2);
        lineChart3 = (LineChart) fragmentView.findViewById(R.id.lineChartLogs3);
        lineChart4 = (LineChart) fragmentView.findViewById(R.id.lineChartLogs4);
        scroll_view = (ScrollView) fragmentView.findViewById(R.id.scrollView);

        // The listener only reports the state to the activity and never sets dotsVisible itself;
        // that field changes only through setDotState.
        toggleButton_dots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleButton_dots.isChecked()) {
                    ((MainActivity) getActivity()).setChartDotState(true);
                } else {
                    ((MainActivity) getActivity()).setChartDotState(false);
                }
            }
        });

        editText_scale_factor_x.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled; any other action falls straight through to
                // return false.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final String inputStringValue = editText_scale_factor_x.getText().toString();
                    if (!inputStringValue.equals("")) {
                        int inputNum;
                        try {
                            inputNum = Integer.parseInt(inputStringValue);
                        } catch (NumberFormatException e) {
                            // A number too long for an int is out of range like 0.
                            inputNum = 0;
                        }
                        // Accepts 1..10. For example, "3" stores a stride of 3 and asks the
                        // activity to rescale; "0", "15" or a number too long for an int puts the
                        // stored stride back in the field and shows a toast.
                        if ((inputNum >= 1) && (inputNum <= 10)) {
                            setIncrementX(inputNum);
                            ((MainActivity)getActivity()).changeChartScale();
                            editText_scale_factor_x.clearFocus();
                        } else {
                            int savedValue = getIncrementX();
                            editText_scale_factor_x.setText(String.valueOf(savedValue));
                            editText_scale_factor_x.clearFocus();
                            myToast("Must be between 1 and 10");
                        }
                    } else {
                        myToast("Please Enter Number");
                    }
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // of Done still runs.
                return false;
            }
        });

        editText_scale_factor_y.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final String inputStringValue = editText_scale_factor_y.getText().toString();
                    if (!inputStringValue.equals("")) {
                        float inputNum;
                        try {
                            inputNum = Float.parseFloat(inputStringValue);
                        } catch (NumberFormatException e) {
                            // A lone point or sign is out of range like 0.
                            inputNum = 0;
                        }
                        // Accepts 1..20, including fractions: "2.5" is stored as typed and "25" is
                        // rejected. Float.parseFloat also takes "1e1", which is 10 and accepted,
                        // and "NaN", which fails both comparisons and is rejected.
                        if ((inputNum >= 1) && (inputNum <= 20)) {
                            setIncrementY(inputNum);
                            ((MainActivity)getActivity()).changeChartScale();
                            editText_scale_factor_y.clearFocus();
                        } else {
                            float savedValue = getIncrementY();
                            // Shown with one decimal and a decimal point whatever the locale,
                            // so the default 1.2 reads "1.2" and parses back.
                            editText_scale_factor_y.setText(String.format(Locale.US, "%.1f", savedValue));
                            editText_scale_factor_y.clearFocus();
                            myToast("Must be between 1 and 20");
                        }
                    } else {
                        myToast("Please Enter Number");
                    }
                }
                // Same as the x field: the action is left unconsumed.
                return false;
            }
        });

        // Seeds both fields from the stored factors so they match what the next chart build will
        // use; with the defaults they read "1" and "1.2".
        int xSavedIncrement = getIncrementX();
        editText_scale_factor_x.setText(String.valueOf(xSavedIncrement));
        float ySavedIncrement = getIncrementY();
        editText_scale_factor_y.setText(String.format(Locale.US, "%.1f", ySavedIncrement));

        return fragmentView;
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id; an id not listed does nothing.
        switch (view.getId()) {
            case R.id.buttonClearMarkers:
                // Passing null removes each chart's highlight. The readouts are blanked by hand
                // because refreshContent only ever writes them and never clears them.
                lineChart1.highlightValue(null);
                lineChart2.highlightValue(null);
                lineChart3.highlightValue(null);
                lineChart4.highlightValue(null);
                textView_chart1Marker.setText("");
                textView_chart2Marker.setText("");
                textView_chart3Marker.setText("");
                textView_chart4Marker.setText("");
                break;
            case R.id.buttonResetZoom:
                zoomOutAll();
                break;
            // Saving the CSV and taking a screenshot are done by the activity; this fragment only
            // forwards the tap.
            case R.id.buttonSaveCsv:
                ((MainActivity) getActivity()).writeCsvToSD();
                break;
            case R.id.buttonScreenshot:
                ((MainActivity) getActivity()).takeScreenshot(getActivity());
                break;
        }
    }

    /**
     * Shows a short toast in the centre of the screen with its text enlarged to 30, in scaled
     * pixels, the TextView default unit. The casts need the toast's view to be a LinearLayout
     * whose first child is the message TextView.
     */
    private void myToast(String message) {
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0,0);
        LinearLayout toastContent = (LinearLayout) toast.getView();
        TextView toastText = (TextView) toastContent.getChildAt(0);
        toastText.setTextSize(30);
        toast.show();
    }

    /**
     * The setters only store the factor and redraw nothing. The range checks live in the editor
     * listeners, not here.
     */
    public void setIncrementX(int increment) {
        this.scaleFactorX = increment;
    }

    public void setIncrementY(float increment) {
        this.scaleFactorY = increment;
    }

    /**
     * The getters are read by the editor listeners to put the stored value back after a rejected
     * entry.
     */
    public int getIncrementX() {
        return scaleFactorX;
    }

    public float getIncrementY() {
        return scaleFactorY;
    }

    /**
     * Shows the given path as the log name; onCreateView must have run so the view field is set.
     */
    public void setLogNameValue(String filePath) {
        textView_log_file_name.setText(filePath);
    }

    /**
     * Stores the flag that each showChartData method passes to setDrawCircles, so dots appear or
     * vanish on the next build. The zoom is reset on the first chart only.
     */
    public void setDotState(boolean dotState) {
        this.dotsVisible = dotState;
        lineChart1.fitScreen();
    }

    /**
     * fitScreen resets each chart's zoom and pan so its whole x range shows; the data and any
     * highlight stay as they are.
     */
    public void zoomOutAll() {
        lineChart1.fitScreen();
        lineChart2.fitScreen();
        lineChart3.fitScreen();
        lineChart4.fitScreen();
    }

    // Method to pass values, labels, and graph titles into appropriate
    // graphing methods and create charts for each individual parameter.
    public void populateCharts(List<String[]> sonoLogData) {
        // Expects each row as an array of cells. Cell 0 holds a timestamp, cells 1, 3, 5 and 7
        // hold the four values, and cells 2, 4, 6 and 8 hold text used as the series labels. The
        // header row names the series in cells 1, 3, 5 and 7.
        int listSize = sonoLogData.size();
        int headerRowIndex = 0;
        String[] rowArray;
        float[] chart1ValueArray;
        float[] chart2ValueArray;
        float[] chart3ValueArray;
        float[] chart4ValueArray;
        String[] timeArray;
        String chart1Label;
        String chart2Label;
        String chart3Label;
        String chart4Label;
        String chart1Title;
        String chart2Title;
        String chart3Title;
        String chart4Title;

        // Every row is scanned, so the last row whose first cell is "Timestamp" becomes the
        // header. If there is none, row 0 is used as the header and row 1 is the first data row.
        for (int h = 0; h < listSize; h++) {
            rowArray = sonoLogData.get(h);
            if (rowArray[0].equals("Timestamp")) {
                headerRowIndex = h;
            }
        }

        int dataRowIndex = headerRowIndex + 1;
        // Integer division drops the tail rows that don't fill a whole stride. For example, 105
        // rows with the header at index 4 leave 100 data rows from index 5; a stride of 3 then
        // gives 100/3 = 33 points.
        int dataLength = (listSize - dataRowIndex)/scaleFactorX;

        // The labels are taken from the first data row only. These lookups need a row after the
        // header with at least nine cells, and a header with at least eight; a shorter list or row
        // throws here, before any parsing.
        chart1Label = sonoLogData.get(dataRowIndex)[2];
        chart2Label = sonoLogData.get(dataRowIndex)[4];
        chart3Label = sonoLogData.get(dataRowIndex)[6];
        chart4Label = sonoLogData.get(dataRowIndex)[8];
        chart1Title = sonoLogData.get(headerRowIndex)[1];
        chart2Title = sonoLogData.get(headerRowIndex)[3];
        chart3Title = sonoLogData.get(headerRowIndex)[5];
        chart4Title = sonoLogData.get(headerRowIndex)[7];

        chart1ValueArray = new float[dataLength];
        chart2ValueArray = new float[dataLength];
        chart3ValueArray = new float[dataLength];
        chart4ValueArray = new float[dataLength];
        timeArray = new String[dataLength];

        // Cleared so that a failed earlier load doesn't block this one.
        badData = false;
        try {
            // i indexes the output arrays and r walks the log rows by the stride. Continuing the
            // example, r runs 5, 8, ..., 101 while i runs 0..32, and the stop bound 5 + 33*3 = 104
            // keeps i inside the arrays' 33 slots.
            for (int i = 0, r = headerRowIndex + 1; r < (dataRowIndex + dataLength * scaleFactorX); i++, r+= scaleFactorX) {
                rowArray = sonoLogData.get(r);
                // Keeps the last eight characters of cell 0, such as an hh:mm:ss time at its end,
                // as the x label. A cell shorter than eight characters throws an index exception,
                // which the catch below, covering only number parsing, does not take.
                timeArray[i] = rowArray[0].substring((rowArray[0].length() - 8));
                // A "nan" cell is plotted as 0. Any other cell that Float.parseFloat rejects jumps
                // to the catch, and the partly filled arrays are thrown away.
                if (rowArray[1].equals("nan")) {
                    chart1ValueArray[i] = 0;
                } else {
                    chart1ValueArray[i] = Float.parseFloat(rowArray[1]);
                }
                if (rowArray[3].equals("nan")) {
                    chart2ValueArray[i] = 0;
                } else {
                    chart2ValueArray[i] = Float.parseFloat(rowArray[3]);
                }
                if (rowArray[5].equals("nan")) {
                    chart3ValueArray[i] = 0;
                } else {
                    chart3ValueArray[i] = Float.parseFloat(rowArray[5]);
                }
                if (rowArray[7].equals("nan")) {
                    chart4ValueArray[i] = 0;
                } else {
                    chart4ValueArray[i] = Float.parseFloat(rowArray[7]);
                }
            }
        } catch (NumberFormatException e) {
            // Marks the load as failed. The charts are still cleared below, so a bad file leaves
            // them empty rather than showing the previous log.
            badData = true;
        }

        // clear() drops each chart's old data before it is rebuilt, or before it is left empty on
        // bad data.
        lineChart1.clear();
        lineChart2.clear();
        lineChart3.clear();
        lineChart4.clear();

        if (!badData) {
            showChartData(chart1ValueArray, timeArray, chart1Label, chart1Title);
            showChartData2(chart2ValueArray, timeArray, chart2Label, chart2Title);
            showChartData3(chart3ValueArray, timeArray, chart3Label, chart3Title);
            showChartData4(chart4ValueArray, timeArray, chart4Label, chart4Title);
        } else { myToast("Bad data in file"); }
    }

    // Method to create and display line graph
    public void showChartData(float[] chartDataArray, final String[] dateArray, String chartLabel, String chartTitle) {
        // Builds chart 1 from one series. Each entry's x is its index, a marker copies the
        // highlighted point into the readout under the chart, the x labels come from dateArray,
        // and the y bounds are the data's extremes times scaleFactorY. showChartData2 to
        // showChartData4 repeat these steps with their own chart and views.
        ArrayList<Entry> chartValues1 = new ArrayList<>();
        ArrayList<ILineDataSet> iLineDataSetArray = new ArrayList<>();
        int arrayLength = chartDataArray.length;
        float xCount = 0;
        float yMax = 0;
        float yMin = 0;

        chartValues1.clear();
        iLineDataSetArray.clear();
        // The title is replaced and the readout blanked, so no point from the earlier data is left
        // showing.
        textView_chart1Title.setText(chartTitle);
        textView_chart1Marker.setText("");

        // Entries take x values 0..n-1, the indexes of dateArray. Because yMin and yMax start at
        // 0, the y range always includes zero.
        for (int i = 0; i < arrayLength; i++) {
            chartValues1.add(new Entry(xCount, chartDataArray[i]));
            xCount++;
            if (chartDataArray[i] > yMax) {
                yMax = chartDataArray[i];
            }
            if (chartDataArray[i] < yMin) {
                yMin = chartDataArray[i];
            }
        }

        IMarker iMarker1 = new IMarker() {
            // refreshContent is how a highlight reaches the readout. draw paints nothing, so on
            // the chart itself only the highlight line marks the point. For example, a point at x
            // = 4 with value 3.5 reads "Marker Position: " followed by dateArray[4] and ", 3.5".
            @Override
            public void refreshContent(Entry e, Highlight highlight) {
                // x is the entry's index in dateArray; the guard keeps an x past the end from
                // indexing it, and the marker text then keeps its previous value.
                int xValue = (int)e.getX();
                if (xValue < dateArray.length) {
                    textView_chart1Marker.setText("Marker Position: " + dateArray[xValue] + ", " + e.getY());
                }
            }
            @Override
            public void draw(Canvas canvas, float posX, float posY) {
            }
            @Override
            public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
                return null;
            }
            @Override
            public MPPointF getOffset() {
                return null;
            }
        };

        lineChart1.setMarker(iMarker1);
        // Dragging across the chart moves the highlight, so the readout keeps updating as the
        // finger moves.
        lineChart1.setHighlightPerDragEnabled(true);

        // Apply X-axis labels
        XAxis xAxis = lineChart1.getXAxis();
        // The label size steps with the screen width in dp: below 400 gives 8, from 400 up to 450
        // gives 9, and anything wider gives 15.
        float phoneWidth = ((MainActivity) getActivity()).getDpWidth();
        if (phoneWidth < 400) {
            xAxis.setTextSize(8f);
        } else if (phoneWidth >= 400 && phoneWidth < 450) {
            xAxis.setTextSize(9f);
        } else {
            xAxis.setTextSize(15f);
        }
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Maps each x index back to its time string. This lines up because the entries' x values
        // are exactly the indexes 0..n-1 of dateArray.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(dateArray));

        // Create data set using shared array created above
        LineDataSet chartData1LineDataset = new LineDataSet(chartValues1, chartLabel);
        chartData1LineDataset.setDrawCircles(dotsVisible);
        // Android colours are ARGB ints: opaque blue for the line and opaque red for the highlight
        // line.
        chartData1LineDataset.setColor(0xff0000ff);
        chartData1LineDataset.setDrawValues(false);
        chartData1LineDataset.setHighLightColor(0xffff0000);
        chartData1LineDataset.setHighlightLineWidth(2f);
        chartData1LineDataset.setLineWidth(1.5f);

        // Hide the chart description
        lineChart1.getDescription().setEnabled(false);
        Legend legend1 = lineChart1.getLegend();
        legend1.setTextSize(20f);
        legend1.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        lineChart1.setExtraOffsets(10, 10, 10, 10);
        lineChart1.setDrawBorders(true);

        // Pass one or multiple line data sets into LineData object below
        iLineDataSetArray.add(chartData1LineDataset);
        LineData linedata = new LineData(iLineDataSetArray);

        // Initialize graph data
        lineChart1.setData(linedata);
        lineChart1.invalidate();
        // Called after setData because the library works out this zoom limit from the x range of
        // the data now set; zooming in stops once 10 x units, that is 10 samples, fill the view.
        lineChart1.setVisibleXRangeMinimum(10);

        // With no value below zero, or none above it, that bound would stay at 0. Moving it to -1
        // or 1 keeps the axis from collapsing to zero height when every value is 0. Example with
        // factor 1.2: values 0..50 give an axis from -1.2 to 60, and values -10..-2 give -12 to
        // 1.2.
        if (yMin == 0) {yMin = -1f;}
        if (yMax == 0) {yMax = 1f;}

        // Both y axes get the same bounds, so the right-hand scale matches the left.
        lineChart1.getAxisLeft().setAxisMinimum(yMin * scaleFactorY);
        lineChart1.getAxisLeft().setAxisMaximum(yMax * scaleFactorY);
        lineChart1.getAxisRight().setAxisMinimum(yMin * scaleFactorY);
        lineChart1.getAxisRight().setAxisMaximum(yMax * scaleFactorY);
    }

    // Method to create and display line graph
    public void showChartData2(float[] chartDataArray, final String[] dateArray, String chartLabel, String chartTitle) {
        // Builds chart 2 in the same way as showChartData builds chart 1, using chart 2's title,
        // readout and chart view.
        ArrayList<Entry> chartValues2 = new ArrayList<>();
        ArrayList<ILineDataSet> iLineDataSetArray = new ArrayList<>();
        int arrayLength = chartDataArray.length;
        float xCount = 0;
        float yMax = 0;
        float yMin = 0;

        chartValues2.clear();
        iLineDataSetArray.clear();
        textView_chart2Title.setText(chartTitle);
        textView_chart2Marker.setText("");

        for (int i = 0; i < arrayLength; i++) {
            chartValues2.add(new Entry(xCount, chartDataArray[i]));
            xCount++;
            if (chartDataArray[i] > yMax) {
                yMax = chartDataArray[i];
            }
            if (chartDataArray[i] < yMin) {
                yMin = chartDataArray[i];
            }
        }

        IMarker iMarker2 = new IMarker() {
            @Override
            public void refreshContent(Entry e, Highlight highlight) {
                // As in chart 1, x is the index into dateArray and the guard keeps an x past the
                // end from indexing it.
                int xValue = (int)e.getX();
                if (xValue < dateArray.length) {
                    textView_chart2Marker.setText("Marker Position: " + dateArray[xValue] + ", " + e.getY());
                }
            }
            @Override
            public void draw(Canvas canvas, float posX, float posY) {
            }
            @Override
            public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
                return null;
            }
            @Override
            public MPPointF getOffset() {
                return null;
            }
        };

        lineChart2.setMarker(iMarker2);

        XAxis xAxis = lineChart2.getXAxis();
        float phoneWidth = ((MainActivity) getActivity()).getDpWidth();
        if (phoneWidth < 400) {
            // Same width steps as chart 1: 8 below 400 dp, 9 up to 450, and 15 above.
            xAxis.setTextSize(8f);
        } else if (phoneWidth >= 400 && phoneWidth < 450) {
            xAxis.setTextSize(9f);
        } else {
            xAxis.setTextSize(15f);
        }
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new IndexAxisValueFormatter(dateArray));

        // Create data set using shared array created above
        LineDataSet chartData2LineDataset = new LineDataSet(chartValues2, chartLabel);
        chartData2LineDataset.setDrawCircles(dotsVisible);
        chartData2LineDataset.setColor(0xff0000ff);
        chartData2LineDataset.setDrawValues(false);
        chartData2LineDataset.setHighLightColor(0xffff0000);
        chartData2LineDataset.setHighlightLineWidth(2f);
        chartData2LineDataset.setLineWidth(1.5f);

        // Hide the chart description
        lineChart2.getDescription().setEnabled(false);
        Legend legend2 = lineChart2.getLegend();
        legend2.setTextSize(20f);
        legend2.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        lineChart2.setExtraOffsets(10, 10, 10, 10);
        lineChart2.setDrawBorders(true);

        lineChart2.setVisibleXRangeMaximum(2048);

        // Pass one or multiple line data sets into LineData object below
        iLineDataSetArray.add(chartData2LineDataset);
        LineData linedata = new LineData(iLineDataSetArray);

        // Initialize graph data
        lineChart2.setData(linedata);
        lineChart2.invalidate();
        // Set after setData for the same reason as in chart 1: the limit depends on the x range of
        // the new data.
        lineChart2.setVisibleXRangeMinimum(10);

        // Same zero-bound widening as chart 1 before scaleFactorY is applied, so all-zero data
        // still gets an axis from -1.2 to 1.2 at the default factor.
        if (yMin == 0) {yMin = -1f;}
        if (yMax == 0) {yMax = 1f;}

        lineChart2.getAxisLeft().setAxisMinimum(yMin * scaleFactorY);
        lineChart2.getAxisLeft().setAxisMaximum(yMax * scaleFactorY);
        lineChart2.getAxisRight().setAxisMinimum(yMin * scaleFactorY);
        lineChart2.getAxisRight().setAxisMaximum(yMax * scaleFactorY);
    }

    // Method to create and display line graph
    public void showChartData3(float[] chartDataArray, final String[] dateArray, String chartLabel, String chartTitle) {
        // Builds chart 3 in the same way as chart 1, writing to chart 3's title and readout.
        ArrayList<Entry> chartValues3 = new ArrayList<>();
        ArrayList<ILineDataSet> iLineDataSetArray = new ArrayList<>();
        int arrayLength = chartDataArray.length;
        float xCount = 0;
        float yMax = 0;
        float yMin = 0;

        chartValues3.clear();
        iLineDataSetArray.clear();
        textView_chart3Title.setText(chartTitle);
        textView_chart3Marker.setText("");

        for (int i = 0; i < arrayLength; i++) {
            chartValues3.add(new Entry(xCount, chartDataArray[i]));
            xCount++;
            if (chartDataArray[i] > yMax) {
                yMax = chartDataArray[i];
            }
            if (chartDataArray[i] < yMin) {
                yMin = chartDataArray[i];
            }
        }

        IMarker iMarker3 = new IMarker() {
            @Override
            public void refreshContent(Entry e, Highlight highlight) {
                // The readout shows dateArray[x] and the y value, in the same format as chart 1.
                int xValue = (int)e.getX();
                if (xValue < dateArray.length) {
                    textView_chart3Marker.setText("Marker Position: " + dateArray[xValue] + ", " + e.getY());
                }
            }
            @Override
            public void draw(Canvas canvas, float posX, float posY) {
            }
            @Override
            public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
                return null;
            }
            @Override
            public MPPointF getOffset() {
                return null;
            }
        };

        lineChart3.setMarker(iMarker3);
        // Dragging moves chart 3's highlight, as on chart 1.
        lineChart3.setHighlightPerDragEnabled(true);

        XAxis xAxis = lineChart3.getXAxis();
        float phoneWidth = ((MainActivity) getActivity()).getDpWidth();
        if (phoneWidth < 400) {
            xAxis.setTextSize(8f);
        } else if (phoneWidth >= 400 && phoneWidth < 450) {
            xAxis.setTextSize(9f);
        } else {
            xAxis.setTextSize(15f);
        }
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new IndexAxisValueFormatter(dateArray));

        // Create data set using shared array created above
        LineDataSet chartData3LineDataset = new LineDataSet(chartValues3, chartLabel);
        chartData3LineDataset.setDrawCircles(dotsVisible);
        chartData3LineDataset.setColor(0xff0000ff);
        chartData3LineDataset.setDrawValues(false);
        chartData3LineDataset.setHighLightColor(0xffff0000);
        chartData3LineDataset.setHighlightLineWidth(2f);
        chartData3LineDataset.setLineWidth(1.5f);

        // Hide the chart description
        lineChart3.getDescription().setEnabled(false);
        Legend legend3 = lineChart3.getLegend();
        legend3.setTextSize(20f);
        legend3.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        lineChart3.setExtraOffsets(10, 10, 10, 10);
        lineChart3.setDrawBorders(true);

        lineChart3.setVisibleXRangeMaximum(2048);

        // Pass one or multiple line data sets into LineData object below
        iLineDataSetArray.add(chartData3LineDataset);
        LineData linedata = new LineData(iLineDataSetArray);

        // Initialize graph data
        lineChart3.setData(linedata);
        lineChart3.invalidate();
        // Ordered after setData so the zoom limit uses the new data's x range.
        lineChart3.setVisibleXRangeMinimum(10);

        // Bounds sitting at 0 are widened to -1 or 1 before scaling, as in chart 1.
        if (yMin == 0) {yMin = -1f;}
        if (yMax == 0) {yMax = 1f;}

        lineChart3.getAxisLeft().setAxisMinimum(yMin * scaleFactorY);
        lineChart3.getAxisLeft().setAxisMaximum(yMax * scaleFactorY);
        lineChart3.getAxisRight().setAxisMinimum(yMin * scaleFactorY);
        lineChart3.getAxisRight().setAxisMaximum(yMax * scaleFactorY);
    }

    // Method to create and display line graph
    public void showChartData4(float[] chartDataArray, final String[] dateArray, String chartLabel, String chartTitle){
        // Builds chart 4 in the same way as chart 1, writing to chart 4's title and readout.
        ArrayList<Entry> chartValues4 = new ArrayList<>();
        ArrayList<ILineDataSet> iLineDataSetArray = new ArrayList<>();
        int arrayLength = chartDataArray.length;
        float xCount = 0;
        float yMax = 0;
        float yMin = 0;

        chartValues4.clear();
        iLineDataSetArray.clear();
        textView_chart4Title.setText(chartTitle);
        textView_chart4Marker.setText("");

        for (int i = 0; i < arrayLength; i++) {
            chartValues4.add(new Entry(xCount, chartDataArray[i]));
            xCount++;
            if (chartDataArray[i] > yMax) {
                yMax = chartDataArray[i];
            }
            if (chartDataArray[i] < yMin) {
                yMin = chartDataArray[i];
            }
        }

        IMarker iMarker4 = new IMarker() {
            @Override
            public void refreshContent(Entry e, Highlight highlight) {
                // x is read back as the index into dateArray, which is the same shared array the
                // other charts were given.
                int xValue = (int)e.getX();
                if (xValue < dateArray.length) {
                    textView_chart4Marker.setText("Marker Position: " + dateArray[xValue] + ", " + e.getY());
                }
            }
            @Override
            public void draw(Canvas canvas, float posX, float posY) {
            }
            @Override
            public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
                return null;
            }
            @Override
            public MPPointF getOffset() {
                return null;
            }
        };

        lineChart4.setMarker(iMarker4);
        // Dragging moves chart 4's highlight, as on chart 1.
        lineChart4.setHighlightPerDragEnabled(true);

        XAxis xAxis = lineChart4.getXAxis();
        float phoneWidth = ((MainActivity) getActivity()).getDpWidth();
        if (phoneWidth < 400) {
            xAxis.setTextSize(8f);
        } else if (phoneWidth >= 400 && phoneWidth < 450) {
            xAxis.setTextSize(9f);
        } else {
            xAxis.setTextSize(15f);
        }

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new IndexAxisValueFormatter(dateArray));

        // Create data set using shared array created above
        LineDataSet chartData4LineDataset = new LineDataSet(chartValues4, chartLabel);
        chartData4LineDataset.setDrawCircles(dotsVisible);
        chartData4LineDataset.setColor(0xff0000ff);
        chartData4LineDataset.setDrawValues(false);
        chartData4LineDataset.setHighLightColor(0xffff0000);
        chartData4LineDataset.setHighlightLineWidth(2f);
        chartData4LineDataset.setLineWidth(1.5f);

        // Hide the chart description
        lineChart4.getDescription().setEnabled(false);
        Legend legend4 = lineChart4.getLegend();
        legend4.setTextSize(20f);
        legend4.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        lineChart4.setExtraOffsets(10, 10, 10, 10);
        lineChart4.setDrawBorders(true);

        lineChart4.setVisibleXRangeMaximum(2048);

        // Pass one or multiple line data sets into LineData object below
        iLineDataSetArray.add(chartData4LineDataset);
        LineData linedata = new LineData(iLineDataSetArray);

        // Initialize graph data
        lineChart4.setData(linedata);
        lineChart4.invalidate();
        // Ordered after setData so the zoom limit uses the new data's x range.
        lineChart4.setVisibleXRangeMinimum(10);

        if (yMin == 0) {yMin = -1f;}
        if (yMax == 0) {yMax = 1f;}

        // Same y bounds on both axes, scaled by scaleFactorY; for example, data from -3 to 8 at
        // factor 2 gives an axis from -6 to 16.
        lineChart4.getAxisLeft().setAxisMinimum(yMin * scaleFactorY);
        lineChart4.getAxisLeft().setAxisMaximum(yMax * scaleFactorY);
        lineChart4.getAxisRight().setAxisMinimum(yMin * scaleFactorY);
        lineChart4.getAxisRight().setAxisMaximum(yMax * scaleFactorY);
    }
}
