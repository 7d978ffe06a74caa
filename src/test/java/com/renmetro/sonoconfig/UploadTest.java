/*
 * Tests the firmware-upload page through the shared test base. Most tests first write a 1000-byte
 * file as Firmware/sonopro.bin under the app's emulated output path, then connect USB and press
 * Set Port. They then press L, Load and Send Appl in that order and check the page's text, which
 * buttons are enabled, the progress bar and the image the meter object ends up holding. Send Appl
 * is only checked as enabled after L and Load have both been answered, so every upload test
 * repeats that sequence. The remaining tests check what happens with no USB, with no file and
 * after the window is cleared.
 */
package com.renmetro.sonoconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class UploadTest extends AppTestBase {

    /**
     * Taken from the activity's static field before each test. Every view lookup and click on the
     * upload page goes through it.
     */
    private Fragment upload;
    private byte[] firmware;

    @Before
    public void openUpload() throws Exception {
        upload = MainActivity.uploadFragment;
        // The bytes vary, so a block that is dropped, repeated or put in the wrong place makes
        // assertArrayEquals fail. For example, byte 1 is 10, and byte 37 is 262 cast to byte,
        // which is 6.
        firmware = new byte[1000];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7 + 3);
        }
    }

    private void writeFirmware() throws Exception {
        // mkdirs makes sure the Firmware folder exists before the write. This must run before
        // setPort, because Set Port is what shows the file name and size, as the first test
        // checks.
        File dir = new File(MainActivity.outputPathEmulated, "Firmware");
        dir.mkdirs();
        Files.write(new File(dir, "sonopro.bin").toPath(), firmware);
    }

    /**
     * USB is connected before page 7 is selected. Without it, Set Port only shows the "Not
     * Connected" toast, as setPortWithoutUsbSaysNotConnected shows.
     */
    private void setPort() {
        connectUsb();
        selectPage(7);
        click(upload, R.id.buttonSetPort);
    }

    private boolean enabled(int id) {
        return view(upload, id).isEnabled();
    }

    /**
     * Presses the button and waits for the meter's answer to show.
     */
    private void command(int button) {
        String before = text(upload, R.id.textViewUpload);
        click(upload, button);
        // The wait ends only after more than six characters have been added to the log. For
        // example, a 40-character log must reach 47 characters or more, so a shorter addition
        // keeps the test waiting.
        waitFor("the meter's answer", () -> text(upload, R.id.textViewUpload).length() > before.length() + 6);
    }

    @Test
    public void setPortShowsTheFirmwareFileAndEnablesLAndErase() throws Exception {
        writeFirmware();
        setPort();
        assertEquals("File: sonopro.bin", text(upload, R.id.textViewFileName));
        assertEquals("Size: 1000 Bytes", text(upload, R.id.textViewFileSize));
        assertTrue(enabled(R.id.buttonSend_L) && enabled(R.id.buttonErase));
        assertFalse(enabled(R.id.buttonSetPort));
        // The log must begin with these two lines exactly, before any answer from the meter.
        assertTrue(text(upload, R.id.textViewUpload).startsWith("Baud Set to 921600\nTurn SonoPro On\n"));
    }

    @Test
    public void bootloaderCommandsReachTheMeterAndItsAnswersShow() throws Exception {
        writeFirmware();
        setPort();
        command(R.id.buttonSend_L);
        // the meter's first answer after Set Port shows whole
        assertTrue(text(upload, R.id.textViewUpload).startsWith("Baud Set to 921600\nTurn SonoPro On\nSonoPro bootloader"));
        assertTrue(meter.inBootloader());
        command(R.id.buttonSend_Load);
        // Send Appl is checked only after L and Load have both been answered.
        assertTrue(enabled(R.id.buttonSendAppl));
        click(upload, R.id.buttonErase);
        // The length is taken between the Erase click and yes(), so only text added after yes()
        // ends the wait. Any growth at all is enough here, unlike command().
        String before = text(upload, R.id.textViewUpload);
        yes();
        waitFor("the erase answer", () -> text(upload, R.id.textViewUpload).length() > before.length());
    }

    @Test
    public void sendApplUploadsTheFileToTheMeter() throws Exception {
        writeFirmware();
        setPort();
        command(R.id.buttonSend_L);
        command(R.id.buttonSend_Load);
        click(upload, R.id.buttonSendAppl);
        waitFor("the upload", () -> text(upload, R.id.textViewUpload).contains("Upload Complete"));
        ProgressBar progress = view(upload, R.id.progressBarAppl);
        // Both the maximum and the progress are 8, so the bar is full once "Upload Complete"
        // shows.
        assertEquals(8, progress.getMax());
        assertEquals(8, progress.getProgress());
        assertArrayEquals(firmware, meter.image());
        command(R.id.buttonSendName);
        assertFalse(meter.inBootloader());
    }

    @Test
    public void aBlockTheMeterRefusesIsSentAgainAndCounted() throws Exception {
        writeFirmware();
        setPort();
        command(R.id.buttonSend_L);
        command(R.id.buttonSend_Load);
        // The next two blocks are refused. The error count must read "2", and the final image must
        // still equal the whole file, so each refused block was sent again.
        meter.nakNextBlocks(2);
        click(upload, R.id.buttonSendAppl);
        waitFor("the upload", () -> text(upload, R.id.textViewUpload).contains("Upload Complete"));
        assertEquals("2", text(upload, R.id.textViewTransmitErrors));
        assertArrayEquals(firmware, meter.image());
    }

    @Test
    public void setPortWithoutUsbSaysNotConnected() {
        selectPage(7);
        click(upload, R.id.buttonSetPort);
        assertEquals("SonoPro Not Connected", toast());
        // Set Port stays enabled after the toast, so it can be pressed again once USB is
        // connected.
        assertTrue(enabled(R.id.buttonSetPort));
    }

    @Test
    public void withoutAFirmwareFileTheButtonsStayOff() {
        setPort();
        assertFalse(enabled(R.id.buttonSend_L) || enabled(R.id.buttonErase));
        // With no file written, Set Port still runs but leaves the file name empty.
        assertEquals("", text(upload, R.id.textViewFileName));
    }

    @Test
    public void clearWindowResetsThePage() throws Exception {
        writeFirmware();
        setPort();
        click(upload, R.id.buttonClearWndow);
        assertEquals("", text(upload, R.id.textViewUpload));
        assertEquals("", text(upload, R.id.textViewFileName));
        // Clearing turns L and Erase back off and re-enables Set Port, the same state as before
        // Set Port was first pressed.
        assertFalse(enabled(R.id.buttonSend_L) || enabled(R.id.buttonErase));
        assertTrue(enabled(R.id.buttonSetPort));
    }
}
