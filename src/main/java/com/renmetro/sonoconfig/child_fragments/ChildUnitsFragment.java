/*
 * Shows the meter's unit settings as spinners and writes them back. Mass, volume and energy each
 * get a numerator spinner and a time denominator spinner, and temperature, density and length get
 * one spinner each. The Get button copies unit indexes from ConfigurationMethods into the spinner
 * selections and sets the loaded flag. The Save button needs that flag and a confirmation, then
 * rebuilds a nine-slot list of index pairs from the spinner positions and passes it to
 * saveUnitsConfig. The energy row is shown only while getEnergyMode reports true.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renmetro.sonoconfig.ConfigurationMethods;
import com.renmetro.sonoconfig.R;

import java.util.ArrayList;
import java.util.List;

/*--Some things about this class--
This is responsible for the units settings.

Mass, Volume and Energy each have a numerator and a time denominator.
Temperature, Density and Length have a single selection each.

The denominators always have the same selections, and the energy row is only
shown when energy mode is enabled.
 */



public class ChildUnitsFragment extends Fragment implements View.OnClickListener {
    //Layouts
    private LinearLayout layout_energy;

    //Buttons
    private Button button_get_config;
    private Button button_save_config;

    /**
     * All three denominator spinners share adapterTimeDenominator, so every rate uses the same
     * Second, Minute, Hour and Day choices.
     */
    ArrayAdapter<String> adapterMassNumerator;
    ArrayAdapter<String> adapterVolumeNumerator;
    ArrayAdapter<String> adapterEnergyNumerator;
    ArrayAdapter<String> adapterTimeDenominator;
    ArrayAdapter<String> adapterTemperatureUnits;
    ArrayAdapter<String> adapterDensityUnits;
    ArrayAdapter<String> adapterLengthUnits;

    //Static Strings
    String[] timeDenominator = { "Second", "Minute", "Hour", "Day" };
    String[] massNumerator = {"lb", "STon", "LTon", "gram", "Kg", "MTon"};
    String[] volumeNumerator = {"ft\u00B3", "gal", "MilG", "ImpG", "bbl", "lit", "MilL", "m\u00B3"};
    String[] energyNumerator = {"kWHr", "HPHr", "MCal", "MJ", "BTU", "MBTU", "MMBTU", "MWHr"};
    String[] temperatureUnits = {"\u00B0F", "\u00B0C", "KELVIN", "\u00B0R"};
    String[] densityUnits = {"lbm/ft\u00B3", "Kg/m\u00B3", "gm/cc", "lbm/gal", "gm/mlit", "Kg/lit", "gm/lit", "lbm/in\u00B3"};
    String[] lengthUnits = {"inches", "mm"};


    //Spinners
    private Spinner spinner_mass_denominator;
    private Spinner spinner_volume_denominator;
    private Spinner spinner_energy_denominator;
    private Spinner spinner_mass_numerator;
    private Spinner spinner_volume_numerator;
    private Spinner spinner_energy_numerator;
    private Spinner spinner_temp_units;
    private Spinner spinner_density_units;
    private Spinner spinner_length_units;

    int[] unitsArray = new int[20];

    /**
     * Starts empty and is replaced by the list from getCurrentUnits on each Get. Its size then
     * decides whether populateUnits touches the spinners.
     */
    List<int[]> currentUnits = new ArrayList<>();

    /**
     * Set only by a successful Get. Until then the spinners sit at position 0 from their adapters,
     * and saving would write those first entries to every unit.
     */
    private boolean currentSettingsLoaded = false;

