package ph.com.seldenix.iportfolio.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader.DeviceType;
import com.calbelia.android.sdk.powapos.drivers.tseries.PowaTSeries;
import com.calbelia.android.sdk.powapos.standin.HubStandIn;
import com.calbelia.android.sdk.powapos.standin.ScannerStandIn;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ph.com.seldenix.iportfolio.standin.AneHost;
import ph.com.seldenix.iportfolio.standin.UsbHost;

/** Jobs with the USB hub and its scanner (hub callbacks, a firmware download flashed); USB permission denied. */
@RunWith(RobolectricTestRunner.class)
public class PowaHubTest {

	private AneHost air;
	private ScannerStandIn scanner;

	@Before
	public void start() throws Exception {
		air = AneHost.start(false);
		scanner = ScannerStandIn.pair("Scanner", AneHost.SCANNER);
	}

	/** Plugs the hub in and initializes it as the POWAPOS printer. */
	private HubStandIn hub() throws Exception {
		HubStandIn hub = HubStandIn.attach(air.activity);
		// The address after the comma is the scanner's, which start paired beforehand.
		assertEquals(2, air.call("initializePrinter", "POWAPOS," + AneHost.SCANNER).getAsInt());
		// Returns only after mcu_initialized, so every caller begins with a hub that has been
		// initialized.
		assertTrue(air.await("POWAPOS_STATE mcu_initialized", 5000));
		return hub;
	}

	@Test
	public void initializePrinterStartsTheHubAndTheScanner() throws Exception {
		hub();
		// The scanner's commands arrive on its drain thread, so ESC 'A' 1 is awaited rather than
		// checked at once.
		assertTrue(air.await(() -> scanner.received(ScannerStandIn.AUTO_SCAN, 1), 5000));
		scanner.sendScannerRead("4006381333931");
		assertTrue(air.await("SCAN_SUCCESS 4006381333931", 5000));
	}

	@Test
	public void sendDataPrintsOnTheHub() throws Exception {
		HubStandIn hub = hub();
		// On this path sendData returns null, whereas the library printer path returns a number.
		assertEquals(null, air.call("sendData", "Receipt 9\n", 9));
		assertTrue(air.await("PRINT_SUCCESS true", 5000));
		assertTrue(hub.printedText().endsWith("Receipt 9\n"));
		air.call("printQueueNow"); // the hub's jobs are not queued: nothing more to print
		assertTrue(hub.printedText().endsWith("Receipt 9\n"));
	}

	@Test
	public void setAutoScanSwitchesTheScanner() throws Exception {
		hub();
		air.call("setAutoScan", false);
		// Switching auto-scan off must reach the scanner as ESC 'A' 0.
		assertTrue(air.await(() -> scanner.received(ScannerStandIn.AUTO_SCAN, 0), 5000));
	}

	@Test
	public void requestUsbPermissionAsksTheUser() throws Exception {
		HubStandIn.attach(air.activity, false);
		air.call("requestUsbPermission");
		// The whole list is compared, so this must be the only event; grant is left unchanged
		// here, and the next test sets it false.
		assertEquals("[USB_PERMISSION_GRANTED 1]", air.events.toString());
	}

	@Test
	public void aDeniedUsbPermissionIsReported() throws Exception {
		HubStandIn.attach(air.activity, false);
		UsbHost.grant = false;
		air.call("requestUsbPermission");
		assertEquals("[USB_PERMISSION_GRANTED 0]", air.events.toString());
	}

	@Test
	public void requestUsbPermissionWithoutAHub() throws Exception {
		// With no hub attached, the only event is device_not_found rather than a permission
		// answer.
		air.call("requestUsbPermission");
		assertEquals("[POWAPOS_STATE device_not_found]", air.events.toString());
	}

	@Test
	public void aRecreatedPermissionScreenEndsWithoutTheContext() throws Exception {
		// The screen gets the context before it is built, so only the recreated instance finds
		// none; that instance then finishes and reports device_not_found.
		CPowaActivity.extContext = (CNativeExtensionContext) air.context;
		ActivityController<CPowaActivity> screen = Robolectric.buildActivity(CPowaActivity.class).setup();
		screen.recreate(); // onDestroy clears extContext
		assertTrue(screen.get().isFinishing());
		assertEquals("[POWAPOS_STATE device_not_found]", air.events.toString());
	}

	@Test
	public void theDrawerOpensAndReportsItsStatus() throws Exception {
		HubStandIn hub = hub();
		air.call("checkPowaDrawerStatus");
		assertTrue(air.await("POWA_DRAWER_STATUS 0", 5000));
		air.call("openPowaDrawer");
		assertTrue(air.await(() -> hub.drawerOpen, 5000));
		air.call("checkPowaDrawerStatus");
		assertTrue(air.await("POWA_DRAWER_STATUS 1", 5000));
	}

	@Test
	public void hubEventsBecomeStatusEvents() throws Exception {
		HubStandIn hub = hub();
		hub.sendAttached(DeviceType.USB_COM_1); // starts a receipt: printed text waits for printReceipt
		air.call("sendData", "Now", 1);
		assertTrue(air.await("PRINT_SUCCESS true", 5000));
		// The driver is called directly, so that text can be held for printReceipt.
		PowaTSeries mcu = (PowaTSeries) ((CNativeExtensionContext) air.context).powaPOS.getMCU();
		mcu.printText("Held");
		air.call("sendData", "Then", 2);
		// The sendData texts print at once while "Held" waits, so the printed text ends with
		// NowThen.
		assertTrue(air.await(() -> hub.printedText().endsWith("NowThen"), 5000));
		mcu.printReceipt();
		// printReceipt releases the held text followed by a newline.
		assertTrue(air.await(() -> hub.printedText().endsWith("NowThenHeld\n"), 5000));
		hub.sendDetached(DeviceType.USB_COM_1);
		assertTrue(air.await("POWAPOS_STATE usb_detached", 5000));
		hub.sendOutOfPaper();
		assertTrue(air.await("PRINTER_ERROR POWAPOS Printer is out of paper.", 5000));
		// Closing the scanner's feeder ends the host's read, which is reported as
		// scanner_disconnected.
		scanner.disconnect();
		assertTrue(air.await("POWAPOS_STATE scanner_disconnected", 5000));
		hub.detach();
		assertTrue(air.await("POWAPOS_STATE mcu_disconnected", 5000));
	}

	@Test
	public void aDownloadedFirmwareIsFlashed() throws Exception {
		HubStandIn hub = hub();
		byte[] image = new byte[600];
		// The fixed seed gives the same 600 bytes on every run.
		new Random(5).nextBytes(image);
		// Port 0 lets the system pick a free port, which is read back to build the url.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fw/";
		byte[] info = ("{\"latestVersion\":{\"version\":\"1.0.0.5\",\"versionInfo\":\"\",\"url\":\"" + url
				+ "\",\"update_file\":\"t25.bin\"},\"history\":[]}").getBytes(StandardCharsets.UTF_8);
		// Paths ending in info.json get the version info and every other path gets the image; the
		// info names that same url and update_file, so the image is fetched from this server.
		server.createContext("/fw/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().endsWith("info.json") ? info : image;
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			((CNativeExtensionContext) air.context).powaPOS.getMCU().downloadMCUFirmware(url);
			// Passes once the bytes flashed to the hub equal the served image; the timeout covers
			// both the download and the flashing.
			assertTrue(air.await(() -> Arrays.equals(image, hub.updateImage()), 10000));
		} finally {
			// The server is stopped even when the await fails.
			server.stop(0);
		}
	}
}
