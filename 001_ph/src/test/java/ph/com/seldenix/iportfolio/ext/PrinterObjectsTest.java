package ph.com.seldenix.iportfolio.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ph.com.seldenix.iportfolio.standin.AneHost;
import ph.com.seldenix.iportfolio.standin.NetworkPrinter;
import ph.com.seldenix.iportfolio.standin.SambaPrinterShare;
import ph.com.seldenix.iportfolio.standin.UsbHost;
import ph.com.seldenix.iportfolio.standin.UsbPrinter;

/** print(printerObject, text) on network, shared and USB printers; a type that is no printer; USB permission denied. */
@RunWith(RobolectricTestRunner.class)
public class PrinterObjectsTest {

	private static final String KICK_DRAWER = "\u001bp\u0000<x";

	private AneHost air;

	@Before
	public void start() throws Exception {
		air = AneHost.start(false);
	}

	private void print(String type, String json, String text) throws Exception {
		air.call("print", AneHost.printer(type, json), text);
	}

	@Test
	public void printsOverTcpToANetworkPrinter() throws Exception {
		try (NetworkPrinter printer = new NetworkPrinter()) {
			print(CNetworkPrinter.class.getName(), "{\"path\":\"127.0.0.1\",\"port\":" + printer.getPort() + "}", "Kitchen 7");
			assertTrue(air.await(printer, "Kitchen 7\n" + KICK_DRAWER, 2000));
			assertTrue(air.events.contains("PRINT_SUCCESS PRINT_SUCCESS"));
		}
	}

	@Test
	public void aDroppedNetworkPrinterIsReported() throws Exception {
		air.call("initialize");
		try (ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			dropping.setSoTimeout(10000);
			print(CNetworkPrinter.class.getName(), "{\"path\":\"127.0.0.1\",\"port\":" + dropping.getLocalPort() + "}", "x".repeat(1 << 24));
			dropping.accept().close(); // unread: the connection is reset
			assertTrue(air.await("PRINTER_ERROR Print data not sent", 10000));
		}
	}

	@Test
	public void printsAJobToASambaPrinterShare() throws Exception {
		air.call("initialize");
		try (SambaPrinterShare share = new SambaPrinterShare()) {
			print(CSharedPrinter.class.getName(), "{\"path\":\"" + share.getUrl() + "\"}", "Office copy");
			assertTrue(air.await(share, "Office copy\n" + KICK_DRAWER, 10000));
			CSharedPrinter printer = new CSharedPrinter();
			printer.setPath(share.getUrl());
			for (String job : new String[] {"One", "Two"}) {
				new CPrinterManager().print(printer, job);
				assertTrue(air.await(share, job + "\n" + KICK_DRAWER, 10000));
			}
			assertEquals("Office copy\n" + KICK_DRAWER + "One\n" + KICK_DRAWER + "Two\n" + KICK_DRAWER, share.received());
			printer.setPath(share.getUrl().replace("printer", "none"));
			new CPrinterManager().print(printer, "Lost");
			assertTrue(air.await(() -> air.events.toString().contains("PRINTER_ERROR"), 10000));
		}
	}

	@Test
	public void printsToAUsbPrinterOnceAllowed() throws Exception {
		UsbPrinter printer = new UsbPrinter(air.activity);
		print(CUsbPrinter.class.getName(), "{}", "USB receipt");
		assertTrue(air.await(printer, "USB receipt\n" + KICK_DRAWER, 2000));
	}

	@Test
	public void aMissingUsbPrinterIsToldOnThePrintThread() throws Exception {
		print(CUsbPrinter.class.getName(), "{}", "Nowhere");
		assertTrue(air.await(() -> ShadowToast.shownToastCount() == 1, 10000)); // printer not found
	}

	@Test
	public void sendsNothingToAUsbPrinterWhenPermissionIsDenied() throws Exception {
		UsbPrinter printer = new UsbPrinter(air.activity);
		UsbHost.grant = false;
		print(CUsbPrinter.class.getName(), "{}", "Refused");
		assertFalse(air.await(printer, "Refused", 300));
	}

	@Test
	public void anUnknownPrinterTypeIsReported() throws Exception {
		print(CNetworkPrinter.class.getName().replace("Network", "Fax"), "{}", "Nowhere");
		assertEquals("[Wrong printer type ERROR, Printer error ERROR]", air.events.toString());
	}
}
