package com.bixolon.printer;

import static com.bixolon.printer.BixolonPrinter.*;
import static org.junit.Assert.*;

import android.os.Bundle;

import com.bixolon.printer.utility.Command;

import org.junit.Test;

/** The magnetic card reader. */
public class CardReaderTest extends PrinterTestCase {
	@Test
	public void readerModeSendsTracks() throws Exception {
		connect("SPP-R200");
		printer.setMsrReaderMode();
		printer.getMsrMode();
		// The mode reply comes back in arg2 of the message whose arg1 is PROCESS_GET_MSR_MODE.
		assertEquals(MSR_MODE_TRACK123_AUTO, messages.await(MESSAGE_READ, PROCESS_GET_MSR_MODE).arg2);

		standIn.swipeCard("%B4111^DOE/J^25?", ";4111=25?", "");
		Bundle tracks = messages.await(MESSAGE_READ, PROCESS_MSR_TRACK).getData();
		assertArrayEquals("%B4111^DOE/J^25?".getBytes(), tracks.getByteArray(KEY_STRING_MSR_TRACK1));
		assertArrayEquals(";4111=25?".getBytes(), tracks.getByteArray(KEY_STRING_MSR_TRACK2));
		// A track swiped as an empty string still arrives under its key, as a zero-length array.
		assertEquals(0, tracks.getByteArray(KEY_STRING_MSR_TRACK3).length);

		printer.cancelMsrReaderMode();
		assertReceived(Command.MSR_CANCEL_READER_MODE);
		standIn.swipeCard("%B4111^DOE/J^25?", "", "");
		// Idles 300 ms before the check, because with the reader cancelled no message is expected
		// to arrive.
		messages.idleFor(300);
		assertFalse(messages.all.stream().anyMatch(m -> m.what == MESSAGE_READ && m.arg1 == PROCESS_MSR_TRACK));
	}
}
