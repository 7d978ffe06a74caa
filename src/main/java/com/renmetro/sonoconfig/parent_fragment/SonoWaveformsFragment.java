/*
 * Shows a sonic device's up and down signals on two line charts, either as time waveforms or FFT
 * spectra decoded from raw byte responses, together with a text panel of real-time values parsed
 * from a JSON response. It also edits transducer frequency, cycle count, keyed mode and a
 * time-of-flight delay. Typed values are checked when the keyboard's Done action fires, kept in
 * fields and shown in red until saved. A save stops MainActivity's timer thread, waits for its
 * buffer to empty, writes through ConfigurationMethods and restarts the timer. After each waveform
 * or FFT is drawn, a real-time request is issued through MainActivity, and the static
 * dialogStrings filled from the JSON reply drive the parameter picker dialog.
 */
package com.renmetro.sonoconfig.parent_fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.renmetro.sonoconfig.ConfigurationMethods;
import com.renmetro.sonoconfig.CustomViewPager;
import com.renmetro.sonoconfig.MainActivity;
import com.renmetro.sonoconfig.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SonoWaveformsFragment extends Fragment implements View.OnClickListener {

    CustomViewPager customViewPager;
    /**
     * Set to the fragment whose view was created most recently; onCreateView overwrites it each
     * time.
     */
    private static SonoWaveformsFragment instance;
    /**
     * Source and sink for stored settings: transducer values, TOF delay, config status and
     * live-data state all go through this object.
     */
    private ConfigurationMethods configurationMethods = new ConfigurationMethods();

    /**
     * Set as MainActivity's request type just before the request that follows each waveform or FFT
     * response.
     */
    static final int REQUEST_REAL_TIME_JSON = 101;
    private LineChart waveChart1, waveChart2;
    private EditText editText_frequency, editText_cycles, editText_delay;
    private Button button_set_frequency, button_set_delay, clear_crosshair, button_real_data;
    private TextView textView_waveMarker1, textView_waveMarker2, textView_x_units1, textView_x_units2, textView_real_data,
            textView_window_start;
    private ToggleButton toggleButton_dots, toggleButton_waveform;
    private CheckBox checkBox_keyed, checkBox_FFT;
    private Dialog dialog;

    /**
     * Read only when a chart's data set is built, so a toggle change shows on the next redraw, not
     * at once.
     */
    private boolean dotsEnabled = false;
    private double myDelayValue;
    /**
     * Index i stands for the i-th key of the latest real-time JSON, as keys() returned it. A
     * choice follows a position, not a key name, and both the dialog and populateRealTimeData use
     * this same array.
     */
    private boolean[] checkedItems = new boolean[40];
    /**
     * A frequencyVal of 0 means none entered or the field was cleared. delayStartVal holds the
     * stored delay form, with its offset included.
     */
    private double frequencyVal = 0, delayStartVal = 0;
    private double startOfWindow = 0;
    /**
     * keyedVal is 0 when the keyed box is checked and 1 when it is not. cycleCount starts at 8,
     * the same value the cycles field shows while keyed.
     */
    private int cycleCount = 8, keyedVal = 1;
    /**
     * Captured before any field is turned red, so defaultTextColor can restore the theme's own
     * text colour after a save.
     */
    private ColorStateList origColor;

    /**
     * Null until the first real-time JSON has been parsed; the Real Data button refuses to open
     * the dialog while it is null.
     */
    public static String[] dialogStrings;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sono_waveforms, container, false);

        instance = this;

        waveChart1 = (LineChart) view.findViewById(R.id.lineChartWaveform1);
        waveChart2 = (LineChart) view.findViewById(R.id.lineChartWaveform2);

        editText_frequency = (EditText) view.findViewById(R.id.editTextFrequency);
        editText_cycles = (EditText) view.findViewById(R.id.editTextCycles);
        editText_delay = (EditText) view.findViewById(R.id.editTextDelay);

        clear_crosshair = (Button) view.findViewById(R.id.buttonClearCrosshair);
        clear_crosshair.setOnClickListener(this);

        textView_waveMarker1 = (TextView) view.findViewById(R.id.textViewWaveMarker1);
        textView_waveMarker2 = (TextView) view.findViewById(R.id.textViewWaveMarker2);
        textView_real_data = (TextView) view.findViewById(R.id.textViewRealData);
        textView_x_units1 = (TextView) view.findViewById(R.id.textViewXUnits1);
        textView_x_units2 = (TextView) view.findViewById(R.id.textViewXUnits2);
        textView_window_start = (TextView) view.findViewById(R.id.textViewWindowStart);

        button_real_data = (Button) view.findViewById(R.id.buttonRealData);
        button_real_data.setOnClickListener(this);

        button_set_frequency = (Button) view.findViewById(R.id.buttonSaveXducer);
        button_set_frequency.setOnClickListener(this);
        button_set_delay = (Button) view.findViewById(R.id.buttonSaveDelay);
        button_set_delay.setOnClickListener(this);

        checkBox_keyed = (CheckBox) view.findViewById(R.id.checkBoxKeyed);
        checkBox_keyed.setOnClickListener(this);

        checkBox_FFT = (CheckBox) view.findViewById(R.id.checkBoxFFT);
        checkBox_FFT.setOnClickListener(this);

        toggleButton_waveform = (ToggleButton) view.findViewById(R.id.toggleButtonWaveform);
        toggleButton_waveform.setOnClickListener(this);
        toggleButton_dots = (ToggleButton) view.findViewById(R.id.toggleButtonDots);
        toggleButton_dots.setOnClickListener(this);

        // Checks only on the Done action, then drops focus and hides the keyboard. Returning false
        // leaves the action to the default handling as well.
        editText_frequency.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The argument picks the field in checkValueChange: 1 is frequency, 2 is
                    // cycles, 3 is delay.
                    checkValueChange(1);
                    editText_frequency.clearFocus();
                    hideKeyboard();
                }
                return false;
            }
        });

        editText_cycles.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(2);
                    editText_cycles.clearFocus();
                    hideKeyboard();
                }
                return false;
            }
        });

        editText_delay.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(3);
                    editText_delay.clearFocus();
                    hideKeyboard();
                }
                return false;
            }
        });

        origColor = editText_cycles.getTextColors();

        return view;
    }


    /**
     * Sets frequency back to 0 and empties the field, so a later transducer save sends 0 unless a
     * new value is entered first.
     */
    public void clearOverrideFrequency(){
        frequencyVal = 0;
        editText_frequency.setText("");
    }
    /**
     * The cycles field is recoloured only while enabled; in keyed mode it is disabled and was
     * never marked red.
     */
    private void defaultTextColor() {
        if(editText_cycles.isEnabled()) editText_cycles.setTextColor(origColor);
        editText_frequency.setTextColor(origColor);
        editText_delay.setTextColor(origColor);
    }


    private void emptyField(){
        myToast("Empty Number Field(s)");
    }



    /**
     * Parses one field and compares it with the held value. Only a changed, in-range value is
     * stored and marked red as pending. An out-of-range entry shows a toast and leaves the held
     * value as it was, while the field keeps the typed text; for example, 3.0 in the frequency
     * field keeps the old frequency.
     */
    private void checkValueChange(int textViewItem) {
        int cycleCountTemp;
        switch (textViewItem) {
            case 1:
                try {
                double frequencyValTemp = Double.parseDouble(editText_frequency.getText().toString());

                // Re-entering the value already held stores nothing and leaves the colour as it
                // is.
                if (frequencyValTemp != frequencyVal) {
                    // Both bounds are inclusive, so 0.2 and 2.5 are accepted and 0.19 is refused.
                    if (frequencyValTemp < 0.2 || frequencyValTemp > 2.5) {
                        myToast("Must be between 0.2 and 2.5");
                    } else {
                        frequencyVal = frequencyValTemp;
                        editText_frequency.setTextColor(Color.RED);
                    }
                }
                } catch (NumberFormatException e) {
                    // An empty or non-numeric frequency drops back to 0, the same state
                    // clearOverrideFrequency gives.
                    frequencyVal = 0;
                    editText_frequency.setText("");
                }
                break;

            case 2:
                try {

                cycleCountTemp = Integer.parseInt(editText_cycles.getText().toString());

                if (cycleCountTemp != cycleCount) {
                    // Accepts 1 to 8 inclusive; 0 and 9 bring up the toast.
                    if (cycleCountTemp < 1 || cycleCountTemp > 8) {
                        myToast("Must be between 1 and 8");
                    } else {
                        cycleCount = cycleCountTemp;
                        editText_cycles.setTextColor(Color.RED);
                    }
                }
                } catch (NumberFormatException e) {
                    // An empty or bad cycle entry falls back to 8 in both the value and the field,
                    // and a toast is shown.
                    cycleCount = 8;
                    editText_cycles.setText("8");
                    emptyField();
                }
                break;

            case 3:
                try {

                double delayValTemp = Double.parseDouble(editText_delay.getText().toString());
                if(delayValTemp + 5.15 != delayStartVal){
                    // delayStartVal holds the stored delay, which carries a 5.15 offset that
                    // populateTofDelay removes for the field; entering 10.00 stores 15.15.
                    delayStartVal = delayValTemp + 5.15;
                    editText_delay.setTextColor(Color.RED);
                }
                } catch (NumberFormatException e) {
                    // An empty delay becomes 0, which populateTofDelay shows again as an empty
                    // field with no offset removed.
                    delayStartVal = 0;
                    editText_delay.setText("");
                }

                break;

            default:
                //do nothing
        }
    }

    /**
     * Called only from the Save Delay click, after the timer thread is stopped and the buffer has
     * drained. It sets the request type before the save. It then blocks the calling thread for 500
     * ms whatever the transport flag says, and restarts the timer.
     */
    private void saveTofSettings(){
        ((MainActivity) getActivity()).setRequestType(301);
        configurationMethods.saveTofDelay(delayStartVal);
        defaultTextColor();

        try {
            // An interrupt only cuts the wait short; the timer is restarted either way.
            if (MainActivity.usingBluetooth) Thread.sleep(500);
            else Thread.sleep(500);
        } catch (InterruptedException ignored) {
        }

        ((MainActivity) getActivity()).reStartTimer();
    }

    /**
     * Loads the stored delay into delayStartVal, so checkValueChange compares later entries
     * against the device value and not against a stale one.
     */
    private void populateTofDelay(){
        delayStartVal = configurationMethods.getTofDelay();
        // A device value of 0 shows as an empty field with no offset removed; 15.15 shows as
        // "10.00", with a decimal point whatever the locale, since checkValueChange parses it.
        if(delayStartVal == 0)editText_delay.setText("");
        else editText_delay.setText(String.format(Locale.US, "%.2f", delayStartVal - 5.15));
    }

    /**
     * Sends frequencyVal, cycleCount and keyedVal as held. In keyed mode cycleCount keeps its last
     * accepted value even though the field shows 8.
     */
    private void saveTransducerSettings() {
        ((MainActivity) getActivity()).setRequestType(301);

        configurationMethods.saveXducerSettings(frequencyVal, cycleCount, keyedVal);

        defaultTextColor();

        try {
            if (MainActivity.usingBluetooth) Thread.sleep(500);
            else Thread.sleep(500);
        } catch (InterruptedException ignored) {}

        ((MainActivity) getActivity()).reStartTimer();
    }

    private void populateTransducerSettings(){
        // Index 0 is frequency, 1 is cycle count and 2 is the keyed flag. The doubles are
        // truncated to int, so 7.9 cycles would become 7.
        double[] transducerParameters = configurationMethods.getXducerSettings();

        frequencyVal = transducerParameters[0];
        cycleCount = (int)(transducerParameters[1]);
        keyedVal =(int)(transducerParameters[2]);
        // Locale.US keeps a decimal point, so the text parses back in checkValueChange; for
        // example, 1 becomes "1.00".
        editText_frequency.setText(String.format(Locale.US, "%.2f", frequencyVal));

        // A keyed value of 0 checks the box and locks the cycles field, the same state a click on
        // the checkbox produces.
        if(keyedVal ==0){
            checkBox_keyed.setChecked(true);
            editText_cycles.setEnabled(false);
        }
        else {
            checkBox_keyed.setChecked(false);
            editText_cycles.setEnabled(true);
        }

        // A locked field shows 8 whatever cycleCount holds.
        if(editText_cycles.isEnabled())editText_cycles.setText(String.format("%d", cycleCount));
        else editText_cycles.setText("8");
    }


    @Override
    public void onClick(View v) {
        // Each clickable view set up in onCreateView is dispatched here by its id.
        switch (v.getId()) {
            case R.id.buttonClearCrosshair:
                // Passing null removes the crosshair. The marker texts are cleared by hand because
                // the markers write text only when a highlight is refreshed.
                waveChart1.highlightValue(null);
                waveChart2.highlightValue(null);
                textView_waveMarker1.setText("");
                textView_waveMarker2.setText("");
                break;

            case R.id.buttonRealData:
                if(dialogStrings == null) {
                    myToast("Start Waveform First");
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Real Time Parameters");

                // The dialog opens with the current checkedItems and writes each toggle straight
                // into the array. A choice therefore counts at once, and Cancel does not undo it;
                // both buttons only close the dialog. The list has as many rows as dialogStrings.
                builder.setMultiChoiceItems(dialogStrings, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                          if (isChecked) {
                                checkedItems[which] = true;
                            } else {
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

                // create and show the alert dialog
                dialog = builder.create();
                dialog.show();
                break;

            // The timer thread is stopped first, and the request type reset, before waiting on the
            // buffer.
            case R.id.buttonSaveDelay:
                ((MainActivity) getActivity()).setTimerThread(false);
                ((MainActivity) getActivity()).setRequestType(0);
                // Blocks this thread until MainActivity reports its buffer empty; it goes on only
                // when that happens.
                while (!((MainActivity) getActivity()).isBufferEmpty()) {
                }

                saveTofSettings();

                break;

            // Follows the same stop, reset and wait order as Save Delay before writing the
            // transducer settings.
            case R.id.buttonSaveXducer:

                ((MainActivity) getActivity()).setTimerThread(false);

                ((MainActivity) getActivity()).setRequestType(0);
                while(!((MainActivity)getActivity()).isBufferEmpty()){}

                saveTransducerSettings();

                break;


            case R.id.checkBoxKeyed:
                // Checking sets keyed 0, locks the field and shows 8 but keeps cycleCount.
                // Unchecking restores the field to the last accepted cycleCount.
                if (checkBox_keyed.isChecked()) {
                    keyedVal = 0;
                    editText_cycles.setEnabled(false);
                    editText_cycles.setText("8");
                } else {
                    keyedVal = 1;
                    editText_cycles.setEnabled(true);
                    editText_cycles.setText(String.format("%d", cycleCount));
                }
                break;

            case R.id.checkBoxFFT:
                // Only MainActivity's FFT flag changes here; the charts switch when the next data
                // arrives through populateWaveforms or populateFFT.
                if (checkBox_FFT.isChecked()) {
                    ((MainActivity) getActivity()).setFFTState(true);
                } else {
                    ((MainActivity) getActivity()).setFFTState(false);
                }
                break;


            case R.id.toggleButtonWaveform:
                // Starting requires loaded structures. The fields are first filled from stored
                // settings, so edits compare against device values. Live-data state is then turned
                // off before the timer thread starts.
                if (toggleButton_waveform.isChecked()) {
                    if(configurationMethods.getConfigStatus()) {
                        populateTransducerSettings();
                        populateTofDelay();
                        configurationMethods.setLiveDataState(false);
                        ((MainActivity) getActivity()).setTimerThread(true);
                    }
                    else{
                        // Turns the toggle back off, so the button never stays on without a
                        // running timer.
                        toggleButton_waveform.setChecked(false);
                        myToast("Structures Not Loaded");
                    }
                } else {
                    ((MainActivity) getActivity()).setTimerThread(false);
                }
                break;

            case R.id.toggleButtonDots:
                if(toggleButton_dots.isChecked()){
                    dotsEnabled = true;
                }
                else dotsEnabled = false;
                break;
        }
    }

    /**
     * setChecked does not fire the OnClickListener, so this only changes the button's look and
     * leaves the timer thread as it is.
     */
    public void resetWaveformButton(){
        toggleButton_waveform.setChecked(false);
    }


    /**
     * Rebuilds the real-time panel from a JSON object whose keys name parameters and whose values
     * are child objects. dialogStrings is rebuilt in keys() order on every call. A line is
     * appended only for positions checked in checkedItems, with a layout chosen by key name.
     */
    public void populateRealTimeData(byte[] myResponse){
        textView_real_data.setText("");

        try {
            // The bytes are decoded with the platform default charset.
            JSONObject jsonRoot = new JSONObject(new String(myResponse));
            int numOfRecords = jsonRoot.length();

            if(checkedItems.length < 1) {
                checkedItems = new boolean[numOfRecords];
            }

            dialogStrings = new String[numOfRecords];
            int i =0;

            for (Iterator<String> keys = jsonRoot.keys(); keys.hasNext(); ) {
                String key = keys.next();
                dialogStrings[i] = key;

                if(checkedItems[i]){
                    JSONObject childNode = jsonRoot.getJSONObject(key);

                    // This key carries separate date and time fields instead of a value and unit.
                    if(key.equals("Current Date and Time")) {
                        String dateString = childNode.getString("date");
                        String timeString = childNode.getString("time");
                        textView_real_data.append(key + ": " + dateString + "   " + timeString + "\n");
                    }
                    else if(key.equals("Gain and Power")) {
                        String gain = childNode.getString("gain");
                        String power = childNode.getString("power");

                        String formattedGain = configurationMethods.formatNumber(Double.parseDouble(gain));

                        // A power of "N/A" is left out, so only the gain is shown.
                        if(!power.equals("N/A")) {
                            String formattedPower = configurationMethods.formatNumber(Double.parseDouble(power));
                            textView_real_data.append("Gain: " + formattedGain + "   Power: " + formattedPower + "\n");
                        }

                        else textView_real_data.append("Gain: " + formattedGain + "\n");
                    }

                    else if(key.equals("Battery Charge")) {
                        String value = childNode.getString("value");
                        String unit = childNode.getString("unit");
                        // Battery charge is shown as the raw value string, not passed through
                        // formatNumber.
                        textView_real_data.append(key + ": " + value + " " + unit  + "\n");
                    }

                    else if(key.equals("Battery Charging Almost Complete")) {
                        String value = childNode.getString("value");
                        textView_real_data.append(key + ": " + value + "\n");
                    }

                    else {
                        String value = childNode.getString("value");

                        try {
                            String formattedValue = configurationMethods.formatNumber(Double.parseDouble(value));

                            String unit = childNode.getString("unit");

                            if (unit.contains("ft^3"))
                                unit = unit.replace("ft^3", "ft\u00B3");

                            if (unit.contains("m^3"))
                                unit = unit.replace("m^3", "m\u00B3");

                            if (unit.contains("in^3"))
                                unit = unit.replace("in^3", "in\u00B3");

                            if (unit.contains("`F"))
                                unit = unit.replace("`F", "\u00B0F");

                            if (unit.contains("`C"))
                                unit = unit.replace("`C", "\u00B0C");

                            textView_real_data.append(key + ": " + formattedValue + " " + unit + "\n");
                        }
                        catch (NumberFormatException e){
                            textView_real_data.append("Number Format Exception" + "\n");
                        }
                    }
                }

                // Advances for every key, checked or not, so i stays lined up with dialogStrings
                // and checkedItems.
                ++i;
            }

            Log.d("SonoConfig", "Realtime Populated");

        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
    }


    /**
     * Decodes one waveform response. The first 16 bytes are four big-endian IEEE 754 floats: time
     * step, window start, up transfer time and down transfer time. After them come big-endian
     * unsigned 16-bit samples: the first 1024 belong to the up chart and the next 1024 to the down
     * chart. A full response is 16 + 4096 = 4112 bytes.
     */
    public void populateWaveforms(byte[] waveformData) {

        final int ARRAY_SIZE = 1024, WAVEFORM_SIZE = 2048;

        int[] samplesWaveform = new int[WAVEFORM_SIZE];
        float[] waveformUp = new float[ARRAY_SIZE];
        float[] waveformDown = new float[ARRAY_SIZE];

        int idx = 0, size = waveformData.length;

        int intCnt = 0, startingByte = 16;

        // These header reads sit outside the try, so at least 16 bytes are needed.
        int timeStepBytes = (((waveformData[0] & 0xff) << 24)
                | ((waveformData[1] & 0xff) << 16)
                | ((waveformData[2] & 0xff) << 8)
                | (waveformData[3] & 0xff));

        int startPositionBytes = (((waveformData[4] & 0xff) << 24)
                | ((waveformData[5] & 0xff) << 16)
                | ((waveformData[6] & 0xff) << 8)
                | (waveformData[7] & 0xff));

        int transferTimeBytesUp = (((waveformData[8] & 0xff) << 24)
                | ((waveformData[9] & 0xff) << 16)
                | ((waveformData[10] & 0xff) << 8)
                | (waveformData[11] & 0xff));

        int transferTimeBytesDown = (((waveformData[12] & 0xff) << 24)
                | ((waveformData[13] & 0xff) << 16)
                | ((waveformData[14] & 0xff) << 8)
                | (waveformData[15] & 0xff));


        float timeStep = Float.intBitsToFloat(timeStepBytes);
        float startPosition = Float.intBitsToFloat(startPositionBytes);
        float transferTimeUp = Float.intBitsToFloat(transferTimeBytesUp);
        float transferTimeDown = Float.intBitsToFloat(transferTimeBytesDown);

        try {

            // Each pair of bytes becomes one sample in the range 0 to 65535. Data longer than 4112
            // bytes, or with an odd count, raises the index exception caught below, and neither
            // chart is redrawn.
            for (int i = startingByte; i < size; i += 2) {

                int sumBytes = (((waveformData[i] & 0xff) << 8)
                        | (waveformData[i + 1] & 0xff));

                samplesWaveform[intCnt] = sumBytes;
                intCnt++;
            }

            for (int i = 0; i < ARRAY_SIZE; i++) {
                // Subtracting 512 moves mid-scale to zero: a sample of 700 plots as 188 and a
                // sample of 0 as -512. Missing samples in a short response stay 0 and so plot as
                // -512.
                waveformUp[i] = samplesWaveform[i] - 512f;
            }

            for (int i = ARRAY_SIZE; i < WAVEFORM_SIZE; i++) {
                waveformDown[idx] = samplesWaveform[i] - 512f;
                idx++;
            }

            showChartDataUp(waveformUp, startPosition, timeStep, transferTimeUp, false);
            showChartDataDown(waveformDown, startPosition, timeStep, transferTimeDown, false);

            // Shows the window start with two decimals in the default locale.
            textView_window_start.setText(String.format("%.2f", startPosition));
        }
        catch (ArrayIndexOutOfBoundsException e){
            Log.d("SonoConfig", "Exception" + e);
        }

        Log.d("SonoConfig", "Waveform Populated");

        ((MainActivity) getActivity()).setRequestType(REQUEST_REAL_TIME_JSON);
        ((MainActivity) getActivity()).modbusRequestSpecial(1, 65, 40003, 0, null);
    }


    /**
     * Decodes one FFT response. Bytes 0 to 3 hold the frequency increment as a big-endian float,
     * and bytes 4 to 23 are not read. From byte 24 on, each 32-bit big-endian word is a float bin:
     * the first 128 are the up spectrum and the next 128 the down spectrum. A full response is 24
     * + 1024 = 1048 bytes. Bins missing from a shorter response hold zero bits and read as 0.0.
     */
    public void populateFFT(byte[] FFTdata) {

        int[] samplesFFT = new int[256];
        float[] fftUp = new float[128];
        float[] fftDown = new float[128];

        int spectrumSize = FFTdata.length;

        int freqIncrementbytes = (((FFTdata[0] & 0xff) << 24)
                | ((FFTdata[1] & 0xff) << 16)
                | ((FFTdata[2] & 0xff) << 8)
                | (FFTdata[3] & 0xff));

        int intCnt = 0;

        // This loop has no catch, unlike the sample loop in populateWaveforms; a response over
        // 1048 bytes overruns samplesFFT.
        for (int i = 24; i < spectrumSize; i += 4) {

            int sumBytes = (((FFTdata[i] & 0xff) << 24)
                    | ((FFTdata[i + 1] & 0xff) << 16)
                    | ((FFTdata[i + 2] & 0xff) << 8)
                    | (FFTdata[i + 3] & 0xff));

            samplesFFT[intCnt] = sumBytes;
            intCnt++;
        }

        int idx = 0;
        for (int i = 0; i < 128; i++) {
            fftUp[idx] = Float.intBitsToFloat(samplesFFT[idx]);
            idx++;
        }

        idx = 0;
        for (int i = 128; i < 256; i++) {
            fftDown[idx] = Float.intBitsToFloat(samplesFFT[i]);
            idx++;
        }

        float freqIncrement = Float.intBitsToFloat(freqIncrementbytes);

        // The chart methods add the step before plotting each point, so the first bin lands at
        // twice the increment; an increment of 0.05 puts bins at 0.10, 0.15 and so on.
        float startFrequency = freqIncrement;

        // A transfer time of 0 is passed, but with fftState true no TOF line is drawn.
        showChartDataUp(fftUp, startFrequency, freqIncrement, 0, true);
        showChartDataDown(fftDown, startFrequency, freqIncrement, 0, true);

        ((MainActivity) getActivity()).setRequestType(REQUEST_REAL_TIME_JSON);
        ((MainActivity) getActivity()).modbusRequestSpecial(1, 65, 40003, 0, null);
    }


    /**
     * Redraws chart 1 from scratch. x starts at startX and advances by xStep per
     * point; the TOF line is drawn only for time-domain data.
     */
    public void showChartDataUp(float[] pointArray, float startX, float xStep,
                                float transferTime, final boolean fftState) {

        final ArrayList<Entry> yValues = new ArrayList<>();
        final ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();

        yValues.clear();
        lineDataSets.clear();


        // The step is added before each entry, so the first point is at startX + xStep; a start of
        // 10 with a step of 0.1 gives 10.1, 10.2 and so on.
        for (float point : pointArray) {
            startX = startX + xStep;
            yValues.add(new Entry((startX), point));
        }


        // Draws nothing on the canvas. On each highlight it only writes the entry's x and y into
        // the first marker text, with units picked by fftState.
        IMarker marker = new IMarker() {
            @SuppressLint({"DefaultLocale", "SetTextI18n"})
            @Override
            public void refreshContent(Entry e, Highlight highlight) {

                float xValue = e.getX();
                float yValue = e.getY();

                if(!fftState){
                    textView_waveMarker1.setText("Marker Position: " + xValue + " uS, " + yValue);
                }

                if(fftState){
                    textView_waveMarker1.setText("Marker Position: " + xValue + " MHz, " + yValue);
                }
            }

            @Override
            public void draw(Canvas canvas, float posX, float posY) {
            }

            @Override
            public MPPointF getOffset() {
                return null;
            }

            @Override
            public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
                return null;
            }
        };

        if(fftState) {
            textView_x_units1.setText("Frequency (MHz)");
        }

        if(!fftState) {
            textView_x_units1.setText("Time (uS)");
        }


        waveChart1.setMarker(marker);
        waveChart1.setHighlightPerDragEnabled(true);

        XAxis xAxis = waveChart1.getXAxis();
        DefaultValueFormatter valueFormatter = new DefaultValueFormatter(3);
        // Screens narrower than 450 dp get the smaller axis and legend text.
        float dpWidth = ((MainActivity) getActivity()).getDpWidth();

        if(dpWidth < 450.0f){
            xAxis.setTextSize(9);
        }

        else {
            xAxis.setTextSize(15);
        }

        xAxis.setValueFormatter(valueFormatter);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Axis labels stay at least one x unit apart, that is 1 µs or 1 MHz.
        xAxis.setGranularity(1f);

        // The axis object lasts across redraws, so the old TOF line is removed first. Without
        // this, lines would pile up, and a switch to FFT would keep a stale one.
        xAxis.removeAllLimitLines();

        if(!fftState){
            // The TOF line is placed at transferTime on the same x scale as the samples, with its
            // value in the label.
            LimitLine tofLineUp = new LimitLine(transferTime, "TOF " + transferTime);
            tofLineUp.setLineColor(Color.GREEN);
            tofLineUp.setTextSize(15f);
            tofLineUp.setLineWidth(3f);
            xAxis.addLimitLine(tofLineUp);
        }


        LineDataSet set1 = null;

        if(!fftState){
            set1 = new LineDataSet(yValues, "UP Waveform");
        }

        if(fftState){
            set1 = new LineDataSet(yValues, "UP FFT");
        }

        set1.setDrawCircles(dotsEnabled);
        set1.setColor(Color.BLUE);
        set1.setDrawValues(false);

        set1.setHighLightColor(Color.RED);
        set1.setHighlightLineWidth(2);

        set1.setLineWidth(1.5f);

        waveChart1.getDescription().setEnabled(false);
        Legend l = waveChart1.getLegend();
        if(dpWidth < 450.0f){
            l.setTextSize(12);
        }
        else {
            l.setTextSize(20);
        }

        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        waveChart1.setExtraOffsets(10,10,10,10);
        waveChart1.setDrawBorders(true);

        lineDataSets.add(set1);

        // A new LineData replaces the previous data entirely; nothing from an earlier redraw is
        // kept.
        LineData data = new LineData(lineDataSets);
        waveChart1.setData(data);
        waveChart1.invalidate();
        // Called after setData, since the limit applies to the loaded data's range; it stops
        // zooming in past one x unit.
        waveChart1.setVisibleXRangeMinimum(1);
    }



    /**
     * Mirrors showChartDataUp for the second chart, its marker text, its units label and the DOWN
     * data set labels. A change to either method usually needs the same change in the other.
     */
    public void showChartDataDown(float[] pointArray, float startX, float xStep,
                                  float transferTime, final boolean fftState) {

        final ArrayList<Entry> yValues = new ArrayList<>();
        final ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();

        yValues.clear();
        lineDataSets.clear();


        for (float point : pointArray) {
            startX = startX + xStep;
            yValues.add(new Entry((startX), point));
        }


        // Writes to the second marker text only, so each chart's crosshair reports on its own.
        IMarker marker = new IMarker() {
            @SuppressLint({"DefaultLocale", "SetTextI18n"})
            @Override
            public void refreshContent(Entry e, Highlight highlight) {

                float xValue = e.getX();
                float yValue = e.getY();

                if(!fftState){
                    textView_waveMarker2.setText("Marker Position: " + xValue + " uS, " + yValue);
                }

                if(fftState){
                    textView_waveMarker2.setText("Marker Position: " + xValue + " MHz, " + yValue);
                }
            }

            @Override
            public void draw(Canvas canvas, float posX, float posY) {
            }

            @Override
            public MPPointF getOffset() {
                return null;
            }

            @Override
            public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
                return null;
            }
        };

        if(fftState) {
            textView_x_units2.setText("Frequency (MHz)");
        }

        if(!fftState) {
            textView_x_units2.setText("Time (uS)");
        }


        waveChart2.setMarker(marker);
        waveChart2.setHighlightPerDragEnabled(true);

        XAxis xAxis = waveChart2.getXAxis();
        DefaultValueFormatter valueFormatter = new DefaultValueFormatter(3);
        float dpWidth = ((MainActivity) getActivity()).getDpWidth();

        if(dpWidth < 450.0f){
            xAxis.setTextSize(9);
        }

        else {
            xAxis.setTextSize(15);
        }

        xAxis.setValueFormatter(valueFormatter);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);

        // As on the first chart, the persistent axis is cleared of limit lines before the new TOF
        // line is added.
        xAxis.removeAllLimitLines();

        if(!fftState){
            LimitLine tofLineDown = new LimitLine(transferTime, "TOF " + transferTime);
            tofLineDown.setLineColor(Color.GREEN);
            tofLineDown.setTextSize(15f);
            tofLineDown.setLineWidth(3f);
            xAxis.addLimitLine(tofLineDown);
        }


        LineDataSet set2 = null;

        if(!fftState){
            set2 = new LineDataSet(yValues, "DOWN Waveform");
        }

        if(fftState){
            set2 = new LineDataSet(yValues, "DOWN FFT");
        }

        set2.setDrawCircles(dotsEnabled);
        set2.setColor(Color.BLUE);
        set2.setDrawValues(false);

        set2.setHighLightColor(Color.RED);
        set2.setHighlightLineWidth(2);

        set2.setLineWidth(1.5f);

        waveChart2.getDescription().setEnabled(false);
        Legend l = waveChart2.getLegend();
        if(dpWidth < 450.0f){
            l.setTextSize(12);
        }
        else {
            l.setTextSize(20);
        }

        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        waveChart2.setExtraOffsets(10,10,10,10);
        waveChart2.setDrawBorders(true);

        lineDataSets.add(set2);

        LineData data = new LineData(lineDataSets);
        waveChart2.setData(data);
        waveChart2.invalidate();
        waveChart2.setVisibleXRangeMinimum(1);
    }

    /**
     * Shows a centred toast with 30-size text. It does this by treating the toast's view as a
     * LinearLayout whose first child is the message TextView, so it depends on that default
     * layout.
     */
    private void myToast(String s) {
        Toast toast = Toast.makeText(getContext(), s, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        LinearLayout linearLayout = (LinearLayout) toast.getView();
        View child = linearLayout.getChildAt(0);
        TextView messageTextView = (TextView) child;
        messageTextView.setTextSize(30);
        toast.show();
    }

    public void hideKeyboard() {
        // requireNonNull throws if the fragment has no activity. With no focused view, nothing is
        // hidden.
        View view = Objects.requireNonNull(getActivity()).getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
