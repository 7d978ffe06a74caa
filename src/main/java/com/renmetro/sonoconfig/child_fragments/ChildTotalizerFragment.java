package com.renmetro.sonoconfig.child_fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renmetro.sonoconfig.ConfigurationMethods;
import com.renmetro.sonoconfig.MainActivity;
import com.renmetro.sonoconfig.R;

import java.util.List;

/*--Some things about this class--
This is for the totalizers. With energy mode enabled the second totalizer is shown
and the totalizers can be configured to be Mass, Volume or Energy. Without energy
mode only one totalizer is shown and it can be None, Mass or Volume.
*/


public class ChildTotalizerFragment extends Fragment implements View.OnClickListener {

    //Layouts
    private LinearLayout tot_1;
    /**
     * Shown only in energy mode; it is made INVISIBLE rather than GONE, so its space in the layout
     * stays reserved.
     */
    private LinearLayout tot_2;

    //Buttons
    private Button button_get_settings;
    private Button button_save_settings;
    private Button button_reset_totalizer1;
    private Button button_reset_totalizer2;

    //Editfields
    private EditText editText_totalizer_pulse_value;

    //Textfields
    private TextView textView_totalizer1_units;
    private TextView textView_totalizer2_units;

    //Spinners
    private Spinner spinner_totalizer1_assign;
    private Spinner spinner_totalizer2_assign;

    //Things and Whatnots, Thingamajigs
    private List<int[]> currentUnits;
    /**
     * This is the last pulse value accepted from the edit field. It is this value, not the field's
     * current text, that gets saved.
     */
    private double pulseVal;
    /**
     * The layout comes from configurationMethods: [0] is totalizer 1's device code, [1] its pulse
     * value, [2] totalizer 2's device code.
     */
    private double[] totalizerSettings;

    //Adapters
    private ArrayAdapter<String> adapterAssignmentsNoE;
    private ArrayAdapter<String> adapterAssignmentsE;
    private ArrayAdapter<String> adapterMassNumerator;
    private ArrayAdapter<String> adapterVolumeNumerator;
    private ArrayAdapter<String> adapterNone;

    //Static definitions
    private String[] assignmentsNoE = {"None", "Mass", "Volume"};
    private String[] assignmentsE = {"None", "Mass", "Volume", "Energy"};
    /**
     * Stored numerator indexes pick labels here by position, so the order must match the units
     * fragment's arrays.
     */
    private String[] massNumerator = {"lb", "STon", "LTon", "gram", "Kg", "MTon"};
    private String[] volumeNumerator = {"ft\u00B3", "gal", "MilG", "ImpG", "bbl", "lit", "MilL", "m\u00B3"};
    private String[] energyNumerator = {"kWHr", "HPHr", "MCal", "MJ", "BTU", "MBTU", "MMBT", "MWHr"};
    private String[] none = {"N/A"};


    /**
     * This is read from the device config on each Get. The adapter choice, both assignment
     * translations and interpretUnits branch on it, so it must be set before any of them run.
     */
    private boolean energyEnabled = false;

    /**
     * Selection listeners ignore events until the first Get has filled the page. This keeps
     * selections made before any settings exist from running interpretUnits on unloaded units or
     * clearing the pulse value.
     */
    private boolean pageInitialized = false;

    //Set once the current settings have been pulled with Get, required before saving
    private boolean currentSettingsLoaded = false;

    //OK here we definitely need a handle on our ConfigurationMethods class
    //Lets make an instance of that
    private ConfigurationMethods configurationMethods = new ConfigurationMethods();

