package ph.com.seldenix.iportfolio.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ph.com.seldenix.iportfolio.standin.AneHost;
import ph.com.seldenix.iportfolio.standin.NetworkPrinter;
import ph.com.seldenix.iportfolio.standin.SambaPrinterShare;
import ph.com.seldenix.iportfolio.standin.UsbHost;
import ph.com.seldenix.iportfolio.standin.UsbPrinter;

/** E11 print(printerObject, text) on network, shared and USB printers; a type that is no printer; USB permission denied. */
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
	public void printsAJobToASambaPrinterShare() throws Exception {
		try (SambaPrinterShare share = new SambaPrinterShare()) {
			print(CSharedPrinter.class.getName(), "{\"path\":\"" + share.getUrl() + "\"}", "Office copy");
			assertTrue(air.await(share, "Office copy\n" + KICK_DRAWER, 10000));
		}
	}

	@Test
	public void printsToAUsbPrinterOnceAllowed() throws Exception {
		UsbPrinter printer = new UsbPrinter(air.activity);
		print(CUsbPrinter.class.getName(), "{}", "USB receipt");
		assertTrue(air.await(printer, "USB receipt\n" + KICK_DRAWER, 2000));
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
