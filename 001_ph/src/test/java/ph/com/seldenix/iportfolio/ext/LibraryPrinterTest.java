/*
 * Tests jobs on a Bluetooth printer through the library path. Before each test a StandInPrinter is
 * attached at AneHost.LIBRARY_PRINTER, the host is started and "initialize" is called. Each test
 * calls initializePrinter with a type prefix and that address and waits for IS_CONNECTED true. It
 * then checks the status events or the bytes the printer received. The printer is closed after
 * each test.
 */
package ph.com.seldenix.iportfolio.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.bixolon.printer.StandInPrinter;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.com.seldenix.iportfolio.standin.AneHost;

/** Jobs with the library's printer over Bluetooth, its messages and links. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPrinterTest {

	private final StandInPrinter printer = new StandInPrinter("SPP-R200", "SN1");
	private AneHost air;

	@Before
	public void start() throws Exception {
		printer.attachBluetooth(AneHost.LIBRARY_PRINTER);
		air = AneHost.start(false);
		air.call("initialize");
	}

	@After
	public void stop() {
		printer.close();
	}

	@Test
	public void initializePrinterConnectsTheLibraryPrinter() throws Exception {
		// The prefix is upper case here and lower case in the next test, so both spellings are
		// expected to reach the same printer.
		assertEquals(2, air.call("initializePrinter", "BIX," + AneHost.LIBRARY_PRINTER).getAsInt());
		assertTrue(air.await("IS_CONNECTED true", 5000));
	}

	@Test
	public void sendDataPrintsThroughTheLibrary() throws Exception {
		air.call("initializePrinter", "bix," + AneHost.LIBRARY_PRINTER);
		assertTrue(air.await("IS_CONNECTED true", 5000));
		assertEquals(2, air.call("sendData", "Receipt 2", 1).getAsInt());
		assertTrue(air.await("PRINT_SUCCESS true", 5000));
		// ISO-8859-1 maps each received byte to one character, and contains allows for other bytes
		// around the text.
		assertTrue(new String(printer.received(), StandardCharsets.ISO_8859_1).contains("Receipt 2"));
	}

	@Test
	public void aPrinterProblemIsReported() throws Exception {
		air.call("initializePrinter", "BIX," + AneHost.LIBRARY_PRINTER);
		assertTrue(air.await("IS_CONNECTED true", 5000));
		// The cover is opened only after connecting, so the connection succeeds and the next job
		// fails with the printer's reason in parentheses.
		printer.coverOpen = true;
		air.call("sendData", "Receipt 3", 1);
		assertTrue(air.await("PRINTER_ERROR There was a problem processing the request. (Printer cover is open.).", 5000));
	}

	@Test
	public void aLostLinkIsReported() throws Exception {
		air.call("initializePrinter", "BIX," + AneHost.LIBRARY_PRINTER);
		assertTrue(air.await("IS_CONNECTED true", 5000));
		// The broadcast names the printer's device in EXTRA_DEVICE, and it is expected to turn
		// into IS_CONNECTED false.
		air.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AneHost.LIBRARY_PRINTER)));
		assertTrue(air.await("IS_CONNECTED false", 5000));
	}
}
