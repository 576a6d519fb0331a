package com.bixolon.printer;

import static com.bixolon.printer.BixolonPrinter.*;
import static org.junit.Assert.*;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Message;

import com.bixolon.printer.utility.Command;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.Map;
import java.util.Set;

/** Connecting, finding printers, disconnecting; the link's error paths. */
public class ConnectionTest extends PrinterTestCase {
	private static final String MAC = "00:19:01:02:03:04";

	@Test
	public void bluetoothFindConnectDisconnect() throws Exception {
		standIn = new StandInPrinter("SPP-R200", "SN1");
		BluetoothDevice device = standIn.attachBluetooth(MAC);

		printer.findBluetoothPrinters();
		// The set of found devices comes back as the obj of MESSAGE_BLUETOOTH_DEVICE_SET.
		assertTrue(((Set<?>) messages.await(MESSAGE_BLUETOOTH_DEVICE_SET, 0).obj).contains(device));

		printer.connect(MAC);
		// The awaits follow the order of the messages: connecting, then the device name, then
		// connected.
		messages.await(MESSAGE_STATE_CHANGE, STATE_CONNECTING);
		assertEquals("SPP-R200", messages.await(MESSAGE_DEVICE_NAME, 0).getData().getString(KEY_STRING_DEVICE_NAME));
		messages.await(MESSAGE_STATE_CHANGE, STATE_CONNECTED);
		// Right after connecting, the library asks for the printer model.
		assertReceived(Command.PRINTER_ID_PRINTER_MODEL);

		printer.disconnect();
		// Disconnecting sends DISABLE_ASB before the state goes back to none.
		assertReceived(Command.DISABLE_ASB);
		messages.await(MESSAGE_STATE_CHANGE, STATE_NONE);
	}

	@Test
	public void networkFindConnectShutDown() throws Exception {
		connect("SRP-350");

		printer.findNetworkPrinters(300);
		assertTrue(((Set<?>) messages.await(MESSAGE_NETWORK_DEVICE_SET, 0).obj).contains("127.0.0.1"));

		printer.shutDown();
		assertReceived(Command.DISABLE_ASB);
		messages.await(MESSAGE_STATE_CHANGE, STATE_NONE);
	}

	@Test
	public void usbFindConnectAndRead() throws Exception {
		standIn = new StandInPrinter("SRP-350", "SN1");
		UsbDevice device = standIn.attachUsb();

		printer.findUsbPrinters();
		assertTrue(((Set<?>) messages.await(MESSAGE_USB_DEVICE_SET, 0).obj).contains(device));
		printer.findUsbPrintersBySerial();
		// findUsbPrintersBySerial maps each serial to its UsbDevice, so serial "SN1" gives back
		// the attached device.
		assertEquals(device, ((Map<?, ?>) messages.await(MESSAGE_USB_SERIAL_SET, 0).obj).get("SN1"));

		// no printer has this serial: the attempt fails and the state goes back to none
		printer.connectUsb("SN2");
		assertEquals("Unable to connect device", messages.await(MESSAGE_TOAST, 0).getData().getString(KEY_STRING_TOAST));
		messages.await(MESSAGE_STATE_CHANGE, STATE_NONE);

		printer.connectUsb("SN1");
		messages.await(MESSAGE_STATE_CHANGE, STATE_CONNECTED);
		assertEquals("SN1", printer.getUsbSerial());

		// replies come back through the IN endpoint, each read handed on as its own copy
		standIn.paperOut = true;
		printer.getStatus();
		assertEquals(STATUS_PAPER_NOT_PRESENT, messages.await(MESSAGE_READ, PROCESS_GET_STATUS).arg2);
		standIn.paperOut = false;
		printer.getStatus();
		assertEquals(STATUS_NORMAL, messages.await(MESSAGE_READ, PROCESS_GET_STATUS).arg2);

		// three reads before the handler runs: each keeps its own bytes
		printer.automateStatusBack(true);
		standIn.coverOpen = true;
		standIn.statusChanged();
		printer.getPrinterId(PRINTER_ID_FIRMWARE_VERSION);
		Thread.sleep(3 * StandInPrinter.PACE_MILLIS + 200);
		// An open cover is reported together with the off-line bit, as one value in arg2.
		assertEquals(AUTO_STATUS_COVER_OPEN | AUTO_STATUS_OFF_LINE, messages.await(MESSAGE_READ, PROCESS_AUTO_STATUS_BACK).arg2);
		assertEquals("V01.00", messages.await(MESSAGE_READ, PROCESS_GET_PRINTER_ID).getData().getString(KEY_STRING_PRINTER_ID));

		// a memory switch reply split across reads is not read past its end
		standIn.splitReplies = true;
		printer.getPrintSpeed();
		// The test only idles here; it passes if nothing throws while the split reply is read.
		messages.idleFor(500);

		// unplugged
		standIn.close();
		assertEquals("Device connection was lost", messages.await(MESSAGE_TOAST, 0).getData().getString(KEY_STRING_TOAST));
		messages.await(MESSAGE_STATE_CHANGE, STATE_NONE);
	}

	@Test
	public void failedConnectReportsAndWritesNothing() throws Exception {
		standIn = new StandInPrinter("SPP-R200", "SN1");
		// The device is attached but refuses connections, so connect fails.
		standIn.refuseBluetooth(standIn.attachBluetooth(MAC));

		printer.connect(MAC);
		assertEquals("Unable to connect device", messages.await(MESSAGE_TOAST, 0).getData().getString(KEY_STRING_TOAST));
		messages.await(MESSAGE_STATE_CHANGE, STATE_NONE);

		printer.printText("lost", 0, 0, 0, false);
		printer.getStatus();
		messages.idleFor(200);
		// After the failed connect, neither the print nor the status request puts any byte on the
		// link.
		assertEquals(0, standIn.received().length);
	}

	@Test
	public void networkRefusedReportsToast() throws Exception {
		// Binding port 0 picks a free port; closing the socket straight away leaves a port where
		// nobody listens, so connect is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();

		printer.connect("127.0.0.1", closed.getLocalPort(), 1000);
		assertEquals("Unable to connect device", messages.await(MESSAGE_TOAST, 0).getData().getString(KEY_STRING_TOAST));
		messages.await(MESSAGE_STATE_CHANGE, STATE_NONE);
	}

	@Test
	public void lostLinkReportsToast() throws Exception {
		standIn = new StandInPrinter("SPP-R200", "SN1");
		standIn.attachBluetooth(MAC);
		printer.connect(MAC);
		messages.await(MESSAGE_STATE_CHANGE, STATE_CONNECTED);

		standIn.close();
		assertEquals("Device connection was lost", messages.await(MESSAGE_TOAST, 0).getData().getString(KEY_STRING_TOAST));
		messages.await(MESSAGE_STATE_CHANGE, STATE_NONE);
	}

	@Test
	public void repliesSplitAcrossReads() throws Exception {
		standIn = new StandInPrinter("SPP-R300", "SN1");
		standIn.splitReplies = true;
		printer.connect("127.0.0.1", standIn.listenTcp(), 1000);
		messages.await(MESSAGE_STATE_CHANGE, STATE_CONNECTED);

		printer.getPrinterId(PRINTER_ID_FIRMWARE_VERSION);
		Message id = messages.await(MESSAGE_READ, PROCESS_GET_PRINTER_ID);
		assertEquals("V01.00", id.getData().getString(KEY_STRING_PRINTER_ID));
	}
}
