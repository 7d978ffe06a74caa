/*
 * Shows which items a meter display presents and lets the user change and save them. Get Settings
 * reads a four-int display structure from ConfigurationMethods, but only when it reports its
 * structures loaded. Entry 0 of that structure is a bit word with one bit per checkbox, entry 1
 * the cycle time, entry 2 the digit count and entry 3 the smoothing flag. populateDisplaySettings
 * decodes the structure into the checkboxes and spinners, and saveDisplaySettings builds a fresh
 * one from them after the user confirms. Save is refused until a load has succeeded.
 */
package com.renmetro.sonoconfig.child_fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renmetro.sonoconfig.ConfigurationMethods;
import com.renmetro.sonoconfig.R;

public class ChildDisplayFragment extends Fragment implements View.OnClickListener {

    private static ChildDisplayFragment instance;
    /**
     * Structure last loaded from ConfigurationMethods; getBit reads its entry 0, so
     * populateDisplaySettings must set it before getBit runs. Saving builds its own array and
     * leaves this field as it was loaded.
     */
    private int[] displaySettings;

    //*****************************************************************************
    //Display Spinners
    Spinner spinner_cycle_time, spinner_display_digits;
    ArrayAdapter<String> adapterCycleTime;
    ArrayAdapter<String> adapterDisplayDigits;

    /**
     * Each item's text equals its position, so the selected position is the cycle time value
     * itself.
     */
    String[] cycleTime = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Position is one less than the digit count: "1" sits at 0 and "5" at 4.
     */
    String[] displayDigits = {"1", "2", "3", "4", "5"};
    //*****************************************************************************

    //Add reference of ConfigurationMethods
    private ConfigurationMethods configurationMethods = new ConfigurationMethods();

