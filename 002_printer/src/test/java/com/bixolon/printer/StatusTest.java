/*
 * Checks that each status query on a connected printer comes back as a MESSAGE_READ message for
 * its process code, with the result in arg2 or in the message's data bundle. Each test connects a
 * model, sets fields on standIn before the call that reads them, makes the call, and then waits on
 * messages for the matching reply. assertReceived checks which command bytes reached the printer.
 */
package com.bixolon.printer;

import static com.bixolon.printer.BixolonPrinter.*;
import static org.junit.Assert.*;

import com.bixolon.printer.utility.Command;

import org.junit.Test;

/** Status queries, printer ids, automatic status back, power saving, direct I/O. */
public class StatusTest extends PrinterTestCase {
	@Test
	public void statusQueries() throws Exception {
		connect("SPP-R200");
		standIn.coverOpen = true;
		printer.getStatus();
		// With only coverOpen set, getStatus puts STATUS_COVER_OPEN in arg2.
		assertEquals(STATUS_COVER_OPEN, messages.await(MESSAGE_READ, PROCESS_GET_STATUS).arg2);
		// One getStatus call sends both real-time requests: off-line status and paper roll sensor
		// status.
		assertReceived(Command.REAL_TIME_OFF_LINE_STATUS, Command.REAL_TIME_PAPER_ROLL_SENSOR_STATUS);

		standIn.overheated = true;
		standIn.adapterPower = true;
		standIn.batteryLow = true;
		standIn.receiveBuffer = 0x1234;
		printer.getTphThermistorStatus();
		assertEquals(STATUS_TPH_OVER_HEATING, messages.await(MESSAGE_READ, PROCESS_GET_TPH_THEMISTOR_STATUS).arg2);
		printer.getPowerMode();
		assertEquals(STATUS_SMPS_MODE, messages.await(MESSAGE_READ, PROCESS_GET_POWER_MODE).arg2);
		printer.getBatteryVoltageStatus();
		assertEquals(STATUS_BATTERY_LOW_VOLTAGE, messages.await(MESSAGE_READ, PROCESS_GET_BATTERY_VOLTAGE_STATUS).arg2);
		printer.getBatteryStatus();
		// STATUS_BATTERY_FULL is expected even though batteryLow is set, so the battery status
		// check and the battery voltage check are kept apart.
		assertEquals(STATUS_BATTERY_FULL, messages.await(MESSAGE_READ, PROCESS_GET_BATTERY_STATUS).arg2);
		printer.getReceiveBufferDataSize();
		// The receive buffer size comes back unchanged: 0x1234 (4660) is set and 0x1234 is read
		// back in arg2.
		assertEquals(0x1234, messages.await(MESSAGE_READ, PROCESS_GET_RECEIVE_BUFFER_DATA_SIZE).arg2);

		printer.getPrinterId(PRINTER_ID_PRINTER_MODEL);
		// The printer id string arrives in the data bundle under KEY_STRING_PRINTER_ID, not in
		// arg2.
		assertEquals("SPP-R200", messages.await(MESSAGE_READ, PROCESS_GET_PRINTER_ID).getData().getString(KEY_STRING_PRINTER_ID));
		printer.getPrinterId(PRINTER_ID_MANUFACTURER);
		assertEquals("BIXOLON", messages.await(MESSAGE_READ, PROCESS_GET_PRINTER_ID).getData().getString(KEY_STRING_PRINTER_ID));

		printer.executeDirectIo(Command.PRINTER_ID_FIRMWARE_VERSION, true);
		// The direct I/O reply comes back as raw bytes under KEY_STRING_DIRECT_IO and is compared
		// byte for byte.
		assertArrayEquals(bytes("_V01.00", 0), messages.await(MESSAGE_READ, PROCESS_EXECUTE_DIRECT_IO).getData().getByteArray(KEY_STRING_DIRECT_IO));
	}

	@Test
	public void automaticStatusBackReportsChangesOnly() throws Exception {
		connect("SPP-R200");
		printer.automateStatusBack(true);
		assertReceived(Command.ENABLE_ASB);
		// the first frame is the normal status: not reported
		messages.idleFor(300);

		standIn.coverOpen = true;
		standIn.statusChanged();
		// An open cover reports the cover-open and off-line bits together, ORed into arg2.
		assertEquals(AUTO_STATUS_COVER_OPEN | AUTO_STATUS_OFF_LINE, messages.await(MESSAGE_READ, PROCESS_AUTO_STATUS_BACK).arg2);
		standIn.statusChanged();
		messages.idleFor(300);
		// A second statusChanged with no field changed must add no auto status message during the
		// 300 ms wait, so only changes are reported.
		assertFalse(messages.all.stream().anyMatch(m -> m.what == MESSAGE_READ && m.arg1 == PROCESS_AUTO_STATUS_BACK));

	}

	@Test
	public void powerSaving() throws Exception {
		connect("SPP-R200");
		printer.setPowerSavingMode(true, 3);
		// The command is expected to carry 20, not the 3 that was passed in, and
		// getPowerSavingMode below reads back that same 20.
		assertReceived(Command.ENABLE_POWER_SAVING_TIME, 20);
		printer.getPowerSavingMode();
		assertEquals(20, messages.await(MESSAGE_READ, PROCESS_GET_POWER_SAVING_MODE).arg2);

		printer.setPowerSavingMode(false, 0);
		printer.getPowerSavingMode();
		// After the mode is disabled, the read-back value is 0.
		assertEquals(0, messages.await(MESSAGE_READ, PROCESS_GET_POWER_SAVING_MODE).arg2);
	}
}
