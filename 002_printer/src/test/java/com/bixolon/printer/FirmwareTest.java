/*
 * Tests firmware update: the file is written into the app's external files directory, named to
 * updateFirmware by file name only, and its bytes are sent to the printer, after which a write
 * message confirms it. With a stalled USB transfer, no such confirmation appears.
 */
package com.bixolon.printer;

import static com.bixolon.printer.BixolonPrinter.*;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Firmware update from a file. */
public class FirmwareTest extends PrinterTestCase {
	@Test
	public void updateSendsTheFile() throws Exception {
		connect("SPP-R200");
		File firmware = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "SPP-R200_V01.01.bin");
		// The file content is written as plain text so that assertReceived can match it as a
		// string.
		Files.write(firmware.toPath(), "FIRMWARE V01.01 IMAGE".getBytes());

		printer.updateFirmware(firmware.getName());
		assertReceived("FIRMWARE V01.01 IMAGE");
		// The write message is awaited only after the bytes have arrived.
		messages.await(MESSAGE_WRITE, PROCESS_UPDATE_FIRMWARE);
	}

	@Test
	public void failedUsbTransferIsNotReportedAsSent() throws Exception {
		standIn = new StandInPrinter("SPP-R200", "SN1");
		standIn.attachUsb();
		printer.connectUsb("SN1");
		messages.await(MESSAGE_STATE_CHANGE, STATE_CONNECTED);
		File firmware = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "fw.bin");
		Files.write(firmware.toPath(), "FIRMWARE".getBytes());

		standIn.stalled = true;
		printer.updateFirmware(firmware.getName());
		// Idles 200 ms, then checks that no PROCESS_UPDATE_FIRMWARE write message arrived in that
		// time.
		messages.idleFor(200);
		assertFalse(messages.all.stream().anyMatch(m -> m.what == MESSAGE_WRITE && m.arg1 == PROCESS_UPDATE_FIRMWARE));
	}
}
