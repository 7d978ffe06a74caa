/*
 * Lets a user view and edit the device's four analog output settings and send them back through
 * ConfigurationMethods. A Get click calls populateOutputSettings, which reads the energy mode,
 * assignments, ranges and pulse frequency, fills the spinners and fields, and then
 * currentSettingsLoaded is set. Edits are committed by checkValueChange on Done or on focus loss
 * into tcVal, pulseFreqVal and outputRanges, and marked red; spinner changes only redisplay
 * ranges. Save asks for confirmation, then saveOutputSettings builds the list from those stored
 * values and the spinner positions translated to device codes. energyEnabled chooses both the
 * spinner list and the code mapping, so it must be set before either is used.
 */
package com.renmetro.sonoconfig.child_fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import com.renmetro.sonoconfig.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for the four analog outputs. Each output has an assignment, a time constant and the lower
 * and upper range of the variable assigned to it. The fourth output also has the full-scale pulse
 * frequency.
 */
public class ChildOutputFragment extends Fragment implements View.OnClickListener {

    /**
     * Which value of an output checkValueChange handles. FIELD_PULSE_FREQ belongs to the fourth
     * output only.
     */
    private static final int FIELD_TC = 0, FIELD_LOWER = 1, FIELD_UPPER = 2, FIELD_PULSE_FREQ = 3;

