/*
 * Tests the Output tab, which is Setup tab 0. Get is refused until the structures are loaded, and
 * Save is refused until a Get. Get fills each of the four outputs' assignment, time constant and
 * range fields, plus the pulse frequency. Save writes the edited values into the meter's config.
 * The four id arrays hold one field id per output, so loops can index outputs 0 to 3.
 */
package com.renmetro.sonoconfig;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class OutputTabTest extends AppTestBase {

    /**
     * Index i of ASSIGN, TC, LOWER and UPPER belongs to output i+1.
     */
    private static final int[] ASSIGN = {R.id.spinnerOutput1Assign, R.id.spinnerOutput2Assign,
            R.id.spinnerOutput3Assign, R.id.spinnerOutput4Assign};
    private static final int[] TC = {R.id.editTextOutput1Tc, R.id.editTextOutput2Tc,
            R.id.editTextOutput3Tc, R.id.editTextOutput4Tc};
    private static final int[] LOWER = {R.id.editTextOutput1Lower, R.id.editTextOutput2Lower,
            R.id.editTextOutput3Lower, R.id.editTextOutput4Lower};
    private static final int[] UPPER = {R.id.editTextOutput1Upper, R.id.editTextOutput2Upper,
            R.id.editTextOutput3Upper, R.id.editTextOutput4Upper};

    private Fragment outputs;

    @Before
    public void findTab() {
        outputs = setupTab(0);
    }

    /**
     * Connecting loads the config structures that Get reads, so Get must follow it.
     */
    private void connectAndGet() {
        connectBluetooth();
        click(outputs, R.id.buttonOutputGetSettings);
    }

    @Test
    public void getWithoutStructuresAndSaveBeforeGetAreRefused() {
        // Without a connection no structures exist, so each button answers only with a toast.
        click(outputs, R.id.buttonOutputGetSettings);
        assertEquals("Config Structures Not Loaded", toast());
        click(outputs, R.id.buttonOutputSaveSettings);
        assertEquals("Current Settings Not Loaded", toast());
    }

    @Test
    public void getShowsTheFourOutputsFromTheConfig() {
        connectAndGet();
        // analogOut: Volume, Mass, Temp 1 (code 4, energy on), Volume; ranges from hart.var[code]
        String[][] shown = {{"Volume", "1", "0.0", "100.0000"}, {"Mass", "1", "0.0", "500.0000"},
                {"Temp 1", "1", "32.0000", "212.0000"}, {"Volume", "0", "0.0", "100.0000"}};
        for (int i = 0; i < 4; i++) {
            assertEquals(shown[i][0], selected(outputs, ASSIGN[i]));
            assertEquals(shown[i][1], text(outputs, TC[i]));
            assertEquals(shown[i][2], text(outputs, LOWER[i]));
            assertEquals(shown[i][3], text(outputs, UPPER[i]));
        }
        // The pulse frequency is shown with four decimals.
        assertEquals("1000.0000", text(outputs, R.id.editTextPulseFreq));
    }

    @Test
    public void savedAssignmentTimeConstantRangesAndPulseFrequencyReachTheMeter() throws Exception {
        connectAndGet();
        // Changing the assignment reloads the range fields for the newly chosen measurement,
        // before any edit.
        select(outputs, ASSIGN[2], 5); // Density: its ranges (hart.var[7]) show
        assertEquals("50.0000", text(outputs, LOWER[2]));
        enter(outputs, TC[2], "5");
        enter(outputs, LOWER[2], "10");
        enter(outputs, UPPER[2], "90");
        enter(outputs, R.id.editTextPulseFreq, "2000");
        click(outputs, R.id.buttonOutputSaveSettings);
        yes();

        // The save runs asynchronously. Output 3's assignment reaching code 7 marks its arrival,
        // and only then are the other fields checked.
        waitFor("the outputs", () -> meter.config().optJSONArray("analogOut").optJSONObject(2).optInt("assign") == 7);
        JSONObject config = meter.config();
        assertEquals(5, config.getJSONArray("analogOut").getJSONObject(2).getInt("tc"));
        // Ranges are stored per measurement code, not per output, so the edited range lands in
        // hart.var entry 7.
        JSONObject density = config.getJSONObject("hart").getJSONArray("var").getJSONObject(7);
        assertEquals(10, density.getDouble("lower_range"), 0);
        assertEquals(90, density.getDouble("upper_range"), 0);
        assertEquals(2000, config.getJSONObject("pulse").getDouble("fsFreq"), 0);
        // Output 1 was not touched and keeps its Volume assignment, code 2.
        assertEquals(2, config.getJSONArray("analogOut").getJSONObject(0).getInt("assign"));
    }
}
