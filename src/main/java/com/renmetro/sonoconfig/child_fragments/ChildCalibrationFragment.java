/*
 * Drives the calibration page: it gathers pipe geometry, liner, transducer, traverse, temperature
 * and sound-source settings, loads them from and saves them through a ConfigurationMethods object,
 * and sends zero-calibration and spacing requests through the hosting MainActivity. Each text
 * field feeds a cached numeric field through checkValueChange, which turns the field red when its
 * value changes; the red is cleared again by a load or a save. calculateDims keeps outer diameter,
 * inner diameter and wall consistent by deriving whichever one is blank from the other two. In
 * standard-pipe mode, getPipeData looks up outer diameter and wall in a string-keyed table built
 * by loadSchedules and then runs that same derivation. The save button refuses to act until the
 * current settings have been loaded once.
 */
package com.renmetro.sonoconfig.child_fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renmetro.sonoconfig.ConfigurationMethods;
import com.renmetro.sonoconfig.MainActivity;
import com.renmetro.sonoconfig.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One onClick handles all seven buttons registered in onCreateView, dispatching on the view id;
 * editor, focus and spinner events go to anonymous listeners instead.
 */
public class ChildCalibrationFragment extends Fragment implements View.OnClickListener {
    private View fragmentView;
    /**
     * Overwritten with this fragment on every onCreateView, so it refers to the most recently
     * inflated instance; nothing in this class clears it.
     */
    private static ChildCalibrationFragment instance;

    private Spinner spinner_transducer, spinner_traverse, spinner_pipe_units, spinner_type,
            spinner_ansi_size, spinner_ansi_schedule, spinner_dn_size, spinner_pipe_material,
            spinner_liner_material, spinner_copper_size, spinner_copper_standard, spinner_sound_source;
    private EditText editText_pipe_od, editText_pipe_id, editText_pipe_wall, editText_operating_temp_1,
            editText_operating_temp_2, editText_liner_thickness, editText_liner_sos, editText_spacing_temp;
    private TextView textView_pipe_dim_1, textView_pipe_dim_2, textView_pipe_dim_3,
            textView_operating_temp1_unit, textView_operating_temp2_unit, textView_setup_temp_units,
            textView_zero_cal_value, textView_spacing_inches, textView_spacing_mm;
    private Button button_pipe_calc, button_get_schedule, button_save_settings,
            button_get_settings, button_calc_zero, button_reset_zero, button_get_spacing;
    private ArrayAdapter<String> adapterPipeUnit, adapterPipeMaterial, adapterLinerMaterial, adapterTransducerType,
            adapterTraverses, adapterAnsiDn, adapterDnSelection, adapterAnsiSize, adapterSchedules,
            adapterCopperPipe, adapterCopperTube, adapterTubeWalls, adapterPipeWalls, adapterNone,
            adapterSoundSource, adapterSetupTempUnits;
    private RadioButton radio_manual_pipe_selection, radio_standard_pipe_selection;
    private ProgressBar progressBar_zero_cal;
    /**
     * The spacing temperature is a primitive, so it always holds a number, 0.0 until loaded or
     * typed. The two operating temperatures are boxed so that null can stand for "no value":
     * checkValueChange stores null for a blank field, and populateCalibration can load null from
     * ConfigurationMethods.
     */
    private double spacingTempVal; private Double opTempVal1; private Double opTempVal2;
    /**
     * currentUnits comes from ConfigurationMethods in populateCalibration; the first element of
     * entry 4 picks the temperature label. origColor is the default text colour, captured at the
     * end of onCreateView and restored by defaultTextColor.
     */
    private List<int[]> currentUnits; private ColorStateList origColor;
    /**
     * Cached numbers behind the pipe and liner text fields. saveCalibrationSettings writes these
     * caches, not the text, so typed text is saved only once checkValueChange or calculateDims has
     * copied it here. tolerance is the slack, in whatever units the dimensions are in, allowed
     * when calculateDims compares half of OD minus ID against an entered wall.
     */
    private double pipeOD = 0, pipeID = 0, pipeWall = 0, linerThickness = 0, linerSOS = 0, tolerance = 0.001;
    /**
     * Position 0 is inches and position 1 is mm; the units listener and getPipeData both depend on
     * this order.
     */
    private String[] pipeUnits = {"inches", "mm"};
    /**
     * The selected position, not the text, is saved as calibrationSettings[0]. The same holds for
     * the liner, transducer, traverse, sound-source and units arrays, so reordering or inserting
     * an entry changes what every stored index means.
     */
    private String[] pipeMaterials = {"Carbon Steel", "Stainless 302", "Stainless 303", "Stainless 304",
            "Stainless 304L", "Stainless 316", "Copper", "Annealed Copper", "Rolled Copper", "Naval Brass",
            "Iron", "Ductile Iron", "Cast Iron", "Nylon", "Nylon 6-6", "Polyethylene HD", "Polyethylene LD",
            "Polypropylene", "PVC/CPVC", "Acrylic", "Cement-Asbestos", "Other"};
    /**
     * Position 0, "None", disables the liner thickness and liner SOS fields in the liner spinner
     * listener; any other position enables them.
     */
    private String[] linerMaterials = {"None", "Acrylic", "Concrete", "Rubber",
            "Teflon", "Coal Tar", "Other"};
    private String[] transducerTypes = { "VOR050 0.5 MHz", "VOR100 1.0 MHz", "VOR200 2.0 MHz" };
    private String[] traverses = { "1 (Z)", "2 (V)", "4 (W)" };
    /**
     * In the sound-source listener, position 0 enables the spacing temperature field, and
     * positions 1 and 2 disable it.
     */
    private String[] sound_source = { "Spacing Temp", "Fluid Temp 1", "TOF Calc" };
    /**
     * getPipeData compares the selected text with these exact strings, while the type listener
     * switches on their positions, so both the wording and the order must stay in step with that
     * code.
     */
    private String[] ansi_dn = {"ANSI", "DN", "Copper Tube", "Copper/Brass Pipe"};
    /**
     * Each label is appended to an ANSI size label to form a pipeMap key. For example, "2 in" with
     * "40" looks up "2 in40". A pair that loadSchedules never put gives the "Invalid Combination"
     * toast.
     */
    private String[] schedule_selection = { "10", "10S", "20", "30", "40", "40S", "60", "80", "80S",
                                            "100", "120", "140", "160", "STD", "XS", "XXS" };
    /**
     * Each label is prefixed with "DN" to form a key, so "50" looks up "DN50".
     */
    private String[] dn_selection = { "15", "20", "25", "32", "40", "50", "65", "80", "100", "125", "150",
                                    "200", "250", "300", "350", "400", "450", "500", "600" };
    private String[] ansi_sizes = { "0.5 in", "0.75 in", "1 in", "1.25 in", "1.5 in", "2 in", "2.5 in",
                                    "3 in",  "3.5 in", "4 in", "5 in", "6 in", "8 in", "10 in",
                                    "12 in", "14 in", "16 in", "18 in", "20 in", "22 in", "24 in",
                                    "26 in", "28 in", "30 in", "32 in", "34 in", "36 in" };
    /**
     * Shown while the type is "Copper Tube" and paired with copper_tubing_walls; the key is the
     * size label followed by the wall label, for example "1 inL".
     */
    private String[] copper_tube_sizes = {"0.25 in", "0.375 in", "0.5 in", "0.625 in", "0.75 in", "1 in",
                                          "1.25 in", "1.5 in", "2 in", "2.5 in", "3 in", "3.5 in", "4 in",
                                          "5 in", "6 in"};
    /**
     * Shown while the type is "Copper/Brass Pipe" and paired with copper_pipe_walls, for example
     * "2 inSPS". The type listener swaps between this list and the tube list.
     */
    private String[] copper_pipe_sizes = {"0.25 in", "0.375 in", "0.5 in", "0.75 in", "1 in", "1.25 in",
                                          "1.5 in", "2 in", "2.5 in", "3 in", "4 in"};
    private String[] copper_tubing_walls = {"K", "L", "M"};
    private String[] copper_pipe_walls = {"SPS", "Extra Strong", "Type TP"};
    private String[] none = {"N/A"};
    /**
     * Indexed by currentUnits.get(4)[0] in populateCalibration, so that value must fall between 0
     * and 3.
     */
    private String[] temperatureUnits = { "°F", "°C", "KELVIN", "°R"};
    /**
     * Every value put here is a PipeDimensions, and getPipeData casts on read. A key that was
     * never put returns null, and each branch of getPipeData checks for that.
     */
    private Map<String, Object> pipeMap = new HashMap<String, Object>();
    /**
     * Set to true only after a successful load in onClick and never set back to false in this
     * class. It gates the save button.
     */
    boolean currentSettingsLoaded = false;
    private ConfigurationMethods configurationMethods = new ConfigurationMethods();
    /**
     * Passed to MainActivity.setRequestType just before the spacing request is sent.
     */
    public static final int REQUEST_SPACING_INFO = 5;

