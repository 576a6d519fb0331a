/*
 * Checks PowaPOS end to end under Robolectric. Each test attaches a HubStandIn or pairs a
 * ScannerStandIn, drives PowaPOS the way an app would, and waits on the callback events recorded
 * by HubTest. Assertions cover both what PowaPOS reports and what the hub or scanner received,
 * such as the order of MCU commands, printed bytes and drawer state.
 */
package com.calbelia.android.sdk.powapos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.calbelia.android.sdk.powapos.common.base.PowaEnums;
import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.sdk.powapos.common.dataobjects.PowaDeviceObject;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaDeviceInfo;
import com.calbelia.android.sdk.powapos.standin.HubStandIn;
import com.calbelia.android.sdk.powapos.standin.ScannerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The hub and scanner flows as the extension uses them: PowaPOS, then PowaTSeries through it,
 * against HubStandIn and ScannerStandIn.
 */
@RunWith(RobolectricTestRunner.class)
public class PowaPOSTest extends HubTest {

    @Test
    public void startUpReadsVersionsAndConnects() {
        HubStandIn hub = HubStandIn.attach(activity);
        PowaPOS pos = startHub(hub);

        PowaDeviceInfo info = pos.getMCU().getMCUInformation().get(0);
        assertEquals("1.0.0.3", info.firmwareVersion);
        assertEquals("T25-2", info.hardwareVersion);
        assertEquals("PW00012345", info.serialNumber);
        assertEquals(PowaEnums.ConnectionState.CONNECTED, pos.getMCU().getConnectionState());
        assertTrue(events.contains("onMCUConnectionStateChanged CONNECTED"));
        // The five start-up commands must arrive in exactly this order: three information reads,
        // then the reset sequence and reset status.
        assertEquals(Arrays.asList(PowaMsgHeader.MCU_FIRMWARE_VERSION, PowaMsgHeader.MCU_HARDWARE_VERSION, PowaMsgHeader.MCU_SERIAL_NUMBER,
                PowaMsgHeader.MCU_RESET_SEQUENCE, PowaMsgHeader.MCU_RESET_STATUS), hub.mcuCommands());
        // Start-up switches the printer's status reports on and feeds a line.
        assertArrayEquals(new byte[] { 0x1D, 0x61, 0x0F, 0x0A }, hub.printed());
    }

    @Test
    public void printDataGoesOutInAcknowledgedChunks() {
        HubStandIn hub = HubStandIn.attach(activity);
        PowaPOS pos = startHub(hub);
        char[] text = new char[300];
        Arrays.fill(text, 'x');
        // The receipt is 12 ASCII bytes plus 300 'x' bytes, 312 in all, which is more than a
        // single chunk if it goes out in acknowledged pieces.
        byte[] receipt = ("Total 12.50\n" + new String(text)).getBytes(StandardCharsets.UTF_8);

        pos.printData(receipt);

        assertTrue(heard("onPrintJobResult SUCCESSFUL"));
        // Index 4 skips the start-up printer bytes, so what remains must be the receipt byte for
        // byte.
        assertArrayEquals(receipt, Arrays.copyOfRange(hub.printed(), 4, hub.printed().length));
        // There must be one result for the whole job, not one per chunk.
        assertEquals(1, count("onPrintJobResult"));
    }

    @Test
    public void outOfPaperIsReportedAndRefusedDataFailsTheJob() {
        HubStandIn hub = HubStandIn.attach(activity);
        PowaPOS pos = startHub(hub);
        // paperOut is set before the out-of-paper report, so the hub refuses the print data that
        // follows.
        hub.paperOut = true;
        hub.sendOutOfPaper();
        assertTrue(heard("onPrinterOutOfPaper"));

        pos.printData(new byte[300]);

        assertTrue(heard("onPrintJobResult ERROR"));
        // The refused job's other chunks are dropped.
        assertTrue(HubStandIn.await(() -> hub.received.stream().filter(p -> p[2] == 1).count() == 3));
    }

    @Test
    public void cashDrawerOpensAndReportsItsStatus() {
        HubStandIn hub = HubStandIn.attach(activity);
        PowaPOS pos = startHub(hub);
        pos.requestCashDrawerStatus();
        assertTrue(heard("onCashDrawerStatus CLOSED"));

        pos.getCashDrawer().openCashDrawer();
        // The second status request must report OPEN, and drawerOpen confirms that the open
        // command reached the hub.
        pos.requestCashDrawerStatus();

        assertTrue(heard("onCashDrawerStatus OPEN"));
        assertTrue(hub.drawerOpen);
    }

    @Test
    public void hubEventsReachTheCallback() {
        HubStandIn hub = HubStandIn.attach(activity);
        startHub(hub);

        hub.sendAttached(PowaMsgHeader.DeviceType.USB_COM_2);
        hub.sendAttached(PowaMsgHeader.DeviceType.CASH_DRAWER);
        hub.sendDetached(PowaMsgHeader.DeviceType.USB_COM_2);
        hub.sendDetached(PowaMsgHeader.DeviceType.CASH_DRAWER);

        // This waits for the last event first, so all four are recorded before the list is cut.
        assertTrue(heard("onCashDrawerDetached"));
        // The events after the start-up rotation report must be exactly these four, in send order.
        // A USB port goes to the USB callbacks and the drawer goes to its own callbacks.
        List<String> hubEvents = events.subList(events.indexOf("onRotationSensorStatus NOT_ROTATED") + 1, events.size());
        assertEquals(Arrays.asList("onUSBDeviceAttached USB_COM_2", "onCashDrawerAttached", "onUSBDeviceDetached USB_COM_2", "onCashDrawerDetached"), hubEvents);
    }

