/*
 * Drives the Setup page's Calibration tab against the meter object from AppTestBase. Get must fill
 * the spinners and fields from the meter's config and calibration JSON, and Save must write edits
 * back to the meter. It also covers the spacing readout, the standard pipe table, Calculate, and
 * the zero-calibration buttons. Tests that talk to the meter call connectBluetooth first, and any
 * confirmation is answered with yes() right after the click that raises it. Answers arrive
 * asynchronously, so each check polls with waitFor for a changed label or meter value rather than
 * reading at once.
 */
package com.renmetro.sonoconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The Setup page's Calibration tab (8) against the meter.
 */
public class CalibrationTabTest extends AppTestBase {

    /**
     * Tab fragment under test, looked up again before every test, so no test reuses another test's
     * view state.
     */
    private Fragment cal;

    @Before
    public void findTab() {
        cal = setupTab(8);
    }

    private Spinner spinner(int id) {
        return view(cal, id);
    }

    /**
     * Parses the field as a double, so an empty or non-numeric field fails the test with
     * NumberFormatException rather than giving a value.
     */
    private double number(int id) {
        return Double.parseDouble(text(cal, id));
    }

    private void clear(int id) {
        ((EditText) view(cal, id)).setText("");
    }

    /**
     * The meter is only written once the confirmation is accepted, so callers must wait on the
     * meter after this returns.
     */
    private void save() {
        click(cal, R.id.buttonCalibrationSaveNewSettings);
        yes();
    }

    /** Asks the meter for the spacing (YES) and returns the inches shown, checking the mm beside them. */
    private double spacing() {
        // The old label is kept so the wait can tell a fresh answer from the one already shown; an
        // answer equal to the old text cannot be seen by the wait.
        String before = text(cal, R.id.textViewSpacingInches);
        click(cal, R.id.buttonGetSpacing);
        yes();
        waitFor("the spacing", () -> !text(cal, R.id.textViewSpacingInches).equals(before));
        // The label holds the number plus the " inches" suffix, and the mm label holds the number
        // plus " mm"; both are stripped before parsing.
        double inches = Double.parseDouble(text(cal, R.id.textViewSpacingInches).replace(" inches", ""));
        double mm = Double.parseDouble(text(cal, R.id.textViewSpacingmm).replace(" mm", ""));
        // The two readouts must agree through 25.4 mm per inch within 0.001, e.g. 1.5 inches must
        // show 38.1 mm.
        assertEquals(inches * 25.4, mm, 0.001);
        return inches;
    }

    @Test
    public void getShowsTheMetersSettings() throws Exception {
        connectBluetooth();
        click(cal, R.id.buttonCalibrationSeeCurrentSettings);
        JSONObject config = meter.config();
        // Each spinner position must equal the integer code the meter stores, so every spinner's
        // item order has to follow the meter's numbering.
        assertEquals(config.getInt("transducer"), spinner(R.id.spinnerTransducer).getSelectedItemPosition());
        assertEquals(config.getInt("transducerMounting"), spinner(R.id.spinnerTraverses).getSelectedItemPosition());
        assertEquals(config.getInt("pipeMaterial"), spinner(R.id.spinnerPipeMaterial).getSelectedItemPosition());
        assertEquals(config.getInt("linerMaterial"), spinner(R.id.spinnerLinerMaterial).getSelectedItemPosition());
        assertEquals(config.getInt("speedOfSoundSrc"), spinner(R.id.spinnerSoundSource).getSelectedItemPosition());
        assertEquals(config.getInt("lengthUnits"), spinner(R.id.spinnerPipeUnits).getSelectedItemPosition());
        assertEquals(config.getDouble("pipe_od"), number(R.id.editTextPipeOD), 1e-9);
        assertEquals(config.getDouble("PipeDiameter"), number(R.id.editTextPipeID), 1e-9);
        // Wall is half the OD minus the ID, e.g. (2.375 − 2.067) / 2 = 0.154; the looser tolerance
        // allows for the field showing four decimals.
        assertEquals((config.getDouble("pipe_od") - config.getDouble("PipeDiameter")) / 2, number(R.id.editTextPipeWall), 1e-4);
        assertEquals(config.getJSONArray("SimTemperature").getDouble(0), number(R.id.editTextOperatingTemp1), 1e-9);
        assertEquals(config.getJSONArray("SimTemperature").getDouble(1), number(R.id.editTextOperatingTemp2), 1e-9);
        assertEquals(config.getDouble("SpacingTemp"), number(R.id.editTextSetupTemp), 1e-9);
        assertEquals("\u00B0F", text(cal, R.id.textViewSetupTempUnits));
        // The zero value comes from the calibration structure, not from config like the fields
        // above.
        assertEquals(meter.calibration().getDouble("zero"), number(R.id.textViewZeroCalValue), 1e-9);
    }

