package com.renmetro.sonoconfig.parent_fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renmetro.sonoconfig.ConfigurationMethods;
import com.renmetro.sonoconfig.Logs;
import com.renmetro.sonoconfig.MainActivity;
import com.renmetro.sonoconfig.R;
import com.renmetro.sonoconfig.RVAdapterLogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows log files from the SonoPro or an SD card and lets the user view or delete one. logsList is
 * handed to the adapter once and then changed in place, so a notifyDataSetChanged call is enough
 * to redraw it.
 */
public class SonoLogsFragment extends Fragment implements View.OnClickListener {

    /**************************/
    /*** VARIABLE DECLARATION */
    /**************************/

    private Button button_view_file;
    private Button button_delete_file;
    private TextView textView_sd_path_value;
    private Button button_get_sonopro_logs;
    private Button button_get_sd_logs;

    private EditText editText_from;
    private EditText editText_to;

    /**
     * Set from adapterLogs.getBitField() on each click. It is read again later inside the delete
     * confirmation, and rePopList resets it to 0.
     */
    private int selection ;         // index to location in Logs List of selected log

    private TextView textView_bytes_received;

    private TextView textView_progress_percent;

    private TextView textView_log_source;

    private ProgressBar progressBar_data_bytes;

    private ConfigurationMethods configurationMethods = new ConfigurationMethods();

    public RecyclerView recyclerView;           // The RecyclerView contains multiple
                                                // Text views to display the logs
                                                // and checkboxes the allow multiple selection
    List<String> logNames = new ArrayList<>(Arrays.asList("No Log Files Loaded"));
    List<String> noLogsFound = new ArrayList<>(Arrays.asList("No logs in that date range"));



    /**
     * This same list object is passed to RVAdapterLogs, so rePopList clears and refills it rather
     * than replacing it.
     */
    List<Logs> logsList = new ArrayList<>(); // Stores instances of the Logs class

    RVAdapterLogs adapterLogs;

    // Constants to determine file source (SonoPro or External/Internal Sd CArds
    final static int SOURCE_SONOPRO = 1;
    final static int SOURCE_SD_EXTERNAL = 2;
    final static int SOURCE_SD_INTERNAL = 3;


    // Define request codes (Not all may be used in LogsFragment)
    static final int REQUEST_LOG_LIST = 1;  // requests a list of files in log directory
    static final int REQUEST_LOG_DATA = 2;  // request for data for a specific file

    private static SonoLogsFragment instance;   // The instance returned by getInstance()


    /**
     * 0 matches no SOURCE_ constant. Until setLogSource is called, View and Delete do nothing for
     * a marked row.
     */
    private int logSource = 0;                // Indicates the source for getting log files (SonoPro or SD)