    /**
     * Inflates the layout, binds each view, attaches adapters and listeners, fills the pipe table
     * and records the default text colour. It reads nothing from ConfigurationMethods, so the
     * fields hold no device values until populateCalibration runs from the settings button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_child_calibration, container, false);
        instance = this;
        textView_pipe_dim_1 = fragmentView.findViewById(R.id.textViewPipe1);
        textView_pipe_dim_2 = fragmentView.findViewById(R.id.textViewPipe2);
        textView_pipe_dim_3 = fragmentView.findViewById(R.id.textViewPipe3);
        textView_spacing_inches = fragmentView.findViewById(R.id.textViewSpacingInches);
        textView_spacing_mm = fragmentView.findViewById(R.id.textViewSpacingmm);
        textView_zero_cal_value = fragmentView.findViewById(R.id.textViewZeroCalValue);
        textView_operating_temp1_unit = fragmentView.findViewById(R.id.textViewOpTempUnit1);
        textView_operating_temp2_unit = fragmentView.findViewById(R.id.textViewOpTempUnit2);
        textView_setup_temp_units = fragmentView.findViewById(R.id.textViewSetupTempUnits);

        editText_pipe_od = fragmentView.findViewById(R.id.editTextPipeOD);
        editText_pipe_id = fragmentView.findViewById(R.id.editTextPipeID);
        editText_pipe_wall = fragmentView.findViewById(R.id.editTextPipeWall);

        editText_operating_temp_1 = fragmentView.findViewById(R.id.editTextOperatingTemp1);
        editText_operating_temp_2 = fragmentView.findViewById(R.id.editTextOperatingTemp2);
        editText_spacing_temp = fragmentView.findViewById(R.id.editTextSetupTemp);
        editText_liner_thickness = fragmentView.findViewById(R.id.editTextLinerThickness);
        editText_liner_sos = fragmentView.findViewById(R.id.editTextLinerSOS);

        button_pipe_calc = fragmentView.findViewById(R.id.buttonPipeCalculate); button_pipe_calc.setOnClickListener(this);
        button_get_schedule = fragmentView.findViewById(R.id.buttonGetSchedule); button_get_schedule.setOnClickListener(this);
        button_get_spacing = fragmentView.findViewById(R.id.buttonGetSpacing); button_get_spacing.setOnClickListener(this);
        button_get_settings = fragmentView.findViewById(R.id.buttonCalibrationSeeCurrentSettings); button_get_settings.setOnClickListener(this);
        button_save_settings = fragmentView.findViewById(R.id.buttonCalibrationSaveNewSettings); button_save_settings.setOnClickListener(this);
        button_reset_zero = fragmentView.findViewById(R.id.buttonResetZero); button_reset_zero.setOnClickListener(this);
        button_calc_zero = fragmentView.findViewById(R.id.buttonCalcZero); button_calc_zero.setOnClickListener(this);

        radio_manual_pipe_selection = fragmentView.findViewById(R.id.radioButtonManualPipe);
        radio_standard_pipe_selection = fragmentView.findViewById(R.id.radioButtonStandardPipe);

        progressBar_zero_cal = (ProgressBar) fragmentView.findViewById(R.id.progressBarZeroCal);

        spinner_pipe_material = fragmentView.findViewById(R.id.spinnerPipeMaterial);
        spinner_liner_material = fragmentView.findViewById(R.id.spinnerLinerMaterial);

        spinner_pipe_units = fragmentView.findViewById(R.id.spinnerPipeUnits);
        spinner_transducer = fragmentView.findViewById(R.id.spinnerTransducer);
        spinner_traverse = fragmentView.findViewById(R.id.spinnerTraverses);

        spinner_type = fragmentView.findViewById(R.id.spinnerType);
        spinner_dn_size = fragmentView.findViewById(R.id.spinnerDnSelect);
        spinner_ansi_size = fragmentView.findViewById(R.id.spinnerAnsiSize);
        spinner_ansi_schedule = fragmentView.findViewById(R.id.spinnerAnsiSchedule);
        spinner_copper_size = fragmentView.findViewById(R.id.spinnerCopperSize);
        spinner_copper_standard = fragmentView.findViewById(R.id.spinnerCopperStandard);
        spinner_sound_source = fragmentView.findViewById(R.id.spinnerSoundSource);

        // Every adapter uses the platform's checked list item layout. Building them with
        // getActivity means onCreateView assumes the fragment is attached to an activity.
        adapterPipeUnit = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, pipeUnits);
        adapterPipeMaterial = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, pipeMaterials);
        adapterLinerMaterial = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, linerMaterials);
        adapterTransducerType = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, transducerTypes);
        adapterTraverses = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, traverses);
        adapterAnsiDn = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, ansi_dn);
        adapterDnSelection = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, dn_selection);
        adapterAnsiSize = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, ansi_sizes);
        adapterSchedules = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, schedule_selection);
        adapterCopperPipe = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, copper_pipe_sizes);
        adapterCopperTube = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, copper_tube_sizes);
        adapterTubeWalls = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, copper_tubing_walls);
        adapterPipeWalls = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, copper_pipe_walls);
        adapterNone = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, none);
        adapterSoundSource = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, sound_source);
        adapterSetupTempUnits = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, temperatureUnits);

        spinner_pipe_material.setAdapter(adapterPipeMaterial);
        spinner_liner_material.setAdapter(adapterLinerMaterial);
        spinner_pipe_units.setAdapter(adapterPipeUnit);
        spinner_transducer.setAdapter(adapterTransducerType);
        spinner_traverse.setAdapter(adapterTraverses);
        spinner_type.setAdapter(adapterAnsiDn);
        spinner_dn_size.setAdapter(adapterDnSelection);
        spinner_ansi_size.setAdapter(adapterAnsiSize);
        spinner_ansi_schedule.setAdapter(adapterSchedules);
        // The copper spinners start with the tube lists. The type listener later swaps both
        // adapters whenever the copper type changes, so the sizes and walls always come from the
        // same family.
        spinner_copper_size.setAdapter(adapterCopperTube);
        spinner_copper_standard.setAdapter(adapterTubeWalls);
        spinner_sound_source.setAdapter(adapterSoundSource);

        // Fields are numbered 1 to 8 for checkValueChange: pipe ID 1, OD 2, wall 3, operating
        // temperatures 4 and 5, spacing temperature 6, liner thickness 7, liner SOS 8. Returning
        // false leaves the Done action to its default handling. clearFocus then fires the matching
        // focus listener below, which calls checkValueChange a second time; with valid text the
        // cache already matches, so that call changes nothing.
        editText_pipe_id.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(1);
                    editText_pipe_id.clearFocus();
                }
                return false;
            }
        });

        editText_pipe_od.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(2);
                    editText_pipe_od.clearFocus();
                }
                return false;
            }
        });

        editText_pipe_wall.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(3);
                    editText_pipe_wall.clearFocus();
                }
                return false;
            }
        });

        editText_operating_temp_1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(4);
                    editText_operating_temp_1.clearFocus();
                }
                return false;
            }
        });

        editText_operating_temp_2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(5);
                    editText_operating_temp_2.clearFocus();
                }
                return false;
            }
        });

        editText_spacing_temp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(6);
                    editText_spacing_temp.clearFocus();
                }
                return false;
            }
        });

        editText_liner_thickness.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(7);
                    editText_liner_thickness.clearFocus();
                }
                return false;
            }
        });

        editText_liner_sos.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkValueChange(8);
                    editText_liner_sos.clearFocus();
                }
                return false;
            }
        });

        // Losing focus commits a field the same way Done does, so a value that was typed and then
        // tapped away from still reaches the cache and turns red.
        editText_pipe_id.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { checkValueChange(1); }
            }
        });

        editText_pipe_od.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { checkValueChange(2); }
            }
        });

        editText_pipe_wall.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { checkValueChange(3); }
            }
        });

        editText_operating_temp_1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { checkValueChange(4); }
            }
        });

        editText_operating_temp_2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { checkValueChange(5); }
            }
        });

        editText_spacing_temp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { checkValueChange(6); }
            }
        });

        editText_liner_thickness.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { checkValueChange(7); }
            }
        });

        editText_liner_sos.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { checkValueChange(8); }
            }
        });

        // Only the three dimension labels change here. Switching between inches and mm converts no
        // numbers, so values already entered keep their digits under the new label.
        spinner_pipe_units.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long lPosition) {
                switch(index){
                    case 0:
                        textView_pipe_dim_1.setText("inches");
                        textView_pipe_dim_2.setText("inches");
                        textView_pipe_dim_3.setText("inches");
                        break;
                    case 1:
                        textView_pipe_dim_1.setText("mm");
                        textView_pipe_dim_2.setText("mm");
                        textView_pipe_dim_3.setText("mm");
                        break;
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Enables only the spinners that belong to the chosen family: ANSI uses size and schedule,
        // DN uses its size list, and the two copper families use copper size and wall. For the
        // copper cases, both copper adapters are replaced as well.
        spinner_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long lPosition) {
                switch(index){
                    case 0:
                        spinner_dn_size.setEnabled(false);
                        spinner_ansi_size.setEnabled(true);
                        spinner_ansi_schedule.setEnabled(true);
                        spinner_copper_size.setEnabled(false);
                        spinner_copper_standard.setEnabled(false);
                        break;
                    case 1:
                        spinner_dn_size.setEnabled(true);
                        spinner_ansi_size.setEnabled(false);
                        spinner_ansi_schedule.setEnabled(false);
                        spinner_copper_size.setEnabled(false);
                        spinner_copper_standard.setEnabled(false);
                        break;
                    case 2: // Copper Tube
                        spinner_dn_size.setEnabled(false);
                        spinner_ansi_size.setEnabled(false);
                        spinner_ansi_schedule.setEnabled(false);
                        spinner_copper_size.setEnabled(true);
                        spinner_copper_standard.setEnabled(true);
                        spinner_copper_size.setAdapter(adapterCopperTube);
                        spinner_copper_standard.setAdapter(adapterTubeWalls);
                        break;
                    case 3: // Copper Pipe
                        spinner_dn_size.setEnabled(false);
                        spinner_ansi_size.setEnabled(false);
                        spinner_ansi_schedule.setEnabled(false);
                        spinner_copper_size.setEnabled(true);
                        spinner_copper_standard.setEnabled(true);
                        spinner_copper_size.setAdapter(adapterCopperPipe);
                        spinner_copper_standard.setAdapter(adapterPipeWalls);
                        break;
                }
                // In manual mode, changing the type only toggles spinners. In standard mode, the
                // lookup reruns at once with the new family.
                if(radio_standard_pipe_selection.isChecked()) {
                    getPipeData();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });


        // Each size, schedule, copper or DN spinner listener reruns the lookup, but only in
        // standard mode, so moving spinners in manual mode leaves typed dimensions untouched.
        spinner_ansi_size.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(radio_standard_pipe_selection.isChecked()) {
                    getPipeData();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        spinner_ansi_schedule.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(radio_standard_pipe_selection.isChecked()) {
                    getPipeData();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        spinner_copper_size.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(radio_standard_pipe_selection.isChecked()) {
                    getPipeData();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        spinner_copper_standard.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(radio_standard_pipe_selection.isChecked()) {
                    getPipeData();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });


        spinner_dn_size.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(radio_standard_pipe_selection.isChecked()) {
                    getPipeData();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Only the "Spacing Temp" source, position 0, lets the spacing temperature be typed. The
        // default branch also enables the field for any position outside the three listed.
        spinner_sound_source.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch(position){
                    case 0:
                        editText_spacing_temp.setEnabled(true);
                        break;
                    case 1:
                        editText_spacing_temp.setEnabled(false);
                        break;
                    case 2:
                        editText_spacing_temp.setEnabled(false);
                        break;
                    default:
                        editText_spacing_temp.setEnabled(true);
                        break;
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        // With "None" selected, the liner fields are disabled but keep their text and cached
        // values, which saveCalibrationSettings still writes.
        spinner_liner_material.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0){
                    editText_liner_thickness.setEnabled(false);
                    editText_liner_sos.setEnabled(false);
                }else{
                    editText_liner_thickness.setEnabled(true);
                    editText_liner_sos.setEnabled(true);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The table is filled before the view is returned, so lookups from the first spinner
        // selection events find it complete.
        loadSchedules();

        // All eight editable fields are reset to this one colour, taken from the spacing
        // temperature field.
        origColor = editText_spacing_temp.getTextColors();

        return fragmentView;

    }

    /**
     * Clears the red marks set by checkValueChange. It runs after a load and after a save, so a
     * red field means its value changed since the last of those.
     */
    private void defaultTextColor(){
        editText_pipe_id.setTextColor(origColor);
        editText_pipe_od.setTextColor(origColor);
        editText_pipe_wall.setTextColor(origColor);

        editText_operating_temp_1.setTextColor(origColor);
        editText_operating_temp_2.setTextColor(origColor);

        editText_spacing_temp.setTextColor(origColor);
        editText_liner_thickness.setTextColor(origColor);
        editText_liner_sos.setTextColor(origColor);
    }

