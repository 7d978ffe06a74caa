/*
 * Base for app tests that run MainActivity under Robolectric with a SonoProDevice plugged in. Each
 * test begins with startApp, which plugs the device in and brings the activity up, and ends with
 * stopApp, which switches the activity's modes off, unplugs, and puts MainActivity's static fields
 * back. The helpers drive the main looper by hand, either draining it or polling it while the link
 * threads run, and find, click, type into and read views of the home and setup fragments, toasts
 * and dialogs. connectBluetooth and connectUsb make a whole connection and return once the
 * structures and the clock have arrived.
 */
package com.renmetro.sonoconfig;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.renmetro.sonoconfig.parent_fragment.SonoHomeFragment;
import com.renmetro.sonoconfig.parent_fragment.SonoSetupFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sonopro.SonoProDevice;

/**
 * Starts the app as a user would, with the SonoPro stand-in plugged in, and drives its pages.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected SonoProDevice meter;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startApp() {
        meter = SonoProDevice.plugIn(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs whatever start-up posted to the main looper.
        idle();
    }

    @After
    public void stopApp() {
        // The activity's timer, FFT and bootload modes are switched off before the device is
        // unplugged.
        activity.setTimerThread(false);
        activity.setFFTState(false);
        activity.setBootloadEnabled(false);
        meter.unplug();
        // The app's shared state is static and outlives the activity; a new process starts clean
        MainActivity.usingBluetooth = true;
        MainActivity.mmSocket = null;
        MainActivity.mConnection = null;
        MainActivity.connectedToSonopro = false;
        MainActivity.liveData = false;
        MainActivity.energyEnabled = false;
        MainActivity.configJSONStructure = null;
        MainActivity.calibrationJSONStructure = null;
        MainActivity.factoryJSONStructure = null;
        MainActivity.configJSONStructureTemp = null;
        MainActivity.calibrationJSONStructureTemp = null;
        MainActivity.factoryJSONStructureTemp = null;
        MainActivity.waveformInterval = 500;
    }

    protected static void idle() {
        // Runs the main-looper tasks that are due now; delayed ones wait until the clock advances.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the link threads and the main thread run until the condition holds (10 s at most).
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Draining first lets a condition already met by pending main-thread work pass without
        // sleeping.
        idle();
        while (!condition.getAsBoolean()) {
            // Checked only while the condition is false, so the test fails once 10 s pass without
            // it holding.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // The pause gives background threads time; the looper is idled after each one so
                // their posted results reach the main thread.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /**
     * Lets the link threads and the main thread run for a while.
     */
    protected static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Unlike waitFor there is no condition; with millis of zero or less nothing runs, not even
        // one idle.
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    protected void selectPage(int page) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(page).select();
        // lets the pager's scroll to the page finish
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected static Fragment setupTab(int index) {
        return ((SonoSetupFragment) MainActivity.setupFragment).getChildRef(index);
    }

    protected static <T extends View> T view(Fragment fragment, int id) {
        // requireView throws if the fragment has no view yet.
        return fragment.requireView().findViewById(id);
    }

    protected static void click(Fragment fragment, int id) {
        // performClick calls the listener at once; idle then runs anything it posted.
        view(fragment, id).performClick();
        idle();
    }

    /**
     * Types the text and presses Done, as the keyboard does.
     */
    protected static void enter(Fragment fragment, int id, String text) {
        EditText editText = view(fragment, id);
        // Focus is taken first so that clearFocus below fires the field's focus-lost listener, as
        // leaving a field does on a device.
        editText.requestFocus();
        editText.setText(text);
        // Fires the field's editor-action listener with the Done action.
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editText.clearFocus();
        idle();
    }

    /**
     * Picks an entry of a spinner, as the user's tap on its list does.
     */
    protected static void select(Fragment fragment, int id, int position) {
        ((Spinner) view(fragment, id)).setSelection(position);
        idle();
    }

    protected static String selected(Fragment fragment, int id) {
        // String.valueOf turns no selection into the text null.
        return String.valueOf(((Spinner) view(fragment, id)).getSelectedItem());
    }

    protected static String text(Fragment fragment, int id) {
        return ((TextView) view(fragment, id)).getText().toString();
    }

    /**
     * The rows of a list, laid out as the screen would show them.
     */
    protected static List<View> rows(Fragment fragment, int listId) {
        RecyclerView list = view(fragment, listId);
        // A RecyclerView has no child rows until measured and laid out; 480 by 2000 pixels is the
        // area given, so only rows that fit there are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    protected static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        // Text of the most recent toast, null if none has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Presses a button (DialogInterface.BUTTON_POSITIVE ...) of the latest dialog.
     */
    protected static void answerDialog(int which) {
        Dialog dialog = dialog();
        // The dialog may come from either AlertDialog class, and each has its own getButton.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    protected static void yes() {
        answerDialog(DialogInterface.BUTTON_POSITIVE);
    }

    protected void connectBluetooth() {
        SonoHomeFragment home = (SonoHomeFragment) MainActivity.homeFragment;
        // The Bluetooth connect asks for confirmation, answered with YES here.
        click(home, R.id.buttonConnectBluetooth);
        yes();
        // Connected once the config label reads Config and setup tab 6 shows the device's year.
        waitFor("the structures", () -> "Config".contentEquals(MainActivity.textView_config.getText()));
        waitFor("the meter's clock", () -> !text(setupTab(6), R.id.editTextDateYear).isEmpty());
    }

    protected void connectUsb() {
        SonoHomeFragment home = (SonoHomeFragment) MainActivity.homeFragment;
        // Toggling the comm source checkbox comes before the serial connect, and no dialog is
        // answered.
        click(home, R.id.checkBoxCommSource);
        click(home, R.id.buttonConnectSerial);
        waitFor("the structures", () -> "Config".contentEquals(MainActivity.textView_config.getText()));
        waitFor("the meter's clock", () -> !text(setupTab(6), R.id.editTextDateYear).isEmpty());
    }
}
