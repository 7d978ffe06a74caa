/*
 * Tests the Display, Alarms, Totalizer, Fluids and Units tabs of the Setup page against the meter
 * object from the base class. A test may first edit the meter's JSON to set up a case. It then
 * calls get to connect and press the tab's Get, checks the shown fields, edits some, and calls
 * save. Writes reach the meter asynchronously, so each test waits for one field of meter.config()
 * to change and only then checks the rest. Energy is on unless a test changes meterDefine, which
 * decides whether energy rows and choices appear.
 */
package com.renmetro.sonoconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class SetupTabsTest extends AppTestBase {

    /**
     * Positions in the Setup pager, as checked in MainActivityTest. Output, at 0, has its own test
     * class.
     */
    private static final int DISPLAY = 1, ALARMS = 2, TOTALIZER = 3, FLUIDS = 4, UNITS = 5;

    /** Connects and presses the tab's Get. */
    private Fragment get(int tab, int getButton) {
        connectBluetooth();
        // Connecting first loads the structures the tab reads. The page is returned so the test
        // can read and edit its fields.
        Fragment page = setupTab(tab);
        click(page, getButton);
        return page;
    }

    /**
     * Every Save asks for confirmation, so nothing is sent until yes().
     */
    private static void save(Fragment page, int saveButton) {
        click(page, saveButton);
        yes();
    }

    /**
     * Only valid for CheckBox ids, because any other view fails the cast.
     */
    private static boolean checked(Fragment page, int id) {
        return ((CheckBox) view(page, id)).isChecked();
    }

    /**
     * Reads alarm i straight from the meter's config, so it reflects what the save actually wrote.
     */
    private JSONObject alarm(int i) {
        return meter.config().optJSONArray("alarm").optJSONObject(i);
    }

    // ---- Display ----

    @Test
    public void displayShowsAndSavesTheMetersDisplaySettings() {
        Fragment display = get(DISPLAY, R.id.buttonDisplayGetConfig);
        // DisplayMenus 0x8239: total, temperature, volume flow, mass flow, date, battery
        for (int id : new int[]{R.id.checkBoxTotal, R.id.checkBoxTemperature, R.id.checkBoxVolumeFlow,
                R.id.checkBoxMassFlow, R.id.checkBoxDate, R.id.checkBoxBattery, R.id.checkBoxSmoothing}) {
            assertTrue(checked(display, id));
        }
        for (int id : new int[]{R.id.checkBoxDensity, R.id.checkBoxEnergy, R.id.checkBoxFluid,
                R.id.checkBoxAlarm1, R.id.checkBoxAlarm2}) {
            assertFalse(checked(display, id));
        }
        // With energy on, the Energy box is visible even though it is unticked.
        assertEquals(View.VISIBLE, view(display, R.id.checkBoxEnergy).getVisibility());
        assertEquals("3", selected(display, R.id.spinnerDisplayCycleTime));
        assertEquals("3", selected(display, R.id.spinnerDisplayDigits));

        // Each click toggles a box: Density becomes ticked, while Battery and Smoothing become
        // unticked.
        click(display, R.id.checkBoxDensity);
        click(display, R.id.checkBoxBattery);
        click(display, R.id.checkBoxSmoothing);
        select(display, R.id.spinnerDisplayCycleTime, 5);
        // Digits position 4 is saved as DisplayPrecision 5, one above the position, while
        // cycle-time position 5 is saved as 5.
        select(display, R.id.spinnerDisplayDigits, 4);
        save(display, R.id.buttonDisplaySaveConfig);

        waitFor("the display settings", () -> meter.config().optInt("DisplayScanTime") == 5);
        // bit 8 goes out with the total's bit 0 and is never read back
        assertEquals(0x0239 | 0x2, meter.config().optInt("DisplayMenus") & ~0x100);
        assertEquals(5, meter.config().optInt("DisplayPrecision"));
        // Unticking Smoothing saves a time constant of 0.
        assertEquals(0, meter.config().optInt("DisplaySmoothingTC"));
    }

    // ---- Totalizer ----

    @Test
    public void totalizerShowsAndSavesTheMetersTotalizers() {
        Fragment totalizer = get(TOTALIZER, R.id.buttonTotalizerGetSettings);
        assertEquals("Volume", selected(totalizer, R.id.spinnerTotalizer1Measure));
        assertEquals("1.0000", text(totalizer, R.id.editTextTotalizerPulseVal));
        assertEquals("gal", text(totalizer, R.id.textViewTotalizer1Units));
        // Totalizer 2's row is visible because energy is on.
        assertEquals(View.VISIBLE, view(totalizer, R.id.linearLayoutTotalizer2).getVisibility());
        assertEquals("Energy", selected(totalizer, R.id.spinnerTotalizer2Measure));
        assertEquals("BTU", text(totalizer, R.id.textViewTotalizer2Units));

        // Position 1 is Mass, and the unit label changes to lb at once, before any save.
        select(totalizer, R.id.spinnerTotalizer1Measure, 1);
        assertEquals("lb", text(totalizer, R.id.textViewTotalizer1Units));
        enter(totalizer, R.id.editTextTotalizerPulseVal, "2.5");
        // Position 2 on totalizer 2 is saved as code 2, just as position 1 on totalizer 1 is saved
        // as code 1.
        select(totalizer, R.id.spinnerTotalizer2Measure, 2);
        save(totalizer, R.id.buttonTotalizerSaveSettings);

        waitFor("the totalizers", () -> meter.config().optInt("total_assign") == 1);
        assertEquals(2.5, meter.config().optDouble("unit_per_pulse"), 0);
        assertEquals(2, meter.config().optInt("total2_assign"));
    }

    @Test
    public void aTotalizerOnACodeItsListLacksShowsNone() throws Exception {
        // Code 4 is not among totalizer 1's choices, so the spinner falls back to None and the
        // unit label is empty.
        meter.config().put("total_assign", 4);
        Fragment totalizer = get(TOTALIZER, R.id.buttonTotalizerGetSettings);
        assertEquals("None", selected(totalizer, R.id.spinnerTotalizer1Measure));
        assertEquals("", text(totalizer, R.id.textViewTotalizer1Units));
    }

    @Test
    public void totalizerResetsSendTheCoilOfTheSelectedTotal() {
        Fragment totalizer = get(TOTALIZER, R.id.buttonTotalizerGetSettings);
        // Totalizer 1 on Volume: coil 0
        click(totalizer, R.id.buttonResetTotalizer1);
        yes();
        assertEquals("Volume Totalizer Reset", toast());
        // Each reset runs asynchronously. Only the chosen total must drop, while the others stay
        // at their large starting values.
        waitFor("the volume reset", () -> meter.volumeTotal() < 100);
        assertTrue(meter.massTotal() > 60000 && meter.energyTotal() > 100000);

        // Totalizer 2 on Energy: coil 2
        click(totalizer, R.id.buttonResetTotalizer2);
        yes();
        waitFor("the energy reset", () -> meter.energyTotal() < 10000);
        assertTrue(meter.massTotal() > 60000);

        // Totalizer 1 moved to Mass: coil 1
        select(totalizer, R.id.spinnerTotalizer1Measure, 1);
        click(totalizer, R.id.buttonResetTotalizer1);
        yes();
        assertEquals("Mass Totalizer Reset", toast());
        // The reset follows the spinner's current measure, so after the switch it clears the mass
        // total.
        waitFor("the mass reset", () -> meter.massTotal() < 1000);
    }

    // ---- Fluids ----

    @Test
    public void fluidsShowsAndSavesTheMetersFluid() {
        Fragment fluids = get(FLUIDS, R.id.buttonGetConfig);
        assertEquals("Liquids", selected(fluids, R.id.spinnerFluidFlowing));
        assertEquals("0.000", text(fluids, R.id.editTextGlycolPercent));

        // Position 1 of the flowing-fluid spinner disables the liquid picker and is saved as
        // fluidType 1.
        select(fluids, R.id.spinnerFluidFlowing, 1);
        assertFalse(view(fluids, R.id.spinnerLiquid).isEnabled());
        enter(fluids, R.id.editTextGlycolPercent, "30");
        save(fluids, R.id.buttonSaveConfig);

        waitFor("the fluid", () -> meter.config().optJSONObject("fluidProperty").optInt("fluidType") == 1);
        assertEquals(30, meter.config().optDouble("percentEthyleneGlycol"), 0);
    }

    @Test
    @Config(qualifiers = "de")
    public void inACommaLocaleTheFluidPercentReadsBack() throws Exception {
        meter.config().put("percentEthyleneGlycol", 12.5);
        Fragment fluids = get(FLUIDS, R.id.buttonGetConfig);
        assertEquals("12.500", text(fluids, R.id.editTextGlycolPercent));
    }

    @Test
    public void getWithoutStructuresAndSaveBeforeGetAreRefused() {
        Fragment fluids = setupTab(FLUIDS);
        click(fluids, R.id.buttonGetConfig);
        assertEquals("Config Structures Not Loaded", toast());

        connectBluetooth();
        // Takes the request count, so that after the refused Save, 200 ms must pass with no new
        // request.
        int asked = meter.requestCount();
        click(fluids, R.id.buttonSaveConfig);
        assertEquals("Current Settings Not Loaded", toast());
        runFor(200);
        assertEquals(asked, meter.requestCount());
    }

    // ---- Units ----

    @Test
    public void unitsShowsAndSavesTheMetersUnits() throws Exception {
        Fragment units = get(UNITS, R.id.buttonGetConfig);
        assertEquals("lb", selected(units, R.id.spinnerMassNumerator));
        assertEquals("Minute", selected(units, R.id.spinnerMassDenominator));
        assertEquals("gal", selected(units, R.id.spinnerVolumeNumerator));
        assertEquals("BTU", selected(units, R.id.spinnerEnergyNumerator));
        assertEquals("Hour", selected(units, R.id.spinnerEnergyDenominator));
        assertEquals(View.VISIBLE, view(units, R.id.linearLayoutEnergy).getVisibility());
        // The length spinner is separate from the units array and is saved as lengthUnits.
        assertEquals("inches", selected(units, R.id.spinnerLengthUnits));

        select(units, R.id.spinnerMassNumerator, 4);
        select(units, R.id.spinnerVolumeDenominator, 2);
        select(units, R.id.spinnerTempUnits, 1);
        select(units, R.id.spinnerDensityUnits, 1);
        select(units, R.id.spinnerLengthUnits, 1);
        save(units, R.id.buttonSaveConfig);

        waitFor("the units", () -> meter.config().optInt("lengthUnits") == 1);
        // The units array holds one numerator/denominator pair per entry. Mass went to entry 1,
        // volume's denominator to entry 2, temperature to entry 4 and density to entry 7.
        JSONArray saved = meter.config().getJSONArray("units");
        assertEquals(4, saved.getJSONObject(1).getInt("numerator"));
        assertEquals(1, saved.getJSONObject(1).getInt("denominator"));
        assertEquals(2, saved.getJSONObject(2).getInt("denominator"));
        assertEquals(1, saved.getJSONObject(4).getInt("numerator"));
        assertEquals(1, saved.getJSONObject(7).getInt("numerator"));
        // Entry 3 was not edited and keeps its numerator 4.
        assertEquals(4, saved.getJSONObject(3).getInt("numerator"));
    }

    // ---- Alarms ----

    @Test
    public void alarmsGetShowsTheAlarmsTheLogCountAndTheLogs() {
        Fragment alarms = get(ALARMS, R.id.buttonAlarmGetSettings);
        assertEquals("Volume", selected(alarms, R.id.spinnerAlarmMeasure1));
        assertEquals("High Alarm", selected(alarms, R.id.spinnerAlarmMode1));
        // Alarm 1 is a high alarm on Volume, so it shows > and takes its unit pair from volume.
        assertEquals(">", text(alarms, R.id.textViewAlarm1Symbol));
        assertEquals("40.0000", text(alarms, R.id.editTextAlarm1Value));
        assertEquals("gal", text(alarms, R.id.textViewNumerator1));
        assertEquals("Minute", text(alarms, R.id.textViewDenominator1));
        assertEquals("Temp 1", selected(alarms, R.id.spinnerAlarmMeasure2));
        assertEquals("Low Alarm", selected(alarms, R.id.spinnerAlarmMode2));
        assertEquals("\u00b0F", text(alarms, R.id.textViewNumerator2));

        // the volume flow is above alarm 1's limit: one event in the meter's alarm log
        waitFor("the log count", () -> text(alarms, R.id.textViewLogCount).equals("1"));
        assertEquals(1, meter.alarmLogCount());
        click(alarms, R.id.buttonAlarmGetLogs);
        // The dialog message is read through the Robolectric shadow. It must start with a
        // three-digit entry number, a tab and line break, a two-part time stamp, and then the
        // alarm text.
        String shown = String.valueOf(shadowOf((AlertDialog) dialog()).getMessage());
        assertTrue(shown, shown.matches("(?s)\\d{3}: \t\n\\S+ \\S+  Alarm 1 high: Volume Flow .*"));
    }

    @Test
    public void clearLogsEmptiesTheMetersAlarmLog() {
        Fragment alarms = get(ALARMS, R.id.buttonAlarmGetSettings);
        waitFor("the log count", () -> text(alarms, R.id.textViewLogCount).equals("1"));
        // Clearing empties the meter's log, and a fresh Get then reads a count of 0.
        click(alarms, R.id.buttonAlarmClearLogs);
        waitFor("the cleared log", () -> meter.alarmLogCount() == 0);
        click(alarms, R.id.buttonAlarmGetSettings);
        waitFor("the new count", () -> text(alarms, R.id.textViewLogCount).equals("0"));
    }

    @Test
    public void alarmCodesWithEnergyOnShowAndSaveBack() throws Exception {
        // With energy on, code 3 shows as Energy with BTU per Hour, and code 7 as Density.
        alarmCodes(3, 7);
        Fragment alarms = get(ALARMS, R.id.buttonAlarmGetSettings);
        assertEquals("Energy", selected(alarms, R.id.spinnerAlarmMeasure1));
        assertEquals("BTU", text(alarms, R.id.textViewNumerator1));
        assertEquals("Hour", text(alarms, R.id.textViewDenominator1));
        assertEquals("Density", selected(alarms, R.id.spinnerAlarmMeasure2));

        enter(alarms, R.id.editTextAlarm1Value, "50");
        select(alarms, R.id.spinnerAlarmMode2, 0);
        save(alarms, R.id.buttonAlarmSaveSettings);

        // Saving writes the same codes back unchanged, along with the new limit and alarm 2's mode
        // 0.
        waitFor("the alarms", () -> alarm(0).optDouble("limit") == 50);
        assertEquals(3, alarm(0).getInt("assign"));
        assertEquals(7, alarm(1).getInt("assign"));
        assertEquals(0, alarm(1).getInt("mode"));
    }

    @Test
    public void alarmCodesWithEnergyOffShowAndSaveBack() throws Exception {
        // 0x31 is 49, the energy-off value used in LiveDataTest, so the choices lack Energy.
        meter.factory().put("meterDefine", 0x31);
        alarmCodes(4, 7);
        Fragment alarms = get(ALARMS, R.id.buttonAlarmGetSettings);
        // With energy off, code 4 shows as Temperature, while code 7 is still Density.
        assertEquals("Temperature", selected(alarms, R.id.spinnerAlarmMeasure1));
        assertEquals("Density", selected(alarms, R.id.spinnerAlarmMeasure2));
        assertEquals("lbm/ft\u00b3", text(alarms, R.id.textViewNumerator2));

        enter(alarms, R.id.editText1Alarm2Value, "70");
        save(alarms, R.id.buttonAlarmSaveSettings);

        waitFor("the alarms", () -> alarm(1).optDouble("limit") == 70);
        assertEquals(4, alarm(0).getInt("assign"));
        assertEquals(7, alarm(1).getInt("assign"));
    }

    /** Gives the meter's two alarms these assignment codes before the app connects. */
    private void alarmCodes(int first, int second) throws Exception {
        // Entries 0 and 1 of the meter's alarm array are changed in place, so the following Get
        // reads these codes.
        JSONArray alarms = meter.config().getJSONArray("alarm");
        alarms.getJSONObject(0).put("assign", first);
        alarms.getJSONObject(1).put("assign", second);
    }
}