    //[UI Vars]
    Button button_get_settings, button_save_settings;
    CheckBox checkBox_mass_flow, checkBox_volume_flow,checkBox_total, checkBox_battery,
            checkBox_alarm1, checkBox_alarm2, checkBox_fluid, checkBox_smoothing,
            checkBox_density, checkBox_temperature, checkBox_date, checkBox_energy;
    /**
     * Gates Save; it becomes true on a successful Get Settings and is never set back to false in
     * this class.
     */
    boolean currentSettingsLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_child_display, container, false);

        instance = this;

        //Main Spinners
        spinner_cycle_time = view.findViewById(R.id.spinnerDisplayCycleTime);
        spinner_display_digits = view.findViewById(R.id.spinnerDisplayDigits);
        adapterCycleTime = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, cycleTime);
        adapterDisplayDigits = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, displayDigits);


        //Set the button listeners
        button_get_settings = view.findViewById(R.id.buttonDisplayGetConfig);
        button_get_settings.setOnClickListener(this);

        button_save_settings = view.findViewById(R.id.buttonDisplaySaveConfig);
        button_save_settings.setOnClickListener(this);

        checkBox_smoothing = view.findViewById(R.id.checkBoxSmoothing);
        checkBox_mass_flow = view.findViewById(R.id.checkBoxMassFlow);
        checkBox_volume_flow = view.findViewById(R.id.checkBoxVolumeFlow);
        checkBox_temperature = view.findViewById(R.id.checkBoxTemperature);
        checkBox_density = view.findViewById(R.id.checkBoxDensity);
        checkBox_total = view.findViewById(R.id.checkBoxTotal);
        checkBox_battery = view.findViewById(R.id.checkBoxBattery);
        checkBox_alarm1 = view.findViewById(R.id.checkBoxAlarm1);
        checkBox_alarm2 = view.findViewById(R.id.checkBoxAlarm2);
        checkBox_fluid = view.findViewById(R.id.checkBoxFluid);
        checkBox_date = view.findViewById(R.id.checkBoxDate);
        checkBox_energy = view.findViewById(R.id.checkBoxEnergy);


        //*****************************************************************************
        //Display Spinner Selected Listeners
        //*****************************************************************************
        spinner_cycle_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Selections take effect only when saveDisplaySettings reads the spinner positions; both
        // selection listeners here do nothing.
        spinner_cycle_time.setAdapter(adapterCycleTime);

        spinner_display_digits.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinner_display_digits.setAdapter(adapterDisplayDigits);
        //*****************************************************************************

        return view;
    }

    //*****************************************************************************
    //Helper method to get Display bits
    //*****************************************************************************
    private int getBit(int bit){

        // Shifts entry 0 right and keeps the lowest bit, giving 0 or 1. For example, with entry 0
        // = 8224 (8192 + 32), bits 13 and 5 give 1 and every other bit gives 0.
        return (displaySettings[0] >> bit) & 1;

    }

    //*****************************************************************************
    //populateDisplaySettings() loads the display settings into the UI
    //*****************************************************************************
    public void populateDisplaySettings(){

        int numberOfDigits, cycleTimeVal, smoothingVal;

        int displayBitPos;

        //I.E., Get Desired setting bits from this Array
        displaySettings = configurationMethods.getDisplaySettings();

        //Check for Energy Mode
        if (configurationMethods.getEnergyMode()){
            // The energy checkbox is only ever made visible here; with energy mode off, its
            // visibility stays as the layout set it. Its checked state is still set from bit 6
            // below and still saved.
            checkBox_energy.setVisibility(View.VISIBLE);
        }

        //Check & Set Display Bit Bools
        //Total
        displayBitPos = 0;
        // Bits read: 0 total, 1 density, 3 temperature, 4 volume, 5 mass, 6 energy, 9 date, 10
        // fluid, 12 alarm 2, 13 alarm 1, 15 battery. These match the masks saveDisplaySettings
        // uses. Bits 2, 7, 11 and 14 are neither read nor written here, and bit 8 is only written.
        if (getBit(displayBitPos) == 1){
            checkBox_total.setChecked(true);
        }
        else{
            checkBox_total.setChecked(false);
        }

        //Density
        displayBitPos = 1;
        if (getBit(displayBitPos) == 1){
            checkBox_density.setChecked(true);
        }
        else{
            checkBox_density.setChecked(false);
        }

        //Temperature 1
        displayBitPos = 3;
        if (getBit(displayBitPos) == 1){
            checkBox_temperature.setChecked(true);
        }
        else{
            checkBox_temperature.setChecked(false);
        }

        //Volume Flow
        displayBitPos = 4;
        if (getBit(displayBitPos) == 1){
            checkBox_volume_flow.setChecked(true);
        }
        else{
            checkBox_volume_flow.setChecked(false);
        }

        //Mass Flow
        displayBitPos = 5;
        if (getBit(displayBitPos) == 1){
            checkBox_mass_flow.setChecked(true);
        }
        else{
            checkBox_mass_flow.setChecked(false);
        }

        //Energy Flow
        displayBitPos = 6;
        if (getBit(displayBitPos) == 1){
            checkBox_energy.setChecked(true);
        }
        else{
            checkBox_energy.setChecked(false);
        }

        //Date
        displayBitPos = 9;
        if (getBit(displayBitPos) == 1){
            checkBox_date.setChecked(true);
        }
        else{
            checkBox_date.setChecked(false);
        }

        //Fluid
        displayBitPos = 10;
        if (getBit(displayBitPos) == 1){
            checkBox_fluid.setChecked(true);
        }
        else{
            checkBox_fluid.setChecked(false);
        }

        //Alarm 2
        displayBitPos = 12;
        if (getBit(displayBitPos) == 1){
            checkBox_alarm2.setChecked(true);
        }
        else{
            checkBox_alarm2.setChecked(false);
        }

        //Alarm 1
        displayBitPos = 13;
        if (getBit(displayBitPos) == 1){
            checkBox_alarm1.setChecked(true);
        }
        else{
            checkBox_alarm1.setChecked(false);
        }

        //Battery
        displayBitPos = 15;
        if (getBit(displayBitPos) == 1){
            checkBox_battery.setChecked(true);
        }
        else{
            checkBox_battery.setChecked(false);
        }

        // Only the value 1 checks smoothing; any other value unchecks it.
        smoothingVal = displaySettings[3];

        if (smoothingVal == 1){
            checkBox_smoothing.setChecked(true);
        }
        else{
            checkBox_smoothing.setChecked(false);
        }

        //Get Cycle Time Val
        cycleTimeVal = displaySettings[1];
        // Works because item position equals value; a stored value outside 0..9 has no matching
        // item.
        spinner_cycle_time.setSelection(cycleTimeVal);

        //Get Number of Display Digits
        numberOfDigits = displaySettings[2];
        // The stored digit count maps to position count minus 1; for example, 4 digits selects
        // position 3, whose item is "4".
        int digitsIndex = numberOfDigits - 1;
        spinner_display_digits.setSelection(digitsIndex);

    }

    //*****************************************************************************
    //saveDisplaySettings()
    //get UI settings
    //format UI settings into integer array
    //call configurationMethods.saveDisplaySettings(displaySettings)
    //*****************************************************************************
    private void saveDisplaySettings(){

        // Entry 1 is the cycle time spinner position and entry 2 is the digit position plus one,
        // mirroring how populateDisplaySettings reads them. Entry 0 starts from 0, so any bit that
        // no checkbox sets goes out as 0.
        int displaySettings[] = new int[4];

        displaySettings[0] = 0;

        //Mass Flow
        if (checkBox_mass_flow.isChecked()){
            // Each mask is 1 shifted by the bit position that getBit reads; for example, 32 is bit
            // 5 for mass flow.
            displaySettings[0] |= 32;
        }

        //Volume Flow
        if (checkBox_volume_flow.isChecked()){
            displaySettings[0] |= 16;
        }

        //Temperature 1
        if (checkBox_temperature.isChecked()){
            displaySettings[0] |= 8;
        }

        //Density
        if (checkBox_density.isChecked()){
            displaySettings[0] |= 2;
        }

        //Total
        if (checkBox_total.isChecked()){
            // Total sets 257, which is bits 8 and 0, while loading reads only bit 0. For example,
            // with mass, volume and total checked, entry 0 is 32 | 16 | 257 = 305.
            displaySettings[0] |= 256 + 0x1;
        }


        //Battery
        if (checkBox_battery.isChecked()){
            displaySettings[0] |= 32768;
        }

        //Alarm #1
        if (checkBox_alarm1.isChecked()){
            displaySettings[0] |= 8192;
        }

        //Alarm #2
        if (checkBox_alarm2.isChecked()){
            displaySettings[0] |= 4096;
        }

        //Fluid
        if (checkBox_fluid.isChecked()){
            displaySettings[0] |= 1024;
        }

        //Date
        if (checkBox_date.isChecked()){
            displaySettings[0] |= 512;
        }

        //Energy Flow
        if (checkBox_energy.isChecked()){
            displaySettings[0] |= 64;
        }
        //end of bits

        //Set Cycle Time setting
        displaySettings[1] = spinner_cycle_time.getSelectedItemPosition();
        //end cycle time

        //Set the Number of Display Digits
        displaySettings[2] = spinner_display_digits.getSelectedItemPosition() + 1;
        //end Number of Display Digits

        //Check if Display Smoothing is on and add to array
        if (checkBox_smoothing.isChecked()){
            // Smoothing is sent as exactly 1 or 0, the same values populateDisplaySettings treats
            // as on or off.
            displaySettings[3] = 1;
        }
        else{
            displaySettings[3] = 0;
        }

        //Pass array to configurationMethods
        configurationMethods.saveDisplaySettings(displaySettings);

    }

    //*****************************************************************************
    //Misc Methods
    //*****************************************************************************
    private void myToast(String message) { //toast with larger text

        // Enlarges the text by assuming the toast's default view is a LinearLayout whose first
        // child is the message TextView.
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        toastTV.setTextSize(30);
        toast.show();
    }

    /**
     * Hides the soft keyboard for whichever view has focus in the host activity; does nothing when
     * no view has focus.
     */
    public void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * One listener serves both buttons, dispatching on the view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.buttonDisplayGetConfig:

                if (configurationMethods.getConfigStatus()){

                    populateDisplaySettings();
                    // This flag unlocks Save, and Save stays available after any later reload.
                    currentSettingsLoaded = true;

                } else {
                    myToast("Config Structures Not Loaded");
                }

                break;

            case R.id.buttonDisplaySaveConfig:

                // Saving needs a successful Get Settings first, so the widgets hold meter values
                // rather than layout defaults.
                if (currentSettingsLoaded){

                    AlertDialog.Builder builder3 = new AlertDialog.Builder(getContext());
                    builder3.setTitle("Confirm");

                    builder3.setMessage("Are you sure you want to save Display Settings?");

                    builder3.setPositiveButton(
                            "YES",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Only YES writes the settings; NO just dismisses the dialog.
                                    saveDisplaySettings();
                                    dialog.dismiss();
                                }
                            });

                    builder3.setNegativeButton(
                            "NO",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alert13 = builder3.create();
                    alert13.show();


                } else {
                    myToast("Current Settings Not Loaded");
                }

                break;

        }
    }
}
