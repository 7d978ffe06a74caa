/*
 * Shows setup files in a RecyclerView and turns each widget click into calls on the hosting
 * MainActivity or on a ConfigurationMethods object. The list is filled in two steps: popList sets
 * a fresh adapter with a placeholder row when the view is built, and rePopList later swaps in
 * names the host sends back after getSDSetupList. Load, Send and Delete each read the checked row
 * index from adapterSetups.getBitField() and look that index up in setupList, so the two must stay
 * in the same order. onCreateView stores this fragment in a static field that getInstance returns,
 * which gives the host a way to reach the most recently built view.
 */
package com.renmetro.sonoconfig.parent_fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renmetro.sonoconfig.ConfigurationMethods;
import com.renmetro.sonoconfig.MainActivity;
import com.renmetro.sonoconfig.R;
import com.renmetro.sonoconfig.RVAdapterSetups;
import com.renmetro.sonoconfig.Setups;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * One onClick serves every widget registered with setOnClickListener(this) and tells them apart by
 * view id.
 */
public class SonoSettingsFragment extends Fragment implements View.OnClickListener{

    /***********************/
    /*** VARIABLES */
    /***********************/

    CheckBox checkBox_swiping;
    /**
     * Set to the chosen file name as soon as Load is pressed, before the host's getSDSetupFile
     * call runs.
     */
    TextView textView_loaded_setup;
    Button button_save_setups;
    Button button_delete_setups;
    Button button_load_setups;
    Button button_view_setups;
    Button button_send_setups;
    Button button_write_text;
    Button button_save_waveform_interval;


    /**
     * Shows interval slot 0 of configurationMethods when the view is built and is written back
     * only by the Save Waveform Interval button.
     */
    EditText editText_waveform_interval;

    /**
     * Every save, delete, text output, energy mode and interval call in this class goes through
     * this one object, created with the fragment.
     */
    private ConfigurationMethods configurationMethods = new ConfigurationMethods();

    /**
     * Overwritten from the adapter by Load, Delete and the Send confirmation, and reset to 0 by
     * rePopList; the Delete YES handler reads whatever value it holds at that moment.
     */
    private int selection;               // index to location in Setup List of selected Setup File
    private int logSource = 0;

    /**
     * Passed as the second argument of getSDSetupFile: Load uses 1 to target the buffer, Send uses
     * 2 to target the SonoPro.
     */
    private int destinationBuffer = 1;   // Used to send to RAM first
    private int destinationSonoPro = 2;  // Used to send directly to SonoPro


    public RecyclerView recyclerView_setup;           // The RecyclerView contains multiple
    // Text views to display the logs
    // and a radio button that allows only one selection at a time
    List<String> setupNames = new ArrayList<>(Arrays.asList("No Setup Files"));
    /**
     * popList hands this list to a new adapter; rePopList clears and refills it in place and then
     * notifies that adapter.
     */
    List<Setups> setupList = new ArrayList<>(); // Stores instances of the Setups class

    /**
     * Null until popList runs in onCreateView, so the getBitField and clearBitfield calls depend
     * on the view having been created.
     */
    RVAdapterSetups adapterSetups;

    /**
     * Keeps the inflated root so all widget lookups and the return value use the same view.
     */
    View fragmentView;


    private static SonoSettingsFragment instance;

    ConstraintLayout cl;



    /*****************************************/
    /*** ON CREATE VIEW FOR FRAGMENT */
    /*****************************************/


    @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The chained assignment stores the inflated layout in both the local and the field.
        View view = fragmentView = inflater.inflate(R.layout.fragment_sono_settings, container, false);
        // the above statement saves the view address for later manipualtion

        instance = this;  // Store instance so it can be retrieved with getInstance()

        // Only used to build the RecyclerView's LinearLayoutManager.
        Context context = view.getContext();

        // CreateallWidgets

       checkBox_swiping = (CheckBox) fragmentView.findViewById(R.id.checkBoxSwiping);
       // The checkbox state is read on each click, not at creation, so its initial layout state is
       // not pushed to the host here.
       checkBox_swiping.setOnClickListener(this);

        textView_loaded_setup = (TextView) fragmentView.findViewById(R.id.textViewLoadedSetup);

        button_save_setups = (Button) fragmentView.findViewById(R.id.buttonSaveSetup);
        button_save_setups.setOnClickListener(this);

        button_delete_setups = (Button) fragmentView.findViewById(R.id.buttonDeleteSetup);
        button_delete_setups.setOnClickListener(this);

        button_view_setups = (Button) fragmentView.findViewById(R.id.buttonViewSetups);
        button_view_setups.setOnClickListener(this);

        button_send_setups = (Button) fragmentView.findViewById(R.id.buttonSendSetups);
        button_send_setups.setOnClickListener(this);

        button_load_setups = (Button) fragmentView.findViewById(R.id.buttonLoadSetups);
        button_load_setups.setOnClickListener(this);

        button_write_text = (Button) fragmentView.findViewById(R.id.buttonOutputTextfile);
        button_write_text.setOnClickListener(this);