    @Test
    public void unpluggingTheHubDisconnects() {
        HubStandIn hub = HubStandIn.attach(activity);
        PowaPOS pos = startHub(hub);

        hub.detach();

        // Detaching the hub must both call back and leave the MCU's state DISCONNECTED.
        assertTrue(heard("onMCUConnectionStateChanged DISCONNECTED"));
        assertEquals(PowaEnums.ConnectionState.DISCONNECTED, pos.getMCU().getConnectionState());
    }

    @Test
    public void aFailedTransferStillLetsTheHubDisconnect() {
        HubStandIn hub = HubStandIn.attach(activity);
        PowaPOS pos = startHub(hub);
        // Transfers fail from here on, so the print job cannot complete, yet disconnect must still
        // report DISCONNECTED.
        hub.failTransfers = true;
        pos.printData("lost".getBytes(StandardCharsets.US_ASCII));

        pos.getMCU().disconnect();

        assertTrue(heard("onMCUConnectionStateChanged DISCONNECTED"));
    }

    @Test
    public void noHubReportsAnInitializationError() {
        PowaPOS pos = new PowaPOS(activity, callback);
        // Draining the main looper before initializeMCU shows that constructing PowaPOS alone
        // calls back nothing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());

        pos.initializeMCU();

        assertTrue(heard("onMCUInitialized ERROR"));
        assertEquals(PowaEnums.ConnectionState.DISCONNECTED, pos.getMCU().getConnectionState());
    }

    @Test
    public void anUnansweredStartUpRequestIsAskedAgain() {
        HubStandIn hub = HubStandIn.attach(activity);
        hub.ignoreNext(PowaMsgHeader.MCU_HARDWARE_VERSION);
        PowaPOS pos = new PowaPOS(activity, callback);
        pos.initializeMCU();
        // Two commands means the firmware read was answered and the hardware read is still
        // waiting, so initialization must not have been reported yet.
        assertTrue(HubStandIn.await(() -> hub.mcuCommands().size() == 2));
        assertTrue(events.stream().noneMatch(e -> e.startsWith("onMCUInitialized")));

        // PowaMsg's reply time-out is 3 s.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        assertTrue(heard("onMCUInitialized SUCCESSFUL"));
        // Loading starts again from the firmware version, without a disconnect.
        assertEquals(PowaMsgHeader.MCU_FIRMWARE_VERSION, (byte) hub.mcuCommands().get(2));
    }

    @Test
    public void packetsSplitAcrossTransfersAreJoined() {
        HubStandIn hub = HubStandIn.attach(activity);
        // Set before startHub so the start-up replies also arrive split. The serial number check
        // then shows that they were joined back together.
        hub.splitTransfers = true;
        PowaPOS pos = startHub(hub);
        assertEquals("PW00012345", pos.getMCU().getMCUInformation().get(0).serialNumber);

        // The drawer is set open on the hub so the status reply differs from the CLOSED default.
        hub.drawerOpen = true;
        pos.requestCashDrawerStatus();

        assertTrue(heard("onCashDrawerStatus OPEN"));
    }

    @Test
    public void scannerConnectsBeepsAndReadsBarcodes() throws Exception {
        ScannerStandIn scanner = ScannerStandIn.pair("Scanner", "00:11:22:33:44:55");
        PowaPOS pos = new PowaPOS(activity, callback);
        pos.initializeScanner();
        assertTrue(heard("onScannerInitialized SUCCESSFUL"));
        List<PowaDeviceObject> scanners = pos.getScanner().getAvailableScanners();
        assertEquals("00:11:22:33:44:55", scanners.get(0).getMacAddress());

        // Beep and auto-scan are requested right after selection, before CONNECTED is heard. The
        // await below checks that both commands still reached the scanner.
        pos.selectScanner(scanners.get(0));
        pos.getScanner().scannerBeep(PowaPOSEnums.PowaScannerBeep.SHORT_1_BEEP_HIGH);
        pos.getScanner().setScannerAutoScan(true);
        assertTrue(heard("onScannerConnectionStateChanged CONNECTED"));
        scanner.sendScannerRead("4006381333931");

        // The barcode text sent by the scanner must reach onScannerRead unchanged.
        assertTrue(heard("onScannerRead 4006381333931"));
        assertTrue(HubStandIn.await(() -> scanner.received(ScannerStandIn.BEEP, 1) && scanner.received(ScannerStandIn.AUTO_SCAN, 1)));
        scanner.disconnect();
        // Disconnecting the scanner must report DISCONNECTED through the callback.
        assertTrue(heard("onScannerConnectionStateChanged DISCONNECTED"));
    }
}