    @Test
    public void saveSendsTheSettingsAndTheMeterHoldsThem() throws Exception {
        connectBluetooth();
        click(cal, R.id.buttonCalibrationSeeCurrentSettings);
        spinner(R.id.spinnerTransducer).setSelection(2);
        spinner(R.id.spinnerTraverses).setSelection(0);
        spinner(R.id.spinnerPipeMaterial).setSelection(3);
        enter(cal, R.id.editTextPipeOD, "4.5");
        enter(cal, R.id.editTextPipeID, "4.026");
        enter(cal, R.id.editTextOperatingTemp1, "70");
        enter(cal, R.id.editTextSetupTemp, "72");
        save();
        // Polls on the transducer, the first edited value; once it shows 2, the rest of the save
        // is checked in one pass.
        waitFor("the new settings", () -> meter.config().optInt("transducer") == 2);
        JSONObject config = meter.config();
        assertEquals(0, config.getInt("transducerMounting"));
        assertEquals(3, config.getInt("pipeMaterial"));
        assertEquals(4.5, config.getDouble("pipe_od"), 1e-9);
        assertEquals(4.026, config.getDouble("PipeDiameter"), 1e-9);
        assertEquals(70, config.getJSONArray("SimTemperature").getDouble(0), 1e-9);
        assertEquals(72, config.getDouble("SpacingTemp"), 1e-9);
    }

    @Test
    public void getSpacingShowsTheSpacingTheMeterComputesForItsPipe() {
        connectBluetooth();
        // Spacing for the pipe the meter starts with, kept to compare against the wider pipe saved
        // below.
        double twoInch = spacing();
        assertTrue(twoInch > 0);
        click(cal, R.id.buttonCalibrationSeeCurrentSettings);
        enter(cal, R.id.editTextPipeOD, "4.5");
        enter(cal, R.id.editTextPipeID, "4.026");
        save();
        // Exact equality holds because both sides come from parsing the same "4.5" text.
        waitFor("the new pipe", () -> meter.config().optDouble("pipe_od") == 4.5);
        assertTrue("a wider pipe spaces the transducers further apart", spacing() > twoInch);
    }