    /**
     * Parses the numbered field and compares the result with its cache; on a difference it stores
     * the new value and turns the text red. For example, with pipeID at 2.067, typing 2.07 stores
     * 2.07 and marks the field, while retyping 2.067 leaves both untouched. Blank or non-numeric
     * text throws NumberFormatException, which each case handles in its own way.
     */
    private void checkValueChange(int field) {
        switch (field) {
            case 1:
                try {
                    double tempID = Double.parseDouble(editText_pipe_id.getText().toString());
                    if(tempID != pipeID){
                        pipeID = tempID;
                        editText_pipe_id.setTextColor(Color.RED);
                    }
                }catch(NumberFormatException e){
                    // The ID, OD and wall cases keep their previous cached value and leave the
                    // field as typed; only the toast reports the problem.
                    emptyField();
                }
                break;
                case 2:
                try {
                    double tempOD = Double.parseDouble(editText_pipe_od.getText().toString());
                    if(tempOD != pipeOD){
                        pipeOD = tempOD;
                        editText_pipe_od.setTextColor(Color.RED);
                    }
                }catch(NumberFormatException e){
                    emptyField();
                }
                break;
            case 3:
                try {
                    double tempWall = Double.parseDouble(editText_pipe_wall.getText().toString());
                    if(tempWall != pipeWall){
                        pipeWall = tempWall;
                        editText_pipe_wall.setTextColor(Color.RED);
                    }
                }catch(NumberFormatException e){
                    emptyField();
                }
                break;
            case 4:
                try {
                    Double opTemp1 = Double.parseDouble(editText_operating_temp_1.getText().toString());
                    // equals against a null cache returns false, so the first number entered after
                    // a blank always counts as a change.
                    if (!opTemp1.equals(opTempVal1)) {
                        opTempVal1 = opTemp1;
                        editText_operating_temp_1.setTextColor(Color.RED);
                    }
                }catch(NumberFormatException e){
                    // A blank operating temperature becomes null silently, with no toast and no
                    // colour change, so a cleared field is later saved as null.
                    opTempVal1 = null;
                }
                break;
            case 5:
                try {
                    Double opTemp2 = Double.parseDouble(editText_operating_temp_2.getText().toString());
                    if (!opTemp2.equals(opTempVal2)) {
                        opTempVal2 = opTemp2;
                        editText_operating_temp_2.setTextColor(Color.RED);
                    }
                }catch(NumberFormatException e){
                    opTempVal2 = null;
                }
                break;
            case 6:
                try {
                    double spacingTemp = Double.parseDouble(editText_spacing_temp.getText().toString());
                    if (spacingTemp != spacingTempVal) {
                        spacingTempVal = spacingTemp;
                        editText_spacing_temp.setTextColor(Color.RED);
                    }
                }catch(NumberFormatException e){
                    // The field is restored to the last good value with one decimal. For example,
                    // with spacingTempVal at 68.0, deleting the text puts "68.0" back and then
                    // shows the toast.
                    editText_spacing_temp.setText(String.format(Locale.US, "%.1f", spacingTempVal));
                    emptyField();
                }
                break;
            case 7:
                try {
                    double lineThick = Double.parseDouble(editText_liner_thickness.getText().toString());
                    if (lineThick != linerThickness) {
                        linerThickness = lineThick;
                        editText_liner_thickness.setTextColor(Color.RED);
                    }
                }catch(NumberFormatException e){
                    // Liner thickness and liner SOS are restored with three decimals, so 0.25
                    // comes back as "0.250".
                    editText_liner_thickness.setText(String.format(Locale.US, "%.3f", linerThickness));
                    emptyField();
                }
                break;
            case 8:
                try {
                    double lineSOS = Double.parseDouble(editText_liner_sos.getText().toString());
                    if (lineSOS != linerSOS) {
                        linerSOS = lineSOS;
                        editText_liner_sos.setTextColor(Color.RED);
                    }
                }catch(NumberFormatException e){
                    editText_liner_sos.setText(String.format(Locale.US, "%.3f", linerSOS));
                    emptyField();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared by the parse failures in checkValueChange and calculateDims; it only shows a toast
     * and changes no state.
     */
    private void emptyField(){
        myToast("Empty Number Field(s)");
    }

    /**
     * Pulls settings, pipe and liner values, the zero value, temperatures and units from
     * ConfigurationMethods, then fills the caches first and the views after. It clears the red
     * marks before calculateDims derives the wall, and saveCalibrationSettings writes back the
     * same array layouts.
     */
    private void populateCalibration(){
        int[] calibrationSettings = configurationMethods.getCalibrationSettings();
        double[] pipeDims = configurationMethods.getPipeDimensions();
        double zeroCal = configurationMethods.getZeroVal();
        Double[] fluidTemps = configurationMethods.getFluidTemps();
        currentUnits = configurationMethods.getCurrentUnits();

        // fluidTemps holds operating temperature 1, operating temperature 2 and the spacing
        // temperature, in that order.
        opTempVal1 = fluidTemps[0];
        opTempVal2 = fluidTemps[1];
        // The spacing temperature is unboxed into a primitive, unlike the two operating
        // temperatures.
        spacingTempVal = fluidTemps[2];

        // pipeDims holds ID, OD, liner thickness and liner SOS, in that order; the wall is not
        // stored and is always derived.
        pipeID = pipeDims[0];
        pipeOD = pipeDims[1];
        // With the wall cache at zero and the field blank, calculateDims at the end takes the
        // "missing wall" branch. For example, ID 2.067 and OD 2.375 give a wall of "0.1540".
        pipeWall = 0;
        linerThickness = pipeDims[2];
        linerSOS = pipeDims[3];

        // calibrationSettings holds material, liner, transducer, traverse, sound source and units,
        // in that order. Setting these selections can fire their listeners, so the unit labels and
        // the enabled state of the liner and spacing fields follow the loaded values.
        spinner_pipe_material.setSelection(calibrationSettings[0]);
        spinner_liner_material.setSelection(calibrationSettings[1]);
        spinner_transducer.setSelection(calibrationSettings[2]);
        spinner_traverse.setSelection(calibrationSettings[3]);
        spinner_sound_source.setSelection(calibrationSettings[4]);
        spinner_pipe_units.setSelection(calibrationSettings[5]);
        // setText does not trigger the editor or focus listeners, so loaded values are not marked
        // as edits. calculateDims later re-reads these three-decimal strings, so pipe ID and OD
        // end up rounded, e.g. 2.0671 is kept as 2.067. The fields take a decimal point whatever
        // the locale, because they are parsed back.
        editText_pipe_id.setText(String.format(Locale.US, "%.3f",pipeDims[0]));
        editText_pipe_od.setText(String.format(Locale.US, "%.3f",pipeDims[1]));
        editText_pipe_wall.setText("");
        editText_liner_thickness.setText(String.format(Locale.US, "%.3f",pipeDims[2]));
        editText_liner_sos.setText(String.format(Locale.US, "%.3f",pipeDims[3]));

        // The zero value is shown with three decimals, so 0.0125 appears as "0.013";
        // displayZeroVal formats it the same way.
        textView_zero_cal_value.setText(String.format("%.3f", zeroCal));
        if(opTempVal1 == null){ editText_operating_temp_1.setText(""); }
        else{ editText_operating_temp_1.setText(String.format(Locale.US, "%.1f", opTempVal1)); }

        if(opTempVal2 == null){ editText_operating_temp_2.setText(""); }
        else{ editText_operating_temp_2.setText(String.format(Locale.US, "%.1f", opTempVal2)); }

        editText_spacing_temp.setText(String.format(Locale.US, "%.1f", spacingTempVal));

        // All three temperature labels use the same unit, taken from the first element of entry 4
        // in currentUnits.
        textView_operating_temp1_unit.setText(temperatureUnits[currentUnits.get(4)[0]]);
        textView_operating_temp2_unit.setText(temperatureUnits[currentUnits.get(4)[0]]);
        textView_setup_temp_units.setText(temperatureUnits[currentUnits.get(4)[0]]);

        // Colours are reset before calculateDims; its setText calls do not fire the listeners, so
        // the derived wall is not marked red.
        defaultTextColor();
        calculateDims();
    }

    /**
     * Public, so it can be called from outside to refresh the zero value. It re-reads from
     * ConfigurationMethods instead of keeping a copy.
     */
    public void displayZeroVal(){
        double zeroCal = configurationMethods.getZeroVal();
        textView_zero_cal_value.setText(String.format("%.3f", zeroCal));
    }

    /**
     * Builds the same three arrays that populateCalibration reads, from the spinner positions and
     * the cached numbers, not from the text fields. The wall is left out because it is derived
     * from ID and OD.
     */
    private void saveCalibrationSettings(){
        int[] calibrationSettings = new int[6];
        double[] pipeDims = new double[4];
        Double[] fluidTemps = new Double[3];
        // Read before anything is saved, so the comparison below is made against the transducer
        // ConfigurationMethods held before this save.
        int oldSelection = configurationMethods.getCurrentTransducer();
        calibrationSettings[0] = spinner_pipe_material.getSelectedItemPosition();
        calibrationSettings[1] = spinner_liner_material.getSelectedItemPosition();
        calibrationSettings[2] = spinner_transducer.getSelectedItemPosition();
        calibrationSettings[3] = spinner_traverse.getSelectedItemPosition();
        calibrationSettings[4] = spinner_sound_source.getSelectedItemPosition();
        calibrationSettings[5] = spinner_pipe_units.getSelectedItemPosition();

        pipeDims[0] = pipeID;
        pipeDims[1] = pipeOD;
        pipeDims[2] = linerThickness;
        pipeDims[3] = linerSOS;

        fluidTemps[0] = opTempVal1;
        fluidTemps[1] = opTempVal2;
        fluidTemps[2] = spacingTempVal;

        // Pipe dimensions and temperatures are written before the calibration settings; this order
        // keeps the transducer flag as the final call.
        configurationMethods.savePipeDimensions(pipeDims);
        configurationMethods.saveFluidTemps(fluidTemps);

        // The flag is true only when the transducer position differs from the one read earlier,
        // for example a change from position 0 to position 1; saving with the same transducer
        // passes false.
        if(oldSelection == calibrationSettings[2]) { configurationMethods.saveCalibrationSettings(calibrationSettings, false); }
        else{ configurationMethods.saveCalibrationSettings(calibrationSettings, true); }

        // Clears the red marks, so after a save no field shows as changed.
        defaultTextColor();
    }

    /**
     * Shows a short toast centred on screen. It enlarges the text to 30 by taking the first child
     * of the toast's view as its TextView.
     */
    private void myToast(String message){
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        toastTV.setTextSize(30);
        toast.show();
    }

    /**
     * Hides the soft keyboard using this fragment's window token; if no view has been inflated
     * yet, it does nothing.
     */
    public void hideKeyboard() {
        if(fragmentView != null){
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(fragmentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Parses all three dimension fields, then chooses a branch by which are non-zero: all three
     * gives a consistency check, two of them derive the third, and fewer gives "Need More Info". A
     * zero entry counts as missing, just like a blank field. Derived values are written with four
     * decimals through setText, so they update the field without turning it red.
     */
    private void calculateDims(){
        // Resetting to zero first makes a blank field read as "missing" instead of keeping an
        // earlier value. Non-numeric text stops the calculation with the empty-field message.
        pipeOD = 0; pipeID = 0; pipeWall = 0;

        try {
            if (!editText_pipe_od.getText().toString().equals("")) {
                pipeOD = Double.parseDouble(editText_pipe_od.getText().toString());
            }
            if(!editText_pipe_id.getText().toString().equals("")) {
                pipeID = Double.parseDouble(editText_pipe_id.getText().toString());
            }
            if (!editText_pipe_wall.getText().toString().equals("")) {
                pipeWall = Double.parseDouble(editText_pipe_wall.getText().toString());
            }
        }catch(NumberFormatException e){
            emptyField();
            return;
        }

        //All dimensions entered
        if((pipeOD != 0) && (pipeID != 0) && (pipeWall != 0)){
            // Half the difference must lie within tolerance of the entered wall. For example, OD
            // 2.375 and ID 2.067 give 0.154, which passes for a wall of 0.154 and triggers
            // "Recheck Dimensions" for 0.160, since 0.154 < 0.159. When the check passes, nothing
            // is shown.
            if(((pipeOD - pipeID)/2d) > (pipeWall + tolerance)){
                myToast("Recheck Dimensions");
            }else if(((pipeOD - pipeID)/2d) < (pipeWall - tolerance)){
                myToast("Recheck Dimensions");
            }
        }
        //missing pipe wall. calculate
        else if ((pipeOD != 0) && (pipeID != 0)) {
            // For example, OD 2.375 and ID 2.067 give (2.375 - 2.067) / 2 = 0.154, shown as
            // "0.1540".
            pipeWall = (pipeOD - pipeID)/2d;
            editText_pipe_wall.setText(String.format(Locale.US, "%.4f", pipeWall));
        }
        //missing pipe ID, calculate
        else if((pipeOD != 0) && (pipeWall != 0)){
            // For example, OD 2.375 and wall 0.154 give 2.375 - 0.308 = 2.067, shown as "2.0670".
            pipeID = pipeOD - (pipeWall * 2);
            editText_pipe_id.setText(String.format(Locale.US, "%.4f", pipeID));
        }
        // missing pipe OD, calculate
        else if((pipeID != 0) && (pipeWall != 0)){
            // For example, ID 54.5 and wall 2.9 give 54.5 + 5.8 = 60.3, shown as "60.3000".
            pipeOD = pipeID + (pipeWall * 2);
            editText_pipe_od.setText(String.format(Locale.US, "%.4f", pipeOD));
        }
        else{ myToast("Need More Info"); }

        // Clearing focus fires the focus listeners, which copy the fields into the caches. A parse
        // failure returns before reaching this point, so the fields and keyboard stay as they are.
        editText_pipe_od.clearFocus();
        editText_pipe_id.clearFocus();
        editText_pipe_wall.clearFocus();
        hideKeyboard();
    }


    /**
     * Reads all six selections, although only some matter for each type. It then builds a key for
     * the chosen family, writes OD and wall as text, blanks the ID so calculateDims derives it,
     * and finally sets the units spinner to match the table's units.
     */
    private void getPipeData(){
        String typeSelected = spinner_type.getSelectedItem().toString();
        String ansiSelected = spinner_ansi_size.getSelectedItem().toString();
        String scheduleSelected = spinner_ansi_schedule.getSelectedItem().toString();
        String dnSelected = spinner_dn_size.getSelectedItem().toString();
        String copperSelected = spinner_copper_size.getSelectedItem().toString();
        String wallSelected = spinner_copper_standard.getSelectedItem().toString();

        if (typeSelected.equals("ANSI")) {
            // For example, size "2 in" with schedule "40" gives key "2 in40", which maps to OD
            // 2.375 and wall 0.154. calculateDims then writes the ID as "2.0670".
            PipeDimensions pipeDims = (PipeDimensions) pipeMap.get(ansiSelected + scheduleSelected);
            if (pipeDims != null) {
                double outerDia = pipeDims.getOD();
                double wallThickness = pipeDims.getWall();
                editText_pipe_od.setText(Double.toString(outerDia));
                editText_pipe_wall.setText(Double.toString(wallThickness));
                editText_pipe_id.setText("");
                calculateDims();
                // ANSI and copper values are in inches, so position 0 is selected; the units
                // listener then relabels the dimension fields.
                spinner_pipe_units.setSelection(0);
            } else {
                myToast("Invalid Combination");
            }
        } else if (typeSelected.equals("DN")) {
            // For example, "DN" with "50" gives "DN50", which maps to OD 60.3 and wall 2.9 in mm,
            // so the ID becomes 54.5. A key that is not found leaves the fields as they are,
            // without a toast.
            PipeDimensions pipeDims = (PipeDimensions) pipeMap.get(typeSelected + dnSelected);
            if (pipeDims != null) {
                double outerDia = pipeDims.getOD();
                double wallThickness = pipeDims.getWall();
                editText_pipe_od.setText(Double.toString(outerDia));
                editText_pipe_wall.setText(Double.toString(wallThickness));
                editText_pipe_id.setText("");
                calculateDims();
                spinner_pipe_units.setSelection(1);
            }
        } else if (typeSelected.equals("Copper Tube") || typeSelected.equals("Copper/Brass Pipe")) {
            // Size label plus wall label, for example "1 inL", which maps to OD 1.125 and wall
            // 0.050, so the ID becomes 1.025. As with DN, a key that is not found, such as "0.25
            // inM", changes nothing and shows no message.
            PipeDimensions pipeDims = (PipeDimensions) pipeMap.get(copperSelected + wallSelected);
            if (pipeDims != null) {
                double outerDia = pipeDims.getOD();
                double wallThickness = pipeDims.getWall();
                editText_pipe_od.setText(Double.toString(outerDia));
                editText_pipe_wall.setText(Double.toString(wallThickness));
                editText_pipe_id.setText("");
                calculateDims();
                spinner_pipe_units.setSelection(0);
            }
        }
    }

    /**
     * Public, so a caller outside this class can display a spacing result. Both values are shown
     * with four decimals using String.format without a Locale.
     */
    public void showSensorSpacing(double inches, double mm){
        textView_spacing_inches.setText(String.format("%.4f", inches) + " inches");
        textView_spacing_mm.setText(String.format("%.4f", mm) + " mm");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonPipeCalculate:
                calculateDims();
                break;
            case R.id.buttonCalibrationSeeCurrentSettings:
                // Loading succeeds only when ConfigurationMethods reports its structures ready.
                // Only a successful load sets the flag that enables saving.
                if (configurationMethods.getConfigStatus()) {
                    populateCalibration(); currentSettingsLoaded = true;
                } else { myToast("Config Structures Not Loaded");
                }
                break;
            case R.id.buttonCalibrationSaveNewSettings:
                // Saving requires a prior load in this fragment, so a save can never write the
                // zero caches of a page that was never filled.
                if(currentSettingsLoaded){
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Confirm");
                builder.setMessage("Are you sure you want to save Calibration Settings?");
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveCalibrationSettings(); dialog.dismiss();
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }else{myToast("Current Settings Not Loaded");}
            break;
            case R.id.buttonGetSchedule:
                getPipeData();
                break;
            case R.id.buttonGetSpacing:
                // Confirms first, because the spacing request may reflect unsaved settings. Both
                // calls cast the hosting activity to MainActivity, so the fragment must be hosted
                // by that activity, and the request type is set before the request is sent.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Confirm");
                builder.setMessage("Have All Settings been Saved?\n\nSpacing May Be Incorrect if Not");
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((MainActivity) getActivity()).setRequestType(REQUEST_SPACING_INFO);
                        ((MainActivity) getActivity()).modbusRequestSpecial(1, 65, 40009, 0, null);
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case R.id.buttonResetZero:
                // After the reset call, the zero value is re-read half a second later; the wait
                // blocks the calling thread for that time.
                configurationMethods.calibrationResetZero();
                try { Thread.sleep(500); } catch (InterruptedException ignored) { }
                displayZeroVal();
                break;
            case R.id.buttonCalcZero:
                // After a no-flow confirmation, a single request goes to the activity and a
                // progress bar is shown. The bar does not wait for a reply: the timer hides it
                // after four seconds and asks the user to refresh the settings.
                AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext());
                builder2.setTitle("Confirm");
                builder2.setMessage("Please Confirm No Flow Condition");
                builder2.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((MainActivity) getActivity()).modbusRequest(1, 5, 16, 0xFF00);
                        progressBar_zero_cal.setVisibility(View.VISIBLE);
                        // A 4000 ms timer with 100 ms ticks; the ticks do nothing, and only
                        // onFinish changes the view.
                        new CountDownTimer(4000,100) {
                            @Override
                            public void onTick(long l) {

                            }

                            @Override
                            public void onFinish() {
                                progressBar_zero_cal.setVisibility(View.INVISIBLE);
                                // A fragment left within the four seconds has no context to show it.
                                if (getContext() != null) myToast("Please Refresh Config");
                            }
                        }.start();
                    }
                });
                builder2.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder2.create().show();
                break;

        }
    }



    /**
     * Fills pipeMap with outer diameter and wall pairs for three key families. ANSI keys are the
     * size label plus the schedule label, DN keys are "DN" plus the size, and copper keys are the
     * size label plus the wall label. ANSI and copper values are in inches and DN values in mm,
     * which matches the units getPipeData selects. A size and schedule pair with no entry here,
     * such as "3.5 in160", has no lookup.
     */
    private void loadSchedules(){
        pipeMap.put("0.5 in10", new PipeDimensions(0.840,0.083));
        pipeMap.put("0.5 in10S", new PipeDimensions(0.840,0.083));
        pipeMap.put("0.5 in30", new PipeDimensions(0.840,0.095));
        pipeMap.put("0.5 in40", new PipeDimensions(0.840,0.109));
        pipeMap.put("0.5 in40S", new PipeDimensions(0.840,0.109));
        pipeMap.put("0.5 inSTD", new PipeDimensions(0.840,0.109));
        pipeMap.put("0.5 in80", new PipeDimensions(0.840,0.147));
        pipeMap.put("0.5 in80S", new PipeDimensions(0.840,0.147));
        pipeMap.put("0.5 inXS", new PipeDimensions(0.840,0.147));
        pipeMap.put("0.5 in160", new PipeDimensions(0.840,0.188));
        pipeMap.put("0.5 inXXS", new PipeDimensions(0.840, 0.294));

        pipeMap.put("0.75 in10", new PipeDimensions(1.050, 0.083));
        pipeMap.put("0.75 in10S", new PipeDimensions(1.050, 0.083));
        pipeMap.put("0.75 in30", new PipeDimensions(1.050,0.095));
        pipeMap.put("0.75 in40", new PipeDimensions(1.050,0.113));
        pipeMap.put("0.75 in40S", new PipeDimensions(1.050,0.113));
        pipeMap.put("0.75 inSTD", new PipeDimensions(1.050,0.113));
        pipeMap.put("0.75 in80", new PipeDimensions(1.050,0.154));
        pipeMap.put("0.75 in80S", new PipeDimensions(1.050,0.154));
        pipeMap.put("0.75 inXS", new PipeDimensions(1.050,0.154));
        pipeMap.put("0.75 in160", new PipeDimensions(1.050,0.219));
        pipeMap.put("0.75 inXXS", new PipeDimensions(1.050, 0.308));

        pipeMap.put("1 in10", new PipeDimensions(1.315, 0.109));
        pipeMap.put("1 in10S", new PipeDimensions(1.315, 0.109));
        pipeMap.put("1 in30", new PipeDimensions(1.315,0.114));
        pipeMap.put("1 in40", new PipeDimensions(1.315,0.133));
        pipeMap.put("1 in40S", new PipeDimensions(1.315,0.133));
        pipeMap.put("1 inSTD", new PipeDimensions(1.315,0.133));
        pipeMap.put("1 in80", new PipeDimensions(1.315,0.179));
        pipeMap.put("1 in80S", new PipeDimensions(1.315,0.179));
        pipeMap.put("1 inXS", new PipeDimensions(1.315,0.179));
        pipeMap.put("1 in160", new PipeDimensions(1.315,0.250));
        pipeMap.put("1 inXXS", new PipeDimensions(1.315, 0.358));

        pipeMap.put("1.25 in10", new PipeDimensions(1.660, 0.109));
        pipeMap.put("1.25 in10S", new PipeDimensions(1.660, 0.109));
        pipeMap.put("1.25 in30", new PipeDimensions(1.660,0.117));
        pipeMap.put("1.25 in40", new PipeDimensions(1.660,0.140));
        pipeMap.put("1.25 in40S", new PipeDimensions(1.660,0.140));
        pipeMap.put("1.25 inSTD", new PipeDimensions(1.660,0.140));
        pipeMap.put("1.25 in80", new PipeDimensions(1.660,0.191));
        pipeMap.put("1.25 in80S", new PipeDimensions(1.660,0.191));
        pipeMap.put("1.25 inXS", new PipeDimensions(1.660,0.191));
        pipeMap.put("1.25 in160", new PipeDimensions(1.660,0.250));
        pipeMap.put("1.25 inXXS", new PipeDimensions(1.660, 0.382));

        pipeMap.put("1.5 in10", new PipeDimensions(1.900, 0.109));
        pipeMap.put("1.5 in10S", new PipeDimensions(1.900, 0.109));
        pipeMap.put("1.5 in30", new PipeDimensions(1.900,0.125));
        pipeMap.put("1.5 in40", new PipeDimensions(1.900,0.145));
        pipeMap.put("1.5 in40S", new PipeDimensions(1.900,0.145));
        pipeMap.put("1.5 inSTD", new PipeDimensions(1.900,0.145));
        pipeMap.put("1.5 in80", new PipeDimensions(1.900,0.200));
        pipeMap.put("1.5 in80S", new PipeDimensions(1.900,0.200));
        pipeMap.put("1.5 inXS", new PipeDimensions(1.900,0.200));
        pipeMap.put("1.5 in160", new PipeDimensions(1.900,0.281));
        pipeMap.put("1.5 inXXS", new PipeDimensions(1.900, 0.400));

        pipeMap.put("2 in10", new PipeDimensions(2.375, 0.109));
        pipeMap.put("2 in10S", new PipeDimensions(2.375, 0.109));
        pipeMap.put("2 in30", new PipeDimensions(2.375,0.125));
        pipeMap.put("2 in40", new PipeDimensions(2.375,0.154));
        pipeMap.put("2 in40S", new PipeDimensions(2.375,0.154));
        pipeMap.put("2 inSTD", new PipeDimensions(2.375,0.154));
        pipeMap.put("2 in80", new PipeDimensions(2.375,0.218));
        pipeMap.put("2 in80S", new PipeDimensions(2.375,0.218));
        pipeMap.put("2 inXS", new PipeDimensions(2.375,0.218));
        pipeMap.put("2 in160", new PipeDimensions(2.375,0.344));
        pipeMap.put("2 inXXS", new PipeDimensions(2.375, 0.436));

        pipeMap.put("2.5 in10", new PipeDimensions(2.875, 0.120));
        pipeMap.put("2.5 in10S", new PipeDimensions(2.875, 0.120));
        pipeMap.put("2.5 in30", new PipeDimensions(2.875,0.188));
        pipeMap.put("2.5 in40", new PipeDimensions(2.875,0.203));
        pipeMap.put("2.5 in40S", new PipeDimensions(2.875,0.203));
        pipeMap.put("2.5 inSTD", new PipeDimensions(2.875,0.203));
        pipeMap.put("2.5 in80", new PipeDimensions(2.875,0.276));
        pipeMap.put("2.5 in80S", new PipeDimensions(2.875,0.276));
        pipeMap.put("2.5 inXS", new PipeDimensions(2.875,0.276));
        pipeMap.put("2.5 in160", new PipeDimensions(2.875,0.375));
        pipeMap.put("2.5 inXXS", new PipeDimensions(2.875, 0.552));

        pipeMap.put("3 in10", new PipeDimensions(3.5, 0.120));
        pipeMap.put("3 in10S", new PipeDimensions(3.5, 0.120));
        pipeMap.put("3 in30", new PipeDimensions(3.5,0.188));
        pipeMap.put("3 in40", new PipeDimensions(3.5,0.216));
        pipeMap.put("3 in40S", new PipeDimensions(3.5,0.216));
        pipeMap.put("3 inSTD", new PipeDimensions(3.5,0.216));
        pipeMap.put("3 in80", new PipeDimensions(3.5,0.3));
        pipeMap.put("3 in80S", new PipeDimensions(3.5,0.3));
        pipeMap.put("3 inXS", new PipeDimensions(3.5,0.3));
        pipeMap.put("3 in160", new PipeDimensions(3.5,0.438));
        pipeMap.put("3 inXXS", new PipeDimensions(3.5, 0.6));

        pipeMap.put("3.5 in10", new PipeDimensions(4.0, 0.120));
        pipeMap.put("3.5 in10S", new PipeDimensions(4.0, 0.120));
        pipeMap.put("3.5 in30", new PipeDimensions(4.0,0.188));
        pipeMap.put("3.5 in40", new PipeDimensions(4.0,0.226));
        pipeMap.put("3.5 in40S", new PipeDimensions(4.0,0.226));
        pipeMap.put("3.5 inSTD", new PipeDimensions(4.0,0.226));
        pipeMap.put("3.5 in80", new PipeDimensions(4.0,0.318));
        pipeMap.put("3.5 in80S", new PipeDimensions(4.0,0.318));
        pipeMap.put("3.5 inXS", new PipeDimensions(4.0,0.318));
        pipeMap.put("3.5 inXXS", new PipeDimensions(4.0, 0.636));

        pipeMap.put("4 in10", new PipeDimensions(4.5, 0.120));
        pipeMap.put("4 in10S", new PipeDimensions(4.5, 0.120));
        pipeMap.put("4 in30", new PipeDimensions(4.5,0.188));
        pipeMap.put("4 in40", new PipeDimensions(4.5,0.237));
        pipeMap.put("4 in40S", new PipeDimensions(4.5,0.237));
        pipeMap.put("4 inSTD", new PipeDimensions(4.5,0.237));
        pipeMap.put("4 in80", new PipeDimensions(4.5,0.337));
        pipeMap.put("4 in80S", new PipeDimensions(4.5,0.337));
        pipeMap.put("4 inXS", new PipeDimensions(4.5,0.337));
        pipeMap.put("4 in120", new PipeDimensions(4.5,0.438));
        pipeMap.put("4 in160", new PipeDimensions(4.5,0.531));
        pipeMap.put("4 inXXS", new PipeDimensions(4.5, 0.674));

        pipeMap.put("5 in10", new PipeDimensions(5.563, 0.134));
        pipeMap.put("5 in10S", new PipeDimensions(5.563, 0.134));
        pipeMap.put("5 in40", new PipeDimensions(5.563,0.258));
        pipeMap.put("5 in40S", new PipeDimensions(5.563,0.258));
        pipeMap.put("5 inSTD", new PipeDimensions(5.563,0.258));
        pipeMap.put("5 in80", new PipeDimensions(5.563,0.375));
        pipeMap.put("5 in80S", new PipeDimensions(5.563,0.375));
        pipeMap.put("5 inXS", new PipeDimensions(5.563,0.375));
        pipeMap.put("5 in120", new PipeDimensions(5.563,0.500));
        pipeMap.put("5 in160", new PipeDimensions(5.563,0.625));
        pipeMap.put("5 inXXS", new PipeDimensions(5.563, 0.750));

        pipeMap.put("6 in10", new PipeDimensions(6.625, 0.134));
        pipeMap.put("6 in10S", new PipeDimensions(6.625, 0.134));
        pipeMap.put("6 in40", new PipeDimensions(6.625,0.280));
        pipeMap.put("6 in40S", new PipeDimensions(6.625,0.280));
        pipeMap.put("6 inSTD", new PipeDimensions(6.625,0.280));
        pipeMap.put("6 in80", new PipeDimensions(6.625,0.432));
        pipeMap.put("6 in80S", new PipeDimensions(6.625,0.432));
        pipeMap.put("6 inXS", new PipeDimensions(6.625,0.432));
        pipeMap.put("6 in120", new PipeDimensions(6.625,0.562));
        pipeMap.put("6 in160", new PipeDimensions(6.625,0.719));
        pipeMap.put("6 inXXS", new PipeDimensions(6.625, 0.864));

        pipeMap.put("8 in10", new PipeDimensions(8.625, 0.148));
        pipeMap.put("8 in10S", new PipeDimensions(8.625, 0.148));
        pipeMap.put("8 in20", new PipeDimensions(8.625,0.250));
        pipeMap.put("8 in30", new PipeDimensions(8.625,0.277));
        pipeMap.put("8 in40", new PipeDimensions(8.625,0.322));
        pipeMap.put("8 in40S", new PipeDimensions(8.625,0.322));
        pipeMap.put("8 inSTD", new PipeDimensions(8.625,0.322));
        pipeMap.put("8 in60", new PipeDimensions(8.625,0.406));
        pipeMap.put("8 in80", new PipeDimensions(8.625,0.500));
        pipeMap.put("8 in80S", new PipeDimensions(8.625,0.500));
        pipeMap.put("8 inXS", new PipeDimensions(8.625,0.500));
        pipeMap.put("8 in100", new PipeDimensions(8.625,0.594));
        pipeMap.put("8 in120", new PipeDimensions(8.625,0.719));
        pipeMap.put("8 in140", new PipeDimensions(8.625,0.812));
        pipeMap.put("8 in160", new PipeDimensions(8.625,0.906));
        pipeMap.put("8 inXXS", new PipeDimensions(8.625, 0.875));

        pipeMap.put("10 in10", new PipeDimensions(10.75, 0.165));
        pipeMap.put("10 in10S", new PipeDimensions(10.75, 0.165));
        pipeMap.put("10 in20", new PipeDimensions(10.75,0.250));
        pipeMap.put("10 in30", new PipeDimensions(10.75,0.307));
        pipeMap.put("10 in40", new PipeDimensions(10.75,0.365));
        pipeMap.put("10 in40S", new PipeDimensions(10.75,0.365));
        pipeMap.put("10 inSTD", new PipeDimensions(10.75,0.365));
        pipeMap.put("10 in60", new PipeDimensions(10.75,0.500));
        pipeMap.put("10 in80", new PipeDimensions(10.75,0.594));
        pipeMap.put("10 in80S", new PipeDimensions(10.75,0.5));
        pipeMap.put("10 inXS", new PipeDimensions(10.75,0.5));
        pipeMap.put("10 in100", new PipeDimensions(10.75,0.719));
        pipeMap.put("10 in120", new PipeDimensions(10.75,0.844));
        pipeMap.put("10 in140", new PipeDimensions(10.75,1.000));
        pipeMap.put("10 in160", new PipeDimensions(10.75,1.125));
        pipeMap.put("10 inXXS", new PipeDimensions(10.75, 1.000));

        pipeMap.put("12 in10", new PipeDimensions(12.75, 0.180));
        pipeMap.put("12 in10S", new PipeDimensions(12.75, 0.180));
        pipeMap.put("12 in20", new PipeDimensions(12.75,0.250));
        pipeMap.put("12 in30", new PipeDimensions(12.75,0.330));
        pipeMap.put("12 in40", new PipeDimensions(12.75,0.406));
        pipeMap.put("12 in40S", new PipeDimensions(12.75,0.375));
        pipeMap.put("12 inSTD", new PipeDimensions(12.75,0.375));
        pipeMap.put("12 in60", new PipeDimensions(12.75,0.562));
        pipeMap.put("12 in80", new PipeDimensions(12.75,0.688));
        pipeMap.put("12 in80S", new PipeDimensions(12.75,0.500));
        pipeMap.put("12 inXS", new PipeDimensions(12.75,0.5));
        pipeMap.put("12 in100", new PipeDimensions(12.75,0.844));
        pipeMap.put("12 in120", new PipeDimensions(12.75,1.000));
        pipeMap.put("12 in140", new PipeDimensions(12.75,1.125));
        pipeMap.put("12 in160", new PipeDimensions(12.75,1.312));
        pipeMap.put("12 inXXS", new PipeDimensions(12.75, 1.000));

        pipeMap.put("14 in10", new PipeDimensions(14, 0.250));
        pipeMap.put("14 in10S", new PipeDimensions(14, 0.188));
        pipeMap.put("14 in20", new PipeDimensions(14,0.312));
        pipeMap.put("14 in30", new PipeDimensions(14,0.375));
        pipeMap.put("14 in40", new PipeDimensions(14,0.438));
        pipeMap.put("14 in40S", new PipeDimensions(14,0.375));
        pipeMap.put("14 inSTD", new PipeDimensions(14,0.375));
        pipeMap.put("14 in60", new PipeDimensions(14,0.594));
        pipeMap.put("14 in80", new PipeDimensions(14,0.750));
        pipeMap.put("14 in80S", new PipeDimensions(14,0.5));
        pipeMap.put("14 inXS", new PipeDimensions(14,0.5));
        pipeMap.put("14 in100", new PipeDimensions(14,0.938));
        pipeMap.put("14 in120", new PipeDimensions(14,1.094));
        pipeMap.put("14 in140", new PipeDimensions(14,1.250));
        pipeMap.put("14 in160", new PipeDimensions(14,1.406));

        pipeMap.put("16 in10", new PipeDimensions(16, 0.250));
        pipeMap.put("16 in10S", new PipeDimensions(16, 0.188));
        pipeMap.put("16 in20", new PipeDimensions(16,0.312));
        pipeMap.put("16 in30", new PipeDimensions(16,0.375));
        pipeMap.put("16 in40", new PipeDimensions(16,0.500));
        pipeMap.put("16 in40S", new PipeDimensions(16,0.375));
        pipeMap.put("16 inSTD", new PipeDimensions(16,0.375));
        pipeMap.put("16 in60", new PipeDimensions(16,0.656));
        pipeMap.put("16 in80", new PipeDimensions(16,0.844));
        pipeMap.put("16 in80S", new PipeDimensions(16,0.5));
        pipeMap.put("16 inXS", new PipeDimensions(16,0.5));
        pipeMap.put("16 in100", new PipeDimensions(16,1.031));
        pipeMap.put("16 in120", new PipeDimensions(16,1.219));
        pipeMap.put("16 in140", new PipeDimensions(16,1.438));
        pipeMap.put("16 in160", new PipeDimensions(16,1.594));

        pipeMap.put("18 in10", new PipeDimensions(18, 0.250));
        pipeMap.put("18 in10S", new PipeDimensions(18, 0.188));
        pipeMap.put("18 in20", new PipeDimensions(18,0.312));
        pipeMap.put("18 in30", new PipeDimensions(18,0.438));
        pipeMap.put("18 in40", new PipeDimensions(18,0.562));
        pipeMap.put("18 in40S", new PipeDimensions(18,0.375));
        pipeMap.put("18 inSTD", new PipeDimensions(18,0.375));
        pipeMap.put("18 in60", new PipeDimensions(18,0.750));
        pipeMap.put("18 in80", new PipeDimensions(18,0.938));
        pipeMap.put("18 in80S", new PipeDimensions(18,0.5));
        pipeMap.put("18 inXS", new PipeDimensions(18,0.5));
        pipeMap.put("18 in100", new PipeDimensions(18,1.156));
        pipeMap.put("18 in120", new PipeDimensions(18,1.375));
        pipeMap.put("18 in140", new PipeDimensions(18,1.562));
        pipeMap.put("18 in160", new PipeDimensions(18,1.781));

        pipeMap.put("20 in10", new PipeDimensions(20, 0.250));
        pipeMap.put("20 in10S", new PipeDimensions(20, 0.218));
        pipeMap.put("20 in20", new PipeDimensions(20,0.375));
        pipeMap.put("20 in30", new PipeDimensions(20,0.5));
        pipeMap.put("20 in40", new PipeDimensions(20,0.594));
        pipeMap.put("20 in40S", new PipeDimensions(20,0.375));
        pipeMap.put("20 inSTD", new PipeDimensions(20,0.375));
        pipeMap.put("20 in60", new PipeDimensions(20,0.812));
        pipeMap.put("20 in80", new PipeDimensions(20,1.031));
        pipeMap.put("20 in80S", new PipeDimensions(20,0.5));
        pipeMap.put("20 inXS", new PipeDimensions(20,0.5));
        pipeMap.put("20 in100", new PipeDimensions(20,1.218));
        pipeMap.put("20 in120", new PipeDimensions(20,1.5));
        pipeMap.put("20 in140", new PipeDimensions(20,1.75));
        pipeMap.put("20 in160", new PipeDimensions(20,1.969));

        pipeMap.put("22 in10", new PipeDimensions(22, 0.250));
        pipeMap.put("22 in10S", new PipeDimensions(22, 0.218));
        pipeMap.put("22 in20", new PipeDimensions(22,0.375));
        pipeMap.put("22 in30", new PipeDimensions(22,0.5));
        pipeMap.put("22 inSTD", new PipeDimensions(22,0.375));
        pipeMap.put("22 in60", new PipeDimensions(22,0.875));
        pipeMap.put("22 in80", new PipeDimensions(22,1.125));
        pipeMap.put("22 inXS", new PipeDimensions(22,0.500));
        pipeMap.put("22 in100", new PipeDimensions(22,1.375));
        pipeMap.put("22 in120", new PipeDimensions(22,1.625));
        pipeMap.put("22 in140", new PipeDimensions(22,1.875));
        pipeMap.put("22 in160", new PipeDimensions(22,2.125));

        pipeMap.put("24 in10", new PipeDimensions(24, 0.250));
        pipeMap.put("24 in10S", new PipeDimensions(24, 0.250));
        pipeMap.put("24 in20", new PipeDimensions(24,0.375));
        pipeMap.put("24 in30", new PipeDimensions(24,0.562));
        pipeMap.put("24 in40", new PipeDimensions(24,0.688));
        pipeMap.put("24 in40S", new PipeDimensions(24,0.375));
        pipeMap.put("24 inSTD", new PipeDimensions(24,0.375));
        pipeMap.put("24 in60", new PipeDimensions(24,0.969));
        pipeMap.put("24 in80", new PipeDimensions(24,1.219));
        pipeMap.put("24 in80S", new PipeDimensions(24,0.5));
        pipeMap.put("24 inXS", new PipeDimensions(24,0.5));
        pipeMap.put("24 in100", new PipeDimensions(24,1.531));
        pipeMap.put("24 in120", new PipeDimensions(24,1.812));
        pipeMap.put("24 in140", new PipeDimensions(24,2.062));
        pipeMap.put("24 in160", new PipeDimensions(24,2.344));

        pipeMap.put("26 in10", new PipeDimensions(26, 0.312));
        pipeMap.put("26 in20", new PipeDimensions(26,0.500));
        pipeMap.put("26 inSTD", new PipeDimensions(26,0.375));
        pipeMap.put("26 inXS", new PipeDimensions(26,0.500));

        pipeMap.put("28 in10", new PipeDimensions(28, 0.312));
        pipeMap.put("28 in20", new PipeDimensions(28,0.500));
        pipeMap.put("28 in30", new PipeDimensions(28,0.625));
        pipeMap.put("28 inSTD", new PipeDimensions(28,0.375));
        pipeMap.put("28 inXS", new PipeDimensions(28,0.500));

        pipeMap.put("30 in10", new PipeDimensions(30, 0.312));
        pipeMap.put("30 in10S", new PipeDimensions(30, 0.312));
        pipeMap.put("30 in20", new PipeDimensions(30,0.500));
        pipeMap.put("30 in30", new PipeDimensions(30,0.625));
        pipeMap.put("30 inSTD", new PipeDimensions(30,0.375));
        pipeMap.put("30 inXS", new PipeDimensions(30,0.500));

        pipeMap.put("32 in10", new PipeDimensions(32, 0.312));
        pipeMap.put("32 in20", new PipeDimensions(32,0.500));
        pipeMap.put("32 in30", new PipeDimensions(32,0.625));
        pipeMap.put("32 in40", new PipeDimensions(32,0.688));
        pipeMap.put("32 inSTD", new PipeDimensions(32,0.375));
        pipeMap.put("32 inXS", new PipeDimensions(32,0.500));

        pipeMap.put("34 in10", new PipeDimensions(34, 0.312));
        pipeMap.put("34 in20", new PipeDimensions(34,0.500));
        pipeMap.put("34 in30", new PipeDimensions(34,0.625));
        pipeMap.put("34 in40", new PipeDimensions(34,0.688));
        pipeMap.put("34 inSTD", new PipeDimensions(34,0.375));
        pipeMap.put("34 inXS", new PipeDimensions(34,0.500));

        pipeMap.put("36 in10", new PipeDimensions(36, 0.312));
        pipeMap.put("36 in20", new PipeDimensions(36,0.500));
        pipeMap.put("36 in30", new PipeDimensions(36,0.625));
        pipeMap.put("36 in40", new PipeDimensions(36,0.750));
        pipeMap.put("36 inSTD", new PipeDimensions(36,0.375));
        pipeMap.put("36 inXS", new PipeDimensions(36,0.500));

        // DN entries carry one wall thickness per size, which is why the DN spinner has no
        // schedule.
        pipeMap.put("DN15", new PipeDimensions(21.3,2.0));
        pipeMap.put("DN20", new PipeDimensions(26.9,2.3));
        pipeMap.put("DN25", new PipeDimensions(33.7,2.6));
        pipeMap.put("DN32", new PipeDimensions(42.4,2.6));
        pipeMap.put("DN40", new PipeDimensions(48.3,2.6));
        pipeMap.put("DN50", new PipeDimensions(60.3,2.9));
        pipeMap.put("DN65", new PipeDimensions(76.1,2.9));
        pipeMap.put("DN80", new PipeDimensions(88.9,3.2));
        pipeMap.put("DN100", new PipeDimensions(114.3,3.6));
        pipeMap.put("DN125", new PipeDimensions(139.7,4.0));
        pipeMap.put("DN150", new PipeDimensions(168.3,4.5));
        pipeMap.put("DN200", new PipeDimensions(219.1,6.3));
        pipeMap.put("DN250", new PipeDimensions(273.0,6.3));
        pipeMap.put("DN300", new PipeDimensions(323.9,7.1));
        pipeMap.put("DN350", new PipeDimensions(355.6,8.0));
        pipeMap.put("DN400", new PipeDimensions(406.4,8.8));
        pipeMap.put("DN450", new PipeDimensions(457.0,10.0));
        pipeMap.put("DN500", new PipeDimensions(508.0,11.0));
        pipeMap.put("DN600", new PipeDimensions(610.0,12.5));

        // Tube walls K, L and M share size labels with the ANSI entries, but the wall suffix keeps
        // every key distinct; the tube and pipe families also use different wall labels, so they
        // never overwrite each other.
        pipeMap.put("0.25 inK", new PipeDimensions(0.375, 0.035));
        pipeMap.put("0.375 inK", new PipeDimensions(0.500, 0.049));
        pipeMap.put("0.5 inK", new PipeDimensions(0.625, 0.049));
        pipeMap.put("0.625 inK", new PipeDimensions(0.750, 0.049));
        pipeMap.put("0.75 inK", new PipeDimensions(0.875, 0.065));
        pipeMap.put("1 inK", new PipeDimensions(1.125, 0.065));
        pipeMap.put("1.25 inK", new PipeDimensions(1.375, 0.065));
        pipeMap.put("1.5 inK", new PipeDimensions(1.625, 0.072));
        pipeMap.put("2 inK", new PipeDimensions(2.125, 0.083));
        pipeMap.put("2.5 inK", new PipeDimensions(2.625, 0.095));
        pipeMap.put("3 inK", new PipeDimensions(3.125, 0.109));
        pipeMap.put("3.5 inK", new PipeDimensions(3.625, 0.120));
        pipeMap.put("4 inK", new PipeDimensions(4.125, 0.134));
        pipeMap.put("5 inK", new PipeDimensions(5.125, 0.160));
        pipeMap.put("6 inK", new PipeDimensions(6.125, 0.192));

        pipeMap.put("0.25 inL" ,new PipeDimensions(0.375, 0.030));
        pipeMap.put("0.375 inL" ,new PipeDimensions(0.500, 0.035));
        pipeMap.put("0.5 inL" ,new PipeDimensions(0.625, 0.040));
        pipeMap.put("0.625 inL" ,new PipeDimensions(0.750, 0.042));
        pipeMap.put("0.75 inL" ,new PipeDimensions(0.875, 0.045));
        pipeMap.put("1 inL" ,new PipeDimensions(1.125, 0.050));
        pipeMap.put("1.25 inL" ,new PipeDimensions(1.375, 0.055));
        pipeMap.put("1.5 inL" ,new PipeDimensions(1.625, 0.060));
        pipeMap.put("2 inL" ,new PipeDimensions(2.125, 0.070));
        pipeMap.put("2.5 inL" ,new PipeDimensions(2.625, 0.080));
        pipeMap.put("3 inL" ,new PipeDimensions(3.125, 0.090));
        pipeMap.put("3.5 inL" ,new PipeDimensions(3.625, 0.100));
        pipeMap.put("4 inL" ,new PipeDimensions(4.125, 0.110));
        pipeMap.put("5 inL" ,new PipeDimensions(5.125, 0.125));
        pipeMap.put("6 inL" ,new PipeDimensions(6.125, 0.140));

        pipeMap.put("0.375 inM" ,new PipeDimensions(0.500, 0.025));
        pipeMap.put("0.5 inM" ,new PipeDimensions(0.625, 0.028));
        pipeMap.put("0.75 inM" ,new PipeDimensions(0.875, 0.032));
        pipeMap.put("1 inM" ,new PipeDimensions(1.125, 0.035));
        pipeMap.put("1.25 inM" ,new PipeDimensions(1.375, 0.042));
        pipeMap.put("1.5 inM" ,new PipeDimensions(1.625, 0.049));
        pipeMap.put("2 inM" ,new PipeDimensions(2.125, 0.058));
        pipeMap.put("2.5 inM" ,new PipeDimensions(2.625, 0.065));
        pipeMap.put("3 inM" ,new PipeDimensions(3.125, 0.072));
        pipeMap.put("3.5 inM" ,new PipeDimensions(3.625, 0.083));
        pipeMap.put("4 inM" ,new PipeDimensions(4.125, 0.095));
        pipeMap.put("5 inM" ,new PipeDimensions(5.125, 0.109));
        pipeMap.put("6 inM" ,new PipeDimensions(6.125, 0.122));

        // Copper/brass pipe entries for the walls "SPS", "Extra Strong" and "Type TP", keyed for
        // the sizes in copper_pipe_sizes.
        pipeMap.put("0.25 inSPS", new PipeDimensions(0.540, 0.082));
        pipeMap.put("0.375 inSPS", new PipeDimensions(0.675, 0.090));
        pipeMap.put("0.5 inSPS", new PipeDimensions(0.840, 0.107));
        pipeMap.put("0.75 inSPS", new PipeDimensions(1.050, 0.114));
        pipeMap.put("1 inSPS", new PipeDimensions(1.315, 0.126));
        pipeMap.put("1.25 inSPS", new PipeDimensions(1.660, 0.146));
        pipeMap.put("1.5 inSPS", new PipeDimensions(1.900, 0.150));
        pipeMap.put("2 inSPS", new PipeDimensions(2.375, 0.156));
        pipeMap.put("2.5 inSPS", new PipeDimensions(2.875, 0.187));
        pipeMap.put("3 inSPS", new PipeDimensions(3.500, 0.219));
        pipeMap.put("4 inSPS", new PipeDimensions(4.500, 0.250));

        pipeMap.put("0.25 inExtra Strong", new PipeDimensions(0.540, 0.123));
        pipeMap.put("0.375 inExtra Strong", new PipeDimensions(0.675, 0.127));
        pipeMap.put("0.5 inExtra Strong", new PipeDimensions(0.840, 0.149));
        pipeMap.put("0.75 inExtra Strong", new PipeDimensions(1.050, 0.157));
        pipeMap.put("1 inExtra Strong", new PipeDimensions(1.315, 0.182));
        pipeMap.put("1.25 inExtra Strong", new PipeDimensions(1.660, 0.194));
        pipeMap.put("1.5 inExtra Strong", new PipeDimensions(1.900, 0.203));
        pipeMap.put("2 inExtra Strong", new PipeDimensions(2.375, 0.221));
        pipeMap.put("2.5 inExtra Strong", new PipeDimensions(2.875, 0.280));
        pipeMap.put("3 inExtra Strong", new PipeDimensions(3.500, 0.304));
        pipeMap.put("4 inExtra Strong", new PipeDimensions(4.500, 0.341));

        pipeMap.put("0.25 inType TP", new PipeDimensions(0.540, 0.065));
        pipeMap.put("0.375 inType TP", new PipeDimensions(0.675, 0.065));
        pipeMap.put("0.5 inType TP", new PipeDimensions(0.840, 0.065));
        pipeMap.put("0.75 inType TP", new PipeDimensions(1.050, 0.065));
        pipeMap.put("1 inType TP", new PipeDimensions(1.315, 0.065));
        pipeMap.put("1.25 inType TP", new PipeDimensions(1.660, 0.065));
        pipeMap.put("1.5 inType TP", new PipeDimensions(1.900, 0.065));
        pipeMap.put("2 inType TP", new PipeDimensions(2.375, 0.065));
        pipeMap.put("2.5 inType TP", new PipeDimensions(2.875, 0.065));
        pipeMap.put("3 inType TP", new PipeDimensions(3.500, 0.083));
        pipeMap.put("4 inType TP", new PipeDimensions(4.500, 0.107));
    }

    /**
     * Immutable outer diameter and wall pair with no unit of its own; the unit depends on which
     * key family it was stored under. It is an inner class, so each instance is tied to the
     * fragment that built the table.
     */
    private class PipeDimensions {
        private double outerDim;
        private double wallDim;

        private PipeDimensions(double outerDim, double wallDim) {
            this.outerDim = outerDim;
            this.wallDim = wallDim;
        }

        private double getOD(){
            return this.outerDim;
        }

        private double getWall(){
            return this.wallDim;
        }
    }
}
