/*
 * Lets the user read and set the meter's clock through six number fields for hour, minute, second,
 * year, month and day. Get sends a date/time request through MainActivity with request type 102,
 * and populateTimeDate takes the JSON reply, filling the fields and their int baselines. Each
 * field is checked when Done is pressed or focus leaves it: a value over the field's limit puts
 * the baseline back, while a changed value within the limit replaces the baseline and turns the
 * text red. Save Time and Save Date send the baselines as four-value Modbus register writes and
 * restore black text. Both are refused until a reply has arrived after Get.
 */
package com.renmetro.sonoconfig.child_fragments;

import android.content.Context;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renmetro.sonoconfig.ConfigurationMethods;
import com.renmetro.sonoconfig.CustomViewPager;
import com.renmetro.sonoconfig.MainActivity;
import com.renmetro.sonoconfig.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildTimeDateFragment extends Fragment implements View.OnClickListener {

    /**
     * Baselines hold the last value loaded from the device or accepted from a field. The save
     * methods send these values, not the field text, so an edit counts only after Done or a focus
     * loss has accepted it.
     */
    private int dateYearVal = 0;
    private int dateMonthVal = 0;
    private int dateDayVal = 0;

    private EditText editText_time_hour;
    private int timeHourVal = 0;

    private EditText editText_time_minute;
    private int timeMinuteVal = 0;

    private EditText editText_time_second;
    private int timeSecondVal = 0;

    private EditText editText_date_year;
    private EditText editText_date_month;
    private EditText editText_date_day;

    private ConfigurationMethods configurationMethods;

    CustomViewPager customViewPager;

    private static ChildTimeDateFragment instance;

    /**
     * currentSettingsLoaded gates both save buttons. timeRequested records that Get was pressed,
     * and populateTimeDate copies it into currentSettingsLoaded, so a reply that arrives before
     * any Get leaves saving locked.
     */
    private boolean currentSettingsLoaded = false;
    private boolean timeRequested = false;


    public ChildTimeDateFragment(){
        configurationMethods = new ConfigurationMethods();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_child_time_date, container, false);

        instance = this;

        Button button_get_config = view.findViewById(R.id.buttonGetSettings);
        button_get_config.setOnClickListener(this);

        editText_time_hour = view.findViewById(R.id.editTextTimeHours);
        editText_time_minute = view.findViewById(R.id.editTextTimeMinutes);
        editText_time_second = view.findViewById(R.id.editTextTimeSeconds);

        editText_date_year = view.findViewById(R.id.editTextDateYear);
        editText_date_month = view.findViewById(R.id.editTextDateMonth);
        editText_date_day = view.findViewById(R.id.editTextDateDay);

        Button button_save_time = view.findViewById(R.id.buttonSaveTime);
        button_save_time.setOnClickListener(this);

        Button button_save_date = view.findViewById(R.id.buttonSaveDate);
        button_save_date.setOnClickListener(this);

        // Done checks the hour and then drops focus. Dropping focus fires the focus listener
        // below, which runs the same check again; for a value the first run already stored, that
        // second run changes nothing.
        editText_time_hour.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(1);
                    editText_time_hour.clearFocus();
                }
                return false;
            }
        });

        editText_time_minute.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(2);
                    editText_time_minute.clearFocus();
                }
                return false;
            }
        });

        editText_time_second.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(3);
                    editText_time_second.clearFocus();
                }
                return false;
            }
        });

        editText_date_year.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(4);
                    editText_date_year.clearFocus();
                }
                return false;
            }
        });

        editText_date_month.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(5);
                    editText_date_month.clearFocus();
                }
                return false;
            }
        });

        editText_date_day.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(6);
                    editText_date_day.clearFocus();
                }
                return false;
            }
        });

        // Leaving a field without Done, for example by tapping another field, still runs its
        // check, so moving from field to field validates each one as it is left.
        editText_time_hour.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkValueChange(1);
                }
            }
        });

        editText_time_minute.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkValueChange(2);
                }
            }
        });

        editText_time_second.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkValueChange(3);
                }
            }
        });

        editText_date_year.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkValueChange(4);
                }
            }
        });

        editText_date_month.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkValueChange(5);
                }
            }
        });

        editText_date_day.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkValueChange(6);
                }
            }
        });




        return view;
    }

    /**
     * Black marks a field that matches its baseline as loaded or saved. This runs after a load and
     * after each save, and it resets all six fields, date and time alike.
     */
    private void defaultTextColor(){
        editText_date_year.setTextColor(Color.parseColor("#000000"));
        editText_date_month.setTextColor(Color.parseColor("#000000"));
        editText_date_day.setTextColor(Color.parseColor("#000000"));

        editText_time_hour.setTextColor(Color.parseColor("#000000"));
        editText_time_minute.setTextColor(Color.parseColor("#000000"));
        editText_time_second.setTextColor(Color.parseColor("#000000"));
    }


    /**
     * Sends the same request as Get but leaves timeRequested untouched, so its reply unlocks
     * saving only if Get was pressed earlier.
     */
    public void remotePopulateTimeDate() {
        //Set Request Type before sending the date/time request
        ((MainActivity) getActivity()).setRequestType(102);
        ((MainActivity) getActivity()).modbusRequestSpecial(1, 65, 40003, 0, null);
    }

    /**
     * Expects an object "Current Date and Time" whose "date" is year/month/day and whose "time" is
     * hour:minute:second. Each part is parsed into its baseline, but the field gets the text as
     * sent. For example, a minute sent as 05 shows as 05 while timeMinuteVal holds 5.
     */
    public void populateTimeDate(byte[] payload){
        String date = "";
        String time = "";
        try {
            JSONObject obj = new JSONObject(new String(payload));

            JSONObject currentDateTime = obj.getJSONObject("Current Date and Time");

            date = currentDateTime.getString("date");
            time = currentDateTime.getString("time");

        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
            // Without a date and time there is nothing to show; the fields keep what they had.
            return;
        }

        String[] date_strings = date.split("/");
        String[] time_strings = time.split(":");

        dateYearVal = Integer.parseInt(date_strings[0]);
        dateMonthVal = Integer.parseInt(date_strings[1]);
        dateDayVal = Integer.parseInt(date_strings[2]);

        timeHourVal = Integer.parseInt(time_strings[0]);
        timeMinuteVal = Integer.parseInt(time_strings[1]);
        timeSecondVal = Integer.parseInt(time_strings[2]);

        editText_date_year.setText(date_strings[0]);
        editText_date_month.setText(date_strings[1]);
        editText_date_day.setText(date_strings[2]);

        editText_time_hour.setText(time_strings[0]);
        editText_time_minute.setText(time_strings[1]);
        editText_time_second.setText(time_strings[2]);

        // The fields now equal the baselines just parsed, so no field should stay marked red.
        defaultTextColor();
        // The baselines now hold the meter's clock; saving opens once Get has asked for it.
        currentSettingsLoaded = timeRequested;
    }

    /**
     * Register order is minute, second, a zero, then hour. For example, 14:05:09 goes out as {5,
     * 9, 0, 14}.
     */
    private void saveTime(){
        int[] holding = new int[4];

        holding[0] = timeMinuteVal;
        holding[1] = timeSecondVal;
        holding[2] = 0;
        holding[3] = timeHourVal;

        //Modbus Write Request
        ((MainActivity) getActivity()).modbusRegisterWrite(1, 16, 3508, 2, 4, holding);

        defaultTextColor();

    }

    /**
     * Register order is month, day, a zero, then the year less 2000. For example, a year field of
     * 2030 sends 30 in the last slot.
     */
    private void saveDate() {
        int[] holding = new int[4];

        holding[0] = dateMonthVal;
        holding[1] = dateDayVal;
        holding[2] = 0;
        holding[3] = dateYearVal-2000;

        //Modbus Write Request
        ((MainActivity) getActivity()).modbusRegisterWrite(1, 16, 3510, 2, 4, holding);

        defaultTextColor();
    }

    private void emptyField(){
        myToast("Empty Number Field(s)");
    }

    /**
     * The argument picks the field: 1 hour, 2 minute, 3 second, 4 year, 5 month, 6 day. Only an
     * upper limit is tested (23, 59, 59, 12 and 31, with none for the year). A larger value puts
     * the baseline back into the field without a red mark; for example, 75 typed over a minute of
     * 5 shows 5 again. A value within the limit that differs from the baseline replaces it and
     * turns the field red. Unparsable text, such as an empty field, keeps the baseline and shows a
     * toast.
     */
    private void checkValueChange(int i){

        switch(i) {
            case 1:
                try {
                    int d = Integer.parseInt(editText_time_hour.getText().toString());

                    if (d > 23) {
                        editText_time_hour.setText(Integer.toString(timeHourVal));
                    } else {
                        if (d != timeHourVal) {
                            timeHourVal = d;
                            editText_time_hour.setTextColor(Color.RED);
                        }
                    }
                } catch(NumberFormatException nfe) {
                    emptyField();
                }
                break;
            case 2:
                try {
                    int d = Integer.parseInt(editText_time_minute.getText().toString());

                    if (d > 59) {
                        editText_time_minute.setText(Integer.toString(timeMinuteVal));
                    } else {
                        if (d != timeMinuteVal) {
                            timeMinuteVal = d;
                            editText_time_minute.setTextColor(Color.RED);
                        }
                    }
                } catch(NumberFormatException nfe) {
                    emptyField();
                }
                break;
            case 3:
                try {
                    int d = Integer.parseInt(editText_time_second.getText().toString());

                    if (d > 59) {
                        editText_time_second.setText(Integer.toString(timeSecondVal));
                    } else {
                        if (d != timeSecondVal) {
                            timeSecondVal = d;
                            editText_time_second.setTextColor(Color.RED);
                        }
                    }
                } catch(NumberFormatException nfe) {
                    emptyField();
                }
                break;
            case 4:
                try {
                    int d = Integer.parseInt(editText_date_year.getText().toString());

                    if (d != dateYearVal) {
                        dateYearVal = d;
                        editText_date_year.setTextColor(Color.RED);
                    }
                } catch(NumberFormatException nfe) {
                    emptyField();
                }
                break;
            case 5:
                try {
                    int d = Integer.parseInt(editText_date_month.getText().toString());

                    if (d > 12) {
                        editText_date_month.setText(Integer.toString(dateMonthVal));
                    } else {
                        if (d != dateMonthVal) {
                            dateMonthVal = d;
                            editText_date_month.setTextColor(Color.RED);
                        }
                    }
                } catch(NumberFormatException nfe) {
                    emptyField();
                }
                break;

            case 6:
                try {
                    int d = Integer.parseInt(editText_date_day.getText().toString());

                    if (d > 31) {
                        editText_date_day.setText(Integer.toString(dateDayVal));
                    } else {
                        if (d != dateDayVal) {
                            dateDayVal = d;
                            editText_date_day.setTextColor(Color.RED);
                        }
                    }
                } catch(NumberFormatException nfe) {
                    emptyField();
                }
                break;

        }
    }

    /**
     * Shows a short toast centred on screen with its text enlarged to 30 sp. It reaches the text
     * through the toast's default view, cast to a LinearLayout whose first child is the TextView.
     */
    private void myToast(String message){
        Toast toast;
        toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        LinearLayout toastContentView = (LinearLayout) toast.getView();
        TextView message_holder = (TextView) toastContentView.getChildAt(0);
        message_holder.setTextSize(30);
        toast.show();
    }
    /**
     * Hides the soft keyboard for the focused view, and does nothing when no view has focus.
     */
    public void hideKeyboard() {
        View view = getActivity().getCurrentFocus();

        if ( view != null ) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSaveTime:
                // Both saves send the baselines as they stand, so a field edited but not yet
                // accepted by Done or a focus loss goes out with its older value.
                if (currentSettingsLoaded) {
                    saveTime();
                } else {
                    myToast("Current Settings Not Loaded");
                }
                break;

            case R.id.buttonSaveDate:
                if (currentSettingsLoaded) {
                    saveDate();
                } else{
                    myToast("Current Settings Not Loaded");
                }
                break;

            // Get does not fill the fields itself. It only sends the request, and the fields
            // change when populateTimeDate is given the reply.
            case R.id.buttonGetSettings:
                //Set Request Type before sending the date/time request
                ((MainActivity) getActivity()).setRequestType(102);
                ((MainActivity) getActivity()).modbusRequestSpecial(1, 65, 40003, 0, null);

                // Saving is enabled once the reply fills the fields (populateTimeDate), not when
                // the request goes out, so no unloaded baseline is ever sent.
                timeRequested = true;
                break;
        }
    }

}