    /************************************/
    /*** ONCREATE                       */
    /************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /************************************/
    /*** ON CREATE VIEW                 */
    /************************************/


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sono_logs, container, false);
        // Static and overwritten on every onCreateView, so getInstance returns the most recently
        // created view's fragment, or null before the first one.
        instance = this;  // Store instance so it can be retrieved with getInstance()


        Context context = view.getContext();

        // Reference all of the logs widgets

        button_view_file = (Button) view.findViewById(R.id.button_view_selected_file);
        button_view_file.setOnClickListener(this);



        button_delete_file = (Button) view.findViewById(R.id.button_delete_selected_file);
        button_delete_file.setOnClickListener(this);

        textView_sd_path_value = (TextView) view.findViewById(R.id.textViewSdLogsPathValue);

        button_get_sonopro_logs = (Button) view.findViewById(R.id.buttonGetSonoproLogs);
        button_get_sonopro_logs.setOnClickListener(this);

        button_get_sd_logs = (Button) view.findViewById(R.id.buttonGetSdCardLogs);
        button_get_sd_logs.setOnClickListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewLogs);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        textView_log_source = (TextView) view.findViewById(R.id.textView_log_source);

        textView_bytes_received = (TextView) view.findViewById(R.id.textViewBytesReceived);
        textView_progress_percent = (TextView) view.findViewById(R.id.textViewPercent);
        editText_from = (EditText) view.findViewById(R.id.editTextFrom);
        editText_to = (EditText) view.findViewById(R.id.editTextTo);
        progressBar_data_bytes = (ProgressBar) view.findViewById(R.id.progressBar);

        editText_from.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if(actionId == EditorInfo.IME_ACTION_DONE){
                    editText_from.clearFocus();
                    hideKeyboard();
                }
                // Returning false lets the editor still run its default handling for the action.
                return false;
            }
        });

        editText_to.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if(actionId == EditorInfo.IME_ACTION_DONE){
                    editText_to.clearFocus();
                    hideKeyboard();
                }
                return false;
            }
        });

        // Create the list from the logName strings

        popList(logNames);


        return view;
    }

    /****************************/
    /*** ENABLE FILE BUTTON */
    /****************************/


    public void enableFileButton(){
        button_view_file.setEnabled(true);
    }

    /**********************************/
    /*** SET TEXT FOR SD LOGS PATH    */
    /**********************************/

    public void showSdPath(String path){
        textView_sd_path_value.setText(path);
    }

    /*****************************/
    /*** DISMISS KEYBOARD        */
    /*****************************/

    public void hideKeyboard(){

        // Check if no view has focus:
        View view = getActivity().getCurrentFocus();  // gets view that has focus
        // getCurrentFocus is null when no view has focus, and then there is no window token to
        // hide the keyboard from.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /*******************/
    /*** ON CLICK */
    /*******************/

    @Override
    public void onClick(View view) {

        int requestType = 0;  // For each message sent to SonoPro, include this
        // request type to use in the handlemessage of
        // MainActivity


        switch (view.getId()){

            // Note: Uses logsList of log classes (Log_name and log_size) to
            //       find files

            case R.id.button_view_selected_file:

                // request file stored in SD card

                selection = adapterLogs.getBitField();   // -1 means not marked

                // -1 means no row is marked. Any other value is used directly as an index into
                // logsList.
                if(selection == -1){
                    myToast("No Log Files Selected/Present");
                }

                else{
                    if(logSource == SOURCE_SD_EXTERNAL || logSource == SOURCE_SD_INTERNAL){

                        // SD files are fetched by name only; no size or download estimate is
                        // needed.
                        String filename = logsList.get(selection).getName();
                        ((MainActivity)getActivity()).getSDLogFile(filename);
                    }

                    // request file store in Sonopro

                    if(logSource == SOURCE_SONOPRO){

                        // First stop timer messages so that
                        // We do not get confused with the regular data stream

                        ((MainActivity)getActivity()).setTimerThread(false);

                        // Determine the name of the file

                        String filename = logsList.get(selection).getName();

                        // Convert filename into an array of ascii character codes
                        byte[] fnameBytes = filename.getBytes();
                        // modbusRequestSpecial takes int[], so each byte of the name is copied
                        // into its own int. An ASCII name gives values 0 to 127.
                        int[] ascii = new int[fnameBytes.length];
                        for(int i = 0; i<fnameBytes.length; i++){
                            ascii[i] = fnameBytes[i];
                        }

                        // Determine size to compute the estimated time of download

                        double opmode = 0.00014;   // time per datum in opmode
                        double speedmode = 0.0000922;
                        // The size string must parse as a decimal integer, or parseInt throws
                        // NumberFormatException.
                        int size = Integer.parseInt(logsList.get(selection).getSize());
                        double timeToDownload;
                        // Bluetooth uses the larger per-datum time. For a size of 100000,
                        // Bluetooth gives 14.00 s and the other link gives 9.22 s.
                        if(MainActivity.usingBluetooth){
                            timeToDownload = opmode * size;
                        } else {
                            timeToDownload = speedmode * size;
                        }

                        // String.format uses the default locale, so the decimal separator may be a
                        // comma.
                        String timeStr = String.format("%.2f", timeToDownload); // only 2 digits after decimal


                        // create a dialog telling user the estimated time

                        // Send a request to get the data
                        // ----------------------------------------
                        // Status Value == 40000 means request for file list
                        //                 40001 means request for file data
                        // -----------------------------------------

                        final int[] nameBytes = ascii; // make final for message box dialog
                        // Captured by the anonymous DOWNLOAD listener below, which can only use
                        // final or effectively final locals.
                        final String csvName = filename;


                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Download Time");
                        builder.setMessage("Download will Take Approx " + timeStr + " Sec");
                        // Nothing is sent until DOWNLOAD is pressed. The request type and file
                        // name are stored first so that MainActivity can treat the reply as file
                        // data for this name.
                        builder.setPositiveButton("DOWNLOAD", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                               dialog.dismiss(); // optional
                               ((MainActivity)getActivity()).setRequestType(REQUEST_LOG_DATA);
                               ((MainActivity)getActivity()).setCurrentLogFileName(csvName);
                               ((MainActivity)getActivity())
                                       .modbusRequestSpecial(1,65,40001,nameBytes.length,nameBytes);
                            }
                        });
                        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                }


                break;

            // ---------------------------------------------
            //  Get the list of files from SonoPro within the entered date range
            // ----------------------------------------------

            case R.id.buttonGetSonoproLogs:

                // Verify that SonoPro Connected
                if(((MainActivity)getActivity()).getSonoproState()){

                    // Stop timer messages to reduce confusion with
                    //   the normal data coming in.

                    ((MainActivity)getActivity()).setTimerThread(false);

                    // wait until buffer is empty

                    while(!((MainActivity)getActivity()).isBufferEmpty());

                    // Get the limits from the User entered date range

                    String dateLowStr = editText_from.getText().toString();  // Get Range Limits
                    // An empty upper limit is replaced by the lower one, which asks for a single
                    // date.
                    String dateHighStr = editText_to.getText().toString();

                    if(dateLowStr.isEmpty() && dateHighStr.isEmpty()){
                        myToast("No Date Range Info Entered");
                    }

                    if(dateHighStr.isEmpty()){         // if not high limit use single date request
                        dateHighStr = dateLowStr;
                    }

                    // Each limit must have at least 8 characters. Longer strings also pass this
                    // check.
                    if((dateLowStr.length() < 8) || (dateHighStr.length() < 8)) {
                        myToast("Complete Dates Not Entered");  // Make sure valid format
                    }

                    else{
                        // parseInt throws on non-digits or on values above 2147483647. Each limit
                        // is sent as 4 bytes, most significant first. For example, 16909060
                        // (0x01020304) becomes 1, 2, 3, 4, so the array always holds 8 values: low
                        // then high.
                        int dateLow = Integer.parseInt(dateLowStr);
                        int dateHigh = Integer.parseInt(dateHighStr);

                        // Convert integers to bytes - highest order byte first, lowest order byte last

                        int[] dateBytes = {(dateLow >> 24) & 0x000000FF,
                                (dateLow >> 16) & 0x000000FF,
                                (dateLow >> 8)  & 0x000000FF,
                                (dateLow & 0x000000FF),
                                (dateHigh >> 24) & 0x000000FF,
                                (dateHigh >> 16) & 0x000000FF,
                                (dateHigh >> 8)  & 0x000000FF,
                                (dateHigh & 0x000000FF)};


                        hideKeyboard();

                        editText_from.clearFocus();
                        editText_to.clearFocus();

                        // Set before sending so that MainActivity reads the reply as a file list
                        // and not as file data.
                        requestType = REQUEST_LOG_LIST;
                        ((MainActivity)getActivity()).setRequestType(requestType);



                        // Request the SonoPro to send a list of log files within
                        //   the dateBytes range

                        ((MainActivity)getActivity())
                                .modbusRequestSpecial(1,65,40000,dateBytes.length,dateBytes);


                    }
                }

                else { myToast("SonoPro Not Connected");}

                break;

            case R.id.buttonGetSdCardLogs:
                ((MainActivity)getActivity()).getSDLogList();
                break;

            case R.id.button_delete_selected_file:

                selection = adapterLogs.getBitField();
                if(selection == -1){
                    myToast("No Log Files Selected/Present");
                }
                else{

                    // Only SD logs can be deleted. SonoPro logs get a toast instead.
                    if(logSource == SOURCE_SD_EXTERNAL || logSource == SOURCE_SD_INTERNAL){     // can delete SD logs but not SonoPro Logs

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Confirm Delete");
                        builder.setMessage("Are you sure you want to delete " + logsList.get(selection).getName() + "?");
                        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // selection is read when YES is pressed, not when the dialog
                                // opened. Any change to the field in between, such as rePopList
                                // setting it to 0, changes which file is deleted.
                                String filename = logsList.get(selection).getName();
                                ((MainActivity)getActivity()).deleteSDLogFile(filename);
                                myToast("File Deleted");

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
                    }

                    if(logSource == SOURCE_SONOPRO){
                        myToast("Cannot Delete SonoPro Logs");
                    }

                }

                break;

            default:
                break;
        }
    }



    /*******************************************/
    /*** SET PROGRESS BAR MAX            */
    /*******************************************/

    public void setProgressMax(int maxSize){
        progressBar_data_bytes.setMax(maxSize);
    }

    /*******************************************/
    /*** SET PROGRESS BAR VALUE          */
    /*******************************************/

    public void setProgressVal(int byteCount){
        // For example, a max of 2000 and a byteCount of 500 give 25%. The int cast truncates, so
        // 99.9% shows as 99%. With a max of 0, a non-zero count gives Infinity, which casts to
        // 2147483647.
        progressBar_data_bytes.setProgress(byteCount);
        float maxVal = progressBar_data_bytes.getMax();
        float percent = (byteCount/maxVal) * 100;
        int percent_int = (int)percent;
        String percent_str = String.valueOf(percent_int) + "%";
        textView_progress_percent.setText(percent_str);

    }

    /**********************************************/
    /*** SET PROGRESS BAR TO INDICATE INDEFINITE */
    /**********************************************/

    public void setProgressIndeterminate(boolean indeterminate){
        progressBar_data_bytes.setIndeterminate(indeterminate);
    }

    /********************************/
    /*** SET TEXT FOR BYTES RECEIVED  */
    /*******************************/

    public void setBytesReceived(int byteCount){
        // A count of zero clears the field rather than showing 0.
        if(byteCount == 0) {
            textView_bytes_received.setText("");
        } else {
            textView_bytes_received.setText(String.valueOf(byteCount));
        }
    }


    /********************************************/
    /*** CREATE/DISPLAY TOAST MESSAGE           */
    /********************************************/

    private void myToast(String text){
        // Relies on the default toast view being a LinearLayout whose first child is the message
        // TextView.
        Toast warnToast = Toast.makeText(getContext(),text,Toast.LENGTH_SHORT);
        warnToast.setGravity(Gravity.CENTER,0,0);   /*(gravity, xOffset, YOffset)*/
        LinearLayout linearLayout = (LinearLayout) warnToast.getView();
        View childView = linearLayout.getChildAt(0);
        TextView messageTextView = (TextView) childView;
        // setTextSize(float) is in scaled pixels (sp).
        messageTextView.setTextSize(30);
        warnToast.show();
    }




    /****************************/
    /*** ON DETACH */
    /****************************/
    @Override
    public void onDetach() {
        super.onDetach();
    }


    /*******************************************/
    /*** SET WHERE THE LOG FILE IS COMING FROM */
    /** ********************************************/

    public void setLogSource(int source){

        // Any other value leaves the label unchanged but is still stored, and then View and Delete
        // ignore the selection.
        if (source == SOURCE_SONOPRO){
            textView_log_source.setText("SonoPro Logs");
        } else if (source == SOURCE_SD_EXTERNAL){
            textView_log_source.setText("External Sd Logs");
        } else if (source == SOURCE_SD_INTERNAL){
            textView_log_source.setText("Internal Sd Logs");
        }

        logSource = source;     // Store the source.

    }


    /******************************************************/
    /*** POP LIST WITH LOG NAMES AND SIZES */
    /******************************************************/


    public void popList(List<String> names){



        // Refills logsList, which outlives the view. Rows take their list position as index and
        // an empty size. A new adapter is created, while rePopList reuses it.
        logsList.clear();
        for(int i=0; i<names.size(); i++){
            logsList.add(new Logs(names.get(i), i, ""));

        }

        // Create new adapter to support an array of checkboxes
        adapterLogs = new RVAdapterLogs(logsList);
        recyclerView.setAdapter(adapterLogs);
    }

    /*****************************/
    /*** REPOPULATE LIST WITH NEW NAMES */
    /*****************************/

    public void rePopList(List<String> names, List<String> sizes){

        // Marks and selection are reset before refilling, so old marks cannot point into the new
        // list.
        logsList.clear();
        selection = 0;
        adapterLogs.clearBitfield();


        // sets up list after replacing with new values
        if(names.size() > 0){
            // sizes must have at least as many entries as names, or get(i) throws
            // IndexOutOfBoundsException.
            for(int i=0; i< names.size(); i++){
                logsList.add(new Logs(names.get(i), i, sizes.get(i)));

            }
        }

        // No logs within dateRange
        else {
            // With no names, one placeholder row is shown so the list is never empty.
            logsList.add(new Logs(noLogsFound.get(0), 0, ""));
        }

        // The adapter holds this same list, so a notify call is enough.
        adapterLogs.notifyDataSetChanged();
    }

    /**
     * Null until onCreateView has run at least once.
     */
    public static SonoLogsFragment getInstance(){

        return instance;
    }

    /***************************************/
    /*** UPDATE THE LOGS LIST */
    /**************************************/

    public void updateList(int position){
        // Redraws the rows from logsList as they currently stand.
        adapterLogs.notifyDataSetChanged();
    }



}
