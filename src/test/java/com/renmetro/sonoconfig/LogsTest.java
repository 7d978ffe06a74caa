/*
 * Exercises the Logs page's two sources: logs listed from the connected meter over a date range,
 * and CSV files written into the Logs folder under MainActivity.outputPathEmulated. Tests list the
 * rows, mark one by clicking it, then view, download or delete it. Viewing must move the pager to
 * the Chart page (index 6), showing the file's name and one chart per measurement column. The
 * shared CSV text and writeLog build the local files, while listMeterLogs builds its date range
 * from the meter's clock.
 */
package com.renmetro.sonoconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

public class LogsTest extends AppTestBase {

    /**
     * A header plus three rows, with each measurement column followed by its Units column. The
     * chart test expects the measurement names as chart titles and the units as data-set labels.
     */
    static final String CSV = "Timestamp,Volume Flow,Units,Mass Flow,Units,Temperature 1,Units,Velocity,Units\n"
            + "2026/12/01 10:00:00,10.5,gal/Minute,87.6,lb/Minute,68.0,`F,1.2,ft/s\n"
            + "2026/12/01 10:01:00,11.0,gal/Minute,91.8,lb/Minute,68.2,`F,1.3,ft/s\n"
            + "2026/12/01 10:02:00,10.8,gal/Minute,90.1,lb/Minute,68.1,`F,1.2,ft/s\n";

    private Fragment logs;

    @Before
    public void openLogs() {
        logs = MainActivity.logsFragment;
        // Page 5 is Logs in the main tab order.
        selectPage(5);
    }

    /**
     * An empty name gives the Logs folder itself, which writeLog uses to create the directory.
     */
    static File logFile(String name) {
        return new File(MainActivity.outputPathEmulated, "Logs/" + name);
    }

    static void writeLog(String name, String csv) throws Exception {
        logFile("").mkdirs();
        // The text is all single-byte characters, so the file's size in bytes equals CSV.length(),
        // which the size column is later compared with.
        Files.write(logFile(name).toPath(), csv.getBytes());
    }

    private void listMeterLogs() {
        // The range ends on the meter clock's day and starts 30 days earlier, both formatted as
        // yyyyMMdd. For example, a clock on the 31st of a 31-day month gives a From of the 1st.
        // The clock's Calendar is changed in place by add.
        Calendar day = meter.clock();
        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String to = date.format(day.getTime());
        day.add(Calendar.DAY_OF_MONTH, -30);
        enter(logs, R.id.editTextFrom, date.format(day.getTime()));
        enter(logs, R.id.editTextTo, to);
        click(logs, R.id.buttonGetSonoproLogs);
        // The list arrives asynchronously, so the switch of the source label to the meter's log
        // heading marks that it has loaded.
        waitFor("the meter's log list", () -> text(logs, R.id.textView_log_source).equals("SonoPro Logs"));
    }

    @Test
    public void incompleteDatesSaySo() {
        connectBluetooth();
        // Seven digits are one short of yyyyMMdd and To is left empty, so the range is refused
        // with a toast.
        enter(logs, R.id.editTextFrom, "2026120");
        click(logs, R.id.buttonGetSonoproLogs);
        assertEquals("Complete Dates Not Entered", toast());
    }

