/*
 * A stand-in for the SonoPro meter, written for this project's tests and its start (SonoConfigStart).
 * It is no copy of the meter's firmware: it answers the app's frames (shared/GUIDE.md, "Wire
 * protocol") from its own small model of a clamp-on meter. config.json, calibration.json and
 * factory.json beside this file are its initial structures; JSON holds no comments, so this note
 * says for them what they are.
 */
package sonopro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcelable;

import com.renmetro.sonoconfig.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The meter at the far end of the app's link. plugIn() makes the bonded Bluetooth device "SonoPro"
 * and an attached USB device, and starts one daemon thread that serves whichever link the app opens
 * (MainActivity.mmSocket or MainActivity.mConnection). That thread alone reads and writes the link:
 * it polls available() and never blocks on an empty pipe.
 */
public final class SonoProDevice {
    // Unit names in the app's ASCII spelling, indexed as in ChildUnitsFragment; factors from ft^3,
    // lb, BTU, lb/ft^3 and per second.
    private static final String[] VOLUME = {"ft^3", "gal", "MilG", "ImpG", "bbl", "lit", "MilL", "m^3"};
    private static final double[] VOLUME_F = {1, 7.48052, 7.48052e-6, 6.22884, 0.178108, 28.3168, 28.3168e-6, 0.0283168};
    private static final String[] MASS = {"lb", "STon", "LTon", "gram", "Kg", "MTon"};
    private static final double[] MASS_F = {1, 1 / 2000.0, 1 / 2240.0, 453.592, 0.453592, 4.53592e-4};
    private static final String[] ENERGY = {"kWHr", "HPHr", "MCal", "MJ", "BTU", "MBTU", "MMBTU", "MWHr"};
    private static final double[] ENERGY_F = {2.93071e-4, 3.93015e-4, 2.52164e-4, 1.05506e-3, 1, 1e-3, 1e-6, 2.93071e-7};
    private static final String[] TIME = {"Second", "Minute", "Hour", "Day"};
    private static final double[] TIME_F = {1, 60, 3600, 86400};
    private static final String[] TEMPERATURE = {"`F", "`C", "KELVIN", "R"};
    private static final String[] DENSITY = {"lbm/ft^3", "Kg/m^3", "gm/cc", "lbm/gal", "gm/mlit", "Kg/lit", "gm/lit", "lbm/in^3"};
    private static final double[] DENSITY_F = {1, 16.0185, 0.0160185, 0.133681, 0.0160185, 0.0160185, 16.0185, 5.78704e-4};
    /** The logging variables, by index, as ChildDiagnosticsFragment lists them. */
    private static final String[] LOG_VARS = {"Mass Flow", "Volume Flow", "Energy Flow", "Forward Volume Total",
            "Reverse Volume Total", "Forward Mass Total", "Reverse Mass Total", "Energy Total", "Forward Energy Total",
            "Reverse Energy Total", "Temperature 1", "Temperature 2", "RTD 1", "RTD2", "Density", "Enthalpy 1",
            "Enthalpy 2", "Viscosity", "Velocity", "Reynolds", "Speed of Sound"};
    /** Shear speed of sound (m/s) of the pipe materials, liner sound speeds, as the Calibration tab lists them. */
    private static final double[] PIPE_SS = {3230, 3120, 3120, 3141, 3070, 3150, 2260, 2325, 2270, 2120, 3240, 3000,
            2500, 1150, 1070, 540, 540, 1050, 1060, 1430, 2200, 2500};
    private static final double[] LINER_SS = {0, 2730, 3700, 1600, 1400, 2000, 0};
    private static final double[] TRANSDUCER_MHZ = {0.5, 1.0, 2.0};
    private static final int[] TRAVERSES = {1, 2, 4};
    /** Snell's invariant sin(angle) / speed of the transducer wedge (37 degrees, 2730 m/s), in s/m. */
    private static final double SIN_PER_SPEED = Math.sin(Math.toRadians(37)) / 2730;
    private static final double WEDGE_US = 5.0, STEP_US = 0.05, INCH = 0.0254;
    private static final int SOH = 0x01, EOT = 0x04, ACK = 0x06, NAK = 0x15, SAMPLES = 1024;

