package ph.com.seldenix.iportfolio.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.com.seldenix.iportfolio.standin.AneHost;
import ph.com.seldenix.iportfolio.standin.SerialBluetoothPrinter;

/** Jobs with a bonded serial Bluetooth printer, its links, and the print queue's rules. */
@RunWith(RobolectricTestRunner.class)
public class SerialPrinterTest {

	private static final String MAC = AneHost.SERIAL_PRINTER;
	/**
	 * The tests compare this text exactly after "PRINTER_ERROR ", so any change to the extension's
	 * message breaks them.
	 */
	private static final String BLUETOOTH_ERROR = "There was a problem processing the request. "
			+ "Please make sure bluetooth is enabled and printer is paired with this terminal. "
			+ "Wait for at least 30 seconds to re-establish connection.You may need to reprint the receipt manually.";

	private SerialBluetoothPrinter printer;
	private AneHost air;

	@Before
	public void start() throws Exception {
		printer = new SerialBluetoothPrinter(MAC);
		air = AneHost.start(false);
	}

	/**
	 * settle runs the main looper, so the registered receivers handle the broadcast before the
	 * caller reads events.
	 */
	private void link(String action) throws Exception {
		air.activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, printer.device));
		air.settle();
	}

	@Test
	public void initializeAsksForBluetoothAndFollowsLinks() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		air.call("initialize");
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, air.asked.get(0).getAction());
		link(BluetoothDevice.ACTION_ACL_CONNECTED);
		assertEquals("[IS_CONNECTED false]", air.events.toString()); // not the terminal's printer
	}

	@Test
	public void isBTSupportedWithAnAdapter() throws Exception {
		assertTrue(air.call("isBTSupported").getAsBool());
	}

	@Test
	public void initializePrinterOpensTheSerialLink() throws Exception {
		// The argument is "type,address" here, while other tests pass the bare address; 1 means
		// the printer was accepted.
		assertEquals(1, air.call("initializePrinter", "GENERIC," + MAC).getAsInt());
		// BluetoothSockets hands back the same open socket for a device, so this is the socket the
		// extension opened. The loop gives the link about a second (200 polls of 5 ms) because it
		// may finish after the call returns.
		BluetoothSocket socket = printer.device.createRfcommSocketToServiceRecord(SerialBluetoothPrinter.SPP);
		for (int i = 0; i < 200 && !socket.isConnected(); i++) {
			Thread.sleep(5);
		}
		assertTrue(socket.isConnected());
	}

	@Test
	public void sendDataPrints() throws Exception {
		air.call("initializePrinter", MAC);
		// 0 means sent, while 434 and 481 show 1 when the job could not go out; the 7 is echoed in
		// the PRINT_SUCCESS event.
		assertEquals(0, air.call("sendData", "Receipt 1\n", 7).getAsInt());
		assertTrue(air.await(printer, "Receipt 1\n", 2000));
		assertTrue(air.events.contains("PRINT_SUCCESS 7"));
	}

	@Test
	public void sendDataOpensTheLinkAndWritesOnceConnected() throws Exception {
		// With slow set, the socket's connect blocks until unblockConnect, so sendData runs on its
		// own thread. The 300 ms check shows that nothing is written before the connect completes.
		printer.slow = true;
		CBluetoothDevice device = new CBluetoothDevice(MAC);
		FutureTask<Integer> send = new FutureTask<>(() -> device.sendData("Direct"));
		new Thread(send).start();
		assertTrue(air.await(() -> printer.socket.isConnected(), 10000)); // connect() has begun
		assertFalse(air.await(printer, "Direct", 300));
		shadowOf(printer.socket).unblockConnect();
		assertEquals(0, (int) send.get(10, TimeUnit.SECONDS));
		assertTrue(air.await(printer, "Direct", 10000));
	}

	@Test
	public void printQueueNowSendsWhatWaitedAndClearPrintQueueDropsIt() throws Exception {
		air.call("initializePrinter", MAC);
		printer.unpair();
		assertEquals(1, air.call("sendData", "First", 1).getAsInt());
		assertTrue(air.events.contains("PRINTER_ERROR " + BLUETOOTH_ERROR));
		printer.bond(MAC);
		air.call("printQueueNow");
		assertTrue(air.await(printer, "First", 2000));
		printer.unpair();
		air.call("sendData", "Second", 2);
		air.call("clearPrintQueue");
		printer.bond(MAC);
		air.call("sendData", "Third", 3);
		assertTrue(air.await(printer, "Third", 2000));
		assertEquals("FirstThird", printer.received());
	}

	@Test
	public void setTerminalPrinterAddressChoosesThePrinter() throws Exception {
		air.call("setTerminalPrinterAddress", MAC);
		assertEquals(0, air.call("sendData", "Terminal", 3).getAsInt());
		assertTrue(air.await(printer, "Terminal", 2000));
	}

	@Test
	public void aLinkComingBackFlushesTheQueue() throws Exception {
		air.call("initializePrinter", MAC);
		printer.unpair();
		air.call("sendData", "Waiting", 4);
		printer.bond(MAC);
		// Events are cleared so that the expected list holds only what the disconnect and
		// reconnect produce, in order.
		air.events.clear();
		link(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		link(BluetoothDevice.ACTION_ACL_CONNECTED);
		assertTrue(air.await(printer, "Waiting", 2000));
		assertEquals("[IS_CONNECTED false, IS_CONNECTED true, PRINT_SUCCESS 0, PRINT_ALERT Print pending]",
				air.events.toString());
	}

	@Test
	public void disposeEndsTheEvents() throws Exception {
		air.call("initialize");
		air.extension.dispose();
		link(BluetoothDevice.ACTION_ACL_CONNECTED);
		assertTrue(air.events.isEmpty());
	}

	@Test
	public void theQueueGivesUpAfterItsRetryLimitAndKeepsTheJob() throws Exception {
		air.call("initializePrinter", MAC);
		printer.powerOff();
		assertEquals(1, air.call("sendData", "Lost", 5).getAsInt());
		// A list holding exactly this one event shows that the failed retries report a single
		// error.
		assertEquals("[PRINTER_ERROR " + BLUETOOTH_ERROR + "]", air.events.toString());
	}

	@Test
	public void initializePrinterRefusesUnknownTypesAndUnpairedAddresses() throws Exception {
		assertNull(air.call("initializePrinter", "ZEBRA," + MAC));
		assertNull(air.call("initializePrinter", "GENERIC,66:77:88:99:AA:BB"));
	}
}
