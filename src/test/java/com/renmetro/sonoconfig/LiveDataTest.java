/*
 * Drives the Live Data page against the meter object held by the base class. runPolling connects,
 * saves a 100 ms poll period on the Settings page and presses Run, and the tests then read the
 * data text, tick parameters in the dialog, and check refreshing, keys that appear in later
 * packets, refusals and stopping. Polling progress is measured only through meter.requestCount(),
 * so every wait compares against a count taken just before it. Page indices follow the tab order
 * checked in MainActivityTest, where 1 is Settings and 3 is Live Data.
 */
package com.renmetro.sonoconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;

public class LiveDataTest extends AppTestBase {

    private Fragment live;

    @Before
    public void findPage() {
        // Read from MainActivity's static field before every test, so each test uses whatever that
        // field holds after the activity has started.
        live = MainActivity.liveDataFragment;
    }

    /**
     * Sets the poll period on the Settings page, as a user would before watching live data.
     */
    private void pollEvery(String millis) {
        // Page 1 is Settings, which holds the poll-period field and its save button.
        selectPage(1);
        enter(MainActivity.settingsFragment, R.id.editTextWaveformInterval, millis);
        click(MainActivity.settingsFragment, R.id.buttonSaveWaveformInterval);
        // The saved period lands in MainActivity.waveformInterval as an int, so "100" must read
        // back as 100 before polling is started.
        assertEquals(Integer.parseInt(millis), MainActivity.waveformInterval);
    }

    /**
     * Connects, presses Run on the Live Data page with a 100 ms poll and waits for a few polls.
     */
    private void runPolling() {
        connectBluetooth();
        pollEvery("100");
        // Page 3 is Live Data. Run only polls once connected, as runWhileNotConnectedSaysSo shows.
        selectPage(3);
        click(live, R.id.toggleButtonRun);
        awaitPolls();
    }

    /**
     * Takes the request count first and waits until at least three more requests arrive: with
     * asked = 10 the wait ends at 13. Because the count is relative, the method can be called
     * again mid-test, after the meter's data has changed.
     */
    private void awaitPolls() {
        int asked = meter.requestCount();
        waitFor("a few polls", () -> meter.requestCount() > asked + 2);
    }

    @Test
    public void runShowsTheTickedParametersAndRefreshesThem() {
        runPolling();
        // Run alone shows nothing, because the text stays empty until parameters are ticked in the
        // dialog.
        assertEquals("nothing ticked yet", "", text(live, R.id.textViewData));

        click(live, R.id.buttonData);
        // The dialog lists keys taken from received packets. Entries 0 and 1 are the date/time and
        // volume flow.
        ListView parameters = ((AlertDialog) dialog()).getListView();
        assertEquals("Current Date and Time", parameters.getAdapter().getItem(0));
        assertEquals("Volume Flow", parameters.getAdapter().getItem(1));
        // Each performItemClick toggles one entry's tick, and yes() confirms the dialog.
        parameters.performItemClick(null, 0, 0);
        parameters.performItemClick(null, 1, 1);
        yes();

        // Ticked values appear as "name: value" text in list order, so the date line comes first
        // and an unticked key such as Velocity stays hidden.
        waitFor("the ticked values", () -> text(live, R.id.textViewData).contains("Volume Flow: "));
        String shown = text(live, R.id.textViewData);
        assertTrue(shown, shown.startsWith("Current Date and Time: "));
        assertFalse(shown, shown.contains("Velocity"));
        // A later poll must change the shown text, which proves the page refreshes rather than
        // keeping the first packet.
        waitFor("a refresh", () -> !text(live, R.id.textViewData).equals(shown));
    }

    @Test
    public void aLaterPacketWithMoreKeysIsShown() throws Exception {
        // Starting with energy off means the first packets lack Energy Total.
        meter.factory().put("meterDefine", 49); // energy off: no Energy Total
        runPolling();

        meter.factory().put("meterDefine", 61); // energy on: Energy Total joins the packets
        // Waiting for new polls after the switch ensures the dialog is built from packets that
        // carry the added key, which then appears at index 8.
        awaitPolls();
        click(live, R.id.buttonData);
        ListView parameters = ((AlertDialog) dialog()).getListView();
        assertEquals("Energy Total", parameters.getAdapter().getItem(8));
        parameters.performItemClick(null, 8, 8);
        yes();
        waitFor("the energy total", () -> text(live, R.id.textViewData).startsWith("Energy Total: "));
    }

    @Test
    public void anEmptyPollPeriodIsRefusedAndTheOldOneKept() {
        selectPage(1);
        enter(MainActivity.settingsFragment, R.id.editTextWaveformInterval, "");
        click(MainActivity.settingsFragment, R.id.buttonSaveWaveformInterval);
        assertEquals("Empty Number Field(s)", toast());
        // An empty field is refused with a toast and leaves the period at the value it held
        // before, here 500.
        assertEquals(500, MainActivity.waveformInterval);
    }

    @Test
    public void parametersBeforeAnyDataSayStartDataFirst() {
        selectPage(3);
        click(live, R.id.buttonData);
        // The parameter list comes from received data, so with no polling yet the button only
        // shows a toast.
        assertEquals("Start Data First", toast());
    }

    @Test
    public void runWhileNotConnectedSaysSo() {
        selectPage(3);
        click(live, R.id.toggleButtonRun);
        assertEquals("SonoPro Not Connected", toast());
        // Pressing Run while unconnected must not send a single request.
        assertEquals(0, meter.requestCount());
    }

    @Test
    public void stopStopsTheRequests() {
        runPolling();
        // A second click on the toggle stops polling and unchecks it.
        click(live, R.id.toggleButtonRun);
        assertFalse(((ToggleButton) view(live, R.id.toggleButtonRun)).isChecked());
        // The first 200 ms lets any request already under way settle before the count is taken. At
        // a 100 ms period, the next 500 ms would otherwise add about five requests.
        runFor(200);
        int stopped = meter.requestCount();
        runFor(500);
        assertEquals(stopped, meter.requestCount());
    }
}
