/*
 * Reads, edits and transmits three JSON structures held in inherited fields, for configuration,
 * calibration and factory settings, and tracks the link and indicator state around them. Getters
 * copy named fields into arrays or lists; on a JSONException they log it and return what was read
 * so far, leaving zeros, nulls or a shorter list for the rest. Most savers put the new values and
 * then call the matching send method, even when a put failed. The send method turns the compact
 * JSON into a zero-terminated array of byte values for modbusRequestSpecial. The two exceptions,
 * savePipeDimensions and saveFluidTemps, only edit the structure in memory. Other methods write
 * the structures to text or setup files and close the Bluetooth or serial link. Methods that
 * dereference a structure without a null test need it loaded first, which getConfigStatus reports.
 */
package com.renmetro.sonoconfig;

import android.util.Log;

import com.renmetro.sonoconfig.parent_fragment.SonoHomeFragment;
import com.renmetro.sonoconfig.parent_fragment.SonoWaveformsFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MainActivity, so the JSON structures, link fields, fragments and text views used below
 * are inherited members.
 */
public class ConfigurationMethods extends MainActivity {

    /**
     * Every modbusRequestSpecial call in this class goes through this instance.
     */
    MainActivity mainActivity = new MainActivity();
    /**
     * With US symbols the output always uses '.' and 'E', whatever the device locale; formatNumber
     * narrows this pattern before each use.
     */
    private DecimalFormat exponentFormat = new DecimalFormat("##0.##E0", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Serializes the config structure compactly as UTF-8 and copies each byte into an int array
     * one slot longer, so the last slot is a terminating 0. For example, "{}" becomes [123, 125,
     * 0] with length 3; the length passed on includes the terminator.
     */
    public void sendConfigStructure() {
        byte[] configText = configJSONStructure.toString().getBytes(StandardCharsets.UTF_8);
        int[] dataEdit = new int[configText.length + 1];
        for (int i = 0; i < configText.length; i++) {
            // Each byte widens with sign extension, so UTF-8 bytes above 0x7F arrive as negative
            // ints. For example, 0xC3 becomes -61.
            dataEdit[i] = configText[i];
        }
        dataEdit[dataEdit.length - 1] = 0;
        // The calibration and factory senders use the same arguments except this number, 40013 and
        // 40012 instead of 40014.
        mainActivity.modbusRequestSpecial(1, 65, 40014, dataEdit.length, dataEdit);
    }

    /**
     * Same encoding as sendConfigStructure, applied to the calibration structure.
     */
    public void sendCalibrationStructure() {
        byte[] configText = calibrationJSONStructure.toString().getBytes(StandardCharsets.UTF_8);
        int[] dataEdit = new int[configText.length + 1];
        for (int i = 0; i < configText.length; i++) {
            dataEdit[i] = configText[i];
        }
        dataEdit[dataEdit.length - 1] = 0;
        mainActivity.modbusRequestSpecial(1, 65, 40013, dataEdit.length, dataEdit);
    }

    /**
     * Same encoding as sendConfigStructure, applied to the factory structure.
     */
    public void sendFactoryStructure() {
        byte[] configText = factoryJSONStructure.toString().getBytes(StandardCharsets.UTF_8);
        int[] dataEdit = new int[configText.length + 1];
        for (int i = 0; i < configText.length; i++) {
            dataEdit[i] = configText[i];
        }
        dataEdit[dataEdit.length - 1] = 0;
        mainActivity.modbusRequestSpecial(1, 65, 40012, dataEdit.length, dataEdit);
    }

    /**
     * Selector 0 reads waveformInterval and 1 reads bufferInterval; any other value returns 0.
     */
    public int getIntervals(int param) {
        int temp = 0;
        if (param == 0) {
            temp = waveformInterval;
        }
        if (param == 1) {
            temp = bufferInterval;
        }
        return temp;
    }

    /**
     * Selector 0 sets waveformInterval; 1 sets bufferInterval and also derives
     * packetTickThresholdBluetooth; any other value changes nothing.
     */
    public void setIntervals(int param, int newVal) {
        if (param == 0) {
            waveformInterval = newVal;
        }
        if (param == 1) {
            bufferInterval = newVal;
            // Integer division: 40 gives 25, 300 gives 3, and anything above 1000 gives 0. A
            // newVal of 0 throws ArithmeticException after bufferInterval is already set.
            packetTickThresholdBluetooth = 1000 / newVal;
        }
    }

    /**
     * True only when all three structures are loaded.
     */
    public boolean getConfigStatus() {
        return configJSONStructure != null && calibrationJSONStructure != null && factoryJSONStructure != null;
    }

    /**
     * disconnectComm reads this flag to choose between closing the Bluetooth socket and closing
     * the serial connection.
     */
    public void setCommState(boolean isBT) {
        if (isBT) {
            usingBluetooth = true;
        } else {
            usingBluetooth = false;
        }
    }

    /**
     * Both branches reset the matching connect button, clear connectedToSonopro and blank the
     * three status text views, but only after the link has been closed.
     */
    public void disconnectComm() {
        if (usingBluetooth) {
            //now we need to close the socket
            try {
                mmSocket.close();
                mmSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // mmSocket is null here only when close() returned normally; an IOException skips the
            // assignment, so the button and status views keep their connected state.
            if (mmSocket == null) {
                ((SonoHomeFragment) homeFragment).connectButtonBluetooth(false);
                connectedToSonopro = false;
                textView_connected.setText("");
                textView_energy_enabled.setText("");
                textView_config.setText("");
            }
        } else {
            // The serial branch has no try block, so an exception from close() propagates to the
            // caller before any state is reset.
            mConnection.close();
            mConnection = null;
            if (mConnection == null) {
                ((SonoHomeFragment) homeFragment).connectButtonSerial(false);
                connectedToSonopro = false;
                textView_connected.setText("");
                textView_energy_enabled.setText("");
                textView_config.setText("");
            }
        }
    }

    public void setLiveDataState(boolean state) {
        liveData = state;
    }

    /**
     * Pretty-prints the config structure and writes it to configOut.txt. The file goes under
     * outputPathSD when sdMounted is set, otherwise under outputPathEmulated. Every exception
     * inside the try is swallowed, so a failure shows only as the returned 1.
     */
    public int writeConfigText() throws JSONException {
        // Returns 0 once the file is written, otherwise 1.
        int response = 1;
        if (configJSONStructure != null) {

            try {
                // An indent of 4 makes this copy readable; the device copy from
                // sendConfigStructure is compact.
                String configText = configJSONStructure.toString(4);
                String path;
                File file;
                if (sdMounted) {
                    path = MainActivity.outputPathSD + "/configOut.txt";
                    file = new File(path);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // Without the append flag the stream truncates the file, so each call replaces
                    // the previous contents.
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(configText.getBytes());
                    out.close();
                } else {
                    path = MainActivity.outputPathEmulated + "/configOut.txt";
                    file = new File(path);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(configText.getBytes());
                    out.close();
                }
                // Reached only after both the write and the close have returned.
                response = 0;
            } catch (Exception e) {
            }
        }
        return response;
    }

    /**
     * Same steps as writeConfigText for the calibration structure, written to calOut.txt; returns
     * 0 once written, otherwise 1.
     */
    public int writeCalText() throws JSONException {
        int response = 1;
        if (calibrationJSONStructure != null) {

            try {
                String configText = calibrationJSONStructure.toString(4);
                String path;
                File file;
                if (sdMounted) {
                    path = MainActivity.outputPathSD + "/calOut.txt";
                    file = new File(path);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(configText.getBytes());
                    out.close();
                } else {
                    path = MainActivity.outputPathEmulated + "/calOut.txt";
                    file = new File(path);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(configText.getBytes());
                    out.close();
                }
                response = 0;
            } catch (Exception e) {
            }
        }
        return response;
    }

    /**
     * Same steps as writeConfigText for the factory structure, written to factoryOut.txt; returns
     * 0 once written, otherwise 1.
     */
    public int writeFactoryText() throws JSONException {
        int response = 1;
        if (factoryJSONStructure != null) {

            try {
                String configText = factoryJSONStructure.toString(4);
                String path;
                File file;
                if (sdMounted) {
                    path = MainActivity.outputPathSD + "/factoryOut.txt";
                    file = new File(path);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(configText.getBytes());
                    out.close();
                } else {
                    path = MainActivity.outputPathEmulated + "/factoryOut.txt";
                    file = new File(path);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(configText.getBytes());
                    out.close();
                }
                response = 0;
            } catch (Exception e) {
            }
        }
        return response;
    }

    /**
     * Passes the compact UTF-8 config bytes to writeConfigToSD under fileName plus ".cfg" (for
     * example "pump1" becomes "pump1.cfg") and returns its result, or 1 without writing when no
     * config is loaded.
     */
    public int saveConfigStructureFile(String fileName) {
        int returnVal;
        if (configJSONStructure != null) {
            byte[] configText = configJSONStructure.toString().getBytes(StandardCharsets.UTF_8);
            returnVal = writeConfigToSD(configText, (fileName + ".cfg"));
        } else {
            returnVal = 1;
        }
        return returnVal;
    }

    /**
     * As saveConfigStructureFile for the calibration structure, with the ".cal" extension.
     */
    public int saveCalibrationStructureFile(String fileName) {
        int returnVal;
        if (calibrationJSONStructure != null) {
            byte[] configText = calibrationJSONStructure.toString().getBytes(StandardCharsets.UTF_8);
            returnVal = writeConfigToSD(configText, (fileName + ".cal"));
        } else {
            returnVal = 1;
        }
        return returnVal;
    }

    /**
     * As saveConfigStructureFile for the factory structure, with the ".fct" extension.
     */
    public int saveFactoryStructureFile(String fileName) {
        int returnVal;
        if (factoryJSONStructure != null) {
            byte[] configText = factoryJSONStructure.toString().getBytes(StandardCharsets.UTF_8);
            returnVal = writeConfigToSD(configText, (fileName + ".fct"));
        } else {
            returnVal = 1;
        }
        return returnVal;
    }

    /**
     * All three deletes run even when an earlier one returns nonzero; the result is their sum. The
     * setup list is refreshed only when that sum is 0, so a single result of 1 returns 1 and
     * leaves the list as it was.
     */
    public int deleteSetupFiles(String fileName) {
        int returnVal = 0;
        returnVal += deleteSDSetupFile(fileName + ".cfg");
        returnVal += deleteSDSetupFile(fileName + ".cal");
        returnVal += deleteSDSetupFile(fileName + ".fct");
        if (returnVal == 0) {
            getSDSetupList();
        }
        return returnVal;
    }

    /**
     * Sends the Temp copies of the three structures, not the live ones, in the order config,
     * calibration, factory. All three arrays are built first, so a serialization failure stops the
     * method before anything is sent. The sleeps block the calling thread for about 600 ms in
     * total.
     */
    public void sendAllConfigs() {
        byte[] configText = configJSONStructureTemp.toString().getBytes(StandardCharsets.UTF_8);
        byte[] calText = calibrationJSONStructureTemp.toString().getBytes(StandardCharsets.UTF_8);
        byte[] factoryText = factoryJSONStructureTemp.toString().getBytes(StandardCharsets.UTF_8);
        int[] dataEditTemp = new int[configText.length + 1];
        for (int i = 0; i < configText.length; i++) {
            dataEditTemp[i] = configText[i];
        }
        dataEditTemp[dataEditTemp.length - 1] = 0;

        int[] dataEditCal = new int[calText.length + 1];
        for (int i = 0; i < calText.length; i++) {
            dataEditCal[i] = calText[i];
        }
        dataEditCal[dataEditCal.length - 1] = 0;

        int[] dataEditFactory = new int[factoryText.length + 1];
        for (int i = 0; i < factoryText.length; i++) {
            dataEditFactory[i] = factoryText[i];
        }
        dataEditFactory[dataEditFactory.length - 1] = 0;

        mainActivity.modbusRequestSpecial(1, 65, 40014, dataEditTemp.length, dataEditTemp);
        try {
            // Spaces consecutive requests at least 300 ms apart. An interrupt ends the wait early;
            // the exception is swallowed, and the next request follows at once.
            Thread.sleep(300);
        } catch (InterruptedException e) {

        }
        mainActivity.modbusRequestSpecial(1, 65, 40013, dataEditCal.length, dataEditCal);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {

        }
        mainActivity.modbusRequestSpecial(1, 65, 40012, dataEditFactory.length, dataEditFactory);
    }

    /**
     * Zero gives "0.0". Magnitudes above 10000 or below 0.0001 use scientific notation; everything
     * else gets four decimals. For example, 12345.678 gives "1.23457E4", 0.00005 gives "5E-5",
     * 3.14159 gives "3.1416", and exactly 10000 gives "10000.0000".
     */
    public String formatNumber(double newNumber) {
        String returnVal;
        // Capping the mantissa at one integer digit turns the pattern's engineering notation into
        // plain scientific notation. With five fraction digits the mantissa keeps up to six
        // significant digits.
        exponentFormat.setMaximumIntegerDigits(1);
        exponentFormat.setMaximumFractionDigits(5);
        if (newNumber == 0.0) {
            // A decimal point whatever the locale, because the fields showing this parse it back.
            returnVal = String.format(Locale.US, "%.1f", newNumber);
        } else if (newNumber > 10000 || (newNumber < .0001 && newNumber > 0) || (newNumber > -.0001 && newNumber < 0) || newNumber < -10000) {
            returnVal = exponentFormat.format(newNumber);
        } else {
            returnVal = String.format(Locale.US, "%.4f", newNumber);
        }
        return returnVal;
    }

    /**
     * Returns [fluidType from the nested fluidProperty object, percentEthyleneGlycol]; if the
     * percentage is missing, the result is [type, 0.0].
     */
    public double[] getFluidSettings() {
        double[] temp = new double[2];
        try {
            temp[0] = configJSONStructure.getJSONObject("fluidProperty").getDouble("fluidType");
            temp[1] = configJSONStructure.getDouble("percentEthyleneGlycol");
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        return temp;
    }

    /**
     * The percentage is put before the nested lookup, so a missing fluidProperty still leaves the
     * new percentage in place and sent.
     */
    public void saveFluidSettings(int type, double percent) {
        try {
            configJSONStructure.put("percentEthyleneGlycol", percent);
            configJSONStructure.getJSONObject("fluidProperty").put("fluidType", type);
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        sendConfigStructure();
    }

    /**
     * Returns manualTimeOfFlight from the calibration structure, or 0.0 when it cannot be read.
     */
    public double getTofDelay() {
        double tofDelay = 0.0;
        try {
            tofDelay = calibrationJSONStructure.getDouble("manualTimeOfFlight");
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        return tofDelay;
    }

    /**
     * Stores the delay in the calibration structure and sends the whole calibration structure.
     */
    public void saveTofDelay(double newVal) {
        try {
            calibrationJSONStructure.put("manualTimeOfFlight", newVal);
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        sendCalibrationStructure();
    }

    /**
     * Order is [otherTransducerMHz, waveCycles, waveform], the same order as the parameters of
     * saveXducerSettings.
     */
    public double[] getXducerSettings() {
        double[] temp = new double[3];
        try {
            temp[0] = configJSONStructure.getDouble("otherTransducerMHz");
            temp[1] = configJSONStructure.getDouble("waveCycles");
            temp[2] = configJSONStructure.getDouble("waveform");
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        return temp;
    }

    /**
     * Returns 0 on every path, including when a put throws.
     */
    public int saveXducerSettings(double freq, int cycles, int waveform) {
        int returnVal = 0;
        try {
            configJSONStructure.put("otherTransducerMHz", freq);
            configJSONStructure.put("waveCycles", cycles);
            configJSONStructure.put("waveform", waveform);
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        sendConfigStructure();
        return returnVal;
    }

    /**
     * Energy counts as enabled when either bit of mask 0x0c in meterDefine is set. For example,
     * 0x05 & 0x0c = 0x04 enables it, and 0x03 & 0x0c = 0 disables it. The method also updates
     * energyEnabled and the "E" indicator. If meterDefine cannot be read, both stay untouched and
     * false is returned.
     */
    public boolean getEnergyMode() {
        boolean returnVal = false;
        try {
            int temp = factoryJSONStructure.getInt("meterDefine");
            if ((temp & 0x0c) == 0) {
                energyEnabled = false;
                textView_energy_enabled.setText("");
            } else {
                energyEnabled = true;
                textView_energy_enabled.setText("E");
                returnVal = true;
            }

        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        return returnVal;
    }

    /**
     * Changes only the flag and the indicator; saveMeterDefine pairs this with the matching change
     * to meterDefine.
     */
    public void setEnergyMode(boolean state) {
        if (state) {
            energyEnabled = true;
            textView_energy_enabled.setText("E");
        } else {
            energyEnabled = false;
            textView_energy_enabled.setText("");
        }
    }

    /**
     * Order is pipeMaterial, linerMaterial, transducer, transducerMounting, speedOfSoundSrc,
     * lengthUnits; saveCalibrationSettings reads params in this same order.
     */
    public int[] getCalibrationSettings() {
        int[] temp = new int[6];
        try {
            temp[0] = configJSONStructure.getInt("pipeMaterial");
            temp[1] = configJSONStructure.getInt("linerMaterial");
            temp[2] = configJSONStructure.getInt("transducer");
            temp[3] = configJSONStructure.getInt("transducerMounting");
            temp[4] = configJSONStructure.getInt("speedOfSoundSrc");
            temp[5] = configJSONStructure.getInt("lengthUnits");
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        return temp;
    }

    /**
     * params needs at least six entries. When flag is set, otherTransducerMHz is reset to 0.0 and
     * the waveform fragment's override frequency is cleared before the config is sent.
     */
    public void saveCalibrationSettings(int[] params, boolean flag) {
        try {
            configJSONStructure.put("pipeMaterial", params[0]);
            configJSONStructure.put("linerMaterial", params[1]);
            configJSONStructure.put("transducer", params[2]);
            configJSONStructure.put("transducerMounting", params[3]);
            configJSONStructure.put("speedOfSoundSrc", params[4]);
            configJSONStructure.put("lengthUnits", params[5]);
            if (flag) {
                configJSONStructure.put("otherTransducerMHz", 0.0);
                ((SonoWaveformsFragment) waveformFragment).clearOverrideFrequency();
            }

        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        sendConfigStructure();
    }

    /**
     * Reads the same transducer key as slot 2 of getCalibrationSettings; returns 0 when it cannot
     * be read.
     */
    public int getCurrentTransducer() {
        int transducer = 0;
        try {
            transducer = configJSONStructure.getInt("transducer");
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        return transducer;
    }

    /**
     * Order is PipeDiameter, pipe_od, linerThickness, otherLinerSS, matching savePipeDimensions.
     */
    public double[] getPipeDimensions() {
        double[] temp = new double[4];
        try {
            temp[0] = configJSONStructure.getDouble("PipeDiameter");
            temp[1] = configJSONStructure.getDouble("pipe_od");
            temp[2] = configJSONStructure.getDouble("linerThickness");
            temp[3] = configJSONStructure.getDouble("otherLinerSS");
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        return temp;
    }

    /**
     * Edits the structure without sending it. A later sendConfigStructure carries the change,
     * since that method serializes the whole structure.
     */
    public void savePipeDimensions(double[] params) {
        try {
            configJSONStructure.put("PipeDiameter", params[0]);
            configJSONStructure.put("pipe_od", params[1]);
            configJSONStructure.put("linerThickness", params[2]);
            configJSONStructure.put("otherLinerSS", params[3]);
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
    }

    /**
     * Returns the calibration zero value, or 0.0 when it cannot be read.
     */
    public double getZeroVal() {
        double temp = 0.0;
        try {
            temp = calibrationJSONStructure.getDouble("zero");
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        return temp;
    }

    /**
     * Boxed Doubles let JSON nulls in SimTemperature come back as null. If SpacingTemp is missing,
     * slot 2 also stays null rather than 0.
     */
    public Double[] getFluidTemps() {
        Double[] temp = new Double[3];
        try {
            JSONArray simTemps = configJSONStructure.getJSONArray("SimTemperature");
            if (simTemps.isNull(0)) {
                temp[0] = null;
            } else {
                temp[0] = simTemps.getDouble(0);
            }

            if (simTemps.isNull(1)) {
                temp[1] = null;
            } else {
                temp[1] = simTemps.getDouble(1);

            }
            temp[2] = configJSONStructure.getDouble("SpacingTemp");

        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        return temp;
    }

    /**
     * Boxed arguments select the Object overloads of put, so null entries pass through. A null
     * SpacingTemp removes that key, after which getFluidTemps returns null for it. Like
     * savePipeDimensions, this only edits the structure.
     */
    public void saveFluidTemps(Double[] params) {
        try {
            JSONArray simTemp = configJSONStructure.getJSONArray("SimTemperature");
            simTemp.put(0, params[0]);
            simTemp.put(1, params[1]);
            configJSONStructure.put("SpacingTemp", params[2]);
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
    }

    /**
     * Stores the fixed value 1023 under zero, then sends the calibration structure.
     */
    public void calibrationResetZero() {
        try {
            calibrationJSONStructure.put("zero", 1023);
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        sendCalibrationStructure();
    }

    /**
     * Slot 0 holds SimVortexFreq; slots 1 and 2 hold the simulated temperatures. This matches the
     * params layout of saveDiagnosticSettings.
     */
    public double[] getDiagnosticSettings() {
        double[] temp = new double[3];
        try {
            temp[0] = configJSONStructure.getDouble("SimVortexFreq");
            // The simulated temperatures, which saveDiagnosticSettings writes back. A missing one
            // reads as NaN, which the put there refuses, so it stays missing.
            JSONArray simTemp = configJSONStructure.getJSONArray("SimTemperature");
            temp[1] = simTemp.optDouble(0);
            temp[2] = simTemp.optDouble(1);
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        return temp;
    }

    /**
     * A NaN temperature makes its put throw, so SimVortexFreq and any earlier entries are already
     * changed, later ones are skipped, and the structure is still sent.
     */
    public void saveDiagnosticSettings(double[] params) {
        try {
            configJSONStructure.put("SimVortexFreq", params[0]);
            JSONArray simTemp = configJSONStructure.getJSONArray("SimTemperature");
            simTemp.put(0, params[1]);
            simTemp.put(1, params[2]);
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        sendConfigStructure();
    }

    /**
     * Slots 0 to 3 hold the first four log_vars entries and slot 4 holds logInterval. A log_vars
     * array shorter than four leaves the remaining slots at 0.
     */
    public int[] getLogSettings() {
        int[] temp = new int[5];
        try {
            JSONArray logVariables = calibrationJSONStructure.getJSONArray("log_vars");
            for (int i = 0; i < 4; i++) {
                temp[i] = logVariables.getInt(i);
            }
            temp[4] = calibrationJSONStructure.getInt("logInterval");
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        return temp;
    }

    /**
     * params uses the layout of getLogSettings and needs five entries; the calibration structure
     * is sent afterwards.
     */
    public void saveLogSettings(int[] params) {
        try {
            JSONArray logVariables = calibrationJSONStructure.getJSONArray("log_vars");
            logVariables.put(0, params[0]);
            logVariables.put(1, params[1]);
            logVariables.put(2, params[2]);
            logVariables.put(3, params[3]);
            calibrationJSONStructure.put("logInterval", params[4]);
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        sendCalibrationStructure();
    }

    /**
     * Sets or clears both bits of 0x0c together and keeps the other bits. For example, 0x01
     * becomes 0x0d when enabling, and 0x0f becomes 0x03 when disabling. The indicator changes
     * before the put; if meterDefine cannot be read, nothing changes but the factory structure is
     * still sent.
     */
    public void saveMeterDefine(boolean state) {
        int newVal;
        try {
            int temp = factoryJSONStructure.getInt("meterDefine");
            if (state) {
                newVal = temp | 0x0c;
                setEnergyMode(true);
            } else {
                newVal = temp & ~0x0c;
                setEnergyMode(false);
            }
            factoryJSONStructure.put("meterDefine", newVal);
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        sendFactoryStructure();
    }

    /**
     * Reads the first three alarm objects as [assign, mode, limit] doubles. If the second alarm is
     * missing, the list holds only the first.
     */
    public List<double[]> getAlarmSettings() {
        List<double[]> returnVal = new ArrayList<>();
        try {
            JSONArray alarms = configJSONStructure.getJSONArray("alarm");
            for (int i = 0; i < 3; i++) {
                double[] temp = new double[3];
                JSONObject alarm = alarms.getJSONObject(i);
                temp[0] = alarm.getDouble("assign");
                temp[1] = alarm.getDouble("mode");
                temp[2] = alarm.getDouble("limit");
                returnVal.add(i, temp);
            }
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        return returnVal;
    }

    /**
     * Copies assign, mode and limit from params into the alarm objects at the same indexes,
     * keeping them as doubles, then sends the config structure.
     */
    public void saveAlarmSettings(List<double[]> params) {
        try {
            JSONArray alarmVars = configJSONStructure.getJSONArray("alarm");
            for (int i = 0; i < 2; i++) {
                JSONObject alarmObj = alarmVars.getJSONObject(i);
                alarmObj.put("assign", params.get(i)[0]);
                alarmObj.put("mode", params.get(i)[1]);
                alarmObj.put("limit", params.get(i)[2]);
            }

        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        sendConfigStructure();
    }

    /**
     * Locals keep their 0.0 defaults for the fields after a failed read; order is total_assign,
     * unit_per_pulse, total2_assign.
     */
    public double[] getTotalizerSettings() {
        double[] returnVal = new double[3];
        double totalAssign = 0.0;
        double unitsPerPulse = 0.0;
        double totalAssign2 = 0.0;
        try {
            totalAssign = configJSONStructure.getDouble("total_assign");
            unitsPerPulse = configJSONStructure.getDouble("unit_per_pulse");
            totalAssign2 = configJSONStructure.getDouble("total2_assign");
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        returnVal[0] = totalAssign;
        returnVal[1] = unitsPerPulse;
        returnVal[2] = totalAssign2;
        return returnVal;
    }

    /**
     * Both assignment slots are truncated to int, so 2.9 becomes 2 and -1.5 becomes -1.
     * unit_per_pulse stays a double.
     */
    public void saveTotalizerSettings(double[] params) {
        try {
            configJSONStructure.put("total_assign", (int) params[0]);
            configJSONStructure.put("unit_per_pulse", params[1]);
            configJSONStructure.put("total2_assign", (int) params[2]);
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        sendConfigStructure();
    }

    /**
     * Order is DisplayMenus, DisplayScanTime, DisplayPrecision, DisplaySmoothingTC;
     * saveDisplaySettings reads params in this same order.
     */
    public int[] getDisplaySettings() {
        int[] returnVal = new int[4];
        int menus = 0;
        int rate = 0;
        int precision = 0;
        int damping = 0;
        try {
            menus = configJSONStructure.getInt("DisplayMenus");
            rate = configJSONStructure.getInt("DisplayScanTime");
            precision = configJSONStructure.getInt("DisplayPrecision");
            damping = configJSONStructure.getInt("DisplaySmoothingTC");
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        returnVal[0] = menus;
        returnVal[1] = rate;
        returnVal[2] = precision;
        returnVal[3] = damping;
        return returnVal;
    }

    public void saveDisplaySettings(int[] params) {
        try {
            configJSONStructure.put("DisplayMenus", params[0]);
            configJSONStructure.put("DisplayScanTime", params[1]);
            configJSONStructure.put("DisplayPrecision", params[2]);
            configJSONStructure.put("DisplaySmoothingTC", params[3]);
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        sendConfigStructure();
    }

    /**
     * Reads pulse.fsFreq, which saveOutputConfig writes from the fourth output entry.
     */
    public double getScaledMaxFreq() {
        double temp = 0.0;
        try {
            temp = configJSONStructure.getJSONObject("pulse").getDouble("fsFreq");

        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        return temp;
    }

    /**
     * Reads four analogOut entries as [assign, tc] doubles.
     */
    public List<double[]> getOutputAssignments() {
        List<double[]> returnVal = new ArrayList<>();
        try {
            JSONArray outputs = configJSONStructure.getJSONArray("analogOut");
            for (int i = 0; i < 4; i++) {
                double[] temp = new double[2];
                JSONObject output = outputs.getJSONObject(i);
                temp[0] = output.getDouble("assign");
                temp[1] = output.getDouble("tc");
                returnVal.add(i, temp);
            }
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        return returnVal;
    }

    /**
     * Reads the first eight hart.var entries as [lower_range, upper_range].
     */
    public List<double[]> getOutputRanges() {
        List<double[]> returnVal = new ArrayList<>();
        try {
            JSONObject pulse = configJSONStructure.getJSONObject("pulse");
            JSONObject hart = configJSONStructure.getJSONObject("hart");
            JSONArray hartVars = hart.getJSONArray("var");

            for (int i = 0; i < 8; i++) {
                double[] temp = new double[2];
                JSONObject hartVar = hartVars.getJSONObject(i);
                temp[0] = hartVar.getDouble("lower_range");
                temp[1] = hartVar.getDouble("upper_range");
                returnVal.add(i, temp);
            }
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        return returnVal;
    }

    /**
     * Returns nine entries: eight [numerator, denominator] pairs, then lengthUnits in slot 0 of a
     * ninth array whose slot 1 stays 0. The list is empty when no config is loaded.
     */
    public List<int[]> getCurrentUnits() {
        List<int[]> returnVal = new ArrayList<>();
        if (configJSONStructure != null) {
            try {
                JSONArray units = configJSONStructure.getJSONArray("units");
                for (int i = 0; i < 8; i++) {
                    int[] temp = new int[2];
                    JSONObject unit = units.getJSONObject(i);
                    temp[0] = unit.getInt("numerator");
                    temp[1] = unit.getInt("denominator");
                    returnVal.add(i, temp);
                }
                int[] temp = new int[2];
                temp[0] = configJSONStructure.getInt("lengthUnits");
                returnVal.add(8, temp);
            } catch (JSONException e) {
                Log.e("JsonParser Example", "unexpected JSON exception", e);
            }
        }
        return returnVal;
    }

    /**
     * Expects the nine-entry layout of getCurrentUnits; the second slot of the ninth entry is
     * ignored.
     */
    public void saveUnitsConfig(List<int[]> config) {
        try {
            JSONArray units = configJSONStructure.getJSONArray("units");
            for (int i = 0; i < 8; i++) {
                JSONObject unit = units.getJSONObject(i);
                unit.put("numerator", config.get(i)[0]);
                unit.put("denominator", config.get(i)[1]);
            }
            configJSONStructure.put("lengthUnits", config.get(8)[0]);

        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        sendConfigStructure();
    }

    /**
     * Each entry is [assign, tc, lower, upper], and the fourth also needs fsFreq at index 4. For
     * example, {5, 2, 0.0, 100.0} at index 1 sets analogOut[1] to assign 5 and tc 2, and
     * hart.var[5] to the range 0 to 100. If two outputs share an assignment, the later range wins.
     */
    public void saveOutputConfig(List<double[]> config) {
        try {
            JSONArray outputs = configJSONStructure.getJSONArray("analogOut");
            for (int i = 0; i < 4; i++) {
                JSONObject output = outputs.getJSONObject(i);
                // assign and tc are truncated to int, while the ranges and fsFreq stay doubles.
                output.put("assign", (int) config.get(i)[0]);
                output.put("tc", (int) config.get(i)[1]);
                //now we need to change the min and max values for the selected var in the hart.var section
                int assignment = (int) config.get(i)[0];
                JSONObject hart = configJSONStructure.getJSONObject("hart");
                JSONArray hartVars = hart.getJSONArray("var");
                // An assignment beyond the end of hart.var throws here, which stops the loop for
                // the remaining outputs; the structure is still sent.
                JSONObject hartVar = hartVars.getJSONObject(assignment);
                hartVar.put("lower_range", config.get(i)[2]);
                hartVar.put("upper_range", config.get(i)[3]);
                if (i == 3) {
                    JSONObject pulse = configJSONStructure.getJSONObject("pulse");
                    pulse.put("fsFreq", config.get(i)[4]);
                }
            }
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        sendConfigStructure();
    }
}
