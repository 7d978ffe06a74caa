/*
 * Lets the user view and change a fluid setting: a spinner that picks plain liquids or an ethylene
 * glycol mixture, and a glycol percent typed into a text field. Get reads the stored values from
 * ConfigurationMethods, fills the controls and marks the settings as loaded; Save is refused until
 * then. Pressing Done on a changed percent copies it into glycolPercentVal and turns the text red
 * to flag an unsaved change. Save asks for confirmation, then sends the spinner position and
 * glycolPercentVal back through ConfigurationMethods and restores black text.
 */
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
import com.renmetro.sonoconfig.CustomViewPager;
import com.renmetro.sonoconfig.R;

import java.util.Locale;

public class ChildFluidFragment extends Fragment implements View.OnClickListener {

    private ConfigurationMethods configurationMethods = new ConfigurationMethods();

    private Button button_get_config;
    private Button button_save_config;

    private EditText editText_glycol_percent;

    /**
     * Last percent accepted by Done or loaded by Get. Save sends this value, not the field's text,
     * so a percent typed without pressing Done is not saved.
     */
    double glycolPercentVal = 0;
    private static ChildFluidFragment instance;

    CustomViewPager customViewPager;

    Spinner spinner_fluid_flowing;
    String[] fluidsFlowing = {"Liquids", "Ethylene Glycol Mixture"};
    ArrayAdapter<String> adapterFluidsFlowing;

    Spinner spinner_liquids;
    String[] liquids = {"Water"};
    ArrayAdapter<String> adapterLiquids;

    /**
     * Set only by a successful Get. While it is false, Save shows a toast instead of the dialog,
     * so settings are never written before they have been read.
     */
    boolean currentSettingsLoaded = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_child_fluid, container, false);

        instance = this;

        spinner_fluid_flowing = view.findViewById(R.id.spinnerFluidFlowing);
        spinner_liquids = view.findViewById(R.id.spinnerLiquid);

        adapterFluidsFlowing = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_checked, fluidsFlowing);

        adapterLiquids = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_checked, liquids);

        spinner_fluid_flowing.setAdapter(adapterFluidsFlowing);
        spinner_liquids.setAdapter(adapterLiquids);

        button_get_config = view.findViewById(R.id.buttonGetConfig);
        button_get_config.setOnClickListener(this);

        button_save_config = view.findViewById(R.id.buttonSaveConfig);
        button_save_config.setOnClickListener(this);

        editText_glycol_percent = view.findViewById(R.id.editTextGlycolPercent);

        spinner_fluid_flowing.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                // Only the Liquids choice leaves the liquid list usable, and choosing the glycol
                // mixture disables it. The list holds a single entry.
                if (position == 0){
                    //Liquids
                    spinner_liquids.setEnabled(true);
                }
                if (position == 1){
                    //Ethylene Glycol Mixture
                    spinner_liquids.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner_liquids.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        editText_glycol_percent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done key commits the percent. Returning false lets the editor's default
                // Done handling still run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(1);
                    editText_glycol_percent.clearFocus();
                }
                return false;
            }
        });

        return view;
    }

    /**
     * The value 1 selects the glycol percent, the only field handled here. Text that fails to
     * parse, such as an empty field, keeps the baseline and shows a toast. A parsed value equal to
     * the baseline changes nothing and keeps the text colour; for example, 12.5 typed over a
     * loaded 12.500 does not turn red.
     */
    private void checkValueChange(int i){

        if(i==1) {
            try {
                double d = Double.parseDouble(editText_glycol_percent.getText().toString());
                if (d != glycolPercentVal) {
                    glycolPercentVal = d;
                    editText_glycol_percent.setTextColor(Color.RED);
                }
            } catch(NumberFormatException nfe) {
                emptyField();
            }
        }
    }

    /**
     * Black means the field matches what was last saved. This is called after a confirmed save to
     * clear the red flag.
     */
    private void defaultTextColor(){
        editText_glycol_percent.setTextColor(Color.parseColor("#000000"));
    }

    private void emptyField(){
        myToast("Empty Number Field(s)");
    }

    /**
     * The baseline is reset before the field, so a later Done compares against the loaded percent.
     * Setting the spinner position also fires its selection listener, which enables or disables
     * the liquid list to match.
     */
    private void populateFluids() {
        double[] fluidSettings = configurationMethods.getFluidSettings();
        glycolPercentVal = fluidSettings[1];

        // fluidSettings[0] is the spinner position (0 Liquids, 1 Ethylene Glycol Mixture),
        // truncated from double to int; fluidSettings[1] is the glycol percent, shown with three
        // decimals and a decimal point whatever the locale, e.g. 12.5 as "12.500", since Done
        // parses it back.
        spinner_fluid_flowing.setSelection((int)fluidSettings[0]);
        editText_glycol_percent.setText(String.format(Locale.US, "%.3f",fluidSettings[1]));

    }

    /**
     * The spinner position is read at save time, while the percent comes from the baseline. For
     * example, Liquids selected with a loaded 12.5 sends position 0 and 12.5.
     */
    private void saveFluidSettings(){
        int fluid_flowing = spinner_fluid_flowing.getSelectedItemPosition();
        double ethylene_glycol_percent = glycolPercentVal;
        configurationMethods.saveFluidSettings(fluid_flowing, ethylene_glycol_percent);

    }

    /**
     * Shows a short toast centred on screen with its text enlarged to 30 sp. It reaches the text
     * by casting the toast's default view to a LinearLayout whose first child is the TextView.
     */
    private void myToast(String message){
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        LinearLayout toastContentView = (LinearLayout) toast.getView();
        TextView message_holder = (TextView) toastContentView.getChildAt(0);
        message_holder.setTextSize(30);
        toast.show();
    }

    /**
     * Hides the soft keyboard using the window token of the focused view, and does nothing when no
     * view has focus.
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

            case R.id.buttonGetConfig:
                // The controls are filled only when ConfigurationMethods reports its configuration
                // as loaded. Otherwise the fields keep their content and saving stays locked.
                if(configurationMethods.getConfigStatus()) {
                    populateFluids();
                    currentSettingsLoaded = true;
                } else {
                    myToast("Config Structures Not Loaded");
                }

                break;

            case R.id.buttonSaveConfig:
                if (currentSettingsLoaded) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle("Confirm");
                    builder.setMessage("Are you sure you want to save Fluid Settings?");

                    // YES writes the settings and then turns the text black, since the shown value
                    // is now the saved one. NO only closes the dialog.
                    builder.setPositiveButton("YES",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    saveFluidSettings();
                                    defaultTextColor();
                                    dialog.dismiss();
                                }
                            });

                    builder.setNegativeButton("NO",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else  {
                    myToast("Current Settings Not Loaded");
                }
                break;

        }
    }
}
