/*
 * Drives a step-by-step firmware load to the connected device from a screen of buttons, a
 * scrolling log and a progress bar. Each button sends a short command through the hosting
 * MainActivity, then enables the next step and disables itself. The steps run in this order: set
 * port, send 'l', send 'load', start the uploader, send 'appl'. Erase becomes available after the
 * port step and asks for confirmation before it sends 'e'. Public helpers let other code append to
 * the log, set the progress bar and retry count, and disable the name button. The clear button
 * returns every control to its starting state.
 */
package com.renmetro.sonoconfig.parent_fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.renmetro.sonoconfig.ConfigurationMethods;
import com.renmetro.sonoconfig.MainActivity;
import com.renmetro.sonoconfig.R;

/**
 * The host must be MainActivity, because every click handler casts getActivity() to it.
 */
public class SonoUploadFragment extends Fragment implements View.OnClickListener {
    ViewPager viewPager;
    ProgressBar progressBar_appl;
    TextView textView_upload;
    TextView textView_transmit_retries;
    TextView textView_file_name;
    TextView textView_file_size;
    public View fragmentView;
    private static SonoUploadFragment instance;
    private ConfigurationMethods configurationMethods = new ConfigurationMethods();
    int xmitErrors = 0;
    int ackCounter = 0;
    public static final int REQUEST_BOOTLOADER_ACK = 501;

    // Buttons
    Button button_set_port;
    Button button_send_appl;
    Button button_clr_window;
    Button button_send_l;
    Button button_send_load;
    Button button_send_name;
    Button button_erase;

    /**
     * Returns a new fragment on each call, not the instance stored by onCreateView.
     */
    public static SonoUploadFragment getInstance() {
        return new SonoUploadFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_sono_upload, container, false);
        instance = this;
        fragmentView.getContext();
        // Looked up in the activity's layout rather than in this fragment's view.
        viewPager = (ViewPager) getActivity().findViewById(R.id.viewpager);

        progressBar_appl = (ProgressBar) fragmentView.findViewById(R.id.progressBarAppl);
        textView_upload = (TextView) fragmentView.findViewById(R.id.textViewUpload);
        // Lets the log scroll inside its own bounds so populateMessage can move it to the end.
        textView_upload.setMovementMethod(new ScrollingMovementMethod());
        textView_transmit_retries = (TextView) fragmentView.findViewById(R.id.textViewTransmitErrors);
        textView_file_name = (TextView) fragmentView.findViewById(R.id.textViewFileName);
        textView_file_size = (TextView) fragmentView.findViewById(R.id.textViewFileSize);

        button_set_port = (Button) fragmentView.findViewById(R.id.buttonSetPort);
        button_set_port.setOnClickListener(this);

        button_send_l = (Button) fragmentView.findViewById(R.id.buttonSend_L);
        button_send_l.setOnClickListener(this);

        button_send_load = (Button) fragmentView.findViewById(R.id.buttonSend_Load);
        button_send_load.setOnClickListener(this);

        button_send_appl = (Button) fragmentView.findViewById(R.id.buttonSendAppl);
        button_send_appl.setOnClickListener(this);

        button_clr_window = (Button) fragmentView.findViewById(R.id.buttonClearWndow);
        button_clr_window.setOnClickListener(this);

        button_send_name = (Button) fragmentView.findViewById(R.id.buttonSendName);
        button_send_name.setOnClickListener(this);

        button_erase = (Button) fragmentView.findViewById(R.id.buttonErase);
        button_erase.setOnClickListener(this);

        // Disable buttons at first
        button_send_l.setEnabled(false);
        // Only the port button starts enabled; onClick unlocks the others one at a time.
        button_send_load.setEnabled(false);
        button_send_appl.setEnabled(false);
        button_send_name.setEnabled(false);
        button_erase.setEnabled(false);

