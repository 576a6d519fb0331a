/*
 * Checks the T-series MCU driver against HubStandIn, a simulated hub on Robolectric's USB host, by
 * comparing the callback events the app receives with the exact bytes the hub records. Each test
 * attaches a fresh hub, starts it, calls driver methods, and then waits with HubStandIn.await,
 * which idles the main looper until a condition holds or 5 s pass. Expected byte sequences are
 * built with bytes and join. Firmware tests serve JSON and images from a local HttpServer, which
 * stopServer shuts down after every test.
 */
package com.calbelia.android.sdk.powapos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.calbelia.android.sdk.powapos.common.base.PowaException;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaFirmwareInfo;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaPrinterSettings;
import com.calbelia.android.sdk.powapos.drivers.tseries.PowaTSeries;
import com.calbelia.android.sdk.powapos.standin.HubStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PowaTSeries' own calls (printing, USB COM ports and HID, MCU, firmware) against HubStandIn.
 */
@RunWith(RobolectricTestRunner.class)
public class PowaTSeriesTest extends HubTest {

    private HubStandIn hub;
    private PowaTSeries mcu;
    private HttpServer server;

    /**
     * attach unplugs any hub from an earlier test, so each test talks only to its own hub.
     */
    private void start() {
        hub = HubStandIn.attach(activity);
        mcu = (PowaTSeries) startHub(hub).getMCU();
    }

    /** What the printer got after start-up. */
    private byte[] printedSinceStart() {
        // Skips the first four bytes the printer received during start-up. copyOfRange throws if
        // start-up printed fewer than four bytes.
        byte[] all = hub.printed();
        return Arrays.copyOfRange(all, 4, all.length);
    }

    /**
     * Each int is narrowed to a byte, so 0xE9 is stored as -23, the same value the hub records.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /**
     * ByteArrayOutputStream.write with an offset and length declares no IOException, so no try
     * block is needed.
     */
    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @After
    public void stopServer() {
        // server is only set by serveFirmware, so tests that serve nothing leave it null; stop(0)
        // closes the server without waiting.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void printerSettingsTextAndReceipt() {
        start();
        mcu.setCodePage(PowaPOSEnums.PowaCodePage.WPC1252);
        mcu.setFont(PowaPOSEnums.PowaPrintFont.FONT_B);
        mcu.setFormat(PowaPOSEnums.PowaPrintFormat.BOLD);
        mcu.setPrinterSettings(new PowaPrinterSettings(2, 16));
        mcu.printText("Caf\u00e9");
        mcu.startReceipt();
        mcu.printText("1 x Tea");
        mcu.printText("Total 2.00");
        // Waiting for the first job makes beforeReceipt hold only the settings and the first line,
        // because text printed after startReceipt is held back until printReceipt.
        assertTrue(heard("onPrintJobResult SUCCESSFUL"));
        byte[] beforeReceipt = printedSinceStart();
        mcu.printReceipt();
        mcu.resetPrinter();

        // "1 x Tea\nTotal 2.00\n" is 19 bytes (7+1+10+1), so a length beyond beforeReceipt + 19
        // means the reset's bytes have started to arrive as well.
        assertTrue(HubStandIn.await(() -> count("onPrintJobResult SUCCESSFUL") == 2 && printedSinceStart().length > beforeReceipt.length + 19));
        // Expected order: ESC t 16 for the code page, ESC M 1 for font B, ESC ! 8 for bold, then
        // PowaPrinterSettings(2, 16) as the last byte of GS ( K and as 16, 0 after GS L, then 'é'
        // as 0xE9 in Windows-1252.
        assertArrayEquals(join(bytes(0x1B, 0x74, 16, 0x1B, 0x4D, 1, 0x1B, 0x21, 8, 0x1D, 0x28, 0x4B, 2, 0, 0x31, 2, 0x1D, 0x4C, 16, 0),
                bytes('C', 'a', 'f', 0xE9, '\n')), beforeReceipt);
        assertArrayEquals(join(beforeReceipt, "1 x Tea\nTotal 2.00\n".getBytes(StandardCharsets.US_ASCII), bytes(0x1B, 0x40)), printedSinceStart());
    }

    @Test
    public void imagesPrintAsRastersAndTheImageFlagClears() {
        start();
        // The image is 10 pixels wide and 2 rows high: row 0 has three black pixels and seven gray
        // ones, and row 1 has a single black pixel at x = 9.
        Bitmap image = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int x = 0; x < 10; x++) {
            image.setPixel(x, 0, x < 3 ? Color.BLACK : Color.GRAY);
        }
        image.setPixel(9, 1, Color.BLACK);