    private static ChildTotalizerFragment instance;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_child_totalizer, container, false);
        instance = this;

        editText_totalizer_pulse_value = (EditText) view.findViewById(R.id.editTextTotalizerPulseVal);

        textView_totalizer1_units = (TextView) view.findViewById(R.id.textViewTotalizer1Units);
        textView_totalizer2_units = (TextView) view.findViewById(R.id.textViewTotalizer2Units);

        tot_2 = (LinearLayout) view.findViewById(R.id.linearLayoutTotalizer2);

        button_get_settings = (Button) view.findViewById(R.id.buttonTotalizerGetSettings);
        button_get_settings.setOnClickListener(this);
        button_save_settings = (Button) view.findViewById(R.id.buttonTotalizerSaveSettings);
        button_save_settings.setOnClickListener(this);
        button_reset_totalizer1 = (Button) view.findViewById(R.id.buttonResetTotalizer1);
        button_reset_totalizer1.setOnClickListener(this);
        button_reset_totalizer2 = (Button) view.findViewById(R.id.buttonResetTotalizer2);
        button_reset_totalizer2.setOnClickListener(this);

        spinner_totalizer1_assign = (Spinner) view.findViewById(R.id.spinnerTotalizer1Measure);
        spinner_totalizer2_assign = (Spinner) view.findViewById(R.id.spinnerTotalizer2Measure);

        adapterAssignmentsNoE = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_checked, assignmentsNoE);
        adapterAssignmentsE = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_checked, assignmentsE);

        adapterMassNumerator = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, massNumerator);
        adapterVolumeNumerator = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, volumeNumerator);
        adapterNone = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, none);
        // Returning false leaves the editor's default handling of the action in place.
        editText_totalizer_pulse_value.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //Check the value on "DONE" and remove focus
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(1);
                    editText_totalizer_pulse_value.clearFocus();
                }
                return false;
            }
        });

        // Losing focus commits the value too, so tapping elsewhere counts the same as DONE.
        editText_totalizer_pulse_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocus) {
                //Check the value when they click away from a box
                if (!isFocus) {
                    checkValueChange(1);
                }
            }
        });

        spinner_totalizer1_assign.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (pageInitialized) {
                    String[] units = interpretUnits(position);
                    textView_totalizer1_units.setText(units[0]);

                    // Position 0 is None. The pulse value is zeroed in both the field and
                    // pulseVal, and the text colour is left unchanged.
                    if (position == 0) {
                        editText_totalizer_pulse_value.setText("0.0");
                        pulseVal = 0.0;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinner_totalizer2_assign.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (pageInitialized) {
                    String[] units = interpretUnits(position);
                    textView_totalizer2_units.setText(units[0]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return view;
    }

    private void emptyField() {
        myToast("Empty Number Field(s)");
    }

    //This is kind of just an all in one
    private void checkValueChange(int whichValue) {
        if (whichValue == 1) {
            try {
                double val = Double.parseDouble(editText_totalizer_pulse_value.getText().toString());
                if (val != pulseVal) {
                    pulseVal = val;
                    editText_totalizer_pulse_value.setTextColor(Color.RED);
                }
            } catch (NumberFormatException ignored) {
                emptyField();
            }
        }
    }


    public void populateTotalizerSettings() {
        // energyEnabled is set before anything else because the adapter choice,
        // translateAssignmentFromSono and interpretUnits all depend on it.
        if (configurationMethods.getEnergyMode()) {
            energyEnabled = true;
        } else {
            energyEnabled = false;
        }

        if (energyEnabled) {
            spinner_totalizer1_assign.setAdapter(adapterAssignmentsE);
            tot_2.setVisibility(View.VISIBLE);
        } else {
            spinner_totalizer1_assign.setAdapter(adapterAssignmentsNoE);
            tot_2.setVisibility(View.INVISIBLE);
        }

        // Totalizer 2 always offers the energy list, whatever the mode.
        spinner_totalizer2_assign.setAdapter(adapterAssignmentsE);

        //So now we just translate this to the data we got and set it all appropriately
        //Let's pull this down first
        totalizerSettings = configurationMethods.getTotalizerSettings();

        defaultTextColor();

        int totalizer1_measure;
        double totalizer1_val;
        int totalizer2_measure;

        totalizer1_measure = (int) totalizerSettings[0];
        totalizer1_val = totalizerSettings[1];

        // A spinner position also serves as the currentUnits index (1 Mass, 2 Volume, 3 Energy),
        // so units are looked up by the translated position.
        String[] units = interpretUnits(translateAssignmentFromSono(totalizer1_measure));

        //Set it up that way
        pulseVal = totalizer1_val;
        spinner_totalizer1_assign.setSelection(translateAssignmentFromSono(totalizer1_measure));
        editText_totalizer_pulse_value.setText(configurationMethods.formatNumber(totalizer1_val));
        textView_totalizer1_units.setText(units[0]);

        totalizer2_measure = (int) totalizerSettings[2];
        units = interpretUnits(translateAssignmentFromSono(totalizer2_measure));
        spinner_totalizer2_assign.setSelection(translateAssignmentFromSono(totalizer2_measure));
        textView_totalizer2_units.setText(units[0]);

        pageInitialized = true;
    }

    /**
     * Writes the same three-slot layout that populateTotalizerSettings reads. The pulse value
     * comes from pulseVal, so text typed but not yet committed by DONE or focus loss is not saved.
     */
    private void saveTotalizerSettings() {
        //Build this array
        double[] tempSettings = new double[3];
        int totalizer1_measure;
        double totalizer1_val;
        int totalizer2_measure;


        totalizer1_measure = translateAssignmentToSono(spinner_totalizer1_assign.getSelectedItemPosition());
        totalizer1_val = pulseVal;
        totalizer2_measure = translateAssignmentToSono(spinner_totalizer2_assign.getSelectedItemPosition());

        tempSettings[0] = totalizer1_measure;
        tempSettings[1] = totalizer1_val;
        tempSettings[2] = totalizer2_measure;

        defaultTextColor();
        configurationMethods.saveTotalizerSettings(tempSettings);

    }

    //Needs to handle energy overhead.
    //Only 0,1,2 (None, Mass, Volume) should ever be passed if this isn't an Energy unit
    private String[] interpretUnits(int total_val) {
        // Returns {numerator label, denominator label}, and the denominator is always blank.
        // total_val must be a valid currentUnits index, and the stored numerator must lie within
        // the matching label array. Positions without a case leave both entries null.
        String[] units = new String[2];
        // The units are refetched on every call, so the labels follow the latest units held by
        // configurationMethods.
        currentUnits = configurationMethods.getCurrentUnits();
        int numerator = currentUnits.get(total_val)[0];

        //Handle the translation of this with respect to Energy
        if (energyEnabled) {
            switch (total_val) {
                case 0:
                    //Blank vals
                    units[0] = "";
                    units[1] = "";
                    break;
                case 1:
                    //Mass Numerator
                    units[0] = massNumerator[numerator];
                    //No denominator
                    units[1] = "";
                    break;
                case 2:
                    //Volume Numerator
                    units[0] = volumeNumerator[numerator];
                    //No denominator
                    units[1] = "";
                    break;
                case 3:
                    //Energy Numerator (No Ton)
                    units[0] = energyNumerator[numerator];
                    units[1] = "";
                    break;
                default:
                    break;
            }
        } else {
            // Energy not enabled, only None, Mass and Volume
            switch (total_val) {
                case 0:
                    //Blank vals
                    units[0] = "";
                    units[1] = "";
                    break;
                case 1:
                    //Mass Numerator
                    units[0] = massNumerator[numerator];
                    //No denominator
                    units[1] = "";
                    break;
                case 2:
                    //Volume Numerator
                    units[0] = volumeNumerator[numerator];
                    //No denominator
                    units[1] = "";
                    break;
                default:
                    break;
            }
        }
        return units;
    }

    /**
     * Maps a device assignment code to a spinner position. Codes 0 to 2 pass through unchanged.
     * Code 3 becomes 3 with energy on and 0 with it off. Any other code, temperature 4 and density
     * 7 among them, gives 0, since the lists hold only None, Mass, Volume and Energy.
     */
    private int translateAssignmentFromSono (int assignment) {
        int interpreted;
        switch (assignment) {
            case 0:
                interpreted = 0;
                break;
            case 1:
                interpreted = 1;
                break;
            case 2:
                interpreted = 2;
                break;
            case 3:
                if (energyEnabled) {
                    interpreted = 3;
                } else {
                    interpreted = 0;
                }
                break;
            case 4:
            case 7:
                // Temperature and density have no entry in the totalizer lists.
                interpreted = 0;
                break;
            default:
                interpreted = 0;
        }

        return interpreted;
    }

    /**
     * This is the reverse mapping. With energy on, 3→3, 4→4 and 5→7; with it off, 3→4 and 4→7; 5
     * always gives 7. Codes 0 to 2 survive a read and save; with energy off device code 3, and
     * codes 4 and 7 always, read as 0 and are saved back as 0.
     */
    private int translateAssignmentToSono (int assignment) {
        int interpreted;
        switch (assignment) {
            case 0:
                interpreted = 0;
                break;
            case 1:
                interpreted = 1;
                break;
            case 2:
                interpreted = 2;
                break;
            case 3:
                if (energyEnabled) {
                    interpreted = 3;
                } else {
                    interpreted = 4;
                }
                break;
            case 4:
                if (energyEnabled) {
                    interpreted = 4;
                } else {
                    interpreted = 7;
                }
                break;
            case 5:
                interpreted = 7;
                break;
            default:
                interpreted = 0;
        }

        return interpreted;
    }

    /**
     * Black marks the field as matching the loaded or saved value; checkValueChange turns it red
     * after an edit.
     */
    private void defaultTextColor() {
        editText_totalizer_pulse_value.setTextColor(Color.parseColor("#000000"));
    }


    //Okay, instead of creating and showing a custom toast just create a regular one and then manipulate it
    private void myToast(String text) {
        //Create a toast message with Text Size 30 - Use the getContext call so we pull up in whatever the current fragment is
        Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // Assumes the toast's view is a LinearLayout whose first child is the message TextView.
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        toastTV.setTextSize(30);
        toast.show();
    }

    //Hide Keyboard
    public void hideKeyboard() {
        // Does nothing when no view in the activity has focus.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * variable is the selected spinner position, so what gets reset follows the assignment, not
     * which button was pressed. Position 0 only shows a toast, and nothing is sent until YES is
     * pressed.
     */
    private void resetTotalizer(final int variable) {
        //Build the Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Confirm");
        builder.setMessage("Are you sure you want to reset Totalizer?");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //Reset Unit - This guy is our spinner selection so lets go 1, 2 or 3
                switch (variable) {
                    case 0:
                        //No Variable Set, do nothing
                        myToast("No Variable Set");
                        break;
                    case 1:
                        //Mass,
                        ((MainActivity) getActivity()).modbusRequest(1, 5, 1, 65280);
                        myToast("Mass Totalizer Reset");
                        break;
                    case 2:
                        //Volume
                        ((MainActivity) getActivity()).modbusRequest(1, 5, 0, 65280);
                        myToast("Volume Totalizer Reset");
                        break;
                    case 3:
                        //Energy
                        ((MainActivity) getActivity()).modbusRequest(1, 5, 2, 65280);
                        myToast("Energy Totalizer Reset");
                        break;
                    default:
                        break;
                }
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
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonTotalizerGetSettings:
                // Save is refused until a Get has succeeded, and the flag is never cleared after
                // that.
                if (configurationMethods.getConfigStatus()) {
                    populateTotalizerSettings();
                    currentSettingsLoaded = true;
                } else {
                    myToast("Config Structures Not Loaded");
                }
                break;
            case R.id.buttonTotalizerSaveSettings:
                if (currentSettingsLoaded) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Confirm");
                    builder.setMessage("Are you sure you want to save Totalizer Settings?");

                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //Save Settings
                            saveTotalizerSettings();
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
            case R.id.buttonResetTotalizer1:
                // Before any Get the spinner has no adapter and reports position -1. The dialog
                // still appears, but YES then sends nothing.
                resetTotalizer(spinner_totalizer1_assign.getSelectedItemPosition());
                break;
            case R.id.buttonResetTotalizer2:
                resetTotalizer(spinner_totalizer2_assign.getSelectedItemPosition());
                break;
            default:
                break;
        }
    }
}
