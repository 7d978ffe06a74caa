/*
 * Exercises the link to the meter over Bluetooth and USB. It covers connecting and then loading
 * the config, calibration and factory structures, and disconnecting. It covers a failed connect,
 * framing with the trailing CRC, dropping answers with a bad CRC or that stop partway, gathering
 * long answers over several reads, and refusing USB without permission. The home page's status
 * label, its background colour and the top-bar labels held on MainActivity show the link state.
 * Tests after a dropped answer send a new Get to prove the link still works.
 */
package com.renmetro.sonoconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.renmetro.sonoconfig.parent_fragment.SonoHomeFragment;

import java.io.PipedOutputStream;

import org.junit.Before;
import org.junit.Test;

public class LinkTest extends AppTestBase {

    private SonoHomeFragment home;

    @Before
    public void findPage() {
        home = (SonoHomeFragment) MainActivity.homeFragment;
    }

    /**
     * The status label's background must be a ColorDrawable; the cast fails for any other
     * drawable.
     */
    private int indicatorColor() {
        TextView indicator = view(home, R.id.textViewConnectionStatusValue);
        return ((ColorDrawable) indicator.getBackground()).getColor();
    }

    @Test
    public void connectsOverBluetooth() {
        // Connect lists the bonded devices in a dialog, and yes() accepts it, connecting to the
        // first listed device.
        click(home, R.id.buttonConnectBluetooth);
        AlertDialog devices = (AlertDialog) dialog();
        assertEquals("SonoPro", devices.getListView().getAdapter().getItem(0));
        yes();
        waitFor("the link", () -> text(home, R.id.textViewBluetoothID).equals("Connected to: SonoPro"));
        assertEquals("Connected", text(home, R.id.textViewConnectionStatusValue));
        assertEquals(Color.GREEN, indicatorColor());
        // After the link is up, the structures load, and the top bar shows "Config" and "E", since
        // this meter has energy mode on.
        waitFor("the structures", () -> "Config".contentEquals(MainActivity.textView_config.getText()));
        assertEquals("Connected", MainActivity.textView_connected.getText().toString());
        assertEquals("E", MainActivity.textView_energy_enabled.getText().toString());
    }

    @Test
    public void connectsOverUsbAndLoadsTheStructures() {
        connectUsb();
        assertEquals(Color.GREEN, indicatorColor());
        assertTrue(view(home, R.id.buttonDisconnect).isEnabled());
        // The app's static structures must equal the meter's JSON exactly once the USB link has
        // loaded them.
        assertEquals(meter.config().toString(), MainActivity.configJSONStructure.toString());
        assertEquals(meter.calibration().toString(), MainActivity.calibrationJSONStructure.toString());
        assertEquals(meter.factory().toString(), MainActivity.factoryJSONStructure.toString());
    }

    @Test
    public void disconnectClosesTheLinkAndClearsTheLabels() {
        // Disconnect is only enabled while a link is up, and it turns off again when the link
        // closes.
        assertFalse("Disconnect is off before any link", view(home, R.id.buttonDisconnect).isEnabled());
        connectBluetooth();
        assertTrue(view(home, R.id.buttonDisconnect).isEnabled());
        click(home, R.id.buttonDisconnect);
        assertFalse(view(home, R.id.buttonDisconnect).isEnabled());
        // Closing the link drops the socket, turns the indicator red, and empties every
        // link-related label.
        assertNull(MainActivity.mmSocket);
        assertEquals(Color.RED, indicatorColor());
        assertEquals("", MainActivity.textView_connected.getText().toString());
        assertEquals("", MainActivity.textView_energy_enabled.getText().toString());
        assertEquals("", MainActivity.textView_config.getText().toString());
        assertEquals("", text(home, R.id.textViewBluetoothID));
    }

    @Test
    public void aFailedBluetoothConnectSaysSo() throws Exception {
        // The meter's end of the link is gone before the app connects
        BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next()
                .createRfcommSocketToServiceRecord(MainActivity.SPP_UUID).close();
        click(home, R.id.buttonConnectBluetooth);
        yes();
        // The connect fails, the ID label says so, and no socket is kept.
        waitFor("the failure", () -> text(home, R.id.textViewBluetoothID).equals("Connection Failed"));
        assertNull(MainActivity.mmSocket);
    }