    /**
     * Every status check, read and save in this fragment goes through this one instance.
     */
    ConfigurationMethods configurationMethods = new ConfigurationMethods();
    private static ChildUnitsFragment instance;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_child_units, container, false);
        // Each new view overwrites this static reference with the fragment that created it.
        instance = this;

        layout_energy = (LinearLayout) view.findViewById(R.id.linearLayoutEnergy);


        button_get_config = (Button) view.findViewById(R.id.buttonGetConfig);
        button_get_config.setOnClickListener(this);
        button_save_config = (Button) view.findViewById(R.id.buttonSaveConfig);
        button_save_config.setOnClickListener(this);

        spinner_mass_numerator = (Spinner) view.findViewById(R.id.spinnerMassNumerator);
        spinner_mass_denominator = (Spinner) view.findViewById(R.id.spinnerMassDenominator);
        spinner_energy_numerator = (Spinner) view.findViewById(R.id.spinnerEnergyNumerator);
        spinner_energy_denominator = (Spinner) view.findViewById(R.id.spinnerEnergyDenominator);
        spinner_volume_numerator = (Spinner) view.findViewById(R.id.spinnerVolumeNumerator);
        spinner_volume_denominator = (Spinner) view.findViewById(R.id.spinnerVolumeDenominator);
        spinner_temp_units = (Spinner) view.findViewById(R.id.spinnerTempUnits);
        spinner_density_units = (Spinner) view.findViewById(R.id.spinnerDensityUnits);
        spinner_length_units = (Spinner) view.findViewById(R.id.spinnerLengthUnits);

        adapterMassNumerator = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, massNumerator);
        adapterVolumeNumerator = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, volumeNumerator);
        adapterEnergyNumerator = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, energyNumerator);
        adapterTimeDenominator = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, timeDenominator);
        adapterTemperatureUnits = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, temperatureUnits);
        adapterDensityUnits = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, densityUnits);
        adapterLengthUnits = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, lengthUnits);

        //SetUp
        spinner_mass_numerator.setAdapter(adapterMassNumerator);
        spinner_volume_numerator.setAdapter(adapterVolumeNumerator);
        spinner_energy_numerator.setAdapter(adapterEnergyNumerator);
        spinner_mass_denominator.setAdapter(adapterTimeDenominator);
        spinner_volume_denominator.setAdapter(adapterTimeDenominator);
        spinner_energy_denominator.setAdapter(adapterTimeDenominator);
        spinner_temp_units.setAdapter(adapterTemperatureUnits);
        spinner_density_units.setAdapter(adapterDensityUnits);
        spinner_length_units.setAdapter(adapterLengthUnits);


        //Default behavior is to hide energy
        layout_energy.setVisibility(View.GONE);

        return view;
    }


    //Okay, instead of creating and showing a custom toast just create a regular one and then manipulate it
    private void myToast(String text) {
        //Create a toast message with Text Size 30 - Use the getContext call so we pull up in whatever the current fragment is
        Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // The text size is changed by reaching into the toast's own view. The cast assumes that
        // view is a LinearLayout whose first child is the message TextView.
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        toastTV.setTextSize(30);
        toast.show();
    }

    //Hide Keyboard
    public void hideKeyboard() {
        // Uses the window token of whichever view has focus. If nothing has focus, the keyboard is
        // left as it is.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }



    /*
        currentUnits holds {numerator, denominator} pairs by index:
        index[1] - Mass
        index[2] - Volume
        index[3] - Energy
        index[4] - Temperature (numerator only)
        index[7] - Density (numerator only)
        index[8] - Length (numerator only)
    */
    public void populateUnits() {
        // The energy check runs on every Get, so the row follows the current mode. GONE also
        // removes the row's space from the layout.
        if (configurationMethods.getEnergyMode()) {
            layout_energy.setVisibility(View.VISIBLE);
        } else {
            layout_energy.setVisibility(View.GONE);
        }

        currentUnits = configurationMethods.getCurrentUnits();

        //This effectively tells us if we have filled this list yet, because if we got it, it will be populated
        if (currentUnits.size() > 0) {
            // Slots 1 to 3 supply numerator and denominator, while slots 4, 7 and 8 supply only
            // element 0; slots 0, 5 and 6 are never read. For example, currentUnits.get(1) = {4,
            // 2} selects "Kg" per "Hour". A code beyond an array's length cannot match any entry
            // in that spinner.
            spinner_mass_numerator.setSelection(currentUnits.get(1)[0]);
            spinner_mass_denominator.setSelection(currentUnits.get(1)[1]);
            spinner_volume_numerator.setSelection(currentUnits.get(2)[0]);
            spinner_volume_denominator.setSelection(currentUnits.get(2)[1]);
            spinner_energy_numerator.setSelection(currentUnits.get(3)[0]);
            spinner_energy_denominator.setSelection(currentUnits.get(3)[1]);
            spinner_temp_units.setSelection(currentUnits.get(4)[0]);
            spinner_density_units.setSelection(currentUnits.get(7)[0]);
            spinner_length_units.setSelection(currentUnits.get(8)[0]);
        }
    }


    /**
     * Builds the list in the slot layout populateUnits reads. List.add(index, value) only accepts
     * an index up to the current size, so these inserts must stay in ascending order from 0 to 8;
     * skipping a slot would throw IndexOutOfBoundsException.
     */
    void saveUnitSettings() {
        List<int[]> unitInt = new ArrayList<>();

        //First value is "no sensor assigned" - just put a dud there
        unitInt.add(0,new int[2]);

        //index[1] - Mass
        unitInt.add(1, new int[]{spinner_mass_numerator.getSelectedItemPosition(),
                spinner_mass_denominator.getSelectedItemPosition()});

        // The volume and energy pairs are always saved, even while the energy row is hidden, so
        // hidden energy selections are written as they stand.
        unitInt.add(2, new int[]{spinner_volume_numerator.getSelectedItemPosition(),
                spinner_volume_denominator.getSelectedItemPosition()});

        unitInt.add(3, new int[]{spinner_energy_numerator.getSelectedItemPosition(),
                spinner_energy_denominator.getSelectedItemPosition()});

        // Only element 0 is set. Element 1 keeps Java's default of 0, and the single-value units
        // are stored as {code, 0}.
        int []tempSettings = new int[2];

        tempSettings[0] = spinner_temp_units.getSelectedItemPosition();

        //index[4] and index[5] - Temperature, both get the same selection
        unitInt.add(4, tempSettings);
        // Slots 4 and 5 hold the same array object, not two copies, so a change to either one
        // shows in both.
        unitInt.add(5, tempSettings);

        //index[6] - unused, just put a dud there
        unitInt.add(6, new int[2]);
        //From here we can just add in the remaining two sets of values
        tempSettings = new int[2];
        // A fresh array is needed here because slots 4 and 5 still refer to the previous one, and
        // reusing it would overwrite the temperature code with the density code.
        tempSettings[0] = spinner_density_units.getSelectedItemPosition();
        unitInt.add(7, tempSettings);
        tempSettings = new int[2];
        // Same reason as for density: length needs its own array so it does not overwrite slot 7.
        tempSettings[0] = spinner_length_units.getSelectedItemPosition();
        unitInt.add(8, tempSettings);

        //Load it up
        configurationMethods.saveUnitsConfig(unitInt);
    }

    @Override
    public void onClick(View view){
        // Dispatches on the clicked view's id for the two buttons registered in onCreateView; any
        // other id is ignored.
        switch (view.getId()) {
            case R.id.buttonGetConfig:
                // If the config structures are not ready, only a toast is shown and the loaded
                // flag stays as it was.
                if (configurationMethods.getConfigStatus()) {
                    populateUnits();
                    currentSettingsLoaded = true;
                } else {
                    myToast("Config Structures Not Loaded");
                }
                break;
            case R.id.buttonSaveConfig:
                // Nothing is saved when this branch runs; saveUnitSettings runs only from the YES
                // callback, and NO just closes the dialog.
                if (currentSettingsLoaded) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Confirm");
                    builder.setMessage("Are you sure you want to save Unit Settings?");

                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //Save Settings
                            saveUnitSettings();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    myToast("Current Settings Not Loaded");
                }

                break;
            default:
                break;
        }
    }


}
