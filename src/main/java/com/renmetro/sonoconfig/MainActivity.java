/*
 * Opens a Bluetooth RFCOMM or USB bulk link to the meter, sends Modbus-style frames ending in a
 * CRC, and pairs each answer with the request type that was queued when its request was written. A
 * daemon LinkReader thread per link gathers bytes into frames by function code, checks the CRC and
 * posts the payload to the main thread, where handleFrame routes it to a page or starts the next
 * request. Opening a link chains three reads (types 201, 202, 203) that fill the JSON structures.
 * A Timer polls live values, the waveform or the spectrum, and skips a tick while any answer is
 * pending. Setups, logs, screenshots and firmware live in folders under one storage root, and
 * runUploader sends firmware by XMODEM while the reader passes it ACK/NAK bytes through a queue.
 */
package com.renmetro.sonoconfig;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renmetro.sonoconfig.child_fragments.ChildAlarmsFragment;
import com.renmetro.sonoconfig.child_fragments.ChildCalibrationFragment;
import com.renmetro.sonoconfig.child_fragments.ChildDiagnosticsFragment;
import com.renmetro.sonoconfig.child_fragments.ChildTimeDateFragment;
import com.renmetro.sonoconfig.parent_fragment.SonoChartFragment;
import com.renmetro.sonoconfig.parent_fragment.SonoHomeFragment;
import com.renmetro.sonoconfig.parent_fragment.SonoLiveDataFragment;
import com.renmetro.sonoconfig.parent_fragment.SonoLogsFragment;
import com.renmetro.sonoconfig.parent_fragment.SonoSettingsFragment;
import com.renmetro.sonoconfig.parent_fragment.SonoSetupFragment;
import com.renmetro.sonoconfig.parent_fragment.SonoUploadFragment;
import com.renmetro.sonoconfig.parent_fragment.SonoWaveformsFragment;

import java.io.File;
import java.io.FilenameFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start and its link to the SonoPro. ConfigurationMethods extends this class and every
 * page makes its own ConfigurationMethods, so everything the pages share is static, and neither
 * the constructor nor a field initialiser may touch a Context.
 */
public class MainActivity extends AppCompatActivity {

    //--------------------------------------------------------------------------------
    //                              Shared State
    //--------------------------------------------------------------------------------
    public static boolean usingBluetooth = true;
    /**
     * volatile because the connect thread, the reader threads and the main thread all read them;
     * writeLink tries the socket first, and LinkReader.linkOpen stops a reader once its own link
     * field changes.
     */
    public static volatile BluetoothSocket mmSocket;
    public static volatile UsbDeviceConnection mConnection;
    /**
     * Set true by linkOpened and read through getSonoproState; nothing shown here sets it back to
     * false.
     */
    public static boolean connectedToSonopro = false;
    /**
     * Chooses what the poll timer asks for and which page receives type-101 answers.
     */
    public static boolean liveData = false;
    public static boolean energyEnabled = false;
    /**
     * Decided once in onCreate; storageDir reads it on every call to choose the root folder.
     */
    public static boolean sdMounted = false;
    public static String outputPathSD;
    public static String outputPathEmulated;

    /**
     * Filled in order by the 201, 202 and 203 answers after a link opens, or by getSDSetupFile
     * with destination 1; the Temp copies are filled only by destination 2.
     */
    public static JSONObject configJSONStructure;
    public static JSONObject calibrationJSONStructure;
    public static JSONObject factoryJSONStructure;
    public static JSONObject configJSONStructureTemp;
    public static JSONObject calibrationJSONStructureTemp;
    public static JSONObject factoryJSONStructureTemp;

    // Poll period of the timer, the reader's tick, and the idle ticks after which a partial frame is dropped
    public static int waveformInterval = 500;
    public static int bufferInterval = 20;
    /**
     * 1000 / 20 gives 50 idle ticks; at 20 ms of sleep per tick, a partial frame that gets no new
     * bytes for about one second is dropped. The 20 here is a literal, so it must be changed
     * together with bufferInterval.
     */
    public static int packetTickThresholdBluetooth = 1000 / 20;

    /**
     * Set in onCreate and written by linkOpened and the 203 handler on the main thread.
     */
    public static TextView textView_connected;
    public static TextView textView_energy_enabled;
    public static TextView textView_config;

    /**
     * Repointed to new page objects on every onCreate; handleFrame and the file methods cast them
     * to their page classes.
     */
    public static Fragment homeFragment;
    public static Fragment settingsFragment;
    public static Fragment setupFragment;
    public static Fragment liveDataFragment;
    public static Fragment waveformFragment;
    public static Fragment logsFragment;
    public static Fragment chartFragment;
    public static Fragment uploadFragment;

    /**
     * PAGE_LIVE_DATA, PAGE_WAVEFORMS and PAGE_CHART are positions in this array and in the pages
     * array built in onCreate, so all three must be kept in the same order.
     */
    static final String[] PAGE_TITLES = {"Home", "Settings", "Setup", "Live Data", "Waveforms", "Logs", "Chart", "Upload"};
    static final int PAGE_LIVE_DATA = 3;
    static final int PAGE_WAVEFORMS = 4;
    static final int PAGE_CHART = 6;

