/*
 * Tests setup files on the Settings page. A setup named NAME is three files in the Setups folder,
 * NAME.cfg, NAME.cal and NAME.fct, holding the config, calibration and factory JSON. Tests save
 * the loaded structures under a typed name and list files written by writeSetup. They load a
 * marked setup into MainActivity's structures, send one to the meter, delete one, export the
 * structures as indented text, and check the toasts when nothing is loaded or marked. Buttons that
 * act on a setup need a row marked first, which markFirstSetup does.
 */
package com.renmetro.sonoconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SetupFilesTest extends AppTestBase {

    private Fragment settings;

    @Before
    public void openSettings() {
        settings = MainActivity.settingsFragment;
        selectPage(1);
    }

    private static File setupFile(String name) {
        // An empty name gives the Setups folder itself, which writeSetup creates.
        return new File(MainActivity.outputPathEmulated, "Setups/" + name);
    }

    private static String read(File file) throws Exception {
        // Decodes as UTF-8, matching how writeSetup encodes the files.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A setup file set made from the meter's structures, with the glycol percent changed.
     */
    private void writeSetup(String name, double glycolPercent) throws Exception {
        setupFile("").mkdirs();
        // Copying the config through its string form keeps the glycol change out of the meter's
        // own config.
        JSONObject config = new JSONObject(meter.config().toString()).put("percentEthyleneGlycol", glycolPercent);
        Files.write(setupFile(name + ".cfg").toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(setupFile(name + ".cal").toPath(), meter.calibration().toString().getBytes(StandardCharsets.UTF_8));
        Files.write(setupFile(name + ".fct").toPath(), meter.factory().toString().getBytes(StandardCharsets.UTF_8));
    }

    private void saveSetupAs(String name) {
        click(settings, R.id.buttonSaveSetup);
        // The name dialog takes its text from its entry field when accept is pressed. idle() then
        // lets the queued save run before the caller checks the toast and files.
        Dialog entry = dialog();
        ((EditText) entry.findViewById(R.id.editTextTextDialogEntry)).setText(name);
        entry.findViewById(R.id.buttonDialogAccept).performClick();
        idle();
    }

    private void markFirstSetup() {
        click(settings, R.id.buttonViewSetups);
        // Clicking the first row of the listed setups marks it for the Load, Send and Delete
        // buttons.
        rows(settings, R.id.recyclerViewSetups).get(0).performClick();
        idle();
    }

    @Test
    public void saveSetupWritesTheLoadedStructuresUnderTheGivenName() throws Exception {
        connectBluetooth();
        saveSetupAs("PLANT1");
        assertEquals("Files Written", toast());
        // Each file must equal the compact toString() of the matching loaded structure, character
        // for character.
        assertEquals(MainActivity.configJSONStructure.toString(), read(setupFile("PLANT1.cfg")));
        assertEquals(MainActivity.calibrationJSONStructure.toString(), read(setupFile("PLANT1.cal")));
        assertEquals(MainActivity.factoryJSONStructure.toString(), read(setupFile("PLANT1.fct")));
        assertEquals("PLANT1", rowText(rows(settings, R.id.recyclerViewSetups).get(0), R.id.textViewSetupName));
    }

    @Test
    public void saveSetupWithoutStructuresSaysSoAndWritesNothing() {
        saveSetupAs("EMPTY");
        // Without a connection no structures are loaded, so the toast appears and no .cfg file is
        // written.
        assertEquals("Data Structures Not Loaded", toast());
        assertFalse(setupFile("EMPTY.cfg").exists());
    }

    @Test
    public void viewSetupsListsTheSetupFiles() throws Exception {
        writeSetup("BOILER", 10);
        writeSetup("CHILLER", 30);
        click(settings, R.id.buttonViewSetups);
        assertEquals(2, rows(settings, R.id.recyclerViewSetups).size());
        // Setups are listed by base name without extension, BOILER before CHILLER.
        assertEquals("BOILER", rowText(rows(settings, R.id.recyclerViewSetups).get(0), R.id.textViewSetupName));
        assertEquals("CHILLER", rowText(rows(settings, R.id.recyclerViewSetups).get(1), R.id.textViewSetupName));
    }

    @Test
    public void loadPutsTheFileIntoTheLiveStructuresForTheSetupTabs() throws Exception {
        writeSetup("BOILER", 12.5);
        markFirstSetup();
        click(settings, R.id.buttonLoadSetups);
        assertEquals("BOILER", text(settings, R.id.textViewLoadedSetup));
        // Loading also updates the status row's energy mark from the loaded structures.
        assertEquals("E", MainActivity.textView_energy_enabled.getText().toString());

        selectPage(2);
        click(setupTab(4), R.id.buttonGetConfig);
        // The Fluids tab's Get reads the loaded structures and shows three decimals, so 12.5
        // appears as 12.500.
        assertEquals("12.500", text(setupTab(4), R.id.editTextGlycolPercent));
    }

    @Test
    public void sendToSonoProSendsTheFilesStructures() throws Exception {
        connectBluetooth();
        writeSetup("BOILER", 42);
        markFirstSetup();
        click(settings, R.id.buttonSendSetups);
        yes();
        // The send is confirmed by yes() and runs asynchronously. The glycol percent reaching 42
        // shows the config arrived, and then calibration and factory must match their files
        // exactly.
        waitFor("the setup in the meter", () -> meter.config().optDouble("percentEthyleneGlycol") == 42);
        assertEquals(read(setupFile("BOILER.cal")), meter.calibration().toString());
        assertEquals(read(setupFile("BOILER.fct")), meter.factory().toString());
    }

    @Test
    public void deleteRemovesTheThreeFiles() throws Exception {
        writeSetup("OLD", 0);
        markFirstSetup();
        click(settings, R.id.buttonDeleteSetup);
        yes();
        assertEquals("Files Deleted", toast());
        // All three files are removed, and the list refreshes to empty.
        assertFalse(setupFile("OLD.cfg").exists() || setupFile("OLD.cal").exists() || setupFile("OLD.fct").exists());
        assertTrue(rows(settings, R.id.recyclerViewSetups).isEmpty());
    }

    @Test
    public void outputTextfileWritesTheStructuresAsText() throws Exception {
        connectBluetooth();
        click(settings, R.id.buttonOutputTextfile);
        File base = new File(MainActivity.outputPathEmulated);
        // toString(4) indents the JSON by four spaces. The three exports sit directly under
        // outputPathEmulated.
        assertEquals(MainActivity.configJSONStructure.toString(4), read(new File(base, "configOut.txt")));
        assertEquals(MainActivity.calibrationJSONStructure.toString(4), read(new File(base, "calOut.txt")));
        assertEquals(MainActivity.factoryJSONStructure.toString(4), read(new File(base, "factoryOut.txt")));
    }

    @Test
    public void aButtonWithNoRowMarkedSaysSo() {
        click(settings, R.id.buttonLoadSetups);
        assertEquals("No Log Files Selected/Present", toast());
        // Clearing the recorded toast ensures the second check sees only the toast raised by
        // Delete.
        ShadowToast.reset();
        click(settings, R.id.buttonDeleteSetup);
        assertEquals("No Log Files Selected/Present", toast());
    }
}
