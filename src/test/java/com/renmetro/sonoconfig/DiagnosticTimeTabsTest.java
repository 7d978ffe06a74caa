/*
 * Drives the Setup page's Diagnostic and Time tabs against the meter. Diagnostic Get fills the
 * simulated flow, logging interval, logging variables and energy mode from the meter's config,
 * calibration and factory JSON, and Save writes them back. The tab also views and clears the
 * meter's system logs. Time Get shows the meter's clock, and the two saves send fixed-layout write
 * frames, checked byte for byte before the meter's clock is read back. Every meter step waits on a
 * changed label or meter value because answers arrive asynchronously.
 */
package com.renmetro.sonoconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.renmetro.sonoconfig.child_fragments.ChildTimeDateFragment;

import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The Setup page's Diagnostic (7) and Time (6) tabs against the meter.
 */
public class DiagnosticTimeTabsTest extends AppTestBase {

    /**
     * Diagnostic and Time tab fragments, looked up again before every test.
     */
    private Fragment diag;
    private Fragment time;

    @Before
    public void findTabs() {
        diag = setupTab(7);
        time = setupTab(6);
    }

    /**
     * Connects, asks for the settings, and treats the log-count label matching the meter's count
     * as the sign that the answer has been shown.
     */
    private void getDiagnostics() {
        connectBluetooth();
        click(diag, R.id.buttonDiagnosticGetSettings);
        waitFor("the log count", () -> text(diag, R.id.textViewSystemLogCount).equals(String.valueOf(meter.systemLogCount())));
    }

    private Spinner spinner(int id) {
        return view(diag, id);
    }

    @Test
    public void getShowsTheMetersSettingsAndViewShowsItsSystemLogs() throws Exception {
        getDiagnostics();
        assertTrue(meter.systemLogCount() > 0);
        // The simulated-flow field shows the config's SimVortexFreq, and its unit labels follow
        // the meter's flow units.
        assertEquals(meter.config().getDouble("SimVortexFreq"), Double.parseDouble(text(diag, R.id.editTextSimulatedFlow)), 1e-9);
        // the meter's volume flow units (units entry 2: gal per minute)
        assertEquals("gal", text(diag, R.id.textViewSimFlowNumerator));
        assertEquals("Minute", text(diag, R.id.textViewSimFlowDenominator));
        // The logging interval comes from the calibration structure, and each logging spinner
        // position must equal the matching log_vars entry.
        assertEquals(String.valueOf(meter.calibration().getInt("logInterval")), text(diag, R.id.editTextLoggingInterval));
        JSONArray logVars = meter.calibration().getJSONArray("log_vars");
        int[] spinners = {R.id.spinnerLogging1, R.id.spinnerLogging2, R.id.spinnerLogging3, R.id.spinnerLogging4};
        for (int i = 0; i < 4; i++) {
            assertEquals(logVars.getInt(i), spinner(spinners[i]).getSelectedItemPosition());
        }
        // Energy mode is on when either bit of 0x0C is set in meterDefine; 61 has both set, so the
        // box starts checked.
        boolean energy = (meter.factory().getInt("meterDefine") & 0x0C) != 0;
        assertEquals(energy, ((CheckBox) view(diag, R.id.checkBoxEnergyMode)).isChecked());

        // The logs dialog is titled "System Logs", and its message carries the meter's entries as
        // text.
        click(diag, R.id.buttonViewSystemLogs);
        AlertDialog logs = (AlertDialog) dialog();
        assertEquals("System Logs", shadowOf(logs).getTitle().toString());
        String shown = shadowOf(logs).getMessage().toString();
        assertTrue(shown, shown.contains("Power on") && shown.contains("Configuration loaded"));
    }

    @Test
    public void saveSendsTheSettingsAndEnergyModeToTheMeter() throws Exception {
        getDiagnostics();
        enter(diag, R.id.editTextSimulatedFlow, "0.25");
        enter(diag, R.id.editTextLoggingInterval, "30");
        // Only spinners 1 and 4 change; the stored "[18,0,10,20]" shows spinners 2 and 3 kept the
        // meter's 0 and 10.
        spinner(R.id.spinnerLogging1).setSelection(18);
        spinner(R.id.spinnerLogging4).setSelection(20);
        // Clicking toggles the box that Get checked, so saving turns energy mode off.
        click(diag, R.id.checkBoxEnergyMode);
        click(diag, R.id.buttonDiagnosticSaveSettings);
        yes();
        // The logging interval is the value waited on; once it lands, the other saved values are
        // checked.
        waitFor("the logging settings", () -> meter.calibration().optInt("logInterval") == 30);
        assertEquals(0.25, meter.config().getDouble("SimVortexFreq"), 1e-9);
        // the simulated temperatures, which the Calibration tab shows as fluid temperatures, stay
        assertEquals(68, meter.config().getJSONArray("SimTemperature").getDouble(0), 1e-9);
        assertEquals(50, meter.config().getJSONArray("SimTemperature").getDouble(1), 1e-9);
        assertEquals("[18,0,10,20]", meter.calibration().getJSONArray("log_vars").toString());
        // the energy bits (0x0C) cleared, every other bit kept: 61 -> 49
        assertEquals(49, meter.factory().getInt("meterDefine"));
        // The top bar's energy label, which shows "E" when energy mode is on, empties once it is
        // off.
        assertEquals("", MainActivity.textView_energy_enabled.getText().toString());
    }