    // Request types whose answers are handled here (see handleFrame)
    static final int REQUEST_LOG_LIST = 1;
    static final int REQUEST_LOG_DATA = 2;
    /**
     * While requestType holds this value, the reader puts ACK and NAK bytes on bootloaderReplies
     * instead of into the text line.
     */
    static final int REQUEST_BOOTLOADER_ACK = 501;

    // Log sources of the Logs page
    static final int SOURCE_SONOPRO = 1;
    static final int SOURCE_SD_EXTERNAL = 2;
    static final int SOURCE_SD_INTERNAL = 3;

    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final String ACTION_USB_PERMISSION = "com.renmetro.sonoconfig.USB_PERMISSION";
    /**
     * Control bytes of the XMODEM exchange in runUploader; ACK and NAK are also what
     * bootloaderBytes filters for.
     */
    static final byte SOH = 0x01, EOT = 0x04, ACK = 0x06, NAK = 0x15;

    /**
     * The type that the next written frame is queued under. sendFrame reads it at write time, so
     * setRequestType must come before the matching send, and the reader compares it to tell
     * bootloader replies from text.
     */
    private static volatile int requestType = 0;
    /**
     * The request type of each request still waiting for its answer, oldest first: the meter
     * answers in order, so each frame is handled by the type that was set when its request went out.
     */
    private static final LinkedList<Integer> pendingTypes = new LinkedList<>();
    /**
     * Bytes the reader is holding, mirrored for isBufferEmpty; back to 0 after each complete or
     * dropped frame.
     */
    private static volatile int readerBytes = 0;
    /**
     * Chooses the spectrum poll over the waveform poll when liveData is false.
     */
    private static volatile boolean fftState = false;
    /**
     * Makes the reader take one byte at a time and treat bytes as text lines or XMODEM replies
     * instead of frames.
     */
    private static volatile boolean bootloadEnabled = false;
    /**
     * Carries ACK and NAK bytes from the reader thread to the uploader thread; runUploader clears
     * it before the first block.
     */
    private static final BlockingQueue<Byte> bootloaderReplies = new LinkedBlockingQueue<>();
    /**
     * At most one timer exists: setTimerThread cancels the old one before it makes a new one.
     */
    private static Timer timer;

    /**
     * Bulk OUT endpoint of the claimed interface; writeLink sends to it when no Bluetooth socket
     * is set.
     */
    private static UsbEndpoint endpointOut;

    /**
     * The last log shown, kept so writeCsvToSD can save a meter log and changeChartScale can
     * redraw without parsing again.
     */
    private static String currentLogFileName;
    private static byte[] currentLogBytes;
    private static List<String[]> currentLogData;

    /**
     * Set only in onCreate, so viewSwiping and showLog work only on the instance the system
     * started, not on one made with new.
     */
    private CustomViewPager viewPager;

    //--------------------------------------------------------------------------------
    //                              Start
    //--------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No saved pages are restored: the pager would show those, while the static fields below
        // hold the new ones that the answers from the meter are handed to
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        textView_connected = findViewById(R.id.textViewConnected);
        textView_energy_enabled = findViewById(R.id.textViewEnergy);
        textView_config = findViewById(R.id.textViewConfig);

