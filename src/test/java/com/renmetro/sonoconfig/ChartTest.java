/*
 * Checks the chart page, which draws a log across four line charts. A log reaches it either
 * through the Logs page, as a user picks an SD file, or as a log downloaded from the meter over
 * Bluetooth. The tests then work the X step, Y scale, dots, markers, zoom, CSV save and screenshot
 * controls, and the handling of a log with an unreadable value. Charts are read through lineChart
 * and points, which count the entries of each chart's first data set.
 */
package com.renmetro.sonoconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.highlight.Highlight;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class ChartTest extends AppTestBase {

    /**
     * Chart view ids in display order; lineChart indexes this array with 0 to 3.
     */
    private static final int[] CHARTS = {R.id.lineChartLogs1, R.id.lineChartLogs2, R.id.lineChartLogs3, R.id.lineChartLogs4};

    private Fragment chart;

    @Before
    public void findPage() {
        // The page is the fragment held statically on MainActivity, so it is the same page
        // whichever way the log arrives.
        chart = MainActivity.chartFragment;
    }

    /**
     * Charts an SD log through the Logs page, as a user does.
     */
    private void chartLog(String name, String csv) throws Exception {
        // Writes the file, opens page 5 (Logs), lists the SD logs, picks the first row and views
        // it, so the new file must be the first row listed.
        LogsTest.writeLog(name, csv);
        selectPage(5);
        click(MainActivity.logsFragment, R.id.buttonGetSdCardLogs);
        rows(MainActivity.logsFragment, R.id.recyclerViewLogs).get(0).performClick();
        click(MainActivity.logsFragment, R.id.button_view_selected_file);
    }

    private LineChart lineChart(int index) {
        return view(chart, CHARTS[index]);
    }

    private int points(int index) {
        // getData() is null while a chart has nothing drawn, so this throws NullPointerException
        // on an empty chart.
        return lineChart(index).getData().getDataSetByIndex(0).getEntryCount();
    }

    @Test
    public void xStepAndYScaleRedrawAndOtherValuesAreRefused() throws Exception {
        // The CSV is followed by its own data rows without the header, doubling the rows; 6 points
        // means 3 per copy.
        chartLog("PUMP.csv", LogsTest.CSV + LogsTest.CSV.substring(LogsTest.CSV.indexOf('\n') + 1));
        assertEquals(6, points(0));
        // An X step of 2 keeps every second entry, 6 → 3, and applies to all four charts, as chart
        // 3 shows.
        enter(chart, R.id.editTextScaleFactorX, "2");
        assertEquals(3, points(0));
        assertEquals(3, points(3));
        enter(chart, R.id.editTextScaleFactorY, "2");
        // A Y scale of 2 puts the left axis maximum at the largest plotted value, 11.0, times 2.
        assertEquals(11.0f * 2, lineChart(0).getAxisLeft().getAxisMaximum(), 1e-4);

        // Out-of-range factors are refused with a toast, and the previous value is restored in the
        // field; the Y factor is shown back as "2.0".
        enter(chart, R.id.editTextScaleFactorX, "11");
        assertEquals("Must be between 1 and 10", toast());
        assertEquals("2", text(chart, R.id.editTextScaleFactorX));
        enter(chart, R.id.editTextScaleFactorY, "21");
        assertEquals("Must be between 1 and 20", toast());
        assertEquals("2.0", text(chart, R.id.editTextScaleFactorY));
        // A refused X factor leaves the chart at the step already applied.
        assertEquals(3, points(0));
    }

    /**
     * In a German locale the default Y factor still shows "1.2" with a point, and a lone "."
     * counts as out of range and keeps the old value.
     */
    @Test
    @Config(qualifiers = "de")
    public void inACommaLocaleTheYFactorReadsBackAndALonePointIsOutOfRange() {
        selectPage(6);
        assertEquals("1.2", text(chart, R.id.editTextScaleFactorY));
        enter(chart, R.id.editTextScaleFactorY, ".");
        assertEquals("Must be between 1 and 20", toast());
        assertEquals("1.2", text(chart, R.id.editTextScaleFactorY));
    }

    @Test
    public void dotsRedrawWithCircles() throws Exception {
        chartLog("PUMP.csv", LogsTest.CSV);
        // One toggle turns circle drawing on for the first data set of every chart.
        click(chart, R.id.toggleButtonDots);
        for (int i = 0; i < 4; i++) {
            assertTrue(lineChart(i).getData().getDataSetByIndex(0).isDrawCirclesEnabled());
        }
    }

    @Test
    public void clearMarkersRemovesTheMarkersAndResetZoomKeepsTheData() throws Exception {
        chartLog("PUMP.csv", LogsTest.CSV);
        // Highlighting x 1 of data set 0 fills chart 1's marker label with that entry's time and
        // value.
        lineChart(0).highlightValue(new Highlight(1, 0, 0));
        assertEquals("Marker Position: 10:01:00, 11.0", text(chart, R.id.textView_chart1_marker));
        click(chart, R.id.buttonClearMarkers);
        assertEquals("", text(chart, R.id.textView_chart1_marker));
        // Reset Zoom only changes the view; the three entries of the unscaled log stay.
        click(chart, R.id.buttonResetZoom);
        assertEquals(3, points(0));
    }

    @Test
    public void saveCsvWritesTheDownloadedLogToLogs() throws Exception {
        connectBluetooth();
        String name = meter.logNames().get(0);
        // Request type 2 and the file name must be set before the request, so the answer is shown
        // on the chart page under that name. The name is sent as one int per character.
        activity.setRequestType(2);
        activity.setCurrentLogFileName(name);
        int[] nameBytes = new int[name.length()];
        for (int i = 0; i < nameBytes.length; i++) {
            nameBytes[i] = name.charAt(i);
        }
        activity.modbusRequestSpecial(1, 65, 40001, nameBytes.length, nameBytes);
        waitFor("the log", () -> name.equals(text(chart, R.id.textViewLognameValue)));
        click(chart, R.id.buttonSaveCsv);
        // Save CSV writes under the logs location with the file's name, and its first header field
        // is "Timestamp".
        File saved = LogsTest.logFile(name);
        assertTrue(saved.exists());
        assertEquals("Timestamp", new String(Files.readAllBytes(saved.toPath())).split(",")[0]);
    }

    @Test
    public void screenshotWritesAPng() throws Exception {
        chartLog("PUMP.csv", LogsTest.CSV);
        click(chart, R.id.buttonScreenshot);
        // Exactly one file is expected, so the Screenshots folder must hold no other file when the
        // test starts.
        File[] shots = new File(MainActivity.outputPathEmulated, "Screenshots").listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith(".png") && shots[0].length() > 0);
    }

    @Test
    public void aLogWithABadValueSaysSo() throws Exception {
        // Breaking a single number ("87.6" → "8x.6") makes the whole load fail with a toast and
        // leaves chart 0 with no data.
        chartLog("BAD.csv", LogsTest.CSV.replace("87.6", "8x.6"));
        assertEquals("Bad data in file", toast());
        assertNull(lineChart(0).getData());
    }
}