    @Test
    @Config(qualifiers = "de")
    public void inACommaLocaleTheSimulatedFlowReadsBackAndIsKept() throws Exception {
        getDiagnostics();
        // In a German locale the simulated flow is shown with a point and four decimals, and
        // re-entering that same text must save 0.1 back unchanged.
        assertEquals("0.1000", text(diag, R.id.editTextSimulatedFlow));
        enter(diag, R.id.editTextSimulatedFlow, text(diag, R.id.editTextSimulatedFlow));
        enter(diag, R.id.editTextLoggingInterval, "30");
        click(diag, R.id.buttonDiagnosticSaveSettings);
        yes();
        waitFor("the logging settings", () -> meter.calibration().optInt("logInterval") == 30);
        assertEquals(0.1, meter.config().getDouble("SimVortexFreq"), 1e-9);
    }

    @Test
    public void clearSystemLogsEmptiesTheMetersLogs() {
        getDiagnostics();
        // Clearing needs no confirmation; the click alone sends it.
        click(diag, R.id.buttonClearSystemLogs);
        waitFor("the logs cleared", () -> meter.systemLogCount() == 0);
        assertArrayEquals(new byte[] {0x01, 0x05, 0x00, 0x0B, (byte) 0xFF, 0x00, (byte) 0xFD, (byte) 0xF8}, meter.lastRequest());
        click(diag, R.id.buttonDiagnosticGetSettings);
        // A fresh Get must then show a count of 0.
        waitFor("the new count", () -> text(diag, R.id.textViewSystemLogCount).equals("0"));
    }

    // ---- Time ----

    private void getTime() {
        // The year field is blanked first so the wait can tell when the meter's answer has filled
        // it.
        connectBluetooth();
        ((EditText) view(time, R.id.editTextDateYear)).setText("");
        click(time, R.id.buttonGetSettings);
        waitFor("the meter's clock", () -> !text(time, R.id.editTextDateYear).isEmpty());
    }

    private int number(int id) {
        return Integer.parseInt(text(time, id));
    }

    /** Presses the button and returns the frame the meter got and answered. */
    private byte[] write(int buttonId) {
        // The request count is taken before the click, so the wait ends only once the meter has
        // received a new request, whose frame is returned.
        int asked = meter.requestCount();
        click(time, buttonId);
        waitFor("the write", () -> meter.requestCount() > asked);
        return meter.lastRequest();
    }

    @Test
    public void saveWaitsForTheClockAndAnAnswerWithoutItChangesNothing() {
        // Without a link, Get brings no answer, so Save refuses with a toast instead of writing an
        // unfilled clock.
        click(time, R.id.buttonGetSettings);
        click(time, R.id.buttonSaveTime);
        assertEquals("Current Settings Not Loaded", toast());

        ChildTimeDateFragment tab = (ChildTimeDateFragment) time;
        // Called directly with the meter's answer: the first fills the fields from "Current Date
        // and Time". The second, lacking that key, must leave them as they were, two-digit "09"
        // included.
        tab.populateTimeDate("{\"Current Date and Time\": {\"date\": \"2031/07/04\", \"time\": \"14:05:09\"}}".getBytes());
        tab.populateTimeDate("{}".getBytes());
        assertEquals("2031", text(time, R.id.editTextDateYear));
        assertEquals("09", text(time, R.id.editTextTimeSeconds));
    }

    @Test
    public void getShowsTheMetersClock() {
        getTime();
        Calendar shown = Calendar.getInstance();
        // Calendar months count from 0, hence the minus 1; the shown clock must lie within 5
        // seconds of the meter's.
        shown.set(number(R.id.editTextDateYear), number(R.id.editTextDateMonth) - 1, number(R.id.editTextDateDay),
                number(R.id.editTextTimeHours), number(R.id.editTextTimeMinutes), number(R.id.editTextTimeSeconds));
        long off = meter.clock().getTimeInMillis() - shown.getTimeInMillis();
        assertTrue("off by " + off + " ms", Math.abs(off) < 5000);
    }

    @Test
    public void saveTimeWritesMinuteSecondZeroHourAt3508AndSetsTheClock() {
        getTime();
        enter(time, R.id.editTextTimeHours, "14");
        enter(time, R.id.editTextTimeMinutes, "05");
        enter(time, R.id.editTextTimeSeconds, "09");
        // After the fixed header, the data bytes are the entered minute 5, second 9, a zero and
        // hour 14; 0x0D, 0xB4 is register 3508.
        byte[] frame = {0x01, 0x10, 0x0D, (byte) 0xB4, 0x00, 0x02, 0x04, 5, 9, 0, 14, (byte) 0xF0, (byte) 0xB2};
        assertArrayEquals(frame, write(R.id.buttonSaveTime));
        Calendar clock = meter.clock();
        assertEquals(14, clock.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, clock.get(Calendar.MINUTE));
        // The meter's clock keeps running after the write, so the seconds may have moved on from 9
        // by the time they are read.
        assertTrue(clock.get(Calendar.SECOND) >= 9 && clock.get(Calendar.SECOND) < 15);
    }

    @Test
    public void saveDateWritesMonthDayZeroYearLess2000At3510AndSetsTheClock() {
        getTime();
        enter(time, R.id.editTextDateYear, "2031");
        enter(time, R.id.editTextDateMonth, "7");
        enter(time, R.id.editTextDateDay, "4");
        // The data bytes are month 7, day 4, a zero and 2031 − 2000 = 31; 0x0D, 0xB6 is register
        // 3510.
        byte[] frame = {0x01, 0x10, 0x0D, (byte) 0xB6, 0x00, 0x02, 0x04, 7, 4, 0, 31, 0x21, 0x1C};
        assertArrayEquals(frame, write(R.id.buttonSaveDate));
        Calendar clock = meter.clock();
        assertEquals(2031, clock.get(Calendar.YEAR));
        // The month entered as 7 reads back as Calendar.JULY, since Calendar months count from 0.
        assertEquals(Calendar.JULY, clock.get(Calendar.MONTH));
        assertEquals(4, clock.get(Calendar.DAY_OF_MONTH));
    }
}
