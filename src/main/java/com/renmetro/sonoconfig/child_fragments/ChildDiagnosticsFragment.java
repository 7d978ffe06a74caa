/*
 * Lets the user load, edit and save a meter's diagnostic settings (simulated flow, energy mode,
 * four logged variables and a logging interval), and view or clear its system logs. Get Settings
 * copies the values held by ConfigurationMethods into the widgets, but only once it reports its
 * structures loaded, and that load unlocks Save. Save asks for confirmation and then writes three
 * structures back in a fixed order. The two number fields are checked when the keyboard's Done
 * action fires or the field loses focus, and accepted changes turn red until saved or reloaded.
 * Log bytes arrive through receiveLogData, which keeps a copy and shows the entry count; View
 * System Logs renders that copy in a dialog.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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

public class ChildDiagnosticsFragment extends Fragment implements View.OnClickListener {

    /**
     * Set to this fragment each time its view is created.
     */
    private static ChildDiagnosticsFragment instance;

    //[Get Logs vars]
    private TextView textView_system_log_count;
    //[SIM vars]
    private Button button_get_settings, button_save_settings, button_get_system_logs, button_clear_system_logs;
    private TextView textView_sim_flow_numerator, textView_sim_flow_denominator;
    private EditText editText_sim_flow, editText_log_interval;
    private CheckBox checkBox_energy_mode;
    //[Logging Vars]
    private Spinner spinner_log_var1, spinner_log_var2, spinner_log_var3, spinner_log_var4;
    /**
     * One adapter is shared by all four logging spinners, so each spinner's selected position is
     * the index into loggingVars that gets saved.
     */
    private ArrayAdapter<String> adapterLoggingVars;

    /**
     * Indexed by the volume flow units (currentUnits entry 2), which label the simulated flow.
     */
    private String volumeNumerator[] = {"ft\u00B3", "gal", "MilG", "ImpG", "bbl", "lit", "MilL", "m\u00B3"};
    /**
     * Indexed by the time unit, which is element 1 of currentUnits entry 2; for example, index 2
     * shows "Hour".
     */
    private String timeDenominator[] = {"Second", "Minute", "Hour", "Day"};
    /**
     * Order matters: positions in this list are the values read from and written to the log
     * structure, so "Density" is 14 and valid indices run from 0 to 20.
     */
    private String[] loggingVars = { "Mass Flow", "Volume Flow", "Energy Flow", "Forward Volume Total", "Reverse Volume Total", "Forward Mass Total", "Reverse Mass Total",
            "Energy Total", "Forward Energy Total", "Reverse Energy Total", "Temperature 1", "Temperature 2", "RTD 1", "RTD2", "Density", "Enthalpy 1", "Enthalpy 2",
            "Viscosity", "Velocity", "Reynolds", "Speed of Sound"
    };

    private List<int[]> currentUnits;

    /**
     * Last simulated flow accepted from the field or loaded from the meter; checkValueChange
     * compares new input against it, and saveDiagnosticSettings sends it as diagnostic entry 0.
     */
    private double simFlowVal;
    /**
     * logVar1 to logVar4 are only filled by populateDiagnosticSettings; saving reads the spinners
     * directly instead.
     */
    private int logInterval, logVar1, logVar2, logVar3, logVar4;
    /**
     * Stays null until receiveLogData runs, and until then View System Logs shows "No Logs".
     */
    private byte[] systemLogData;

    private ConfigurationMethods configurationMethods = new ConfigurationMethods();
    /**
     * Gates Save; it becomes true after a successful Get Settings and is never set back to false
     * in this class.
     */
    boolean currentSettingsLoaded = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_child_diagnostics, container, false);

        instance = this;

        button_get_system_logs = view.findViewById(R.id.buttonViewSystemLogs);
        button_get_system_logs.setOnClickListener(this);
        button_clear_system_logs = view.findViewById(R.id.buttonClearSystemLogs);
        button_clear_system_logs.setOnClickListener(this);

        button_get_settings = view.findViewById(R.id.buttonDiagnosticGetSettings);
        button_get_settings.setOnClickListener(this);
        button_save_settings = view.findViewById(R.id.buttonDiagnosticSaveSettings);
        button_save_settings.setOnClickListener(this);

        //Main Vars
        textView_system_log_count = view.findViewById(R.id.textViewSystemLogCount);
        textView_sim_flow_numerator = view.findViewById(R.id.textViewSimFlowNumerator);
        textView_sim_flow_denominator = view.findViewById(R.id.textViewSimFlowDenominator);
        editText_sim_flow = view.findViewById(R.id.editTextSimulatedFlow);
        editText_log_interval = view.findViewById(R.id.editTextLoggingInterval);
        checkBox_energy_mode = view.findViewById(R.id.checkBoxEnergyMode);
        spinner_log_var1 = view.findViewById(R.id.spinnerLogging1);
        spinner_log_var2 = view.findViewById(R.id.spinnerLogging2);
        spinner_log_var3 = view.findViewById(R.id.spinnerLogging3);
        spinner_log_var4 = view.findViewById(R.id.spinnerLogging4);

        //Main Spinners
        adapterLoggingVars = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_checked, loggingVars);
        spinner_log_var1.setAdapter(adapterLoggingVars);
        spinner_log_var2.setAdapter(adapterLoggingVars);
        spinner_log_var3.setAdapter(adapterLoggingVars);
        spinner_log_var4.setAdapter(adapterLoggingVars);

        //*****************************************************************************
        //EditText Change Listeners
        //*****************************************************************************
        editText_sim_flow.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled. Returning false leaves the event unconsumed, so
                // the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(1);
                    // Clearing focus fires the focus listener below, so checkValueChange(1) runs a
                    // second time against the value just stored.
                    editText_sim_flow.clearFocus();
                }
                return false;
            }
        });

        editText_log_interval.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(2);
                    editText_log_interval.clearFocus();
                }

                return false;
            }
        });
        //*****************************************************************************

        //*****************************************************************************
        //OnFocus Listeners
        //Sets changes to variable as soon as Focus is lost
        //*****************************************************************************
        editText_sim_flow.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus any other way, such as tapping another widget, also commits the
                // typed value.
                if (!hasFocus) {
                    checkValueChange(1);
                }
            }
        });

        editText_log_interval.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkValueChange(2);
                }
            }
        });
        //*****************************************************************************

        return view;
    }

    private void defaultTextColor(){
        editText_sim_flow.setTextColor(Color.parseColor("#000000"));
        editText_log_interval.setTextColor(Color.parseColor("#000000"));
    }

    private void emptyField(){
        myToast("Empty Number Field(s)");
    }

    /**
     * A variable of 1 checks the simulated flow field and 2 checks the logging interval field; any
     * other value does nothing.
     */
    private void checkValueChange(int variable){

        switch (variable) {
            default:
                break;

            case 1: //[sim flow]

                try{

                    // An empty or non-numeric field throws NumberFormatException, which is handled
                    // below.
                    Double currentSimFlow = Double.parseDouble(editText_sim_flow.getText().toString());

                    // The boxed value is unboxed, so this is a numeric comparison; input equal to
                    // the stored value leaves the text and its colour untouched.
                    if (currentSimFlow != simFlowVal){

                        // Zero is stored as 0 and shown as an empty field rather than red text;
                        // for example, typing "0" while simFlowVal is 2.5 leaves simFlowVal at 0
                        // and a blank box.
                        if (currentSimFlow == 0){
                            simFlowVal = 0;
                            editText_sim_flow.setText("");
                        }
                        else {
                            simFlowVal = currentSimFlow;
                            editText_sim_flow.setTextColor(Color.RED);
                        }

                    }

                }catch (NumberFormatException e){
                    // Unparseable input resets the stored flow to 0, so a later save sends 0.
                    simFlowVal = 0;
                    emptyField();
                }

                break;

            case 2: //[logging interval]
                try{

                    int currentLoggingInterval = Integer.parseInt(editText_log_interval.getText().toString());

                    // A changed interval is stored and marked red. An unchanged one is rewritten
                    // in plain form, so "007" with logInterval 7 becomes "7".
                    if (currentLoggingInterval != logInterval){
                        logInterval = currentLoggingInterval;
                        editText_log_interval.setTextColor(Color.RED);
                    }else {
                        editText_log_interval.setText(Integer.toString(logInterval));
                    }

                    // Zero is stored like any other interval and the toast only warns; negative
                    // numbers also parse and are stored.
                    if (currentLoggingInterval == 0){
                        myToast("Logging Will Be Off");
                    }

                }catch (NumberFormatException e){
                    // Unlike the flow field, an unparseable interval keeps the previous
                    // logInterval.
                    emptyField();
                }

                break;
        }

    }

    //*****************************************************************************
    //Button Press Methods
    //*****************************************************************************
    private void saveDiagnosticSettings(){

        // Indexes 1 and 2 hold the simulated temperatures as the structure has them now, so
        // they are sent back unchanged.
        double diagnosticSettings[] = configurationMethods.getDiagnosticSettings();

        //Get [SIM vars] from EditText/CheckBox/Spinner
        diagnosticSettings[0] = simFlowVal;
        boolean energyMode = checkBox_energy_mode.isChecked();

        // The log structure is five ints: four indices into loggingVars followed by the logging
        // interval, in the same order populateDiagnosticSettings reads them back.
        int logStructure[] = new int[5];

        //Get [Log vars] from Spinners
        logStructure[0] = spinner_log_var1.getSelectedItemPosition();
        logStructure[1] = spinner_log_var2.getSelectedItemPosition();
        logStructure[2] = spinner_log_var3.getSelectedItemPosition();
        logStructure[3] = spinner_log_var4.getSelectedItemPosition();
        logStructure[4] = logInterval;

        // Colours go back to black before sending, which clears the red marks on edited fields.
        defaultTextColor();

        // Writes go out in a fixed order: meter define with the energy flag, then diagnostic
        // settings, then log settings, with 300 ms and 500 ms pauses between them. The pauses
        // block the thread that ran the confirmation click.
        configurationMethods.saveMeterDefine(energyMode);
        try {
            // An interrupt only cuts the pause short; the next write is still sent.
            Thread.sleep(300);
        } catch (InterruptedException ignored) {
        }
        configurationMethods.saveDiagnosticSettings(diagnosticSettings);
        try {
            Thread.sleep(500);
        } catch (InterruptedException ignored) {
        }
        configurationMethods.saveLogSettings(logStructure);
    }

    /**
     * Needs ConfigurationMethods to hold the diagnostic, log and unit structures already; onClick
     * checks getConfigStatus before calling this.
     */
    public void populateDiagnosticSettings(){

        double[] diagnosticSettings = configurationMethods.getDiagnosticSettings();
        int[] logSettings = configurationMethods.getLogSettings();
        currentUnits = configurationMethods.getCurrentUnits();

        simFlowVal = diagnosticSettings[0];
        logVar1 = logSettings[0];
        logVar2 = logSettings[1];
        logVar3 = logSettings[2];
        logVar4 = logSettings[3];
        logInterval = logSettings[4];

        // Each stored index must lie in 0..20, the positions of loggingVars.
        spinner_log_var1.setSelection(logVar1);
        spinner_log_var2.setSelection(logVar2);
        spinner_log_var3.setSelection(logVar3);
        spinner_log_var4.setSelection(logVar4);
        editText_sim_flow.setText(configurationMethods.formatNumber(simFlowVal));
        editText_log_interval.setText(Integer.toString(logInterval));
        // Element 0 of currentUnits entry 2 picks the volume label and element 1 the time label;
        // for example, {1, 2} shows "gal" over "Hour".
        textView_sim_flow_numerator.setText(volumeNumerator[currentUnits.get(2)[0]]);
        textView_sim_flow_denominator.setText(timeDenominator[currentUnits.get(2)[1]]);

        //Load Energy Mode
        if (configurationMethods.getEnergyMode()) {
            checkBox_energy_mode.setChecked(true);
        }else {
            checkBox_energy_mode.setChecked(false);
        }

        // Freshly loaded values count as unchanged, so red text from earlier edits is reset.
        // MainActivity is then given request type 9 and sent a special Modbus request; the host
        // activity must be a MainActivity, or the casts throw ClassCastException.
        defaultTextColor();

        ((MainActivity) getActivity()).setRequestType(9);
        ((MainActivity) getActivity()).modbusRequestSpecial(1,65, 40015, 0, null);
    }

    /**
     * A null array shows "No Logs"; otherwise the bytes are shown as one entry per JSON key, with
     * an OK button that dismisses the dialog.
     */
    public void displaySystemLogs(byte[] data){

        AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
        builder1.setTitle("System Logs");

        if (data == null){
            builder1.setMessage("No Logs");
        } else {

            try{

                // The bytes are decoded with the platform default charset and must form a single
                // JSON object.
                String jsonString = new String(data);

                JSONObject jsonObject = new JSONObject(jsonString);

                // Sized to the key count, so each key fills exactly one slot.
                String[] logInfo = new String[jsonObject.length()];

                //creating an iterator
                Iterator iterator = jsonObject.keys();

                StringBuilder strBuilder = new StringBuilder();

                //adding keys to the string array
                int i = 0;
                while (iterator.hasNext()) {
                    String key = (String)iterator.next();
                    // Each entry is the key, a colon, a tab and a newline, then the value and a
                    // blank line; for example, {"boot":"ok"} renders as "boot: \t\nok\n\n". The
                    // order follows the JSONObject's key iteration.
                    logInfo[i] = key + ": " + "\t\n" + jsonObject.getString(key) + "\n\n";
                    i++;
                }

                for(int j = 0; j < i; j++){
                    strBuilder.append(logInfo[j]);
                }

                builder1.setMessage(strBuilder);

            } catch (JSONException err){
                // If parsing fails, the error is only logged, and the dialog shows its title and
                // OK button with no message.
                Log.e("JsonParser Example", "unexpected JSON exception", err);
            }

        }

        builder1.setNegativeButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();

    }

    //*****************************************************************************
    //Receive System Log Data
    //*****************************************************************************
    public void receiveLogData(byte[] rawData){

        // rawData must not be null, because its length is read first. The copy means later changes
        // to the caller's array do not change what View System Logs shows.
        systemLogData = new byte[rawData.length];
        int numberOfLogs = 0;

        System.arraycopy(rawData, 0, systemLogData, 0, rawData.length);

        try{

            String jsonString = new String(rawData);

            JSONObject jsonObject = new JSONObject(jsonString);

            // The count is the number of top-level keys; if parsing fails it stays 0, while the
            // copied bytes are still kept for display.
            numberOfLogs = jsonObject.length();

        } catch (JSONException err){
            Log.e("JsonParser Example", "unexpected JSON exception", err);
        }

        textView_system_log_count.setText(String.valueOf(numberOfLogs));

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
     * One listener serves all four buttons, dispatching on the view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.buttonDiagnosticGetSettings:

                if (configurationMethods.getConfigStatus()){

                    populateDiagnosticSettings();
                    // This flag unlocks Save, and Save stays available after any later reload.
                    currentSettingsLoaded = true;

                } else {
                    myToast("Config Structures Not Loaded");
                }

                break;

            case R.id.buttonViewSystemLogs:

                // Shows whatever receiveLogData stored last, or "No Logs" if nothing has arrived
                // yet.
                displaySystemLogs(systemLogData);

                break;

            // Clearing only sends a Modbus request through MainActivity; the stored log copy and
            // the count shown stay as they are until new data arrives.
            case R.id.buttonClearSystemLogs:

                ((MainActivity) getActivity()).modbusRequest(1,5, 11, 0xff00);

                break;

            case R.id.buttonDiagnosticSaveSettings:

                // Saving needs a successful Get Settings first, so the fields hold meter values
                // rather than layout defaults.
                if (currentSettingsLoaded){

                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext());
                    builder2.setTitle("Confirm");

                    builder2.setMessage("Are you sure you want to save Diagnostic Settings?");

                    builder2.setPositiveButton(
                            "YES",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Only YES writes the settings; NO just dismisses the dialog.
                                    saveDiagnosticSettings();
                                    dialog.dismiss();
                                }
                            });

                    builder2.setNegativeButton(
                            "NO",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alert12 = builder2.create();
                    alert12.show();


                } else {
                    myToast("Current Settings Not Loaded");
                }

                break;

        }
    }
}
