/*
 * Lets the user pick serial or Bluetooth as the link and connect or disconnect, showing the link
 * state on screen. onCreateView inflates the layout, finds the status views and controls, routes
 * all four controls to onClick, then enables one connect button from MainActivity.usingBluetooth.
 * onClick hands the real work to MainActivity (usbCheckEndpoint, findBT, makeBTDevice) and
 * ConfigurationMethods (disconnectComm, setCommState). The public status methods showBluetoothID,
 * connectButtonSerial and connectButtonBluetooth only touch views that onCreateView finds, so they
 * must not run before it.
 */
package com.renmetro.sonoconfig.parent_fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.renmetro.sonoconfig.ConfigurationMethods;
import com.renmetro.sonoconfig.MainActivity;
import com.renmetro.sonoconfig.R;

public class SonoHomeFragment extends Fragment implements View.OnClickListener {

    //State Machine Variables
    static final int REQUEST_NONE = 0;
    /**
     * Request codes with the same values as in SonoLiveDataFragment; none of them is read in this
     * class.
     */
    static final int REQUEST_LOG_LIST = 1;
    static final int REQUEST_LOG_DATA = 2;
    static final int REQUEST_MODBUS_DATA = 100;
    static final int REQUEST_REAL_TIME_JSON = 101;
    static final int REQUEST_JSON_DATA = 201;


    /**
     * Set to this object each time onCreateView runs, so it points at the last fragment that built
     * its view.
     */
    private static SonoHomeFragment instance;


    ViewPager viewPager;

    // We use this class to handle all hardware interfacing and config operations
    private ConfigurationMethods configurationMethods = new ConfigurationMethods();

    TextView text_view_connection_status;
    TextView text_view_connection_status_value;
    TextView text_view_bluetooth_id;
    TextView text_view_json;
    TextView text_view_modbus;

    Button button_connect_serial;
    Button button_connect_bluetooth;

    Button button_disconnect;

    // Bluetooth List Selection Box Variable
    static int idSelection;

    // Needs to be public so we can get the view as needed
    public View fragmentView;

    CheckBox checkBox_comm_source;

    public SonoHomeFragment() { }

    /**
     * Returns a new fragment on every call, not the one held in instance.
     */
    public static SonoHomeFragment getInstance() { return new SonoHomeFragment(); }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        fragmentView = inflater.inflate(R.layout.fragment_sono_home, container, false);

        instance = this;
        fragmentView.getContext();

        // The pager lives in the activity's layout, not this fragment's, so it is looked up
        // through getActivity().
        viewPager = (ViewPager)getActivity().findViewById(R.id.viewpager);



        //--------------------------------------------------------------------------------
        //                              Layout Definitions
        //--------------------------------------------------------------------------------
        text_view_connection_status   = fragmentView.findViewById(R.id.textViewConnectionStatus);
        text_view_connection_status_value  = fragmentView.findViewById(R.id.textViewConnectionStatusValue);
        text_view_bluetooth_id = fragmentView.findViewById(R.id.textViewBluetoothID);

        button_connect_serial  = (Button) fragmentView.findViewById(R.id.buttonConnectSerial);
        button_connect_serial .setOnClickListener(this);

        button_connect_bluetooth  = (Button) fragmentView.findViewById(R.id.buttonConnectBluetooth);
        button_connect_bluetooth.setOnClickListener(this);

        button_disconnect  = (Button) fragmentView.findViewById(R.id.buttonDisconnect);
        button_disconnect.setOnClickListener(this);

        checkBox_comm_source = (CheckBox) fragmentView.findViewById(R.id.checkBoxCommSource);
        checkBox_comm_source.setOnClickListener(this);

        // Must come after the buttons are found, since it calls setEnabled on them.
        setConnectButtonStates();

