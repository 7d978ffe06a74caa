/*
 * Shows and edits two device alarms, each a measured quantity, a High/Low/None mode and a limit
 * value, and reports alarm logs that arrive as JSON bytes. Get Settings checks
 * ConfigurationMethods' config status and then calls populateAlarmSettings, which reads energy
 * mode, picks the matching measure list, maps device assignment codes to spinner positions, fills
 * the fields, sends a request through MainActivity and sets pageInitialized. Typed limits are
 * parsed into limitVal1 and limitVal2 when the user presses Done or the field loses focus. Save
 * works only after a load, asks for confirmation and writes the translated codes and limits back.
 * energyEnabled is shared state: it decides the measure list, both code translations and which
 * unit tables interpretUnits uses.
 */
package com.renmetro.sonoconfig.child_fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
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

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for all four buttons in onClick, which dispatches on the clicked view's id.
 */
public class ChildAlarmsFragment extends Fragment implements View.OnClickListener {

    /**
     * Set to the fragment whose view was created most recently in onCreateView; nothing in this
     * class reads it.
     */
    private static ChildAlarmsFragment instance;
    private Button button_get_settings, button_save_settings, button_get_alarm_logs, button_clear_alarm_logs;
    private TextView text_alarm1_symbol, text_alarm2_symbol, textView_numerator1, textView_denominator1, textView_numerator2, textView_denominator2, textView_log_count;
    private EditText editText_alarm1_value, editText_alarm2_value;
    private Spinner spinner_alarm1_measure, spinner_alarm2_measure, spinner_alarm1_mode, spinner_alarm2_mode;
    /**
     * Holds one double[3] per alarm, index 0 for alarm 1 and 1 for alarm 2: [0] device assignment
     * code, [1] mode index, [2] limit. Save replaces these entries in place, so the list returned
     * by getAlarmSettings must accept set.
     */
    private List<double[]> alarmSettings;
    /**
     * Indexed by device assignment code; each entry's [0] and [1] are indexes into the numerator
     * and denominator name tables below.
     */
    private List<int[]> currentUnits;
    /**
     * Stays null until receiveLogData runs; until then Get Logs shows "No Logs".
     */
    private byte[] alarmLogData;
    /**
     * Measure choices when energy mode is off. A spinner position here is a local assignment, not
     * a device code; the translate methods convert between the two.
     */
    private String[] assignmentsNoE = {"None", "Mass", "Volume", "Temperature", "Density"};
    /**
     * Measure choices when energy mode is on. Inserting Energy at position 3 shifts Temperature
     * and Density up by one compared with the list without energy.
     */
    private String[] assignmentsE = {"None", "Mass", "Volume", "Energy", "Temp 1", "Density"};
    /**
     * Positions are used directly as the device mode value: populate selects the stored mode as a
     * position and save stores the selected position.
     */
    private String[] alarmMode = {"High Alarm", "Low Alarm", "None"};
    /**
     * The unit tables from here down are indexed by the numbers in currentUnits, so their order
     * must match the device's unit numbering.
     */
    private String[] massNumerator = {"lb", "STon", "LTon", "gram", "Kg", "MTon"};
    private String[] volumeNumerator = {"ft\u00b3", "gal", "MilG", "ImpG", "bbl", "lit", "MilL", "m\u00b3"};
    private String[] energyNumerator = {"kWHr", "HPHr", "MCal", "MJ", "BTU", "MBTU", "MMBT", "MWHr"};
    private String[] timeDenominator = {"Second", "Minute", "Hour", "Day"};
    private String[] temperatureUnits = {"\u00b0F", "\u00b0C", "KELVIN", "\u00b0R"};
    private String[] densityUnits = {"lbm/ft\u00b3", "Kg/m\u00b3", "gm/cc", "lbm/gal", "gm/mlit", "Kg/lit", "gm/lit", "lbm/in\u00b3"};
    private ArrayAdapter<String> adapterAssignmentsNoE, adapterAssignmentsE, adapterAlarmMode, adapterMassNumerator, adapterTimeDenominator, adapterTemperatureUnits, adapterDensityUnits, adapterVolumeNumerator, adapterAlarmMeasure;
    String[] none = {"N/A"};
    private boolean energyEnabled = false, updateSpinners1 = false, updateSpinners2 = false, pageInitialized = false;
    /**
     * Parsed limits, kept apart from the text fields; save writes these values, not the field
     * text.
     */
    private double limitVal1, limitVal2;
    /**
     * Set after a successful Get Settings and checked before Save is allowed.
     */
    boolean currentSettingsLoaded = false;
    private ConfigurationMethods configurationMethods = new ConfigurationMethods();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_child_alarms, container, false);

        // Records this fragment in the static field each time a view is created.
        instance = this;

        button_get_settings = view.findViewById(R.id.buttonAlarmGetSettings);
        button_get_settings.setOnClickListener(this);

        button_save_settings = view.findViewById(R.id.buttonAlarmSaveSettings);
        button_save_settings.setOnClickListener(this);

        button_get_alarm_logs = view.findViewById(R.id.buttonAlarmGetLogs);
        button_get_alarm_logs.setOnClickListener(this);

        button_clear_alarm_logs = view.findViewById(R.id.buttonAlarmClearLogs);
        button_clear_alarm_logs.setOnClickListener(this);

        text_alarm1_symbol = view.findViewById(R.id.textViewAlarm1Symbol);
        text_alarm2_symbol = view.findViewById(R.id.textViewAlarm2Symbol);

        textView_numerator1 = view.findViewById(R.id.textViewNumerator1);
        textView_denominator1 = view.findViewById(R.id.textViewDenominator1);
        textView_numerator2 = view.findViewById(R.id.textViewNumerator2);
        textView_denominator2 = view.findViewById(R.id.textViewDenominator2);
        textView_log_count = view.findViewById(R.id.textViewLogCount);

        editText_alarm1_value = view.findViewById(R.id.editTextAlarm1Value);
        editText_alarm2_value = view.findViewById(R.id.editText1Alarm2Value);

        spinner_alarm1_measure = view.findViewById(R.id.spinnerAlarmMeasure1);
        spinner_alarm1_mode = view.findViewById(R.id.spinnerAlarmMode1);
        spinner_alarm2_measure = view.findViewById(R.id.spinnerAlarmMeasure2);
        spinner_alarm2_mode = view.findViewById(R.id.spinnerAlarmMode2);

        // Only the measure and mode adapters are built here. The spinners get them in
        // populateAlarmSettings, after energy mode is known.
        adapterAssignmentsNoE = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_checked, assignmentsNoE);
        adapterAssignmentsE = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_checked, assignmentsE);
        adapterAlarmMode = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_checked, alarmMode);

        editText_alarm1_value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action commits the value. Returning false lets the default Done
                // handling go on as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(1);
                    // Clearing focus after Done also fires the focus listener below, so
                    // checkValueChange can run a second time; this is harmless because an
                    // unchanged value changes nothing.
                    editText_alarm1_value.clearFocus();
                }
                return false;
            }
        });

        editText_alarm2_value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(2);
                    editText_alarm2_value.clearFocus();
                }
                return false;
            }
        });

        editText_alarm1_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Commits the typed value when the field loses focus, so a value is committed even
                // if Done is never pressed.
                if (!hasFocus) {
                    checkValueChange(1);
                }
            }
        });

        editText_alarm2_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkValueChange(2);
                }
            }
        });

        spinner_alarm1_measure.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Before the first load finishes, selection events leave the unit labels, mode and
                // value untouched.
                if (pageInitialized) {

                    String[] units = interpretUnits(position);
                    textView_numerator1.setText(units[0]);
                    textView_denominator1.setText(units[1]);
                    // Choosing None (position 0) forces the mode to None (position 2) and shows
                    // 0.0. The text is set directly, so limitVal1 takes the new value only when
                    // checkValueChange next runs for this field.
                    if (position == 0) {
                        spinner_alarm1_mode.setSelection(2);
                        editText_alarm1_value.setText("0.0");
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // second spinner updates units
        spinner_alarm2_measure.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (pageInitialized) {
                    String[] units = interpretUnits(position);
                    textView_numerator2.setText(units[0]);
                    textView_denominator2.setText(units[1]);
                    if (position == 0) {
                        spinner_alarm2_mode.setSelection(2);
                        editText_alarm2_value.setText("0.0");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spinner_alarm1_mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The mode position selects the comparison symbol: High gives greater-than, Low
                // gives less-than and None clears it.
                switch (position) {
                    case 0: {
                        text_alarm1_symbol.setText(R.string.greater_than);
                        break;
                    }

                    case 1: {
                        text_alarm1_symbol.setText(R.string.less_than);
                        break;
                    }

                    case 2: {
                        text_alarm1_symbol.setText("");
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spinner_alarm2_mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                switch (position) {
                    case 0: {
                        text_alarm2_symbol.setText(R.string.greater_than);
                        break;
                    }

                    case 1: {
                        text_alarm2_symbol.setText(R.string.less_than);
                        break;
                    }

                    case 2: {
                        text_alarm2_symbol.setText("");
                        break;
                    }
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

    /**
     * Parses the alarm's text field into its stored limit. When the parsed value differs from the
     * stored one, the limit is replaced and the text turns red to mark an unsaved edit;
     * defaultTextColor turns it black again after a load or save. For example, a stored 5.0 and
     * typed "5" parse equal, so nothing changes. Empty or non-numeric text shows a toast and
     * leaves the limit as it was.
     */
    private void checkValueChange(int alarmNumber) {
        double newValue;

        switch (alarmNumber) {
            case 1: {
                try {
                    newValue = Double.parseDouble(editText_alarm1_value.getText().toString());
                    if (newValue != limitVal1) {
                        limitVal1 = newValue;
                        editText_alarm1_value.setTextColor(Color.RED);
                    }
                } catch (NumberFormatException nfe) {
                    emptyField();
                }
                break;
            }

            case 2: {
                try {
                    newValue = Double.parseDouble(editText_alarm2_value.getText().toString());
                    if (newValue != limitVal2) {
                        limitVal2 = newValue;
                        editText_alarm2_value.setTextColor(Color.RED);
                    }
                } catch (NumberFormatException nfe) {
                    emptyField();
                }
                break;
            }
        }
    }

    /**
     * Converts a device assignment code to a spinner position for the active list. With energy on,
     * codes 1, 2, 3, 4 and 7 become positions 1 to 5. With energy off, code 3 becomes 0 (None), 4
     * becomes 3 and 7 becomes 4. Any other code becomes 0.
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
                // Without energy mode there is no Energy entry, so an energy assignment is shown
                // as None.
                assignment = energyEnabled ? 3 : 0;
                break;
            }

            case 4: {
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
     * Converts a spinner position back to a device code, the reverse of
     * translateAssignmentFromSono for the active list. For example, with energy off, Density at
     * position 4 becomes code 7; with energy on, Temp 1 at position 4 becomes code 4. Position 0
     * and unknown positions become 0.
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
     * Returns the numerator and denominator labels for a spinner position. It maps the position to
     * a device code, reads that code's unit indexes from the current units, then looks them up in
     * the table that matches the quantity. For example, with energy off, position 3 becomes code
     * 4; currentUnits.get(4)[0] indexes temperatureUnits and the denominator is "-". The
     * currentUnits lookup runs even for position 0, so the list needs an entry at index 0.
     */
    private String[] interpretUnits(int localAssignment) {
        String[] newUnits = new String[2];
        int sonoAssignment = translateAssignmentToSono(localAssignment);
        // Fetched on every call, so the labels follow whatever units ConfigurationMethods holds at
        // that moment.
        currentUnits = configurationMethods.getCurrentUnits();
        int numerator = currentUnits.get(sonoAssignment)[0];
        int denominator = currentUnits.get(sonoAssignment)[1];

        if (energyEnabled) {
            switch (localAssignment) {
                case 0: {
                    newUnits[0] = "";
                    newUnits[1] = "";
                    break;
                }

                case 1: {
                    newUnits[0] = massNumerator[numerator];
                    newUnits[1] = timeDenominator[denominator];
                    break;
                }

                case 2: {
                    newUnits[0] = volumeNumerator[numerator];
                    newUnits[1] = timeDenominator[denominator];
                    break;
                }

                case 3: {
                    newUnits[0] = energyNumerator[numerator];
                    newUnits[1] = timeDenominator[denominator];
                    break;
                }

                case 4: {
                    newUnits[0] = temperatureUnits[numerator];
                    // Temperature and density are not rates, so "-" stands in place of a time
                    // denominator.
                    newUnits[1] = "-";
                    break;
                }

                case 5: {
                    newUnits[0] = densityUnits[numerator];
                    newUnits[1] = "-";
                    break;
                }
            }
        } else {
            switch (localAssignment) {
                case 0: {
                    newUnits[0] = "";
                    newUnits[1] = "";
                    break;
                }

                case 1: {
                    newUnits[0] = massNumerator[numerator];
                    newUnits[1] = timeDenominator[denominator];
                    break;
                }

                case 2: {
                    newUnits[0] = volumeNumerator[numerator];
                    newUnits[1] = timeDenominator[denominator];
                    break;
                }

                case 3: {
                    newUnits[0] = temperatureUnits[numerator];
                    newUnits[1] = "-";
                    break;
                }

                case 4: {
                    newUnits[0] = densityUnits[numerator];
                    newUnits[1] = "-";
                    break;
                }
            }
        }

        return newUnits;
    }

    public void populateAlarmSettings() {
        int assignment1 = 0, mode1 = 0;
        double limit1 = 0.0;
        String[] uniqueUnits1 = new String[2];
        int assignment2 = 0, mode2 = 0;
        double limit2 = 0.0;
        String[] uniqueUnits2 = new String[2];

        // Energy mode must be set first, because it decides the adapters set below and every
        // translation and unit lookup that follows.
        if (configurationMethods.getEnergyMode()) {
            energyEnabled = true;
        } else {
            energyEnabled = false;
        }

        // Each spinner gets its adapter before setSelection, because the selected position indexes
        // that adapter's items.
        if (energyEnabled) {
            spinner_alarm1_measure.setAdapter(adapterAssignmentsE);
            spinner_alarm2_measure.setAdapter(adapterAssignmentsE);
        } else {
            spinner_alarm1_measure.setAdapter(adapterAssignmentsNoE);
            spinner_alarm2_measure.setAdapter(adapterAssignmentsNoE);
        }

        spinner_alarm1_mode.setAdapter(adapterAlarmMode);
        spinner_alarm2_mode.setAdapter(adapterAlarmMode);

        alarmSettings = configurationMethods.getAlarmSettings();
        // The fields are about to show values loaded from the device, so any red unsaved marking
        // is cleared.
        defaultTextColor();

        assignment1 = (int) alarmSettings.get(0)[0];
        mode1 = (int) alarmSettings.get(0)[1];
        limit1 = alarmSettings.get(0)[2];
        // The spinner is set from the same translated position, so the unit labels and the
        // selection agree.
        uniqueUnits1 = interpretUnits(translateAssignmentFromSono(assignment1));
        // The limit is stored as well as shown, so that saving without editing writes back the
        // loaded value.
        limitVal1 = limit1;
        spinner_alarm1_measure.setSelection(translateAssignmentFromSono(assignment1));
        spinner_alarm1_mode.setSelection(mode1);
        editText_alarm1_value.setText(configurationMethods.formatNumber(limit1));
        textView_numerator1.setText(uniqueUnits1[0]);
        textView_denominator1.setText(uniqueUnits1[1]);

        assignment2 = (int) alarmSettings.get(1)[0];
        mode2 = ((int) alarmSettings.get(1)[1]);
        limit2 = alarmSettings.get(1)[2];
        uniqueUnits2 = interpretUnits(translateAssignmentFromSono(assignment2));
        limitVal2 = limit2;
        spinner_alarm2_measure.setSelection(translateAssignmentFromSono(assignment2));
        spinner_alarm2_mode.setSelection(mode2);
        editText_alarm2_value.setText(configurationMethods.formatNumber(limit2));
        textView_numerator2.setText(uniqueUnits2[0]);
        textView_denominator2.setText(uniqueUnits2[1]);

        ((MainActivity) getActivity()).setRequestType(10);
        ((MainActivity) getActivity()).modbusRequestSpecial(1, 65, 40016, 0, null);

        // From here on, measure spinner changes update the unit labels.
        pageInitialized = true;
    }

    /**
     * Builds each alarm's array from the current selections, turning the measure position back
     * into a device code. For example, with energy off, Density, Low and limit 12.5 give {7, 1,
     * 12.5}. Both entries are replaced in alarmSettings before the list is handed to
     * ConfigurationMethods.
     */
    private void saveAlarmSettings() {
        double[] alarm1Settings, alarm2Settings;
        alarm1Settings = new double[3];
        alarm1Settings[0] = translateAssignmentToSono(spinner_alarm1_measure.getSelectedItemPosition());
        alarm1Settings[1] = spinner_alarm1_mode.getSelectedItemPosition();
        alarm1Settings[2] = limitVal1;
        alarmSettings.set(0, alarm1Settings);

        alarm2Settings = new double[3];
        alarm2Settings[0] = translateAssignmentToSono(spinner_alarm2_measure.getSelectedItemPosition());
        alarm2Settings[1] = spinner_alarm2_mode.getSelectedItemPosition();
        alarm2Settings[2] = limitVal2;
        alarmSettings.set(1, alarm2Settings);

        // Red edits are treated as saved once the save is handed to ConfigurationMethods.
        defaultTextColor();
        configurationMethods.saveAlarmSettings(alarmSettings);
    }

    /**
     * Shows the logs in a dialog with an OK button. Null data gives "No Logs". Otherwise the bytes
     * are decoded with the platform default charset and parsed as a JSON object. Each key is
     * followed by its string value and a blank line, in the order the JSONObject iterates its
     * keys; for example {"A1":"x"} gives "A1: \t\nx\n\n". If parsing fails, no message is set and
     * the dialog shows only its title and button.
     */
    public void displayAlarmLogs(byte[] data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Alarm Logs");
        StringBuilder logs = new StringBuilder();
        if (data == null) {
            builder.setMessage("No Logs");
        } else {
            JSONObject obj;
            try {
                obj = new JSONObject(new String(data));
                String[] dataEntries = new String[obj.length()];
                int count = 0;
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    dataEntries[count] = key + ": \t\n" + obj.getString(key) + "\n\n";
                    count++;
                }
                for (int j = 0; j < count; j++) {
                    logs.append(dataEntries[j]);
                }
                builder.setMessage(logs);
            } catch (JSONException e) {
                Log.e("JsonParser Example", "unexpected JSON exception", e);
            }
        }
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Keeps a copy of the log bytes for Get Logs, so later changes to the caller's array do not
     * affect what is shown. It shows the number of top-level JSON keys as the log count, or 0 if
     * the bytes do not parse. data must not be null, since its length is read first.
     */
    public void receiveLogData(byte[] data) {
        int count = 0;
        alarmLogData = new byte[data.length];
        System.arraycopy(data, 0, alarmLogData, 0, data.length);
        JSONObject obj;
        try {
            obj = new JSONObject(new String(data));
            count = obj.length();
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
        textView_log_count.setText(String.valueOf(count));
    }

    private void defaultTextColor() {
        editText_alarm1_value.setTextColor(Color.parseColor("#000000"));
        editText_alarm2_value.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Shows a centered short toast with 30-size text. It depends on the toast's view being a
     * LinearLayout whose first child is a TextView.
     */
    private void myToast(String message) {
        Toast errorToast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        errorToast.setGravity(Gravity.CENTER, 0, 0);
        LinearLayout toastLayout = (LinearLayout) errorToast.getView();
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        toastTV.setTextSize(30);
        errorToast.show();
    }

    public void hideKeyboard() {
        // If nothing has focus, there is no window token to use, so the method does nothing.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.buttonAlarmClearLogs: {
                ((MainActivity) getActivity()).modbusRequest(1, 5, 12, 0xFF00);
                break;
            }

            case R.id.buttonAlarmGetLogs: {
                // Shows whatever receiveLogData last stored, which may be nothing.
                displayAlarmLogs(alarmLogData);
                break;
            }

            case R.id.buttonAlarmGetSettings: {
                // Loading is allowed only once ConfigurationMethods reports its configuration as
                // loaded. Only a successful load allows Save.
                if (configurationMethods.getConfigStatus()) {
                    populateAlarmSettings();
                    currentSettingsLoaded = true;
                } else {
                    myToast("Config Structures Not Loaded");
                }
                break;
            }

            case R.id.buttonAlarmSaveSettings: {
                // Without a prior load, alarmSettings and the limits would not hold device values,
                // so Save is refused.
                if (currentSettingsLoaded) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Confirm");
                    builder.setMessage("Are you sure you want to save Alarm Settings?");
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The save happens only when the user confirms with YES; NO just
                            // closes the dialog.
                            saveAlarmSettings();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