        // EDITTEXT DECLARATION
        button_save_waveform_interval = (Button) fragmentView.findViewById(R.id.buttonSaveWaveformInterval);
        button_save_waveform_interval.setOnClickListener(this);

        editText_waveform_interval = (EditText) fragmentView.findViewById(R.id.editTextWaveformInterval);

        recyclerView_setup = (RecyclerView) fragmentView.findViewById(R.id.recyclerViewSetups);
        recyclerView_setup.setLayoutManager(new LinearLayoutManager(context));

        // DIALOG SPECIAL WIDGETS
        cl = (ConstraintLayout) fragmentView.findViewById(R.id.dialogView);


        // Create the list form the logname strings

        popList(setupNames);

        // SET EDITTEXTS *********************

        editText_waveform_interval.setText(Integer.toString(configurationMethods.getIntervals(0)));

        // Same object as the local view, since both came from one chained assignment.
        return fragmentView;
    }

    /********************************************/
    /*** CREATE/DISPLAY TOAST MESSAGE           */
    /********************************************/

    private void myToast(String text){
        // Shows the message centered with its text enlarged to 30 by reaching into the toast's
        // default view.
        Toast warnToast = Toast.makeText(getContext(),text,Toast.LENGTH_SHORT);
        warnToast.setGravity(Gravity.CENTER,0,0);   /*(gravity, xOffset, YOffset)*/
        // Assumes the toast's view is a LinearLayout whose first child is the message TextView.
        LinearLayout linearLayout = (LinearLayout) warnToast.getView();
        View childView = linearLayout.getChildAt(0);
        TextView messageTextView = (TextView) childView;
        // The float overload of setTextSize uses scaled pixels, so the size follows the user's
        // font scale.
        messageTextView.setTextSize(30);
        warnToast.show();
    }

    /************************************/
    /*** KEYBOARD HANDLING           */
    /************************************/

    public void hideKeyboard(View view){
        // Without a view there is no window token to hide the keyboard from, so nothing is done.
        if(view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
            // Flags of 0 hide the keyboard whether it was opened implicitly or explicitly.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**********************************/
    /*** ON CLICK                  */
    /**********************************/


    @Override
    public void onClick(View view) {

        // Ids with no case here fall to default and do nothing.
        switch(view.getId()){

            case R.id.checkBoxSwiping:

                // Passes the checkbox state straight to the host's viewSwiping after each toggle.
                if(checkBox_swiping.isChecked()){
                    ((MainActivity)getActivity()).viewSwiping(true);
                }

                else{
                    ((MainActivity)getActivity()).viewSwiping(false);
                }

                break;

            case R.id.buttonSaveWaveformInterval:

                // Empty or non-numeric text keeps the interval and says so. Index 0 is the same
                // slot that onCreateView shows through getIntervals(0).
                try {
                    int interval = Integer.parseInt(editText_waveform_interval.getText().toString());
                    configurationMethods.setIntervals(0, interval);
                } catch (NumberFormatException e) {
                    myToast("Empty Number Field(s)");
                }
                // Runs whether or not the number parsed, so focus always leaves the field.
                editText_waveform_interval.clearFocus();
                break;
            // --------------------------------
            // Request file directory of Setups
            case R.id.buttonViewSetups:
                ((MainActivity)getActivity()).getSDSetupList();


                break;

            // ---------------------------------- LOAD SETUPS FILE
            case R.id.buttonLoadSetups:

                // A value of -1 means no row is checked, which also covers the placeholder list.
                selection = adapterSetups.getBitField();   // -1 means not marked

                if(selection == -1){
                    myToast("No Log Files Selected/Present");
                }

                else{
                    // The checked index is used directly as a setupList position, so it relies on
                    // the adapter rows matching setupList order.
                    String filename = setupList.get(selection).getName();
                    // Update the label of loaded setups
                    textView_loaded_setup.setText(filename);

                    // load the desired file into RAM
                    ((MainActivity)getActivity()).getSDSetupFile(filename,destinationBuffer);

                    // get the energy mode
                    configurationMethods.getEnergyMode();
                }

                break;

            // ----------------------------------- SEND SETUPS FILE TO SONOPRO

            case R.id.buttonSendSetups:

                // The selection is read only when YES is pressed, so a row changed while the
                // dialog is open is the one sent.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Confirm");
                builder.setMessage("Please Make Sure All Setups Are Saved\n\n" + "Are you sure you Want to Load File to SonoPro?");
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        selection = adapterSetups.getBitField();   // -1 means not marked

                        if(selection == -1){
                            myToast("No Log Files Selected/Present");
                        }

                        else{
                            // The file is requested with destination 2 before sendAllConfigs is
                            // called, so the two calls run in that order.
                            String filename = setupList.get(selection).getName();

                            // load the desired file directly to SonoPro
                            ((MainActivity)getActivity()).getSDSetupFile(filename,destinationSonoPro);

                           // send Write All Configs

                            configurationMethods.sendAllConfigs();

                        }

                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();




                break;

            // ----------------------------------  SAVE SETUPS TO SD CARD

            case R.id.buttonSaveSetup:


                // builder was declared in the Send case; it is in scope here but unassigned when
                // control jumps to this case, so it must be given a new value before use.
                builder = new AlertDialog.Builder(getContext());
                // Inflated without a parent because the AlertDialog takes the view through
                // setView.
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_custom_view, null);
                builder.setView(dialogView);
                AlertDialog alert = builder.create();
                // The dialog is shown before its button listeners are attached; they are set right
                // after in the same click.
                alert.show();

                Button exit = (Button)dialogView.findViewById(R.id.buttonDialogExit);
                Button accept = (Button)dialogView.findViewById(R.id.buttonDialogAccept);
                EditText editText_dialog_entry = (EditText)dialogView.findViewById(R.id.editTextTextDialogEntry);
                TextView textView_dialog_banner = (TextView)dialogView.findViewById(R.id.textViewDialogTitle);

                textView_dialog_banner.setText("Config Name Entry");


                exit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog view's window token is used so the keyboard opened for the
                        // name field is closed.
                        hideKeyboard(dialogView);
                        alert.dismiss();
                    }
                });

                accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The name is read before the dialog closes; an empty entry is passed to
                        // the saves as it stands.
                        String filename = editText_dialog_entry.getText().toString();

                        hideKeyboard(dialogView);
                        // cancel also fires any cancel listener, but none is set on this dialog.
                        alert.cancel();

                        // All three saves run with the same name even if an earlier one fails.
                        int success1 = configurationMethods.saveConfigStructureFile(filename);
                        int success2 = configurationMethods.saveCalibrationStructureFile(filename);
                        int success3 = configurationMethods.saveFactoryStructureFile(filename);

                        // The return codes are summed, so 0+0+0 gives 0 and refreshes the list,
                        // while 0+1+0 gives 1 and shows the not-loaded message.
                        if((success1 + success2 + success3) == 0){
                            // Request for Setups Directory List to update displayed files
                            ((MainActivity)getActivity()).getSDSetupList();
                            myToast("Files Written");
                        } else {
                            myToast("Data Structures Not Loaded");
                        }


                    }
                });


                break;

            // ----------------------------------  DELETE SETUP FILES

            case R.id.buttonDeleteSetup:

                // Checked before the confirmation appears, so no dialog opens when nothing is
                // selected.
                selection = adapterSetups.getBitField();   // -1 means not marked

                if(selection == -1){
                    myToast("No Log Files Selected/Present");
                }

                else{

                    builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Confirm");
                    builder.setMessage("Are you sure you want to Delete File?");
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads the selection field as it is when YES is pressed, not a copy
                            // taken when Delete was pressed.
                            String filename = setupList.get(selection).getName();
                            int success = configurationMethods.deleteSetupFiles(filename);
                            dialog.dismiss();
                            // A nonzero result leaves the list as it is and shows no message.
                            if(success == 0) {
                                ((MainActivity)getActivity()).getSDSetupList();
                                myToast("Files Deleted");
                            }
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // dialog was declared in the Send case as well, so it is assigned here rather
                    // than redeclared.
                    dialog = builder.create();
                    dialog.show();

                }

                break;

            case R.id.buttonOutputTextfile:

                // The three writes run in order, and a JSONException from one skips the ones after
                // it.
                try {
                    configurationMethods.writeConfigText();
                    configurationMethods.writeCalText();
                    configurationMethods.writeFactoryText();
                } catch (JSONException e) {
                    // The failure is only printed to the stack trace; the user gets no toast.
                    e.printStackTrace();
                }
                break;


            default:
                break;
        }
    }



    /******************************************************/
    /*** POP LIST WITH SETUP NAMES */
    /******************************************************/


    public void popList(List<String> names){

        // Refills setupList, which outlives the view, and sets a new adapter on the RecyclerView.
        setupList.clear();
        // Each row takes its list position as its index.
        for(int i=0; i<names.size(); i++){
            setupList.add(new Setups(names.get(i), i));
        }

        // Replacing the adapter drops whatever check state the previous adapter held.
        adapterSetups = new RVAdapterSetups(setupList);
        recyclerView_setup.setAdapter(adapterSetups);

    }

    /*****************************/
    /*** REPOPULATE LIST WITH NEW NAMES */
    /*****************************/

    public void rePopList(List<String> names){

        // Clearing the list, resetting selection and clearing the adapter's bit field together
        // keep an old index from pointing into the new rows.
        setupList.clear();
        selection = 0;
        adapterSetups.clearBitfield();

        // Unlike the log list, an empty names list leaves setupList empty with no placeholder row.
        for(int i=0; i< names.size(); i++) {
            setupList.add(new Setups(names.get(i), i));
        }

        adapterSetups.notifyDataSetChanged();
    }

    /***************************************/
    /*** UPDATE THE SETUPS LIST */
    /**************************************/

    public void updateList(int position){
        // The position argument is ignored and every row is redrawn.
        adapterSetups.notifyDataSetChanged();
    }


    /**
     * Returns null until onCreateView has run once, and afterwards the last fragment whose view
     * was built.
     */
    public static SonoSettingsFragment getInstance(){

        return instance;
    }






}