        return fragmentView;

    }

    /**
     * Shows a short toast at screen centre with 30sp text; it casts the toast's view to a
     * LinearLayout and takes its first child as the message TextView.
     */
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
     *  This function shows the current Bluetooth ID for the connected device
     *
     */

    public void showBluetoothID(int status, String deviceName){
        // Codes: 0 blank, 1 connecting, 2 connected with deviceName, 3 failed; any other value
        // leaves the label unchanged.
        if(status==0){
            text_view_bluetooth_id.setText("");
        }
        if(status==1){
            text_view_bluetooth_id.setText("Connecting.......");
        }
        if(status==2) {
            text_view_bluetooth_id.setText("Connected to: " + deviceName);
        }
        if(status==3) {
            text_view_bluetooth_id.setText("Connection Failed");
        }
    }


    //--------------------------------------------------------------------------------
    //                           Hide Keyboard Function
    //--------------------------------------------------------------------------------
    public void hideKeyboard(){
        // Check if no view has focus:
        View view = getActivity().getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Enables exactly one connect button, chosen by MainActivity.usingBluetooth; the disconnect
     * button is left as it is.
     */
    public void setConnectButtonStates(){

        if(MainActivity.usingBluetooth){
            button_connect_serial.setEnabled(false);
            button_connect_bluetooth.setEnabled(true);
        }else{
            button_connect_serial.setEnabled(true);
            button_connect_bluetooth.setEnabled(false);
        }

    }

    /**
     * Connected disables serial connect, enables disconnect and shows the connected text on green;
     * disconnected reverses all three with red. The Bluetooth button is not touched.
     */
    public void connectButtonSerial(boolean connected_state){
        if(connected_state){
            button_connect_serial.setEnabled(false);
            button_disconnect.setEnabled(true);
            text_view_connection_status_value.setText(R.string.indicator_connected);
            text_view_connection_status_value.setBackgroundColor(Color.GREEN);

        }else{
            button_connect_serial.setEnabled(true);
            button_disconnect.setEnabled(false);
            text_view_connection_status_value.setText(R.string.indicator_disconnected);
            text_view_connection_status_value.setBackgroundColor(Color.RED);
        }
    }

    /**
     * Same as connectButtonSerial but for the Bluetooth connect button; the serial button is not
     * touched.
     */
    public void connectButtonBluetooth(boolean connected_state){
        if(connected_state){
            button_connect_bluetooth.setEnabled(false);
            button_disconnect.setEnabled(true);
            text_view_connection_status_value.setText(R.string.indicator_connected);
            text_view_connection_status_value.setBackgroundColor(Color.GREEN);

        }else{
            button_connect_bluetooth.setEnabled(true);
            button_disconnect.setEnabled(false);
            text_view_connection_status_value.setText(R.string.indicator_disconnected);
            text_view_connection_status_value.setBackgroundColor(Color.RED);
        }
    }

    //--------------------------------------------------------------------------------
    //                        Widget Selection Management
    //--------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.buttonConnectSerial:
                //Attempt to Connect Serial Communication
                if(!MainActivity.usingBluetooth){
                    ((MainActivity) getActivity()).usbCheckEndpoint();
                }

                break;

            case R.id.buttonConnectBluetooth:
                // This lists the bluetooth devices paired to the device and lets the user select one

                if(MainActivity.usingBluetooth) {

                    //Attempt to Connect Bluetooth

                    showBluetoothID(0, "");

                    // The names returned become the dialog's items, and CONNECT passes the chosen
                    // name back to makeBTDevice.
                    String[] btnames_paired = ((MainActivity) getActivity()).findBT();

                    // Must match the preselected index 0 given to setSingleChoiceItems. Without
                    // it, after an earlier pick of item 2, reopening and pressing CONNECT without
                    // a tap would connect to item 2 while item 0 is shown checked.
                    idSelection = 0;

                    AlertDialog.Builder bluetooth_dialog = new AlertDialog.Builder(getActivity());

                    bluetooth_dialog.setIcon(R.drawable.sono_config_square);
                    bluetooth_dialog.setTitle("Paired Bluetooth Devices");
                    bluetooth_dialog.setSingleChoiceItems(btnames_paired, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int id) {
                            // Called on each tap in the list, so idSelection always holds the last
                            // tapped row.
                            idSelection = id;
                        }
                    });

                    bluetooth_dialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    bluetooth_dialog.setPositiveButton("CONNECT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is dismissed first, then the name at idSelection is sent
                            // to the activity.
                            dialog.dismiss();
                            ((MainActivity) getActivity()).makeBTDevice(btnames_paired[idSelection]);
                        }
                    });

                    bluetooth_dialog.create().show();
                }

                break;

            case R.id.buttonDisconnect:
                // Disconnect USB and Bluetooth

                showBluetoothID(0,"");

                configurationMethods.disconnectComm();

                break;

            case R.id.checkBoxCommSource:

                // After setCommState, setConnectButtonStates reads MainActivity.usingBluetooth, so
                // the buttons follow whatever that flag holds once setCommState returns.
                if(checkBox_comm_source.isChecked()) {
                    configurationMethods.setCommState(true);
                }else{
                    configurationMethods.setCommState(false);
                }

                setConnectButtonStates();

                break;

        }
    }



}
