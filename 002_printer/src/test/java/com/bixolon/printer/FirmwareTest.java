package com.bixolon.printer;

import static com.bixolon.printer.BixolonPrinter.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** L12: firmware update from a file. */
public class FirmwareTest extends PrinterTestCase {
	@Test
	public void updateSendsTheFile() throws Exception {
		connect("SPP-R200");
		File firmware = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "SPP-R200_V01.01.bin");
		Files.write(firmware.toPath(), "FIRMWARE V01.01 IMAGE".getBytes());

		printer.updateFirmware(firmware.getName());
		assertReceived("FIRMWARE V01.01 IMAGE");
		messages.await(MESSAGE_WRITE, PROCESS_UPDATE_FIRMWARE);
	}
}