        mcu.printImage(image, 60);
        mcu.printImage(image);

        assertTrue(HubStandIn.await(() -> count("onPrintJobResult SUCCESSFUL") == 2));
        // GS v 0 raster header: mode 0, 2 bytes per row (10 pixels rounded up), 2 rows.
        byte[] head = bytes(0x1D, 0x76, 0x30, 0, 2, 0, 2, 0);
        // Gray (0x88) is below 60% but not below the default 50%.
        assertArrayEquals(join(head, bytes(0xFF, 0xC0, 0x00, 0x40), head, bytes(0xE0, 0x00, 0x00, 0x40)), printedSinceStart());
        // The default of -1 tells an unwritten flag apart, so 0 shows the flag was written and
        // then cleared.
        assertEquals(0, activity.getSharedPreferences("printingImageFile", Context.MODE_PRIVATE).getInt("printingImage", -1));
    }

    @Test
    public void aRejectedImageFailsItsJobAndSendsNothing() {
        start();
        // With invalid image data disallowed, Robolectric's decoder refuses bytes it can't read as
        // an image, so the job fails before anything is sent.
        ShadowBitmapFactory.setAllowInvalidImageData(false);

        mcu.printImage("bm90IGFuIGltYWdl", 50);

        assertTrue(heard("onPrintJobResult ERROR"));
        assertEquals(0, printedSinceStart().length);
    }

    @Test
    public void anImageCutShortRestartsThePrinterWhenTheHubComesBack() {
        start();
        // A 576 by 100 image followed at once by a restart cuts the job short.
        mcu.printImage(Bitmap.createBitmap(576, 100, Bitmap.Config.ARGB_8888));

        mcu.restart();

        // Two initializations are expected: the start-up and the one after the restart.
        assertTrue(HubStandIn.await(() -> count("onMCUInitialized SUCCESSFUL") == 2));
        assertTrue(events.contains("onPrintJobResult ERROR"));
        // Back from the restart, the printer is recovered instead of fed a line.
        byte[] recovery = bytes(0x1D, 0x61, 0x0F, 0x10, 0x05, 0x02, 0x1B, 0x40);
        assertTrue(HubStandIn.await(() -> {
            // Reads hub.printed() directly because only the last 8 bytes matter, and the start-up
            // bytes may no longer come first.
            byte[] all = hub.printed();
            return all.length > 8 && Arrays.equals(recovery, Arrays.copyOfRange(all, all.length - 8, all.length));
        }));
        assertEquals(0, activity.getSharedPreferences("printingImageFile", Context.MODE_PRIVATE).getInt("printingImage", -1));
    }

    @Test
    public void barCodesAndQRCodes() {
        start();
        mcu.printBarCode(PowaPOSEnums.PowaPrintBarCodeType.EAN13, "4006381333931");
        mcu.printQRCode(PowaPOSEnums.PowaQRCodeMagnification.X4, PowaPOSEnums.PowaQRCodeErrorCorrection.M, PowaPOSEnums.PowaQRCodeMode.MODEL_2, "ab");

        assertTrue(HubStandIn.await(() -> count("onPrintJobResult SUCCESSFUL") == 2));
        // EAN13 goes out as GS h 80, GS w 2 and GS H 2, then GS k 67 with length 13 followed by
        // the digits and a newline. The QR store command's length of 5 is 3 header bytes plus the
        // 2 data bytes "ab".
        assertArrayEquals(join(bytes(0x1D, 0x68, 80, 0x1D, 0x77, 2, 0x1D, 0x48, 2, 0x1D, 0x6B, 67, 13), "4006381333931\n".getBytes(StandardCharsets.US_ASCII),
                bytes(0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 50, 0, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 4, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 49,
                        0x1D, 0x28, 0x6B, 5, 0, 0x31, 0x50, 0x30, 'a', 'b', 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30, '\n')), printedSinceStart());
        // Empty data throws synchronously from the call itself, before any job is started.
        assertThrows(PowaException.class, () -> mcu.printBarCode(PowaPOSEnums.PowaPrintBarCodeType.CODE128, new byte[0]));
        assertThrows(PowaException.class, () -> mcu.printQRCode(PowaPOSEnums.PowaQRCodeMagnification.X1, PowaPOSEnums.PowaQRCodeErrorCorrection.L, PowaPOSEnums.PowaQRCodeMode.MODEL_1, ""));
    }

    @Test
    public void usbComPortsAndHidCarryData() {
        start();
        mcu.writeUSBData(PowaPOSEnums.PowaUSBCOMPort.USB_COM_1, "ping".getBytes(StandardCharsets.US_ASCII));
        hub.sendDeviceData(PowaMsgHeader.DeviceType.USB_COM_3, "pong".getBytes(StandardCharsets.US_ASCII));
        hub.sendDeviceData(PowaMsgHeader.DeviceType.HID, "0123".getBytes(StandardCharsets.US_ASCII));

        assertTrue(heard("onUSBReceivedData USB_COM_3 pong"));
        assertTrue(heard("onScannerRead 0123"));
        // The hub keys written data by device type value, and USB_COM_1 is 0x11. The hub
        // acknowledges each write, while HID data reaches the app as a scanner read.
        assertTrue(HubStandIn.await(() -> hub.usbWritten.containsKey(0x11) && hub.usbWritten.get(0x11).toString().equals("ping")));
    }

    @Test
    public void systemConfigurationAndRotationSensor() {
        hub = HubStandIn.attach(activity);
        // Builds PowaPOS by hand instead of calling start() so that onInitialized is set before
        // initializeMCU runs.
        PowaPOS pos = new PowaPOS(activity, callback);
        // Asked at start-up, the rotation sensor's answer keeps the app's first request.
        onInitialized = () -> pos.getMCU().requestMCUSystemConfiguration();
        pos.initializeMCU();
        mcu = (PowaTSeries) pos.getMCU();
        // The hub's semicolon-separated configuration string reaches the callback as a map.
        assertTrue(heard("onMCUSystemConfiguration {printer=T25, drawers=1, usbPorts=4}"));
        assertTrue(heard("onRotationSensorStatus NOT_ROTATED"));

        // Setting the field directly changes only the next answer; sendRotation, by contrast,
        // pushes an unrequested event, which is counted as the second NOT_ROTATED.
        hub.rotated = true;
        mcu.requestMCURotationSensorStatus();
        assertTrue(heard("onRotationSensorStatus ROTATED"));
        hub.sendRotation(false);
        assertTrue(HubStandIn.await(() -> count("onRotationSensorStatus NOT_ROTATED") == 2));
    }

    private String serveFirmware(byte[] image) throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fw/";
        String release = "{\"version\":\"1.0.0.5\",\"versionInfo\":\"Faster drawer\",\"url\":\"" + url + "\",\"update_file\":\"t25-1005.bin\"}";
        files.put("/fw/info.json", ("{\"latestVersion\":" + release + ",\"history\":[{\"version\":\"1.0.0.4\",\"versionInfo\":\"First\",\"url\":\""
                + url + "\",\"update_file\":\"missing.bin\"}," + release + "]}").getBytes(StandardCharsets.UTF_8));
        files.put("/fw/t25-1005.bin", image);
        server.createContext("/fw/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // For unknown paths a length of -1 sends the 404 with no body; the try block still
            // closes the stream.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        return url;
    }

    @Test
    public void firmwareHistoryAndAvailableVersion() throws Exception {
        start();
        String url = serveFirmware(new byte[1]);

        mcu.requestMCUFirmwareHistory(url);
        mcu.checkMCUAvailableFirmware(url);

        assertTrue(HubStandIn.await(() -> lastArgs.containsKey("onMCUFirmwareHistoryResult") && lastArgs.containsKey("onMCUAvailableFirmwareResult")));
        assertEquals(PowaPOSEnums.PowaFirmwareAvailableResult.AVAILABLE, lastArgs.get("onMCUAvailableFirmwareResult")[0]);
        assertEquals(PowaPOSEnums.PowaFirmwareHistoryResult.SUCCESSFUL, lastArgs.get("onMCUFirmwareHistoryResult")[0]);
        List<?> history = (List<?>) lastArgs.get("onMCUFirmwareHistoryResult")[1];
        // The history comes back in the order of the JSON, so its first entry is the older
        // 1.0.0.4.
        assertEquals("1.0.0.4", ((PowaFirmwareInfo) history.get(0)).version);
        assertEquals("Faster drawer", ((PowaFirmwareInfo) lastArgs.get("onMCUAvailableFirmwareResult")[1]).versionInfo);
    }

    @Test
    public void downloadedFirmwareIsFlashedWithProgress() throws Exception {
        start();
        byte[] image = new byte[1000];
        // A fixed seed makes the 1000-byte image the same on every run.
        new java.util.Random(7).nextBytes(image);
        String url = serveFirmware(image);

        mcu.downloadMCUFirmware(url);
        assertTrue(HubStandIn.await(() -> lastArgs.containsKey("onMCUFirmwareDownloaded")));
        Object[] downloaded = lastArgs.get("onMCUFirmwareDownloaded");
        assertEquals(PowaPOSEnums.PowaFirmwareDownloadResult.SUCCESSFUL, downloaded[0]);
        assertEquals("1.0.0.5", ((PowaFirmwareInfo) downloaded[1]).version);
        // The third argument of the download callback is the downloaded image, which is handed
        // straight to the update.
        mcu.updateMCUFirmware((byte[]) downloaded[2]);

        assertTrue(heard("onMCUFirmwareUpdateFinished"));
        assertArrayEquals(image, hub.updateImage());
        assertTrue(events.indexOf("onMCUFirmwareUpdateStarted") < events.indexOf("onMCUFirmwareUpdateProgress 24"));
        assertTrue(events.indexOf("onMCUFirmwareUpdateProgress 100") < events.indexOf("onMCUFirmwareUpdateFinished"));
        assertEquals(5, count("onMCUFirmwareUpdateProgress"));
    }

    @Test
    public void failedDownloadsAreReported() throws Exception {
        start();
        String url = serveFirmware(new byte[1]);

        mcu.downloadMCUFirmware(url, "1.0.0.3");
        assertTrue(heard("onMCUFirmwareDownloaded FAILURE null null"));
        mcu.downloadMCUFirmware(url, "1.0.0.4");
        assertTrue(heard("onMCUFirmwareDownloaded CONNECTION_ERROR null null"));
    }

    @Test
    public void updatesNeedAGoodFirmwareVersion() {
        hub = HubStandIn.attach(activity);
        // Set before startHub so the driver reads this version at start-up instead of the hub's
        // default 1.0.0.3.
        hub.firmwareVersion = "1.0.0.1";
        mcu = (PowaTSeries) startHub(hub).getMCU();

        // Both updates are refused synchronously for this version, so nothing reaches the hub.
        assertThrows(PowaException.class, () -> mcu.updateMCUFirmware(new byte[10]));
        assertThrows(PowaException.class, () -> mcu.updateMCUBootloader(new byte[10]));
    }

    @Test
    public void aRefusedUpdateLeavesTheHubReady() {
        start();
        hub.refuseUpdate = true;
        mcu.updateMCUFirmware(new byte[24]);
        // The hub clears refuseUpdate only after it has sent the refusal, so this waits until the
        // answer is on its way.
        assertTrue(HubStandIn.await(() -> !hub.refuseUpdate));
        // Read after the refusal, this event shows that the refusal was handled.
        hub.sendAttached(PowaMsgHeader.DeviceType.USB_COM_2);
        assertTrue(heard("onUSBDeviceAttached USB_COM_2"));

        mcu.printText("after the refusal");
        assertTrue(heard("onPrintJobResult SUCCESSFUL"));
    }

    @Test
    public void bootloaderUpdateAndRejectedImage() {
        start();
        // One byte over the hub's 4096-byte limit makes the hub reject the boot-code start, which
        // surfaces as INVALID_IMAGE.
        mcu.updateMCUBootloader(new byte[HubStandIn.BOOT_CODE_SIZE + 1]);
        assertTrue(heard("onMCUBootloaderUpdateFailed INVALID_IMAGE"));

        byte[] image = new byte[300];
        Arrays.fill(image, (byte) 0x5A);
        mcu.updateMCUBootloader(image);

        assertTrue(heard("onMCUBootloaderUpdateFinished"));
        // The events from the start onward must match exactly, with no extra or reordered progress
        // events.
        assertEquals(Arrays.asList("onMCUBootloaderUpdateStarted", "onMCUBootloaderUpdateProgress 80", "onMCUBootloaderUpdateProgress 100", "onMCUBootloaderUpdateFinished"),
                events.subList(events.indexOf("onMCUBootloaderUpdateStarted"), events.size()));
        assertArrayEquals(image, hub.updateImage());
    }

    @Test
    public void accessoryModeCarriesTheSamePackets() throws Exception {
        // In accessory mode the hub acts as the USB host and talks over a local socket, yet the
        // printer bytes and events are expected to match the device-mode tests.
        hub = HubStandIn.attachAccessory(activity);
        PowaPOS pos = startHub(hub);

        pos.printData("in accessory mode".getBytes(StandardCharsets.US_ASCII));

        assertTrue(heard("onPrintJobResult SUCCESSFUL"));
        assertEquals("in accessory mode", new String(printedSinceStart(), StandardCharsets.US_ASCII));
        pos.getMCU().disconnect();
        assertTrue(heard("onMCUConnectionStateChanged DISCONNECTED"));
    }
}