        return fragmentView;
    }

    // Append text to upload window and scroll to the bottom
    public void populateMessage(String message) {
        // Steps down 10 pixels at a time while the view can still scroll downward, so the last
        // line ends up in view. A log that overflows by 95 pixels takes 10 steps.
        textView_upload.append(message);
        while (textView_upload.canScrollVertically(1)) {
            textView_upload.scrollBy(0, 10);
        }
    }

    // Set max of progressBar
    public void setProgressMax(int newMax) {
        // setProgressVal values are read against this maximum: with a maximum of 200, a value of
        // 50 fills a quarter of the bar.
        progressBar_appl.setMax(newMax);
    }

    // Set current value of progressBar
    public void setProgressVal(int newVal) {
        progressBar_appl.setProgress(newVal);
    }

    // Disable send name button
    public void disableNameButton() {
        button_send_name.setEnabled(false);
    }

    // Show number of transmit retries
    public void setTransmitRetries(int newVal) {
        textView_transmit_retries.setText(String.valueOf(newVal));
    }

    /**
     * Shows a short centred toast with its text enlarged to 30 scaled pixels. It does this by
     * taking the first child of the toast's default layout as the text view.
     */
    private void myToast(String text) {
        Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        LinearLayout toastContentView = (LinearLayout) toast.getView();
        TextView toastText = (TextView) toastContentView.getChildAt(0);
        toastText.setTextSize(30);
        toast.show();
    }

    // Hide keyboard
    public void hideKeyboard() {
        // Does nothing when no view in the activity has focus, since there is then no window token
        // to hide the keyboard from.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.buttonSetPort:
                // MainActivity's static connection must exist before the port is switched to
                // 921600 baud and bootload mode.
                if (MainActivity.mConnection != null) {
                    ((MainActivity) getActivity()).setBaudRate(921600);
                    ((MainActivity) getActivity()).setBootloadEnabled(true);
                    textView_upload.append("Baud Set to 921600" + "\n");
                    textView_upload.append("Turn SonoPro On" + "\n");
                    // Element 0 is shown as the file name and element 1 as its size in bytes. If
                    // no info comes back, nothing further is unlocked and the port button stays
                    // enabled, although the baud rate and bootload flag have already been changed.
                    String[] applInfo = ((MainActivity) getActivity()).getApplInfo();
                    if (applInfo != null) {
                        textView_file_name.setText("File: " + applInfo[0]);
                        textView_file_size.setText("Size: " + applInfo[1] + " Bytes");
                        button_send_l.setEnabled(true);
                        button_erase.setEnabled(true);
                        button_set_port.setEnabled(false);
                    }
                }
                else {
                    myToast("SonoPro Not Connected");
                }
                break;

            case R.id.buttonSendName:
                // The command is logged before it is sent. For these ASCII letters getBytes gives
                // one byte per letter, so 'appl' is four bytes.
                textView_upload.append("appl" + "\n");
                ((MainActivity) getActivity()).sendData("appl".getBytes());
                button_send_name.setEnabled(false);
                break;

            case R.id.buttonSend_L:
                // A single-byte command which, unlike 'load' and 'appl', is not written to the
                // log.
                byte[] sndDataL = {'l'};
                ((MainActivity) getActivity()).sendData(sndDataL);
                // Unlocks the 'load' step and locks this one so the commands go out in order.
                button_send_load.setEnabled(true);
                button_send_l.setEnabled(false);
                break;

            case R.id.buttonSend_Load:
                textView_upload.append("load" + "\n");
                ((MainActivity) getActivity()).sendData("load".getBytes());
                // The next step is starting the uploader.
                button_send_appl.setEnabled(true);
                button_send_load.setEnabled(false);
                break;

            // The braces give the dialog variables their own scope inside the switch.
            case R.id.buttonErase: {

                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setTitle("Confirm");
                builder.setMessage("Are you sure you want to erase memory on SonoPro?");

                // The erase command goes out only on YES, and after that the erase button stays
                // disabled until the window is cleared.
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Send erase command, then close the dialog
                        byte[] sndDataE = {'e'};
                        ((MainActivity) getActivity()).sendData(sndDataE);
                        button_erase.setEnabled(false);
                        dialog.dismiss();
                    }
                });

                // Cancel only closes the dialog and leaves the erase button enabled for another
                // try.
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


                AlertDialog alert = builder.create();
                alert.show();
                break;
            }

            // Upload work is handed to MainActivity, and the name step is enabled at once rather
            // than when the upload finishes.
            case R.id.buttonSendAppl:
                ((MainActivity) getActivity()).runUploader();
                button_send_name.setEnabled(true);
                button_send_appl.setEnabled(false);
                break;

            // Returns the screen to its state after onCreateView: the log, progress, retry count
            // and file info are emptied, every step button is locked and only the port button is
            // enabled. The baud rate and bootload setting in MainActivity are left as they are.
            case R.id.buttonClearWndow:
                textView_upload.setText("");
                // The scroll offset left by populateMessage is reset along with the text.
                textView_upload.scrollTo(0,0);
                button_send_l.setEnabled(false);
                button_send_load.setEnabled(false);
                button_send_appl.setEnabled(false);
                button_send_name.setEnabled(false);
                button_erase.setEnabled(false);
                button_set_port.setEnabled(true);
                progressBar_appl.setProgress(0);
                textView_transmit_retries.setText("");
                textView_file_name.setText("");
                textView_file_size.setText("");
                break;

            default:
                break;
        }
    }
}
