/*
 * Tests the waveform page on page 4. The run helper presses the Run toggle and waits until the
 * second chart has a data set. The tests check chart labels and entry counts, the time-of-flight
 * limit line and the FFT spectrum's peak. They also check how populateWaveforms splits a raw
 * sample buffer between the two charts, that transducer and delay edits are saved, how values read
 * back in a comma-decimal locale, and that polling stops when the page is left. The helpers read a
 * chart's first data set, measure a trace's peak-to-peak swing over an x interval and find its
 * highest entry. The meter object's config, calibration and request count from the base class are
 * what the page's effects are checked against.
 */
package com.renmetro.sonoconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.renmetro.sonoconfig.parent_fragment.SonoWaveformsFragment;

import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class WaveformsTest extends AppTestBase {

    private Fragment waves;

    @Before
    public void findPage() {
        waves = MainActivity.waveformFragment;
    }

    private ILineDataSet trace(int chartId) {
        LineChart chart = view(waves, chartId);
        // Returns null until the chart has been given data, which is the condition run() waits on.
        return chart.getData() == null ? null : chart.getData().getDataSetByIndex(0);
    }

    private void run() {
        selectPage(4);
        click(waves, R.id.toggleButtonWaveform);
        // Only the second chart is waited on. The tests read the first chart right after this
        // returns.
        waitFor("the waveforms", () -> trace(R.id.lineChartWaveform2) != null);
    }

    @Test
    public void runFillsBothChartsAndShowsTheTickedValues() {
        connectBluetooth();
        run();
        ILineDataSet up = trace(R.id.lineChartWaveform1);
        ILineDataSet down = trace(R.id.lineChartWaveform2);
        assertEquals("UP Waveform", up.getLabel());
        assertEquals("DOWN Waveform", down.getLabel());
        assertEquals(1024, up.getEntryCount());
        assertEquals(1024, down.getEntryCount());

        // The window start is parsed from the page's text, and the window end is the x of the last
        // of the 1024 up entries.
        float windowStart = Float.parseFloat(text(waves, R.id.textViewWindowStart));
        float windowEnd = up.getEntryForIndex(1023).getX();
        assertTrue(up.getEntryForIndex(0).getX() > windowStart);
        LineChart upChart = view(waves, R.id.lineChartWaveform1);
        LimitLine tof = upChart.getXAxis().getLimitLines().get(0);
        // The label is "TOF " followed by the float's own text. For example, a limit of 12.5 gives
        // "TOF 12.5".
        assertEquals("TOF " + tof.getLimit(), tof.getLabel());
        assertTrue("TOF inside the window", tof.getLimit() > windowStart && tof.getLimit() < windowEnd);
        // The burst starts at the time of flight: the trace is quiet before it and swings after it
        assertTrue(swing(up, windowStart, tof.getLimit() - 1) < swing(up, tof.getLimit(), tof.getLimit() + 2));

        // The static list of real-time keys must be filled before the Real Data button can offer
        // them.
        waitFor("the real-time keys", () -> SonoWaveformsFragment.dialogStrings != null);
        click(waves, R.id.buttonRealData);
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        yes();
        waitFor("the ticked value", () -> text(waves, R.id.textViewRealData).startsWith("Volume Flow: "));
    }

    /**
     * Returns max minus min of y over entries whose x lies in [from, to], ends included. If no
     * entry falls in the interval, it returns -MAX_VALUE minus MAX_VALUE, which overflows to
     * negative infinity.
     */
    private static float swing(ILineDataSet trace, float from, float to) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 0; i < trace.getEntryCount(); i++) {
            Entry entry = trace.getEntryForIndex(i);
            if (entry.getX() >= from && entry.getX() <= to) {
                min = Math.min(min, entry.getY());
                max = Math.max(max, entry.getY());
            }
        }
        return max - min;
    }

    @Test
    public void fftShowsTheSpectrum() throws Exception {
        connectBluetooth();
        selectPage(4);
        click(waves, R.id.checkBoxFFT);
        run();
        // The FFT box is ticked before run, so the wait is for the up set to carry the "UP FFT"
        // label rather than the waveform label.
        waitFor("the spectrum", () -> "UP FFT".equals(trace(R.id.lineChartWaveform1).getLabel()));
        ILineDataSet up = trace(R.id.lineChartWaveform1);
        assertEquals(128, up.getEntryCount());
        assertEquals("Frequency (MHz)", text(waves, R.id.textViewXUnits1));
        Entry peak = peakOf(up);
        // the meter's setup has the 1 MHz transducer and no frequency override
        assertEquals(0, MainActivity.configJSONStructure.getDouble("otherTransducerMHz"), 0);
        // The spectrum's highest bin must lie within 0.1 MHz of 1.0.
        assertEquals(1.0, peak.getX(), 0.1);
        // the down burst has the same frequency: its spectrum peaks in the same bin, and its last bin is filled
        ILineDataSet down = trace(R.id.lineChartWaveform2);
        assertEquals(peak.getX(), peakOf(down).getX(), 0);
        assertTrue(down.getEntryForIndex(127).getY() > 0);
    }

    /**
     * The comparison is strict, so on a tie the first entry with the highest y wins.
     */
    private static Entry peakOf(ILineDataSet trace) {
        Entry peak = trace.getEntryForIndex(0);
        for (int i = 0; i < trace.getEntryCount(); i++) {
            if (trace.getEntryForIndex(i).getY() > peak.getY()) {
                peak = trace.getEntryForIndex(i);
            }
        }
        return peak;
    }

    @Test
    public void theDownTraceHoldsTheSecondHalfOfTheSamples() {
        connectBluetooth();
        selectPage(4);
        // The buffer holds 16 header bytes (four big-endian floats: 1, 0, 100, 100) and then 2048
        // shorts in 4096 bytes, so array() is fully written.
        ByteBuffer answer = ByteBuffer.allocate(16 + 4096);
        answer.putFloat(1f).putFloat(0f).putFloat(100f).putFloat(100f);
        for (int i = 0; i < 2048; i++) {
            // The first 1024 samples are 512 and the last 1024 are 600. The expected down value of
            // 88 is 600 minus 512, the difference between the two halves.
            answer.putShort((short) (i < 1024 ? 512 : 600));
        }
        ((SonoWaveformsFragment) waves).populateWaveforms(answer.array());
        ILineDataSet down = trace(R.id.lineChartWaveform2);
        for (int i = 0; i < down.getEntryCount(); i++) {
            // Every down entry is checked, with zero tolerance, so a single sample taken from the
            // first half fails with its index in the message.
            assertEquals("down sample " + i, 88f, down.getEntryForIndex(i).getY(), 0);
        }
    }

    @Test
    public void runBeforeTheStructuresAreLoadedSaysSo() {
        selectPage(4);
        click(waves, R.id.toggleButtonWaveform);
        assertEquals("Structures Not Loaded", toast());
        // Without a Bluetooth connection, Run is refused and the toggle is turned back off.
        assertFalse(((ToggleButton) view(waves, R.id.toggleButtonWaveform)).isChecked());
    }

    @Test
    public void savedTransducerSettingsAndDelayReachTheMeterAndPollingGoesOn() throws Exception {
        connectBluetooth();
        run();
        enter(waves, R.id.editTextFrequency, "1.5");
        enter(waves, R.id.editTextCycles, "4");
        click(waves, R.id.buttonSaveXducer);
        // The comparison is exact, which works because 1.5 is exactly representable as a double.
        waitFor("the transducer settings", () -> meter.config().optDouble("otherTransducerMHz") == 1.5);
        assertEquals(4, meter.config().getInt("waveCycles"));

        enter(waves, R.id.editTextDelay, "10");
        click(waves, R.id.buttonSaveDelay);
        waitFor("the delay", () -> Math.abs(meter.calibration().optDouble("manualTimeOfFlight") - 15.15) < 1e-9);

        // Stop, Run again and Save Delay with no edit: the meter keeps its delay
        click(waves, R.id.toggleButtonWaveform);
        click(waves, R.id.toggleButtonWaveform);
        assertEquals("10.00", text(waves, R.id.editTextDelay));
        click(waves, R.id.buttonSaveDelay);
        int asked = meter.requestCount();
        // At least four more requests must follow the save, which shows that polling resumed after
        // the unedited Save Delay.
        waitFor("polling again", () -> meter.requestCount() > asked + 3);
        // Saving the shown "10.00" without an edit must leave 15.15. A save that applied the
        // conversion again would change it.
        assertEquals(15.15, meter.calibration().optDouble("manualTimeOfFlight"), 1e-9);
    }

    /**
     * The "de" qualifier runs the test in a German locale, where the comma is the decimal
     * separator. The fields are still expected to show a point.
     */
    @Test
    @Config(qualifiers = "de")
    public void inACommaLocaleTheLoadedFrequencyAndDelayReadBackAndAreKept() throws Exception {
        // The values are put into the meter before the connection, so the page loads them on run
        // rather than having them saved by the test.
        meter.config().put("otherTransducerMHz", 1.5);
        meter.calibration().put("manualTimeOfFlight", 15.15);
        connectBluetooth();
        run();
        assertEquals("1.50", text(waves, R.id.editTextFrequency));
        assertEquals("10.00", text(waves, R.id.editTextDelay));
        // The field's own text is entered back into it, so the save goes through the edit path
        // with an unchanged value.
        enter(waves, R.id.editTextDelay, text(waves, R.id.editTextDelay));
        click(waves, R.id.buttonSaveDelay);
        int asked = meter.requestCount();
        waitFor("polling again", () -> meter.requestCount() > asked + 3);
        assertEquals(15.15, meter.calibration().optDouble("manualTimeOfFlight"), 1e-9);
    }

    @Test
    public void leavingThePageStopsThePollingAndResetsBothToggles() {
        connectBluetooth();
        run();
        selectPage(5);
        assertFalse(((ToggleButton) view(waves, R.id.toggleButtonWaveform)).isChecked());
        // Leaving the page also unchecks the live-data page's Run toggle, not only this page's
        // toggle.
        assertFalse(((ToggleButton) view(MainActivity.liveDataFragment, R.id.toggleButtonRun)).isChecked());
        // The count is taken after the first 600 has run, so only requests made during the
        // following 1200 could change it.
        runFor(600);
        int stopped = meter.requestCount();
        runFor(1200);
        assertEquals(stopped, meter.requestCount());
    }
}