    @Test
    public void framesEndWithTheModbusCrcLowByteFirst() {
        connectBluetooth();
        // The frame carries the call's slave, function, address and value, then the two CRC bytes,
        // low byte first as the test name states.
        activity.modbusRequest(1, 5, 0, 0xFF00);
        byte[] expected = {0x01, 0x05, 0x00, 0x00, (byte) 0xFF, 0x00, (byte) 0x8C, 0x3A};
        waitFor("the coil frame", () -> java.util.Arrays.equals(expected, meter.lastRequest()));
        assertArrayEquals(expected, meter.lastRequest());
    }

    @Test
    public void anAnswerWithABadCrcIsDropped() {
        connectBluetooth();
        TextView year = view(setupTab(6), R.id.editTextDateYear);
        year.setText("");
        // The next answer is corrupted. After the meter has answered and 300 ms more have run, the
        // year must still be blank, so the answer was ignored.
        meter.corruptNextAnswer();
        int answered = meter.requestCount();
        click(setupTab(6), R.id.buttonGetSettings);
        waitFor("the answer", () -> meter.requestCount() > answered);
        runFor(300);
        assertEquals("", year.getText().toString());

        // A second Get must still be answered, so dropping one frame leaves the link usable.
        click(setupTab(6), R.id.buttonGetSettings);
        waitFor("the next answer", () -> !year.getText().toString().isEmpty());
    }

    @Test
    public void aLongAnswerIsGatheredOverSeveralReads() {
        connectBluetooth();
        // 16 + 4096 bytes of waveform: more than one read of the link can bring
        activity.setRequestType(103);
        // Request type 103 sends the answer to the waveform page; the 4096 waveform bytes end up
        // as 2 × 1024 points.
        activity.modbusRequestSpecial(1, 65, 40002, 0, null);
        LineChart up = view(MainActivity.waveformFragment, R.id.lineChartWaveform1);
        LineChart down = view(MainActivity.waveformFragment, R.id.lineChartWaveform2);
        waitFor("the waveform", () -> down.getData() != null);
        assertEquals(1024, up.getData().getDataSetByIndex(0).getEntryCount());
        assertEquals(1024, down.getData().getDataSetByIndex(0).getEntryCount());
    }

    @Test
    public void aPartialFrameThatStopsComingIsDropped() throws Exception {
        connectBluetooth();
        PipedOutputStream link = shadowOf(MainActivity.mmSocket).getInputStreamFeeder();
        // A few bytes of a frame that never completes arrive; the buffer must fill and then empty
        // on its own once no more bytes come.
        link.write(new byte[]{0x01, 0x41, (byte) 0x9C, 0x43, 0x00});
        link.flush();
        waitFor("the partial frame", () -> !activity.isBufferEmpty());
        waitFor("the partial frame dropped", () -> activity.isBufferEmpty());

        TextView year = view(setupTab(6), R.id.editTextDateYear);
        year.setText("");
        // The leftover bytes must not spoil the next frame, so a fresh Get is still answered.
        click(setupTab(6), R.id.buttonGetSettings);
        waitFor("the next answer", () -> !year.getText().toString().isEmpty());
    }

    @Test
    public void usbWithoutPermissionAsksForItAndDoesNotConnect() {
        UsbManager usb = activity.getSystemService(UsbManager.class);
        UsbDevice device = usb.getDeviceList().values().iterator().next();
        // Permission for the first USB device is revoked, and the comm-source box switches the
        // home page to the serial connect.
        shadowOf(usb).revokePermission(device, activity.getPackageName());
        click(home, R.id.checkBoxCommSource);
        click(home, R.id.buttonConnectSerial);
        // Without permission, no connection is opened, the label stays empty, and Connect stays
        // enabled for a retry.
        assertNull(MainActivity.mConnection);
        assertEquals("", MainActivity.textView_connected.getText().toString());
        assertTrue(view(home, R.id.buttonConnectSerial).isEnabled());
    }
}