    @Test
    public void aFullDateRangeListsTheMetersLogsWithSizes() {
        connectBluetooth();
        listMeterLogs();
        List<View> rows = rows(logs, R.id.recyclerViewLogs);
        assertEquals(meter.logNames().size(), rows.size());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(meter.logNames().get(i), rowText(rows.get(i), R.id.textViewLogName));
            // parseInt throws if the size column is not a whole number, which fails the test.
            Integer.parseInt(rowText(rows.get(i), R.id.textViewLogSize));
        }
    }

    @Test
    public void viewThenDownloadBringsTheLogToTheChartPage() {
        connectBluetooth();
        listMeterLogs();
        View row = rows(logs, R.id.recyclerViewLogs).get(0);
        String name = rowText(row, R.id.textViewLogName);
        String size = rowText(row, R.id.textViewLogSize);
        // Clicking a row marks it. The view button then asks to download, and yes() confirms.
        row.performClick();
        click(logs, R.id.button_view_selected_file);
        yes();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // A meter log is downloaded before charting, so the test waits for the switch to Chart and
        // then expects a complete transfer: 100% and the listed byte count.
        waitFor("the chart page", () -> pager.getCurrentItem() == 6);
        assertEquals("100%", text(logs, R.id.textViewPercent));
        assertEquals(size, text(logs, R.id.textViewBytesReceived));
        assertEquals(name, text(MainActivity.chartFragment, R.id.textViewLognameValue));
        LineChart chart = view(MainActivity.chartFragment, R.id.lineChartLogs1);
        assertTrue(chart.getData().getDataSetByIndex(0).getEntryCount() > 0);
    }

    @Test
    public void sdLogsAreListedAndTheMarkedOneIsCharted() throws Exception {
        writeLog("PUMP1.csv", CSV);
        // PUMP2 holds the header once and the three data rows twice, six rows in all, which is why
        // every chart must have six entries.
        writeLog("PUMP2.csv", CSV + CSV.substring(CSV.indexOf('\n') + 1));
        click(logs, R.id.buttonGetSdCardLogs);
        assertEquals("Internal Sd Logs", text(logs, R.id.textView_log_source));
        List<View> rows = rows(logs, R.id.recyclerViewLogs);
        assertEquals(2, rows.size());
        assertEquals("PUMP1.csv", rowText(rows.get(0), R.id.textViewLogName));
        // The listed size is the file's byte length.
        assertEquals(String.valueOf(CSV.length()), rowText(rows.get(0), R.id.textViewLogSize));

        // Row 0 was checked to be PUMP1, so row 1 is PUMP2.
        rows.get(1).performClick();
        click(logs, R.id.button_view_selected_file);
        // A local file needs no download, so the pager is already on Chart without waiting.
        assertEquals(6, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        Fragment chart = MainActivity.chartFragment;
        assertEquals("PUMP2.csv", text(chart, R.id.textViewLognameValue));
        String[] titles = {"Volume Flow", "Mass Flow", "Temperature 1", "Velocity"};
        int[] titleIds = {R.id.textView_chart1_title, R.id.textView_chart2_title, R.id.textView_chart3_title, R.id.textView_chart4_title};
        String[] units = {"gal/Minute", "lb/Minute", "`F", "ft/s"};
        int[] chartIds = {R.id.lineChartLogs1, R.id.lineChartLogs2, R.id.lineChartLogs3, R.id.lineChartLogs4};
        // Each of the four measurement columns gets its own chart, titled with the column name and
        // labelled with the unit from the column after it.
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], text(chart, titleIds[i]));
            LineChart lineChart = view(chart, chartIds[i]);
            assertEquals(units[i], lineChart.getData().getDataSetByIndex(0).getLabel());
            assertEquals(6, lineChart.getData().getDataSetByIndex(0).getEntryCount());
        }
    }

    @Test
    public void deleteRemovesTheMarkedSdLog() throws Exception {
        writeLog("PUMP1.csv", CSV);
        writeLog("PUMP2.csv", CSV);
        click(logs, R.id.buttonGetSdCardLogs);
        // Marks the first row, PUMP1. After confirmation only that file is gone and the list
        // shrinks to one row.
        rows(logs, R.id.recyclerViewLogs).get(0).performClick();
        click(logs, R.id.button_delete_selected_file);
        yes();
        assertEquals("File Deleted", toast());
        assertFalse(logFile("PUMP1.csv").exists());
        assertEquals(1, rows(logs, R.id.recyclerViewLogs).size());
    }
}