    @Test
    public void pipeTableAndCalculateFillTheMissingDimension() {
        // In the standard-pipe table, size position 5 and schedule position 4 must resolve to "2
        // in" and "40", giving OD 2.375, wall 0.154 and ID 2.067.
        click(cal, R.id.radioButtonStandardPipe);
        spinner(R.id.spinnerType).setSelection(0);
        spinner(R.id.spinnerAnsiSize).setSelection(5);
        spinner(R.id.spinnerAnsiSchedule).setSelection(4);
        click(cal, R.id.buttonGetSchedule);
        assertEquals("2 in", spinner(R.id.spinnerAnsiSize).getSelectedItem());
        assertEquals("40", spinner(R.id.spinnerAnsiSchedule).getSelectedItem());
        assertEquals(2.375, number(R.id.editTextPipeOD), 1e-9);
        assertEquals(0.154, number(R.id.editTextPipeWall), 1e-9);
        assertEquals(2.067, number(R.id.editTextPipeID), 1e-9);

        // In manual mode Calculate fills the one blank dimension from the other two: OD = 2.067 +
        // 2 × 0.154 = 2.375.
        click(cal, R.id.radioButtonManualPipe);
        clear(R.id.editTextPipeOD);
        click(cal, R.id.buttonPipeCalculate);
        assertEquals(2.375, number(R.id.editTextPipeOD), 1e-9);
        // With the wall blank, it is worked back as (2.375 − 2.067) / 2 = 0.154.
        clear(R.id.editTextPipeWall);
        click(cal, R.id.buttonPipeCalculate);
        assertEquals(0.154, number(R.id.editTextPipeWall), 1e-9);
        ((EditText) view(cal, R.id.editTextPipeWall)).setText("0.160");
        // With all three filled but inconsistent (2.067 + 2 × 0.160 = 2.387, not 2.375), Calculate
        // refuses and toasts instead of overwriting a field.
        click(cal, R.id.buttonPipeCalculate);
        assertEquals("Recheck Dimensions", toast());

        // a lone decimal point is no dimension
        ((EditText) view(cal, R.id.editTextPipeID)).setText(".");
        click(cal, R.id.buttonPipeCalculate);
        assertEquals("Empty Number Field(s)", toast());
    }

    /**
     * Under a German locale the tab must still show dimensions with a decimal point, so Calculate
     * can parse them back. Wall shows four decimals and setup temperature shows one.
     */
    @Test
    @Config(qualifiers = "de")
    public void inACommaLocaleGetShowsDimensionsThatCalculateReadsBack() throws Exception {
        connectBluetooth();
        click(cal, R.id.buttonCalibrationSeeCurrentSettings);
        assertEquals("2.375", text(cal, R.id.editTextPipeOD));
        assertEquals("2.067", text(cal, R.id.editTextPipeID));
        assertEquals("0.1540", text(cal, R.id.editTextPipeWall));
        assertEquals("68.0", text(cal, R.id.editTextSetupTemp));
    }

    /**
     * After the confirm, the meter measures its own zero, which moves the stored zero away from
     * 1023. The progress bar stays visible until about four seconds of main-looper time pass, then
     * a toast asks for a config refresh.
     */
    @Test
    public void calcZeroHasTheMeterMeasureItsZeroAndResetZeroPutsBack1023() {
        connectBluetooth();
        click(cal, R.id.buttonCalcZero);
        yes();
        waitFor("the measured zero", () -> meter.calibration().optDouble("zero") != 1023);
        // The whole request frame, including its trailing check bytes, is pinned, so any change to
        // the command bytes fails here.
        assertArrayEquals(new byte[] {0x01, 0x05, 0x00, 0x10, (byte) 0xFF, 0x00, (byte) 0x8D, (byte) 0xFF}, meter.lastRequest());
        assertEquals(View.VISIBLE, view(cal, R.id.progressBarZeroCal).getVisibility());
        // Advancing the main looper by four seconds runs the delayed work that hides the progress
        // bar and shows the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.INVISIBLE, view(cal, R.id.progressBarZeroCal).getVisibility());
        assertEquals("Please Refresh Config", toast());

        // Reset Zero needs no confirmation; the click alone sends it.
        click(cal, R.id.buttonResetZero);
        waitFor("the zero reset", () -> meter.calibration().optDouble("zero") == 1023);
        // The meter's whole calibration structure must match the app's copy field for field, not
        // just in zero, and the tab shows 1023 again.
        assertEquals(MainActivity.calibrationJSONStructure.toString(), meter.calibration().toString());
        assertEquals(1023, number(R.id.textViewZeroCalValue), 1e-9);
    }
}