    private Button button_get_settings, button_save_settings;
    /**
     * Index 0 is output 1, up to index 3 for output 4.
     */
    private Spinner[] spinner_output_assign = new Spinner[4];
    /**
     * Per-output text fields, indexed like spinner_output_assign. Lower and upper show the range
     * of whichever variable the output's spinner selects, not a value owned by the output.
     */
    private EditText[] editText_output_tc = new EditText[4], editText_output_lower = new EditText[4], editText_output_upper = new EditText[4];
    /**
     * A single field for output 4; its listeners are wired with output index 3, which
     * checkValueChange does not use for this field.
     */
    private EditText editText_pulse_freq;
    /**
     * Spinner positions here are the local assignment values. They differ from the device codes,
     * so they go through translateAssignmentFromSono and translateAssignmentToSono.
     */
    private String[] assignmentsNoE = {"None", "Mass", "Volume", "Temperature", "Density"};
    /**
     * The two lists differ from position 3 onward, so one position means a different variable in
     * each list; for example position 3 is Temperature without energy but Energy here.
     */
    private String[] assignmentsE = {"None", "Mass", "Volume", "Energy", "Temp 1", "Density"};
    /**
     * Built once in onCreateView; populateOutputSettings attaches one of them per load according
     * to energyEnabled.
     */
    private ArrayAdapter<String> adapterAssignmentsNoE, adapterAssignmentsE;
    /**
     * Only populateOutputSettings sets this, so the mapping used at save time is the one from the
     * last Get.
     */
    private boolean energyEnabled = false;
    /**
     * Eight {lower, upper} pairs indexed by device assignment code, as getOutputRanges returns
     * them. The ranges belong to the variable, not to the output, so an edited range is stored
     * here under the assigned code, and two outputs on the same variable share it. Null until the
     * first Get.
     */
    private List<double[]> outputRanges;
    /**
     * Last time constants and pulse frequency that parsed successfully. Saving uses these, and
     * outputRanges, not the text fields.
     */
    private double[] tcVal = new double[4];
    /**
     * Output 4's pulse frequency, seeded from getScaledMaxFreq on each Get.
     */
    private double pulseFreqVal;
    /**
     * Set by a successful Get. Save is refused before it, and the value listeners and the
     * assignment listeners do nothing before it, because outputRanges is still null.
     */
    boolean currentSettingsLoaded = false;
    /**
     * Every settings read and the final save go through this one instance.
     */
    private ConfigurationMethods configurationMethods = new ConfigurationMethods();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_child_output, container, false);

        button_get_settings = view.findViewById(R.id.buttonOutputGetSettings);
        button_get_settings.setOnClickListener(this);

        button_save_settings = view.findViewById(R.id.buttonOutputSaveSettings);
        button_save_settings.setOnClickListener(this);

        spinner_output_assign[0] = view.findViewById(R.id.spinnerOutput1Assign);
        spinner_output_assign[1] = view.findViewById(R.id.spinnerOutput2Assign);
        spinner_output_assign[2] = view.findViewById(R.id.spinnerOutput3Assign);
        spinner_output_assign[3] = view.findViewById(R.id.spinnerOutput4Assign);

        editText_output_tc[0] = view.findViewById(R.id.editTextOutput1Tc);
        editText_output_tc[1] = view.findViewById(R.id.editTextOutput2Tc);
        editText_output_tc[2] = view.findViewById(R.id.editTextOutput3Tc);
        editText_output_tc[3] = view.findViewById(R.id.editTextOutput4Tc);

        editText_output_lower[0] = view.findViewById(R.id.editTextOutput1Lower);
        editText_output_lower[1] = view.findViewById(R.id.editTextOutput2Lower);
        editText_output_lower[2] = view.findViewById(R.id.editTextOutput3Lower);
        editText_output_lower[3] = view.findViewById(R.id.editTextOutput4Lower);

        editText_output_upper[0] = view.findViewById(R.id.editTextOutput1Upper);
        editText_output_upper[1] = view.findViewById(R.id.editTextOutput2Upper);
        editText_output_upper[2] = view.findViewById(R.id.editTextOutput3Upper);
        editText_output_upper[3] = view.findViewById(R.id.editTextOutput4Upper);

        editText_pulse_freq = view.findViewById(R.id.editTextPulseFreq);

        // The adapters need a context, so they are created here rather than with the fields; they
        // reach the spinners only on a Get.
        adapterAssignmentsNoE = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_checked, assignmentsNoE);
        adapterAssignmentsE = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_checked, assignmentsE);

        for (int i = 0; i < 4; i++) {
            // A final copy of the loop index for the anonymous listener, so each spinner refreshes
            // its own output's ranges.
            final int output = i;

            setValueListeners(editText_output_tc[i], output, FIELD_TC);
            setValueListeners(editText_output_lower[i], output, FIELD_LOWER);
            setValueListeners(editText_output_upper[i], output, FIELD_UPPER);

            spinner_output_assign[i].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Selections before the first load are ignored, because the ranges and the
                    // energy mode are not known yet. After it, the range fields follow the
                    // variable now assigned. The selection made by a Get lands here too and shows
                    // the same ranges again.
                    if (currentSettingsLoaded) {
                        showRanges(output);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        // No loop is needed, since only output 4 has a pulse frequency.
        setValueListeners(editText_pulse_freq, 3, FIELD_PULSE_FREQ);

        return view;
    }

    /**
     * A value is checked when Done is pressed and when the field loses focus.
     */
    private void setValueListeners(final EditText editText, final int output, final int field) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(output, field);
                    // clearFocus fires the focus listener, which calls checkValueChange again. The
                    // value is already stored by then, so that second call changes nothing.
                    editText.clearFocus();
                }
                // Returning false leaves the event unconsumed, so the default Done handling still
                // runs.
                return false;
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkValueChange(output, field);
                }
            }
        });
    }

    /**
     * The message says empty, but it is also shown for text that fails to parse as a number.
     */
    private void emptyField() {
        myToast("Empty Number Field(s)");
    }

    /**
     * Stores the new value and turns the field red only when the parsed value differs. The red
     * marks an unsaved change. Empty or unparseable text keeps the previous value and shows a
     * toast. A range is stored under the code of the output's current assignment, and any other
     * output on the same variable is shown the new range in red too.
     */
    private void checkValueChange(int output, int field) {
        // Text typed before the first Get is not stored; populateOutputSettings later overwrites
        // it.
        if (!currentSettingsLoaded) {
            return;
        }

        double newValue;
        try {
            switch (field) {
                case FIELD_TC: {
                    // Equality is by parsed value, so typing 2.0 over a stored 2 leaves the colour
                    // unchanged. An empty field throws and reaches the catch below.
                    newValue = Double.parseDouble(editText_output_tc[output].getText().toString());
                    if (newValue != tcVal[output]) {
                        tcVal[output] = newValue;
                        editText_output_tc[output].setTextColor(Color.RED);
                    }
                    break;
                }

                case FIELD_LOWER:
                case FIELD_UPPER: {
                    // Index 0 of a range pair is the lower bound and index 1 the upper, matching
                    // the field chosen here.
                    EditText editText = (field == FIELD_LOWER) ? editText_output_lower[output] : editText_output_upper[output];
                    int index = (field == FIELD_LOWER) ? 0 : 1;
                    newValue = Double.parseDouble(editText.getText().toString());
                    // The range edited is that of the variable now selected; an output set to None
                    // edits the pair under code 0, which every None output shares.
                    int code = translateAssignmentToSono(spinner_output_assign[output].getSelectedItemPosition());
                    // The pair is the array held in outputRanges, so writing into it stores the
                    // edit there directly.
                    double[] range = outputRanges.get(code);
                    if (newValue != range[index]) {
                        range[index] = newValue;
                        editText.setTextColor(Color.RED);
                        // Keeps outputs that share the variable in step. Example: outputs 1 and 3
                        // both on Mass (code 1); entering 5 as output 1's lower sets
                        // outputRanges[1][0] to 5, then output 3's fields are refilled from that
                        // pair and its lower turns red. showRanges rewrites both of output 3's
                        // range fields, so uncommitted text there is replaced.
                        for (int i = 0; i < 4; i++) {
                            if (i != output && translateAssignmentToSono(spinner_output_assign[i].getSelectedItemPosition()) == code) {
                                showRanges(i);
                                EditText shared = (field == FIELD_LOWER) ? editText_output_lower[i] : editText_output_upper[i];
                                shared.setTextColor(Color.RED);
                            }
                        }
                    }
                    break;
                }

                case FIELD_PULSE_FREQ: {
                    newValue = Double.parseDouble(editText_pulse_freq.getText().toString());
                    if (newValue != pulseFreqVal) {
                        pulseFreqVal = newValue;
                        editText_pulse_freq.setTextColor(Color.RED);
                    }
                    break;
                }
            }
        } catch (NumberFormatException nfe) {
            // On a parse failure nothing is stored and the field keeps its text, so screen and
            // stored value differ until a valid number is entered.
            emptyField();
        }
    }

    /**
     * Shows in an output's range fields the stored range of the variable its spinner selects.
     */
    private void showRanges(int output) {
        // With no selection the position is -1, which maps to code 0.
        int code = translateAssignmentToSono(spinner_output_assign[output].getSelectedItemPosition());
        double[] range = outputRanges.get(code);
        editText_output_lower[output].setText(configurationMethods.formatNumber(range[0]));
        editText_output_upper[output].setText(configurationMethods.formatNumber(range[1]));
    }

    /**
     * Device codes 1, 2, 3, 4 and 7 map to spinner positions, and the result depends on energy
     * mode. With energy on: 3→3 Energy, 4→4 Temp 1, 7→5 Density. With energy off: 3→0 None, 4→3
     * Temperature, 7→4 Density. Any other code becomes 0.
     */
    private int translateAssignmentFromSono(int sonoValue) {
        int assignment;
        switch (sonoValue) {
            case 1: {
                assignment = 1;
                break;
            }

            case 2: {
                assignment = 2;
                break;
            }

            case 3: {
                // With energy off there is no Energy entry, so an energy assignment shows as None.
                // Saving then sends code 0 for it.
                assignment = energyEnabled ? 3 : 0;
                break;
            }

            case 4: {
                // Without energy, Temperature sits at position 3 because there is no Energy entry.
                assignment = energyEnabled ? 4 : 3;
                break;
            }

            case 7: {
                assignment = energyEnabled ? 5 : 4;
                break;
            }

            default:
                assignment = 0;
        }
        return assignment;
    }

    /**
     * Inverse of translateAssignmentFromSono for the current energy mode. For example, with energy
     * off, position 4 (Density) becomes code 7. Unknown positions, including -1 for no selection,
     * become 0.
     */
    private int translateAssignmentToSono(int localValue) {
        int sonoValue;
        switch (localValue) {
            case 1: {
                sonoValue = 1;
                break;
            }

            case 2: {
                sonoValue = 2;
                break;
            }

            case 3: {
                // Round trip, energy off: device code 4 shows as position 3 and goes back as 4;
                // energy on, position 3 is Energy and goes back as 3.
                sonoValue = energyEnabled ? 3 : 4;
                break;
            }

            case 4: {
                if (energyEnabled) {
                    sonoValue = 4;
                } else {
                    sonoValue = 7;
                }
                break;
            }

            // Reached only with energy on, since the no-energy list has five entries, positions 0
            // to 4.
            case 5: {
                sonoValue = 7;
                break;
            }

            default: {
                sonoValue = 0;
            }
        }

        return sonoValue;
    }

    /**
     * Loads the four outputs and the pulse frequency from the configuration into the controls.
     */
    public void populateOutputSettings() {
        // Must be set before any translation below, because both mappings depend on it.
        if (configurationMethods.getEnergyMode()) {
            energyEnabled = true;
        } else {
            energyEnabled = false;
        }

        // Each entry is read as {assignment code, time constant}, one per output in order 0 to 3.
        List<double[]> outputAssignments = configurationMethods.getOutputAssignments();
        // Loaded before any selection, so the range lookups below and in the assignment listeners
        // find it.
        outputRanges = configurationMethods.getOutputRanges();
        // Seeds the stored pulse frequency so an unchanged field is not marked red later.
        pulseFreqVal = configurationMethods.getScaledMaxFreq();

        // A fresh load has no unsaved changes, so the red markers are cleared.
        defaultTextColor();

        for (int i = 0; i < 4; i++) {
            // Adapters are set before setSelection, so the positions refer to the matching list.
            spinner_output_assign[i].setAdapter(energyEnabled ? adapterAssignmentsE : adapterAssignmentsNoE);

            // The code arrives as a double and is truncated to int for the switch in
            // translateAssignmentFromSono.
            int assignment = (int) outputAssignments.get(i)[0];
            // Seeding the stored value means a later checkValueChange marks red only on a real
            // edit. The time constant is saved as a whole number, so it is held as one.
            tcVal[i] = (int) outputAssignments.get(i)[1];
            // Must come before showRanges, which reads the spinner's selected position to find the
            // pair to show.
            spinner_output_assign[i].setSelection(translateAssignmentFromSono(assignment));
            editText_output_tc[i].setText(String.valueOf((int) tcVal[i]));
            showRanges(i);
        }

        // Formatted the same way as the range fields.
        editText_pulse_freq.setText(configurationMethods.formatNumber(pulseFreqVal));
    }

    /**
     * Builds one {assign code, tc, lower, upper} entry per output, the fourth with the pulse
     * frequency as a fifth value, and hands the list to the configuration, which sends it.
     * outputRanges is null until populateOutputSettings runs, which is why the save button
     * requires currentSettingsLoaded.
     */
    private void saveOutputSettings() {
        List<double[]> outputConfig = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Output 4's array has a fifth slot for the pulse frequency.
            double[] outputSettings = new double[(i == 3) ? 5 : 4];
            // The code comes from the spinner at save time with the current energy mode. Example,
            // energy off: position 4 (Density) gives code 7, so the entry is {7, tc,
            // outputRanges[7][0], outputRanges[7][1]}.
            int code = translateAssignmentToSono(spinner_output_assign[i].getSelectedItemPosition());
            outputSettings[0] = code;
            // The stored values are used rather than the field text. A field still holding invalid
            // text saves its last valid value.
            outputSettings[1] = tcVal[i];
            // Outputs on the same variable send the same pair, because ranges are stored per code.
            outputSettings[2] = outputRanges.get(code)[0];
            outputSettings[3] = outputRanges.get(code)[1];
            if (i == 3) {
                outputSettings[4] = pulseFreqVal;
            }
            outputConfig.add(outputSettings);
        }

        // Red markers are cleared once the list is built, before it is handed on.
        defaultTextColor();
        configurationMethods.saveOutputConfig(outputConfig);
    }

    /**
     * Sets every value field to black, the colour that means no unsaved change.
     */
    private void defaultTextColor() {
        for (int i = 0; i < 4; i++) {
            editText_output_tc[i].setTextColor(Color.parseColor("#000000"));
            editText_output_lower[i].setTextColor(Color.parseColor("#000000"));
            editText_output_upper[i].setTextColor(Color.parseColor("#000000"));
        }
        editText_pulse_freq.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Centered toast with 30 sp text. The size is set by casting the toast view to LinearLayout
     * and taking its first child as the TextView.
     */
    private void myToast(String message) {
        Toast errorToast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        errorToast.setGravity(Gravity.CENTER, 0, 0);
        LinearLayout toastLayout = (LinearLayout) errorToast.getView();
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        toastTV.setTextSize(30);
        errorToast.show();
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this listener, so the view id picks the action.
        switch (view.getId()) {

            case R.id.buttonOutputGetSettings: {
                // Loading requires the configuration structures. A successful load is what enables
                // saving.
                if (configurationMethods.getConfigStatus()) {
                    populateOutputSettings();
                    // Set only after populateOutputSettings has filled every control; later Gets
                    // leave it true.
                    currentSettingsLoaded = true;
                } else {
                    // Nothing changes, so a previous load stays in the controls and saving stays
                    // possible.
                    myToast("Config Structures Not Loaded");
                }
                break;
            }

            case R.id.buttonOutputSaveSettings: {
                // Saving before a load would read a null range list, so it is refused. A
                // confirmation dialog follows, and only YES calls saveOutputSettings.
                if (currentSettingsLoaded) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Confirm");
                    builder.setMessage("Are you sure you want to save Output Settings?");
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The list is built when YES is pressed, from the values stored at
                            // that moment.
                            saveOutputSettings();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining leaves the stored values and red markers as they are.
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    myToast("Current Settings Not Loaded");
                }
                break;
            }

        }
    }
}
