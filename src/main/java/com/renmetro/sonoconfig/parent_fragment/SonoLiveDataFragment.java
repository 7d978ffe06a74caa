/*
 * Shows chosen fields from live data packets and lets the user choose which. The run toggle, when
 * getConfigStatus is true, turns live data on in ConfigurationMethods and starts the activity's
 * timer thread; unticking stops both. populateRealTimeData takes each packet's bytes, parses them
 * as one JSON object, records its key names in dialogStrings, and writes a line only for keys
 * whose position is ticked in checkedItems. The parameter button opens a multi-choice dialog over
 * dialogStrings that edits checkedItems in place, so the next packet shows the new choice.
 */
package com.renmetro.sonoconfig.parent_fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.renmetro.sonoconfig.ConfigurationMethods;
import com.renmetro.sonoconfig.MainActivity;
import com.renmetro.sonoconfig.R;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SonoLiveDataFragment extends Fragment implements View.OnClickListener {

    //State Machine Variables
    static final int REQUEST_NONE = 0;
    /**
     * Request codes with the same values as in SonoHomeFragment; none of them is read in this
     * class.
     */
    static final int REQUEST_LOG_LIST = 1;
    static final int REQUEST_LOG_DATA = 2;
    static final int REQUEST_MODBUS_DATA = 100;
    static final int REQUEST_REAL_TIME_JSON = 101;
    static final int REQUEST_JSON_DATA = 201;


    // We use this class to handle all hardware interfacing and config operations
    private ConfigurationMethods configurationMethods = new ConfigurationMethods();

    ViewPager viewPager;

    TextView textView_real_data;

    Button button_real_data;

    ToggleButton toggleButton_run;

    // Needs to be public so we can get the view as needed
    public View fragmentView;

    /**
     * dialogStrings stays null until the first packet arrives, and the parameter button reads that
     * as "no data yet". checkedItems starts empty and grows with the packets' key count, every
     * new entry false, so nothing is shown until the user ticks keys.
     */
    private Dialog dialog;
    private String[] dialogStrings = null;
    private boolean[] checkedItems = new boolean[0];

    public static SonoLiveDataFragment getInstance(){
        return new SonoLiveDataFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_live_data, container, false);

        viewPager = (ViewPager)getActivity().findViewById(R.id.viewpager);


        //--------------------------------------------------------------------------------
        //                              Layout Definitions
        //--------------------------------------------------------------------------------
        textView_real_data = (TextView) fragmentView.findViewById(R.id.textViewData);

        button_real_data = (Button) fragmentView.findViewById(R.id.buttonData);
        button_real_data.setOnClickListener(this);

        toggleButton_run = (ToggleButton) fragmentView.findViewById(R.id.toggleButtonRun);
        toggleButton_run.setOnClickListener(this);


        return fragmentView;

    }

    /**
     * Only unticks the run toggle; setChecked does not fire the click listener, so live data and
     * the timer thread are not stopped by this call.
     */
    public void resetWaveformButton(){
        toggleButton_run.setChecked(false);
    }


    public void populateRealTimeData(byte[] ringBufferBytes) {

        // Clear the previous readings
        textView_real_data.setText("");

        try {

            // Bytes are decoded with the platform default charset; text that is not a JSON object
            // throws JSONException and is only logged.
            JSONObject json = new JSONObject(new String(ringBufferBytes));


            int numberOfValues = json.length();
            // Grown, keeping the ticks, when a packet has more keys than any before, so ticks
            // persist across packets. They are matched by position, which means a key must keep
            // the same place in every packet.
            if (checkedItems.length < numberOfValues)
                checkedItems = Arrays.copyOf(checkedItems, numberOfValues);

            // Rebuilt on every packet, so the dialog always lists the latest packet's keys.
            dialogStrings = new String[numberOfValues];

            Iterator<String> iterator = json.keys();

            int counter = 0;

            while (iterator.hasNext()) {

                String key = iterator.next();

                dialogStrings[counter] = key;

                if (checkedItems[counter]) {

                    // Each ticked key must map to an object; otherwise JSONException ends this
                    // packet and the lines already appended stay shown.
                    JSONObject json_obj = json.getJSONObject(key);


                    if (key.equals("Current Date and Time")) {
                        String date = json_obj.getString("date");
                        String time = json_obj.getString("time");
                        textView_real_data.append(key + ": " + date + "   " + time + "\n");

                    } else if (key.equals("Gain and Power")) {
                        String value_gain = json_obj.getString("gain");
                        String value_power = json_obj.getString("power");

                        String value_string_gain = configurationMethods.formatNumber(Double.parseDouble(value_gain));
                        // A power of "N/A" shows only the gain; any other power is parsed and
                        // formatted like the gain.
                        if (value_power.equals("N/A")) {

                            textView_real_data.append("Gain: " + value_string_gain + "\n");
                        } else {
                            String value_string_power = configurationMethods.formatNumber(Double.parseDouble(value_power));
                            textView_real_data.append("Gain: "+ value_string_gain + "   Power: " + value_string_power + "\n");
                        }

                    } else if (key.equals("Battery Charge")){
                        String value = json_obj.getString("value");
                        String units = json_obj.getString("unit");
                        textView_real_data.append(key + ": " + value + " " + units + "\n");
                    } else if (key.equals("Battery Charging Almost Complete")){
                        String value = json_obj.getString("value");
                        textView_real_data.append(key + ": " + value + "\n");
                    } else {

                        // Generic entries are shown as key, formatted number and unit.
                        String value = json_obj.getString("value");

                        // A value that is not a number is reported instead of shown
                        try{
                            value = configurationMethods.formatNumber(Double.parseDouble(value));

                            String units = json_obj.getString("unit");

// --------------  Unicode Characters that need to be replaced

                            if (units.contains("ft^3"))
                                units = units.replace("ft^3", "ft\u00B3");
                            if (units.contains("m^3"))
                                units = units.replace("m^3", "m\u00B3");
                            if (units.contains("in^3"))
                                units = units.replace("in^3", "in\u00B3");

                            if (units.contains("`F"))
                                units = units.replace("`F", "\u00B0F");
                            if (units.contains("`C"))
                                units = units.replace("`C", "\u00B0C");

                            textView_real_data.append(key + ": " + value + " " + units + "\n");
                        }catch(NumberFormatException nfe){
                            // For a non-numeric value the key and unit are not shown, only this
                            // line.
                            textView_real_data.append("Number Format Exception\n");
                        }
                    }

                    // A blank line separates each shown entry from the next.
                    textView_real_data.append("\n");

                }

                // Incremented for every key, ticked or not, so counter keeps matching the key's
                // index in dialogStrings and checkedItems.
                counter++;

            }

        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
    }

    private void myToast(String message) {
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        LinearLayout toast_view = (LinearLayout) toast.getView();
        TextView toastMessage = (TextView) toast_view.getChildAt(0);
        toastMessage.setTextSize(30);
        toast.show();
    }

    /*
     *
     *  This function is used to hide the on screen keyboard
     *
     */

    public void hideKeyboard(){
        // Check if no view has focus:
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    //--------------------------------------------------------------------------------
    //                        Widget Selection Management
    //--------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.buttonData:


                // dialogStrings is still null until a packet has been parsed, so the list would be
                // empty.
                if (dialogStrings == null) {
                    myToast("Start Data First");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Real Time Parameters");
                    // Ticks are written to checkedItems as they are tapped. Done and Cancel both
                    // only close the dialog, so Cancel does not undo them.
                    builder.setMultiChoiceItems(dialogStrings, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            if(isChecked) {
                                checkedItems[which] = true;
                            }
                            else {
                                checkedItems[which] = false;
                            }
                        }
                    });

                    builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    // A new dialog is built on each press and kept in dialog, replacing the
                    // previous reference.
                    dialog = builder.create();
                    dialog.show();
                }



                break;


            case R.id.toggleButtonRun:

                // isChecked already reflects the new state after the tap.
                if(toggleButton_run.isChecked()){

                    // Live data starts only when getConfigStatus is true; otherwise the user is
                    // told the device is not connected.
                    if(configurationMethods.getConfigStatus()) {

                        configurationMethods.setLiveDataState(true);
                        ((MainActivity) getActivity()).setTimerThread(true);
                    }else{
                        myToast("SonoPro Not Connected");
                    }

                }else{

                    // Turning off needs no status check: live data and the timer thread are both
                    // stopped.
                    configurationMethods.setLiveDataState(false);
                    ((MainActivity) getActivity()).setTimerThread(false);

                }

                break;

        }
    }



}