    private JSONObject config = load("config.json"), calibration = load("calibration.json"), factory = load("factory.json");
    private long clockOffset, lastAdvance = System.currentTimeMillis();
    private double volume = 1000, mass = 62300, energy = 200000; // ft^3, lb, BTU
    private JSONObject systemLogs = new JSONObject(), alarmLogs = new JSONObject();
    private int logSeq, requests, nakLeft, blocks, lastNaked = -1;
    private byte[] lastRequest, image;
    private final boolean[] alarmOn = new boolean[3];
    private boolean corruptNext, boot, bannerShown, armed, uploadDone;
    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();
    private final StringBuilder line = new StringBuilder();
    private byte[] buf = new byte[0];
    private final Random random = new Random(7);
    private volatile boolean running = true;
    private Thread service;

    private SonoProDevice() {
        log(systemLogs, "Power on");
        log(systemLogs, "Self test passed");
        log(systemLogs, "Configuration loaded");
        checkAlarms();
    }

    /** Makes the meter's Bluetooth and USB devices and starts serving the app's links. */
    public static SonoProDevice plugIn(Application app) {
        SonoProDevice device = new SonoProDevice();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice bt = ShadowBluetoothDevice.newInstance("00:12:6F:5A:3C:01");
        shadowOf(bt).setName("SonoPro");
        shadowOf(bt).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(List.of(bt)));

        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0x80, 50);
        cfg.setInterfaces(new Parcelable[] {data});
        IUsbSerialReader serial = new IUsbSerialReader() {
            public String getSerial(String packageName) { return "SP000123"; }
            public IBinder asBinder() { return null; }
        };
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1209, 0x0001, 0, 0, 0, "stand-in", "SonoPro",
                "1.0", new UsbConfiguration[] {cfg}, "SP000123", false, false, false, false, false).build(serial);
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usb, true);

        device.service = new Thread(device::serve, "SonoPro stand-in");
        device.service.setDaemon(true);
        device.service.start();
        return device;
    }

    /** Stops the service thread (it never blocks, so it ends within a few ms). */
    public void unplug() {
        running = false;
        try {
            service.join(1000);
        } catch (InterruptedException ignored) {
        }
    }

    // ---- test hooks ----
    public synchronized JSONObject config() { return config; }
    public synchronized JSONObject calibration() { return calibration; }
    public synchronized JSONObject factory() { return factory; }
    public synchronized Calendar clock() { return now(); }
    /** Totals in the units the real-time JSON shows them in. */
    public synchronized double volumeTotal() { advance(); return volume * VOLUME_F[unit(2, 0)]; }
    public synchronized double massTotal() { advance(); return mass * MASS_F[unit(1, 0)]; }
    public synchronized double energyTotal() { advance(); return energy * ENERGY_F[unit(3, 0)]; }
    public synchronized int systemLogCount() { return systemLogs.length(); }
    public synchronized int alarmLogCount() { return alarmLogs.length(); }
    public synchronized byte[] image() { return image == null ? null : image.clone(); }
    public synchronized boolean inBootloader() { return boot; }
    public synchronized int requestCount() { return requests; }
    public synchronized byte[] lastRequest() { return lastRequest == null ? null : lastRequest.clone(); }
    public synchronized void corruptNextAnswer() { corruptNext = true; }
    public synchronized void nakNextBlocks(int n) { nakLeft = n; }
    public synchronized List<String> logNames() {
        List<String> names = new ArrayList<>();
        for (Calendar day : logDays()) names.add(logName(day));
        return names;
    }

    // ---- the link ----
    private void serve() {
        Object link = null;
        long lastByte = 0;
        while (running) {
            try {
                Object current = currentLink();
                if (current != link) {
                    link = current;
                    drop();
                }
                byte[] got = link == null ? new byte[0] : read(link);
                if (got.length > 0) {
                    lastByte = System.currentTimeMillis();
                    byte[] answer = receive(got);
                    if (answer.length > 0) write(link, answer);
                } else if (System.currentTimeMillis() - lastByte > 3000) {
                    // a partial frame that stopped coming; a write larger than the link's pipe
                    // stalls about a second before the rest comes, so allow well beyond that
                    drop();
                }
            } catch (Exception e) {
                // The link closed or is not set up yet (USB before claimInterface): keep watching.
            }
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static byte[] read(Object link) throws Exception {
        InputStream in = link instanceof BluetoothSocket ? shadowOf((BluetoothSocket) link).getOutputStreamSink()
                : shadowOf((UsbDeviceConnection) link).getOutgoingDataStream();
        int n = in.available();
        if (n <= 0) return new byte[0];
        byte[] b = new byte[n];
        return Arrays.copyOf(b, Math.max(0, in.read(b, 0, n)));
    }

    private static Object currentLink() {
        BluetoothSocket socket = MainActivity.mmSocket;
        return socket != null && socket.isConnected() ? socket : MainActivity.mConnection;
    }

    /**
     * Writes in pieces that fit the app's 1024-byte pipe and flushes each: a piped reader only
     * wakes at once on flush, and a writer that fills the pipe waits up to a second.
     */
    private void write(Object link, byte[] answer) throws Exception {
        OutputStream out;
        InputStream appSide;
        if (link instanceof BluetoothSocket) {
            out = shadowOf((BluetoothSocket) link).getInputStreamFeeder();
            appSide = ((BluetoothSocket) link).getInputStream();
        } else {
            try { // Robolectric's UsbRequest keeps its pipe private and never flushes it
                Object request = ReflectionHelpers.getField(
                        ReflectionHelpers.getField(shadowOf((UsbDeviceConnection) link), "dataListener"), "this$0");
                out = ReflectionHelpers.getField(request, "incomingDataPipedOutputStream");
                appSide = ReflectionHelpers.getField(request, "incomingDataPipedInputStream");
            } catch (RuntimeException e) {
                shadowOf((UsbDeviceConnection) link).writeIncomingData(answer);
                return;
            }
        }
        for (int off = 0; off < answer.length; ) {
            int n = Math.min(answer.length - off, 1024 - appSide.available());
            if (n > 0) {
                out.write(answer, off, n);
                out.flush();
                off += n;
            } else if (running && currentLink() == link) {
                Thread.sleep(2);
            } else {
                return;
            }
        }
    }

    private synchronized void drop() {
        buf = new byte[0];
        line.setLength(0);
    }

    /** Takes bytes from the link, keeps a partial frame, and returns what to answer. */
    private synchronized byte[] receive(byte[] data) {
        byte[] all = Arrays.copyOf(buf, buf.length + data.length);
        System.arraycopy(data, 0, all, buf.length, data.length);
        buf = all;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (buf.length > 0) {
            int used = boot ? bootStep(out) : modbusStep(out);
            if (used == 0) break;
            buf = Arrays.copyOfRange(buf, used, buf.length);
        }
        return out.toByteArray();
    }

    /** Bytes of buf used by the next Modbus frame, 0 while it is incomplete. */
    private int modbusStep(ByteArrayOutputStream out) {
        if (buf[0] != 0x01) {
            boot = true; // the app's bootloader commands are text
            bannerShown = false;
            return bootStep(out);
        }
        if (buf.length < 2) return 0;
        int fc = buf[1] & 0xFF, need;
        if (fc == 5) {
            need = 8;
        } else if (fc == 16) {
            if (buf.length < 7) return 0;
            need = 9 + (buf[6] & 0xFF);
        } else if (fc == 65) {
            if (buf.length < 6) return 0;
            need = 8 + u16(buf, 4);
        } else {
            // Any other function code drops the whole buffer and gets no reply, unlike the Modbus
            // standard, where a slave answers a function it does not support with an exception
            // response (illegal function).
            return buf.length; // no frame of ours: drop
        }
        if (buf.length < need) return 0;
        byte[] frame = Arrays.copyOf(buf, need);
        lastRequest = frame;
        if (crc(frame, need - 2) != ((frame[need - 2] & 0xFF) | (frame[need - 1] & 0xFF) << 8)) return need;
        advance();
        byte[] answer;
        try {
            answer = answer(frame);
        } catch (JSONException e) {
            return need;
        }
        if (corruptNext) {
            answer[answer.length - 1] ^= 0x5A;
            corruptNext = false;
        }
        out.write(answer, 0, answer.length);
        requests++;
        return need;
    }

    private byte[] answer(byte[] f) throws JSONException {
        int fc = f[1] & 0xFF, addr = u16(f, 2);
        if (fc == 5) {
            if (u16(f, 4) == 0xFF00) coil(addr);
            return f.clone();
        }
        if (fc == 16) {
            registers(addr, Arrays.copyOfRange(f, 7, f.length - 2));
            return withCrc(Arrays.copyOf(f, 6));
        }
        byte[] payload = special(addr, Arrays.copyOfRange(f, 6, f.length - 2));
        ByteBuffer b = ByteBuffer.allocate(8 + payload.length);
        b.put(f, 0, 4).putInt(payload.length).put(payload);
        return withCrc(b.array());
    }

    private byte[] special(int addr, byte[] data) throws JSONException {
        switch (addr) {
            case 40000: return logList(data).getBytes(StandardCharsets.UTF_8);
            case 40001: return logFile(new String(data, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.UTF_8);
            case 40002: return waveform();
            case 40003: return realTime().getBytes(StandardCharsets.UTF_8);
            case 40004: return spectrum();
            case 40005: return config.toString().getBytes(StandardCharsets.UTF_8);
            case 40006: return calibration.toString().getBytes(StandardCharsets.UTF_8);
            case 40007: return factory.toString().getBytes(StandardCharsets.UTF_8);
            case 40009: {
                double inches = acoustics()[0];
                return new JSONObject().put("inches", round(inches, 4)).put("mm", round(inches * 25.4, 4))
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
            case 40012: case 40013: case 40014: writeStructure(addr, data); return new byte[0];
            case 40015: return systemLogs.toString().getBytes(StandardCharsets.UTF_8);
            case 40016: return alarmLogs.toString().getBytes(StandardCharsets.UTF_8);
            default: return new byte[0];
        }
    }

    private void writeStructure(int addr, byte[] data) {
        int n = data.length;
        while (n > 0 && data[n - 1] == 0) n--;
        try {
            JSONObject s = new JSONObject(new String(data, 0, n, StandardCharsets.UTF_8));
            if (addr == 40014) config = s;
            if (addr == 40013) calibration = s;
            if (addr == 40012) factory = s;
            log(systemLogs, (addr == 40014 ? "Config" : addr == 40013 ? "Calibration" : "Factory") + " structure written");
            if (addr == 40014) checkAlarms();
        } catch (JSONException e) {
            log(systemLogs, "Structure write refused: not JSON");
        }
    }

    private void coil(int coil) throws JSONException {
        switch (coil) {
            case 0: volume = 0; break;
            case 1: mass = 0; break;
            case 2: energy = 0; break;
            case 11: systemLogs = new JSONObject(); break;
            case 12: alarmLogs = new JSONObject(); break;
            case 16: {
                // Zero calibration: the mean up-down difference of a few no-flow shots, in counts
                double old = calibration.optDouble("zero", 0), zero;
                do {
                    double sum = 0;
                    for (int i = 0; i < 16; i++) sum += 1010 + random.nextGaussian() * 4;
                    zero = round(sum / 16, 3);
                } while (zero == old || zero == 1023);
                calibration.put("zero", zero);
                log(systemLogs, "Zero calibration done");
                break;
            }
            default:
        }
    }

    private void registers(int reg, byte[] v) {
        if (v.length < 4) return;
        Calendar c = now();
        int a = v[0] & 0xFF, b = v[1] & 0xFF, d = v[3] & 0xFF;
        if (reg == 3508) c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), d, a, b);
        else if (reg == 3510) c.set(2000 + d, a - 1, b);
        else return;
        clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
        log(systemLogs, (reg == 3508 ? "Time" : "Date") + " set");
    }

    // ---- bootloader ----
    /** Bytes of buf used in bootloader mode, 0 while an XMODEM block is incomplete. */
    private int bootStep(ByteArrayOutputStream out) {
        int b = buf[0] & 0xFF;
        if (line.length() == 0 && armed && b == SOH) {
            if (buf.length < 132) return 0;
            block(out);
            return 132;
        }
        if (line.length() == 0 && armed && b == EOT) {
            out.write(ACK);
            byte[] img = upload.toByteArray();
            int n = img.length;
            while (n > 0 && img[n - 1] == 0x1A) n--;
            image = Arrays.copyOf(img, n);
            armed = false;
            uploadDone = true;
            return 1;
        }
        if (line.length() == 0 && !armed && b == 0x01) {
            boot = false; // a Modbus frame again
            return modbusStep(out);
        }
        if (b == '\r') {
            command(line.toString().trim(), out);
            line.setLength(0);
        } else if (b != '\n') {
            line.append((char) b);
        }
        return 1;
    }

    private void command(String cmd, ByteArrayOutputStream out) {
        String reply;
        if (cmd.equals("l")) {
            bannerShown = true;
            reply = "SonoPro bootloader (stand-in) 1.0\r\nCommands: l, e, load, appl\r\n>\r\n";
        } else if (cmd.equals("e")) {
            image = null;
            reply = "Erasing application memory... done\r\n";
        } else if (cmd.equals("appl") && uploadDone) {
            uploadDone = false;
            boot = false;
            reply = "Starting application\r\n";
        } else if (cmd.equals("load") && bannerShown) {
            armed = true;
            upload.reset();
            blocks = 0;
            lastNaked = -1;
            reply = "Waiting for XMODEM upload...\r\n";
        } else if (cmd.equals("load")) {
            reply = "Send l first\r\n";
        } else {
            reply = "Unknown command: " + cmd + "\r\n";
        }
        byte[] b = reply.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    private void block(ByteArrayOutputStream out) {
        int number = buf[1] & 0xFF, sum = 0;
        for (int i = 3; i < 131; i++) sum += buf[i] & 0xFF;
        // A block whose number repeats the last accepted one fails this test and gets NAK, unlike
        // the XMODEM protocol, where the receiver answers such a duplicate with ACK and discards
        // it.
        boolean good = number + (buf[2] & 0xFF) == 255 && (sum & 0xFF) == (buf[131] & 0xFF)
                && number == ((blocks + 1) & 0xFF);
        if (good && nakLeft > 0 && lastNaked != blocks + 1) {
            nakLeft--;
            lastNaked = blocks + 1;
            good = false;
        }
        if (good) {
            upload.write(buf, 3, 128);
            blocks++;
        }
        out.write(good ? ACK : NAK);
    }

    // ---- what it measures ----
    /** {sensor spacing in inches, no-flow time of flight in us, up minus down time in us, velocity in m/s, bore in inches}. */
    private double[] acoustics() {
        double k = config.optInt("lengthUnits", 0) == 1 ? 1 / 25.4 : 1;
        double id = config.optDouble("PipeDiameter", 2.067) * k, od = config.optDouble("pipe_od", 2.375) * k;
        double wall = Math.max(0, (od - id) / 2), liner = config.optDouble("linerThickness", 0) * k;
        int lm = clamp(config.optInt("linerMaterial", 0), LINER_SS.length);
        double cl = lm == 6 ? config.optDouble("otherLinerSS", 0) : LINER_SS[lm];
        if (cl <= 0) liner = 0;
        double cp = PIPE_SS[clamp(config.optInt("pipeMaterial", 0), PIPE_SS.length)], cf = soundSpeed();
        int n = TRAVERSES[clamp(config.optInt("transducerMounting", 1), TRAVERSES.length)];
        double fluidId = Math.max(0.1, id - 2 * liner);
        double sf = Math.min(0.95, cf * SIN_PER_SPEED), sp = Math.min(0.95, cp * SIN_PER_SPEED);
        double sl = Math.min(0.95, cl * SIN_PER_SPEED);
        double axial = n * fluidId * tan(sf);
        double spacing = axial + 2 * wall * tan(sp) + 2 * liner * tan(sl);
        double tof = 2 * WEDGE_US + 1e6 * INCH * (n * fluidId / cos(sf) / cf + 2 * wall / cos(sp) / cp
                + (liner > 0 ? 2 * liner / cos(sl) / cl : 0));
        double velocity = flow() * 0.0283168 / (Math.PI * Math.pow(fluidId * INCH / 2, 2)); // m/s
        return new double[] {spacing, tof, 1e6 * 2 * axial * INCH * velocity / (cf * cf), velocity, fluidId};
    }

    /** Speed of sound in the fluid (m/s) at the temperature its source setting names. */
    private double soundSpeed() {
        double t = toCelsius(config.optInt("speedOfSoundSrc", 0) == 0 ? config.optDouble("SpacingTemp", 68) : temperature(0));
        t = Math.max(0, Math.min(100, t));
        double water = 1402.385 + 5.038813 * t - 5.799136e-2 * t * t + 3.287156e-4 * t * t * t
                - 1.398845e-6 * t * t * t * t + 2.787860e-9 * t * t * t * t * t;
        double p = glycol();
        return water * (1 - p) + 1658 * p;
    }

    private double glycol() {
        JSONObject fluid = config.optJSONObject("fluidProperty");
        if (fluid == null || fluid.optInt("fluidType", 0) != 1) return 0;
        return Math.max(0, Math.min(1, config.optDouble("percentEthyleneGlycol", 0) / 100));
    }

    private double flow() { return config.optDouble("SimVortexFreq", 0.1); } // ft^3/s
    private double density() { return 62.3 * (1 - glycol()) + 69.7 * glycol(); } // lb/ft^3
    private double heat() { return 1 - 0.4 * glycol(); } // BTU/lb/F
    private double energyRate(double q) { return q * density() * heat() * Math.abs(toCelsius(temperature(0)) - toCelsius(temperature(1))) * 1.8; }

    /** SimTemperature[i] in the configured temperature unit. */
    private double temperature(int i) {
        JSONArray sim = config.optJSONArray("SimTemperature");
        double spacing = config.optDouble("SpacingTemp", 68);
        return sim == null ? spacing : sim.optDouble(i, spacing);
    }

    private double toCelsius(double t) {
        switch (unit(4, 0)) {
            case 1: return t;
            case 2: return t - 273.15;
            case 3: return (t - 491.67) / 1.8;
            default: return (t - 32) / 1.8;
        }
    }

    private void advance() {
        long now = System.currentTimeMillis();
        double dt = (now - lastAdvance) / 1000.0, q = flow();
        lastAdvance = now;
        volume += q * dt;
        mass += q * density() * dt;
        energy += energyRate(q) * dt;
    }

    /** Index of units[code].numerator (part 0) or .denominator (part 1), kept inside its list. */
    private int unit(int code, int part) {
        JSONArray units = config.optJSONArray("units");
        JSONObject u = units == null ? null : units.optJSONObject(code);
        int v = u == null ? 0 : u.optInt(part == 0 ? "numerator" : "denominator", 0);
        int size = part == 1 ? TIME.length : code == 1 ? MASS.length : code == 4 ? TEMPERATURE.length : VOLUME.length;
        return clamp(v, size);
    }

    /** Logging variable v in the units it is shown in; w wobbles the flow; totals {ft^3, lb, BTU}. */
    private double value(int v, double w, double[] totals) {
        double q = flow() * w, metric = config.optInt("lengthUnits", 0) == 1 ? 1 : 1 / 0.3048;
        double[] a = acoustics();
        switch (v) {
            case 0: return q * density() * MASS_F[unit(1, 0)] * TIME_F[unit(1, 1)];
            case 1: return q * VOLUME_F[unit(2, 0)] * TIME_F[unit(2, 1)];
            case 2: return energyRate(q) * ENERGY_F[unit(3, 0)] * TIME_F[unit(3, 1)];
            case 3: return totals[0] * VOLUME_F[unit(2, 0)];
            case 5: return totals[1] * MASS_F[unit(1, 0)];
            case 7: case 8: return totals[2] * ENERGY_F[unit(3, 0)];
            case 10: case 12: return temperature(0) + (w - 1) * 10;
            case 11: case 13: return temperature(1) + (w - 1) * 10;
            case 14: return density() * DENSITY_F[unit(7, 0)];
            case 15: case 16: return (toCelsius(temperature(v - 15)) * 1.8) * heat();
            case 17: return 1.0 + 3 * glycol();
            case 18: return a[3] * w * metric;
            case 19: return 998 * a[3] * w * a[4] * INCH / 1e-3 / (1 + 3 * glycol());
            case 20: return soundSpeed() * metric;
            default: return 0; // reverse totals
        }
    }

    private String unitText(int v) {
        String length = config.optInt("lengthUnits", 0) == 1 ? "m/s" : "ft/s";
        switch (v) {
            case 0: return MASS[unit(1, 0)] + "/" + TIME[unit(1, 1)];
            case 1: return VOLUME[unit(2, 0)] + "/" + TIME[unit(2, 1)];
            case 2: return ENERGY[unit(3, 0)] + "/" + TIME[unit(3, 1)];
            case 3: case 4: return VOLUME[unit(2, 0)];
            case 5: case 6: return MASS[unit(1, 0)];
            case 7: case 8: case 9: return ENERGY[unit(3, 0)];
            case 10: case 11: case 12: case 13: return TEMPERATURE[unit(4, 0)];
            case 14: return DENSITY[unit(7, 0)];
            case 15: case 16: return "BTU/lb";
            case 17: return "cP";
            case 18: case 20: return length;
            default: return "-";
        }
    }

    private String realTime() throws JSONException {
        Calendar c = now();
        double w = 1 + 0.005 * Math.sin(System.currentTimeMillis() / 1500.0) + 0.001 * random.nextGaussian();
        double[] totals = {volume, mass, energy};
        JSONObject j = new JSONObject();
        j.put("Current Date and Time", new JSONObject().put("date", format("yyyy/MM/dd", c)).put("time", format("HH:mm:ss", c)));
        String[] names = {"Volume Flow", "Mass Flow", "Velocity", "Temperature 1", "Temperature 2", "Volume Total", "Mass Total", "Energy Total"};
        int[] vars = {1, 0, 18, 10, 11, 3, 5, 7};
        for (int i = 0; i < names.length; i++) {
            if (i == 7 && (factory.optInt("meterDefine", 0) & 0x0C) == 0) break;
            j.put(names[i], new JSONObject().put("value", number(value(vars[i], w, totals))).put("unit", unitText(vars[i])));
        }
        j.put("Gain and Power", new JSONObject().put("gain", number(20 + acoustics()[1] / 5)).put("power", number(4.8 * w)));
        j.put("Battery Charge", new JSONObject().put("value", "92").put("unit", "%"));
        return j.toString();
    }

    private void checkAlarms() {
        JSONArray alarms = config.optJSONArray("alarm");
        int[] varOfCode = {-1, 0, 1, 2, 10, -1, -1, 14};
        for (int i = 0; i < 3; i++) {
            JSONObject a = alarms == null ? null : alarms.optJSONObject(i);
            int code = a == null ? 0 : a.optInt("assign", 0), mode = a == null ? 2 : a.optInt("mode", 2);
            int v = code < 1 || code > 7 ? -1 : varOfCode[code];
            double value = v < 0 ? 0 : value(v, 1, new double[3]), limit = a == null ? 0 : a.optDouble("limit", 0);
            boolean was = alarmOn[i];
            alarmOn[i] = v >= 0 && mode <= 1 && (mode == 0 ? value > limit : value < limit);
            if (alarmOn[i] && !was) { // an alarm event when it comes on
                log(alarmLogs, "Alarm " + (i + 1) + (mode == 0 ? " high: " : " low: ") + LOG_VARS[v] + " "
                        + number(value) + " " + unitText(v) + (mode == 0 ? " above " : " below ") + number(limit));
            }
        }
    }

    private void log(JSONObject logs, String text) {
        try {
            logs.put(String.format(Locale.US, "%03d", ++logSeq), format("yyyy/MM/dd HH:mm:ss", now()) + "  " + text);
        } catch (JSONException ignored) {
        }
    }

    // ---- waveforms ----
    /** {window start, up time of flight, down time of flight} in us. */
    private double[] timing() {
        double[] a = acoustics();
        double manual = calibration.optDouble("manualTimeOfFlight", 0);
        double start = manual > 0 ? manual - 5.15 : Math.floor(a[1]) - 5;
        return new double[] {start, a[1] + a[2] / 2, a[1] - a[2] / 2};
    }

    /** 1024 samples around 512 of a burst arriving at tof, from window start. */
    private int[] trace(double start, double tof) {
        double mhz = config.optDouble("otherTransducerMHz", 0);
        if (mhz <= 0) mhz = TRANSDUCER_MHZ[clamp(config.optInt("transducer", 1), TRANSDUCER_MHZ.length)];
        int cycles = config.optInt("waveform", 0) == 0 ? 8 : Math.max(1, config.optInt("waveCycles", 8));
        double length = cycles / mhz;
        int[] s = new int[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) {
            double t = start + i * STEP_US - tof, v = random.nextGaussian() * 2;
            if (t >= 0 && t < length) v += 300 * 0.5 * (1 - Math.cos(2 * Math.PI * t / length)) * Math.sin(2 * Math.PI * mhz * t);
            s[i] = (int) Math.max(0, Math.min(1023, Math.round(512 + v)));
        }
        return s;
    }

    private byte[] waveform() {
        double[] t = timing();
        ByteBuffer b = ByteBuffer.allocate(16 + 4 * SAMPLES);
        b.putFloat((float) STEP_US).putFloat((float) t[0]).putFloat((float) t[1]).putFloat((float) t[2]);
        for (int k = 1; k <= 2; k++) for (int s : trace(t[0], t[k])) b.putShort((short) s);
        return b.array();
    }

    private byte[] spectrum() {
        double[] t = timing();
        ByteBuffer b = ByteBuffer.allocate(24 + 256 * 4);
        b.putFloat((float) (1 / (SAMPLES * STEP_US))).position(24);
        for (int k = 1; k <= 2; k++) {
            int[] s = trace(t[0], t[k]);
            for (int bin = 0; bin < 128; bin++) {
                double re = 0, im = 0;
                for (int i = 0; i < SAMPLES; i++) {
                    double x = s[i] - 512, phase = 2 * Math.PI * bin * i / SAMPLES;
                    re += x * Math.cos(phase);
                    im -= x * Math.sin(phase);
                }
                b.putFloat((float) (Math.hypot(re, im) * 2 / SAMPLES));
            }
        }
        return b.array();
    }

    // ---- data logs ----
    private List<Calendar> logDays() {
        List<Calendar> days = new ArrayList<>();
        for (int i = 6; i >= 0; i--) {
            Calendar d = now();
            d.set(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            d.set(Calendar.MILLISECOND, 0);
            d.add(Calendar.DAY_OF_MONTH, -i);
            days.add(d);
        }
        return days;
    }

    private static String logName(Calendar day) { return "LOG" + format("yyyyMMdd", day) + ".csv"; }

    private String logList(byte[] data) throws JSONException {
        JSONObject list = new JSONObject();
        if (data.length < 8) return "{}";
        long low = ByteBuffer.wrap(data).getInt(0), high = ByteBuffer.wrap(data).getInt(4);
        for (Calendar day : logDays()) {
            long date = Long.parseLong(format("yyyyMMdd", day));
            if (date >= low && date <= high) {
                list.put(logName(day), String.valueOf(csv(day).getBytes(StandardCharsets.UTF_8).length));
            }
        }
        return list.toString();
    }

    private String logFile(String name) {
        for (Calendar day : logDays()) if (logName(day).equals(name.trim())) return csv(day);
        return "";
    }

    /** The day's log: the four calibration log_vars every logInterval seconds from midnight, 60 rows at most. */
    private String csv(Calendar day) {
        JSONArray vars = calibration.optJSONArray("log_vars");
        int[] v = new int[4];
        for (int i = 0; i < 4; i++) v[i] = clamp(vars == null ? i : vars.optInt(i, i), LOG_VARS.length);
        int interval = calibration.optInt("logInterval", 60);
        if (interval <= 0) interval = 60;
        StringBuilder s = new StringBuilder("Timestamp");
        for (int x : v) s.append(',').append(LOG_VARS[x]).append(",Units");
        s.append('\n');
        int rows = (int) Math.min(60, 86400L / interval);
        Calendar c = (Calendar) day.clone();
        for (int r = 0; r < rows; r++) {
            double w = 1 + 0.01 * Math.sin(r * 0.7), seconds = (double) r * interval, q = flow();
            double[] totals = {q * seconds, q * density() * seconds, energyRate(q) * seconds};
            s.append(format("yyyy/MM/dd HH:mm:ss", c));
            for (int x : v) s.append(',').append(number(value(x, w, totals))).append(',').append(unitText(x));
            s.append('\n');
            c.add(Calendar.SECOND, interval);
        }
        return s.toString();
    }

    // ---- helpers ----
    private Calendar now() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        return c;
    }

    private static String format(String pattern, Calendar c) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(c.getTimeZone());
        return f.format(c.getTime());
    }

    private static String number(double x) {
        boolean exp = x != 0 && (Math.abs(x) < 0.01 || Math.abs(x) >= 1e7);
        return String.format(Locale.US, exp ? "%.4e" : "%.3f", x);
    }

    private static double round(double x, int places) {
        double p = Math.pow(10, places);
        return Math.round(x * p) / p;
    }

    private static double tan(double sin) { return sin / Math.sqrt(1 - sin * sin); }
    private static double cos(double sin) { return Math.sqrt(1 - sin * sin); }
    private static int clamp(int v, int size) { return Math.max(0, Math.min(size - 1, v)); }
    private static int u16(byte[] b, int i) { return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF); }

    private static int crc(byte[] b, int n) {
        int crc = 0xFFFF;
        for (int i = 0; i < n; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    private static byte[] withCrc(byte[] b) {
        int c = crc(b, b.length);
        byte[] r = Arrays.copyOf(b, b.length + 2);
        r[b.length] = (byte) c;
        r[b.length + 1] = (byte) (c >> 8);
        return r;
    }

    private static JSONObject load(String name) {
        try (InputStream in = SonoProDevice.class.getResourceAsStream(name)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("SonoPro stand-in: cannot load " + name, e);
        }
    }
}