        // Entry 0 of getExternalFilesDirs is the primary storage and later entries are secondary
        // volumes, null when unavailable; a mounted second entry becomes the root for every
        // storageDir folder.
        outputPathEmulated = getExternalFilesDir(null).getAbsolutePath();
        File[] volumes = getExternalFilesDirs(null);
        sdMounted = volumes.length > 1 && volumes[1] != null
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(volumes[1]));
        outputPathSD = sdMounted ? volumes[1].getAbsolutePath() : null;

        // New page objects on every onCreate; once the static fields point to them, earlier pages
        // no longer receive answers.
        homeFragment = new SonoHomeFragment();
        settingsFragment = new SonoSettingsFragment();
        setupFragment = new SonoSetupFragment();
        liveDataFragment = new SonoLiveDataFragment();
        waveformFragment = new SonoWaveformsFragment();
        logsFragment = new SonoLogsFragment();
        chartFragment = new SonoChartFragment();
        uploadFragment = new SonoUploadFragment();
        // The array order sets the tab order and must match PAGE_TITLES and the PAGE_* indices.
        final Fragment[] pages = {homeFragment, settingsFragment, setupFragment, liveDataFragment,
                waveformFragment, logsFragment, chartFragment, uploadFragment};

        viewPager = findViewById(R.id.viewpager);
        // With this behaviour only the visible page is resumed; the others are kept at the started
        // state.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // Returns the prebuilt instance rather than making one, so the pager shows the
                // same object the static field refers to.
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return PAGE_TITLES[position];
            }
        });
        // Every page stays created: answers from the meter go to pages the user has not opened
        viewPager.setOffscreenPageLimit(pages.length - 1);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Starts at 0 because the pager opens on Home.
            private int lastPage = 0;

            @Override
            public void onPageSelected(int position) {
                // Leaving Live Data or Waveforms stops the polling and resets both run toggles
                if (lastPage == PAGE_LIVE_DATA || lastPage == PAGE_WAVEFORMS) {
                    setTimerThread(false);
                    ((SonoLiveDataFragment) liveDataFragment).resetWaveformButton();
                    ((SonoWaveformsFragment) waveformFragment).resetWaveformButton();
                }
                lastPage = position;
            }
        });

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Tab titles come from getPageTitle; a tab click calls setCurrentItem, which the swipe
        // flag does not block.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onDestroy() {
        // Stops the poll timer so it no longer writes requests once the activity is gone.
        setTimerThread(false);
        super.onDestroy();
    }

    public void viewSwiping(boolean enabled) {
        viewPager.viewSwiping(enabled);
    }

    public float getDpWidth() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Width in dp: for example 1080 px at density 2.625 gives about 411 dp.
        return displayMetrics.widthPixels / displayMetrics.density;
    }

    private static void runOnMain(Runnable runnable) {
        // Reader, connect and upload threads reach the views only through this; posts go to the
        // main looper's queue and run in the order posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static Fragment setupChild(int index) {
        // The index is a child position inside the Setup page; handleFrame uses 2, 6, 7 and 8 and
        // casts each to its matching child type.
        return ((SonoSetupFragment) setupFragment).getChildRef(index);
    }

    //--------------------------------------------------------------------------------
    //                              Bluetooth and USB Links
    //--------------------------------------------------------------------------------
    public String[] findBT() {
        // Names of bonded devices only; the array is empty when the device has no Bluetooth
        // adapter.
        List<String> names = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                names.add(device.getName());
            }
        }
        return names.toArray(new String[0]);
    }

    public void makeBTDevice(final String name) {
        final SonoHomeFragment home = (SonoHomeFragment) homeFragment;
        // showBluetoothID is called with 1 before connecting, 2 on success and 3 on failure.
        home.showBluetoothID(1, name);
        // connect() blocks, so it runs off the main thread and the result comes back through
        // runOnMain.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    // The loop has no break, so the last bonded device with a matching name wins;
                    // with no match socket stays null and connect throws a NullPointerException,
                    // which the catch below treats as a failure.
                    for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                        if (name.equals(device.getName())) {
                            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                        }
                    }
                    socket.connect();
                } catch (IOException | RuntimeException e) {
                    Log.e("SonoConfig", "Bluetooth connect failed", e);
                    // A null result tells the main-thread step to report the failure.
                    socket = null;
                }
                final BluetoothSocket connected = socket;
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (connected == null) {
                            home.showBluetoothID(3, "");
                            return;
                        }
                        try {
                            // The stream is taken before mmSocket is published, so a failure here
                            // leaves the old link state untouched.
                            InputStream in = connected.getInputStream();
                            mmSocket = connected;
                            home.showBluetoothID(2, name);
                            home.connectButtonBluetooth(true);
                            // The reader gets only the input stream; its linkOpen then keeps it
                            // running while mmSocket is set.
                            new LinkReader(in, null, null).start();
                            // Runs after the reader has started, so the first answer finds a
                            // reader waiting for it.
                            linkOpened();
                        } catch (IOException e) {
                            home.showBluetoothID(3, "");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Only the first attached device is tried; with none attached the method returns without any
     * message.
     */
    public void usbCheckEndpoint() {
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        Iterator<UsbDevice> devices = manager.getDeviceList().values().iterator();
        if (!devices.hasNext()) {
            return;
        }
        UsbDevice device = devices.next();
        if (!manager.hasPermission(device)) {
            // The user grants it in the system dialog, then presses Connect Serial again
            manager.requestPermission(device, PendingIntent.getBroadcast(this, 0,
                    new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE));
            return;
        }
        // Uses the first interface that has both a bulk IN and a bulk OUT endpoint; if one has
        // several of a direction, the last one is kept.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            if (in != null && out != null) {
                UsbDeviceConnection connection = manager.openDevice(device);
                // force=true detaches any kernel driver bound to the interface.
                connection.claimInterface(usbInterface, true);
                // The request is set up here, before the reader starts and before anything is sent
                UsbRequest request = new UsbRequest();
                request.initialize(connection, in);
                // Both are set before linkOpened sends its first request, since writeLink needs
                // them.
                endpointOut = out;
                mConnection = connection;
                ((SonoHomeFragment) homeFragment).connectButtonSerial(true);
                // The reader keeps this connection, and its linkOpen stops it once mConnection
                // points elsewhere.
                new LinkReader(null, connection, request).start();
                linkOpened();
                return;
            }
        }
    }

    /**
     * Marks the link up and starts reading the three structures (config, calibration, factory).
     */
    private void linkOpened() {
        // Types pending from an earlier link are forgotten, so the first frame on this link is
        // matched to the request sent below.
        synchronized (pendingTypes) {
            pendingTypes.clear();
        }
        // Leaves bootloader mode so the reader parses frames again.
        bootloadEnabled = false;
        connectedToSonopro = true;
        textView_connected.setText("Connected");
        // Starts the chain that handleFrame continues: 201 stores the config and asks for 202, 202
        // stores the calibration and asks for 203, and 203 stores the factory structure and then
        // reads the energy mode and time.
        setRequestType(201);
        // With length 0 no data follows, so the frame is the six header bytes plus two CRC bytes.
        modbusRequestSpecial(1, 65, 40005, 0, null);
    }

    public boolean getSonoproState() {
        return connectedToSonopro;
    }

    public void setBaudRate(int baudRate) {
        // CDC SET_LINE_CODING: rate (little-endian), 1 stop bit, no parity, 8 data bits
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), 0, 0, 8};
        // 0x21 is a class request from host to interface and 0x20 is SET_LINE_CODING, sent to
        // interface 0 with a 1000 ms timeout; mConnection must already be open.
        mConnection.controlTransfer(0x21, 0x20, 0, 0, lineCoding, lineCoding.length, 1000);
    }

    /**
     * Writes to whichever link is open; false when none is.
     */
    private static synchronized boolean writeLink(byte[] bytes) {
        // Synchronized on the class, so frames written by the timer, main and uploader threads
        // never interleave on the link.
        try {
            if (mmSocket != null) {
                OutputStream out = mmSocket.getOutputStream();
                out.write(bytes);
                out.flush();
                return true;
            }
            if (mConnection != null) {
                // bulkTransfer returns the bytes written, or a negative value on failure or after
                // the 1000 ms timeout.
                return mConnection.bulkTransfer(endpointOut, bytes, bytes.length, 1000) >= 0;
            }
        } catch (IOException e) {
            // A failed write returns false, and sendFrame then queues no request type.
            Log.e("SonoConfig", "write failed", e);
        }
        return false;
    }

    //--------------------------------------------------------------------------------
    //                              Modbus Frames
    //--------------------------------------------------------------------------------

    /**
     * CRC-16/MODBUS of the first length bytes.
     */
    static int crc16(byte[] bytes, int length) {
        // Standard CRC-16/MODBUS: the check value for the ASCII bytes "123456789" is 0x4B37, which
        // is sent as 37 then 4B.
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // Shifts right, least significant bit first, XORing in the reflected polynomial
                // 0xA001 whenever a 1 bit falls out.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * Sends the header and the first dataLength data values, one byte each, with the CRC (low
     * byte first), and notes the request type its answer is for.
     */
    private static void sendFrame(int[] header, int[] data, int dataLength) {
        // Example: a six-int header with no data gives a frame of 6 + 0 + 2 = 8 bytes.
        byte[] frame = new byte[header.length + dataLength + 2];
        for (int i = 0; i < header.length + dataLength; i++) {
            // Each int is cut to its low byte, so callers split 16-bit values themselves: 40005 >>
            // 8 becomes 0x9C and 40005 becomes 0x45.
            frame[i] = (byte) (i < header.length ? header[i] : data[i - header.length]);
        }
        int crc = crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        // The lock covers both the write and the queueing, so the reader cannot poll before this
        // type is queued, and two senders queue their types in the order their frames went out.
        synchronized (pendingTypes) {
            if (writeLink(frame)) {
                // A failed write queues nothing, so later answers stay paired with their own
                // requests.
                pendingTypes.add(requestType);
            }
        }
    }

    public void modbusRequest(int slaveId, int functionCode, int coil, int value) {
        // Six-byte header and no data: the address and the value each split high byte first.
        sendFrame(new int[]{slaveId, functionCode, coil >> 8, coil, value >> 8, value}, null, 0);
    }

    public void modbusRegisterWrite(int slaveId, int functionCode, int register, int registerCount,
                                    int byteCount, int[] data) {
        // byteCount is both the header's last byte and the number of data values sent, so data
        // must hold at least that many.
        sendFrame(new int[]{slaveId, functionCode, register >> 8, register, registerCount >> 8, registerCount, byteCount},
                data, byteCount);
    }

    public void modbusRequestSpecial(int slaveId, int functionCode, int address, int length, int[] data) {
        // length is both the header field and the number of data values sent; 0 sends the header
        // alone.
        sendFrame(new int[]{slaveId, functionCode, address >> 8, address, length >> 8, length}, data, length);
    }

    public void setRequestType(int type) {
        requestType = type;
    }

    public boolean isBufferEmpty() {
        // True when the reader holds no partial frame.
        return readerBytes == 0;
    }

    /**
     * Reads one link on its own thread, gathers the bytes into frames and hands each complete frame
     * to the main thread. In bootloader mode it passes text lines to the Upload page and the
     * XMODEM answers to the uploader.
     */
    private class LinkReader extends Thread {
        private final InputStream bluetoothIn;
        private final UsbDeviceConnection usbConnection;
        private final UsbRequest usbRequest;
        /**
         * Holds the frame being gathered in frame[0..count); it grows when a long frame needs more
         * room.
         */
        private byte[] frame = new byte[1024];
        private int count = 0;
        /**
         * Collects bootloader text until a newline ends the line.
         */
        private final StringBuilder text = new StringBuilder();

        LinkReader(InputStream bluetoothIn, UsbDeviceConnection usbConnection, UsbRequest usbRequest) {
            this.bluetoothIn = bluetoothIn;
            this.usbConnection = usbConnection;
            this.usbRequest = usbRequest;
            // Daemon, so the thread does not keep the process alive.
            setDaemon(true);
        }

        private boolean linkOpen() {
            // For USB the check is by identity, so a new connection stops this reader; for
            // Bluetooth the reader keeps running while any socket is set.
            return bluetoothIn != null ? mmSocket != null : mConnection == usbConnection;
        }

        /**
         * Reads up to wanted bytes after the ones held; Bluetooth returns 0 when none are waiting.
         */
        private int read(int wanted) throws IOException {
            // The buffer grows before the read, so the target range always fits.
            if (count + wanted > frame.length) {
                frame = Arrays.copyOf(frame, count + wanted);
            }
            if (bluetoothIn != null) {
                // available() keeps the read from blocking, so the loop can see the link close and
                // count idle ticks.
                int available = Math.min(bluetoothIn.available(), wanted);
                return available > 0 ? bluetoothIn.read(frame, count, available) : 0;
            }
            ByteBuffer buffer = ByteBuffer.allocate(wanted);
            // requestWait blocks until the queued request completes; the buffer's position then
            // gives the number of bytes received.
            if (!usbRequest.queue(buffer) || usbConnection.requestWait() == null) {
                throw new IOException("USB read failed");
            }
            int got = buffer.position();
            buffer.flip();
            buffer.get(frame, count, got);
            return got;
        }

        /**
         * Length of the frame being gathered, 0 while its header is incomplete, -1 when the bytes
         * start no frame.
         */
        private int frameLength() {
            // Fewer than two bytes hold no function code yet.
            if (count < 2) {
                return 0;
            }
            int functionCode = frame[1] & 0xFF;
            // Answers to functions 5 and 16 are 8-byte echoes with no payload.
            if (functionCode == 5 || functionCode == 16) {
                return 8;
            }
            // An exception answer, with the high bit set, is 5 bytes.
            if ((functionCode & 0x80) != 0) {
                return 5;
            }
            if (functionCode != 65) {
                return -1;
            }
            // Function 65 needs eight bytes before its length is known.
            if (count < 8) {
                return 0;
            }
            // Bytes 4 to 7 hold the payload length big-endian; 8 header and 2 CRC bytes add 10, so
            // a 100-byte payload gives a 110-byte frame.
            return 10 + (((frame[4] & 0xFF) << 24) | ((frame[5] & 0xFF) << 16) | ((frame[6] & 0xFF) << 8) | (frame[7] & 0xFF));
        }

        @Override
        public void run() {
            int idleTicks = 0;
            try {
                while (linkOpen()) {
                    int length = frameLength();
                    int wanted;
                    if (bootloadEnabled) {
                        // One byte at a time, so text lines and reply bytes pass on without
                        // waiting for more.
                        wanted = 1;
                    } else if (length == 0) {
                        // Reads only as far as the header needs: two bytes for the function code,
                        // then up to eight for function 65, e.g. count 2 wants 6 more.
                        wanted = (count < 2 ? 2 : 8) - count;
                    } else {
                        // At most 1024 bytes per read, so a large frame arrives in pieces and
                        // progress can be shown in between.
                        wanted = Math.min(length - count, 1024);
                    }
                    int got = read(wanted);
                    if (got == 0) {
                        // A partial frame that stops coming is dropped
                        if (count > 0 && ++idleTicks > packetTickThresholdBluetooth) {
                            dropFrame();
                        }
                        Thread.sleep(bufferInterval);
                        continue;
                    }
                    idleTicks = 0;
                    count += got;
                    // Mirrored so isBufferEmpty also sees partial frames.
                    readerBytes = count;
                    if (bootloadEnabled) {
                        bootloaderBytes();
                        continue;
                    }
                    length = frameLength();
                    if (length < 0) {
                        // An unknown function code drops everything held, and parsing starts again
                        // with the next byte read.
                        dropFrame();
                    } else if (length > 0 && count == length) {
                        // count never passes length, because each read asks for at most length -
                        // count bytes.
                        frameComplete(length);
                    } else if (length > 10 && peekType() == REQUEST_LOG_DATA) {
                        final int received = count - 8;
                        final int size = length - 10;
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                showLogProgress(size, received);
                            }
                        });
                    }
                }
            } catch (IOException | InterruptedException e) {
                Log.e("SonoConfig", "link reader stopped", e);
            }
            // The thread ends on a read failure, an interrupt or a closed link, and shows an empty
            // buffer.
            readerBytes = 0;
        }

        private void dropFrame() {
            count = 0;
            readerBytes = 0;
        }

        private void frameComplete(int length) {
            final Integer type;
            synchronized (pendingTypes) {
                // The type is taken even when the CRC fails, so a bad frame still uses up its
                // request's place and later answers stay paired.
                type = pendingTypes.poll();
            }
            int crc = crc16(frame, length - 2);
            // The CRC arrives low byte first.
            boolean crcGood = (frame[length - 2] & 0xFF) == (crc & 0xFF) && (frame[length - 1] & 0xFF) == (crc >> 8);
            final int functionCode = frame[1] & 0xFF;
            // Only function 65 carries a payload after its 8-byte header; echoes and exception
            // answers get an empty one.
            final byte[] payload = functionCode == 65 ? Arrays.copyOfRange(frame, 8, length - 2) : new byte[0];
            // The payload is a copy, so the buffer can be emptied and reused before the main
            // thread handles it.
            dropFrame();
            if (!crcGood) {
                Log.d("SonoConfig", "frame dropped: bad CRC");
                return;
            }
            // An empty payload acknowledges a write: it has nothing to hand on
            if (payload.length > 0 && type != null) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        handleFrame(type, payload);
                    }
                });
            }
        }

        private void bootloaderBytes() {
            // Copies what was read and empties the buffer, so every byte is handled once.
            byte[] gathered = Arrays.copyOf(frame, count);
            dropFrame();
            for (byte received : gathered) {
                // ACK and NAK go to the queue only while an upload has set REQUEST_BOOTLOADER_ACK;
                // otherwise they are kept as text.
                if (requestType == REQUEST_BOOTLOADER_ACK && (received == ACK || received == NAK)) {
                    bootloaderReplies.add(received);
                } else if (received == '\n') {
                    // The line keeps its newline and carriage returns are skipped, so CRLF lines
                    // arrive ending in \n alone.
                    final String line = text.append('\n').toString();
                    text.setLength(0);
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            ((SonoUploadFragment) uploadFragment).populateMessage(line);
                        }
                    });
                } else if (received != '\r') {
                    // Each byte becomes one char.
                    text.append((char) received);
                }
            }
        }
    }

    /**
     * Null when no answer is pending; the poll timer and the progress display read it.
     */
    private static Integer peekType() {
        synchronized (pendingTypes) {
            return pendingTypes.peek();
        }
    }

    private static void showLogProgress(int size, int received) {
        // During a log download both the progress value and the byte count show the payload bytes
        // received so far.
        SonoLogsFragment logs = (SonoLogsFragment) logsFragment;
        logs.setProgressMax(size);
        logs.setProgressVal(received);
        logs.setBytesReceived(received);
    }

    /**
     * Hands an answer's payload to whoever asked for it, by the request's type.
     */
    private void handleFrame(int type, byte[] payload) {
        // Runs on the main thread; a JSON error is logged and that answer is dropped.
        try {
            switch (type) {
                case REQUEST_LOG_LIST: {
                    // The payload is a JSON object mapping each file name to its size; names and
                    // sizes come out in the order JSONObject iterates its keys.
                    JSONObject list = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                    List<String> names = new ArrayList<>();
                    List<String> sizes = new ArrayList<>();
                    for (Iterator<String> keys = list.keys(); keys.hasNext(); ) {
                        String name = keys.next();
                        names.add(name);
                        sizes.add(list.getString(name));
                    }
                    SonoLogsFragment logs = (SonoLogsFragment) logsFragment;
                    logs.setLogSource(SOURCE_SONOPRO);
                    logs.rePopList(names, sizes);
                    logs.enableFileButton();
                    break;
                }
                case REQUEST_LOG_DATA:
                    // Fills the progress bar, since the whole payload has arrived.
                    showLogProgress(payload.length, payload.length);
                    // The name was set by setCurrentLogFileName before the request went out.
                    showLog(currentLogFileName, payload);
                    break;
                case ChildCalibrationFragment.REQUEST_SPACING_INFO: {
                    JSONObject spacing = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                    ((ChildCalibrationFragment) setupChild(8)).showSensorSpacing(spacing.getDouble("inches"), spacing.getDouble("mm"));
                    break;
                }
                case 9:
                    ((ChildDiagnosticsFragment) setupChild(7)).receiveLogData(payload);
                    break;
                case 10:
                    ((ChildAlarmsFragment) setupChild(2)).receiveLogData(payload);
                    break;
                case 101:
                    // Type 101 goes to Live Data while liveData is set, else to the Waveforms
                    // page.
                    if (liveData) {
                        ((SonoLiveDataFragment) liveDataFragment).populateRealTimeData(payload);
                    } else {
                        ((SonoWaveformsFragment) waveformFragment).populateRealTimeData(payload);
                    }
                    break;
                case 102:
                    ((ChildTimeDateFragment) setupChild(6)).populateTimeDate(payload);
                    break;
                case 103:
                    ((SonoWaveformsFragment) waveformFragment).populateWaveforms(payload);
                    break;
                case 104:
                    ((SonoWaveformsFragment) waveformFragment).populateFFT(payload);
                    break;
                case 201:
                    configJSONStructure = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                    setRequestType(202);
                    // Each stage sends the next request from inside its handler, so the three
                    // reads never overlap.
                    modbusRequestSpecial(1, 65, 40006, 0, null);
                    break;
                case 202:
                    calibrationJSONStructure = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                    setRequestType(203);
                    modbusRequestSpecial(1, 65, 40007, 0, null);
                    break;
                case 203:
                    factoryJSONStructure = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                    textView_config.setText("Config");
                    // A separate ConfigurationMethods object is made here; the structures it works
                    // with are the same static fields.
                    new ConfigurationMethods().getEnergyMode();
                    ((ChildTimeDateFragment) setupChild(6)).remotePopulateTimeDate();
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            Log.e("JsonParser Example", "unexpected JSON exception", e);
        }
    }

    //--------------------------------------------------------------------------------
    //                              Poll Timer
    //--------------------------------------------------------------------------------

    /**
     * true polls the meter every waveformInterval ms while no answer is outstanding: the
     * real-time values for Live Data, else the spectrum or the waveform; false stops it.
     */
    public void setTimerThread(boolean run) {
        // Cancels any current timer first, so false only stops and true restarts.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (run) {
            // Daemon timer whose first tick runs at once and then every waveformInterval ms; 500
            // ms gives at most two polls a second.
            timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Skips the tick while any answer is pending, so polls never pile up behind a
                    // slow answer.
                    if (peekType() != null) {
                        return;
                    }
                    // liveData is checked before fftState.
                    if (liveData) {
                        setRequestType(101);
                        modbusRequestSpecial(1, 65, 40003, 0, null);
                    } else if (fftState) {
                        setRequestType(104);
                        modbusRequestSpecial(1, 65, 40004, 0, null);
                    } else {
                        setRequestType(103);
                        modbusRequestSpecial(1, 65, 40002, 0, null);
                    }
                }
            }, 0, waveformInterval);
        }
    }

    public void reStartTimer() {
        // Cancels and schedules again, so the next poll runs at once.
        setTimerThread(true);
    }

    public void setFFTState(boolean state) {
        fftState = state;
    }

    //--------------------------------------------------------------------------------
    //                              Files
    //--------------------------------------------------------------------------------
    private static File storageDir(String name) {
        // The root follows sdMounted; mkdirs runs on every call and its result is ignored.
        File dir = new File(sdMounted ? outputPathSD : outputPathEmulated, name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Names of the files in the folder with the extension, sorted.
     */
    private static File[] listFiles(String folder, final String extension) {
        File[] files = storageDir(folder).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(extension);
            }
        });
        // All files share one folder, so sorting by path sorts by name.
        Arrays.sort(files);
        return files;
    }

    public int writeConfigToSD(byte[] bytes, String fileName) {
        // Returns 0 when written and 1 on failure; a file with the same name is overwritten.
        try (FileOutputStream out = new FileOutputStream(new File(storageDir("Setups"), fileName))) {
            out.write(bytes);
            return 0;
        } catch (IOException e) {
            Log.e("SonoConfig", "setup not written", e);
            return 1;
        }
    }

    public void getSDSetupList() {
        List<String> names = new ArrayList<>();
        for (File file : listFiles("Setups", ".cfg")) {
            // Strips the four characters of ".cfg": "pump.cfg" becomes "pump".
            names.add(file.getName().substring(0, file.getName().length() - 4));
        }
        ((SonoSettingsFragment) settingsFragment).rePopList(names);
    }

    private static JSONObject readSetup(String fileName) throws IOException, JSONException {
        byte[] bytes = Files.readAllBytes(new File(storageDir("Setups"), fileName).toPath());
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * destination 1 loads the setup into the live structures, 2 into the copies that
     * sendAllConfigs sends.
     */
    public void getSDSetupFile(String name, int destination) {
        try {
            // All three files are read before any field is set, so a missing or bad file leaves
            // the old structures unchanged.
            JSONObject config = readSetup(name + ".cfg");
            JSONObject calibration = readSetup(name + ".cal");
            JSONObject factory = readSetup(name + ".fct");
            if (destination == 1) {
                configJSONStructure = config;
                calibrationJSONStructure = calibration;
                factoryJSONStructure = factory;
            } else {
                configJSONStructureTemp = config;
                calibrationJSONStructureTemp = calibration;
                factoryJSONStructureTemp = factory;
            }
        } catch (IOException | JSONException e) {
            Log.e("SonoConfig", "setup not read", e);
        }
    }

    public int deleteSDSetupFile(String fileName) {
        // 0 when deleted, 1 when not.
        return new File(storageDir("Setups"), fileName).delete() ? 0 : 1;
    }

    public void getSDLogList() {
        List<String> names = new ArrayList<>();
        // Sizes in bytes as strings, the same shape as the meter's list.
        List<String> sizes = new ArrayList<>();
        for (File file : listFiles("Logs", ".csv")) {
            names.add(file.getName());
            sizes.add(String.valueOf(file.length()));
        }
        SonoLogsFragment logs = (SonoLogsFragment) logsFragment;
        // Source 2 when a card is mounted, 3 when the files are on primary storage.
        logs.setLogSource(sdMounted ? SOURCE_SD_EXTERNAL : SOURCE_SD_INTERNAL);
        logs.showSdPath(storageDir("Logs").getPath());
        logs.rePopList(names, sizes);
        logs.enableFileButton();
    }

    public void getSDLogFile(String fileName) {
        try {
            showLog(fileName, Files.readAllBytes(new File(storageDir("Logs"), fileName).toPath()));
        } catch (IOException e) {
            Log.e("SonoConfig", "log not read", e);
        }
    }

    public void deleteSDLogFile(String fileName) {
        new File(storageDir("Logs"), fileName).delete();
        // The list is refreshed whether or not the delete succeeded.
        getSDLogList();
    }

    public void setCurrentLogFileName(String fileName) {
        // Must be called before a log data request, so the chart gets the file's name.
        currentLogFileName = fileName;
    }

    /**
     * Charts a CSV log on the Chart page and moves there.
     */
    private void showLog(String fileName, byte[] csv) {
        currentLogFileName = fileName;
        // Keeps the raw bytes so writeCsvToSD can save a log that came from the meter.
        currentLogBytes = csv;
        currentLogData = new ArrayList<>();
        // Splits on LF or CRLF and skips empty rows; cells split on commas with no quoting, and
        // String.split drops trailing empty cells, so "a,b," gives two cells.
        for (String row : new String(csv, StandardCharsets.UTF_8).split("\r?\n")) {
            if (!row.isEmpty()) {
                currentLogData.add(row.split(","));
            }
        }
        SonoChartFragment chart = (SonoChartFragment) chartFragment;
        chart.populateCharts(currentLogData);
        chart.setLogNameValue(fileName);
        // Needs the viewPager set by onCreate.
        viewPager.setCurrentItem(PAGE_CHART);
    }

    public void writeCsvToSD() {
        if (currentLogBytes == null) {
            // Nothing shown yet: nothing written. Otherwise the log is saved under its current
            // name, replacing a file of that name.
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(storageDir("Logs"), currentLogFileName))) {
            out.write(currentLogBytes);
        } catch (IOException e) {
            Log.e("SonoConfig", "log not written", e);
        }
    }

    public void takeScreenshot(Activity activity) {
        View root = activity.getWindow().getDecorView().getRootView();
        // Math.max keeps both sizes at least 1, since createBitmap rejects a zero size, for
        // example before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Names are year, month, day, then hour, minute, second, so two shots in the same second
        // share a name and the later one overwrites.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".png";
        try (FileOutputStream out = new FileOutputStream(new File(storageDir("Screenshots"), name))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("SonoConfig", "screenshot not written", e);
        }
    }

    public void changeChartScale() {
        // Redraws from the cached rows; nothing happens before a log has been shown.
        if (currentLogData != null) {
            ((SonoChartFragment) chartFragment).populateCharts(currentLogData);
        }
    }

    public void setChartDotState(boolean dotState) {
        ((SonoChartFragment) chartFragment).setDotState(dotState);
        // Redraws at once, so the dot setting shows on the current log.
        changeChartScale();
    }

    //--------------------------------------------------------------------------------
    //                              Firmware Upload
    //--------------------------------------------------------------------------------
    public void setBootloadEnabled(boolean enabled) {
        // While true the reader takes bytes one at a time and passes them on as text or upload
        // replies.
        bootloadEnabled = enabled;
    }

    /**
     * Writes the bytes and a carriage return.
     */
    public void sendData(byte[] bytes) {
        // Example: bytes 'A','T' become 'A','T','\r'; a failed write is ignored.
        byte[] line = Arrays.copyOf(bytes, bytes.length + 1);
        line[bytes.length] = '\r';
        writeLink(line);
    }

    /**
     * The first Firmware/*.bin as {name, size in bytes}, or null when there is none.
     */
    public String[] getApplInfo() {
        // The first file by sorted name; null when the folder has no .bin file.
        File[] files = listFiles("Firmware", ".bin");
        if (files.length == 0) {
            return null;
        }
        return new String[]{files[0].getName(), String.valueOf(files[0].length())};
    }

    /**
     * Sends the firmware file by XMODEM (128-byte blocks, 8-bit sum) on its own thread.
     */
    public void runUploader() {
        // If no firmware file exists, applInfo is null and reading applInfo[0] throws inside the
        // thread, which is reported as a failed upload.
        final String[] applInfo = getApplInfo();
        final SonoUploadFragment upload = (SonoUploadFragment) uploadFragment;
        // Stale replies are cleared so an old ACK cannot confirm the first block.
        bootloaderReplies.clear();
        // From here the reader routes ACK and NAK bytes to the queue.
        setRequestType(REQUEST_BOOTLOADER_ACK);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                try {
                    byte[] image = Files.readAllBytes(new File(storageDir("Firmware"), applInfo[0]).toPath());
                    // Rounds up: a 300-byte image makes 3 blocks, the last carrying 44 bytes and
                    // 84 bytes of padding.
                    final int blocks = (image.length + 127) / 128;
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            upload.setProgressMax(blocks);
                        }
                    });
                    int retries = 0;
                    sent = true;
                    for (int block = 0; block < blocks && sent; block++) {
                        byte[] packet = new byte[132];
                        packet[0] = SOH;
                        // Block numbers start at 1 and wrap at 256; the next byte is their
                        // complement, so the first block sends 0x01 then 0xFE.
                        packet[1] = (byte) (block + 1);
                        packet[2] = (byte) (255 - ((block + 1) & 0xFF));
                        // Padding fills the tail of the last block.
                        Arrays.fill(packet, 3, 131, (byte) 0x1A);
                        System.arraycopy(image, block * 128, packet, 3, Math.min(128, image.length - block * 128));
                        int sum = 0;
                        for (int i = 3; i < 131; i++) {
                            sum += packet[i] & 0xFF;
                        }
                        // Only the low 8 bits of the sum are sent.
                        packet[131] = (byte) sum;
                        sent = false;
                        // Up to 10 tries per block, each waiting 2 s for a reply; retries counts
                        // resends across all blocks.
                        for (int attempt = 0; attempt < 10 && !sent; attempt++) {
                            if (attempt > 0) {
                                final int resends = ++retries;
                                runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        upload.setTransmitRetries(resends);
                                    }
                                });
                            }
                            writeLink(packet);
                            Byte reply = bootloaderReplies.poll(2, TimeUnit.SECONDS);
                            // A NAK or no reply within 2 s means the block is sent again.
                            sent = reply != null && reply == ACK;
                        }
                        // Progress moves even for a block that failed; the loop then ends because
                        // sent is false.
                        final int done = block + 1;
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                upload.setProgressVal(done);
                            }
                        });
                    }
                    if (sent) {
                        // EOT is sent only after every block was acknowledged, and it needs an ACK
                        // of its own.
                        writeLink(new byte[]{EOT});
                        Byte reply = bootloaderReplies.poll(2, TimeUnit.SECONDS);
                        sent = reply != null && reply == ACK;
                    }
                } catch (IOException | InterruptedException | RuntimeException e) {
                    Log.e("SonoConfig", "upload stopped", e);
                    sent = false;
                }
                // Resets the type so later ACK and NAK bytes are read as text again.
                setRequestType(0);
                final boolean uploaded = sent;
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        upload.populateMessage(uploaded ? "Upload Complete\n" : "Upload Failed\n");
                        if (!uploaded) {
                            upload.disableNameButton();
                        }
                    }
                });
            }
        }).start();
    }
}
