package com.calbelia.android.sdk.powapos.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for the Bluetooth barcode scanner: a bonded device on Robolectric's Bluetooth adapter
 * whose RFCOMM socket (Robolectric's one shared socket) carries barcode text to the host and the
 * host's commands (ESC, letter, argument) to the scanner.
 *
 * Use: ScannerStandIn scanner = ScannerStandIn.pair("Scanner", "00:11:22:33:44:55"); then
 * scanner.sendScannerRead("4006381333931"), scanner.commands(), scanner.disconnect().
 */
public class ScannerStandIn {

    /** The serial port profile, and the command bytes: ESC, then BEEP or AUTO_SCAN and the argument. */
    public static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final byte COMMAND = 0x1B;
    public static final byte BEEP = 'B';
    public static final byte AUTO_SCAN = 'A';

    public final BluetoothDevice device;
    private final BluetoothSocket socket;
    private final ByteArrayOutputStream commands = new ByteArrayOutputStream();
    private volatile boolean running = true;

    private ScannerStandIn(BluetoothDevice device) throws IOException {
        this.device = device;
        socket = device.createRfcommSocketToServiceRecord(SERIAL_UUID);
        final InputStream fromHost = shadowOf(socket).getOutputStreamSink();
        Thread drain = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                while (running) {
                    int n = fromHost.available();
                    if (n > 0) {
                        n = fromHost.read(buffer, 0, Math.min(n, buffer.length));
                        synchronized (commands) {
                            commands.write(buffer, 0, n);
                        }
                    } else {
                        Thread.sleep(1);
                    }
                }
            } catch (IOException | InterruptedException e) {
                running = false;
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /**
     * Turns Bluetooth on and bonds a scanner with this name and address (besides the devices
     * already bonded).
     */
    public static ScannerStandIn pair(String name, String mac) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return new ScannerStandIn(device);
    }

    /** The scanner reads a barcode: its text followed by CR. */
    public void sendScannerRead(String barcode) throws IOException {
        OutputStream toHost = shadowOf(socket).getInputStreamFeeder();
        toHost.write((barcode + "\r").getBytes(StandardCharsets.ISO_8859_1));
        toHost.flush();
    }

    /** Every command byte the host sent. */
    public byte[] commands() {
        synchronized (commands) {
            return commands.toByteArray();
        }
    }

    /** Whether the host sent the command ESC, letter, argument. */
    public boolean received(byte letter, int argument) {
        byte[] all = commands();
        for (int i = 0; i + 2 < all.length; i++) {
            if (all[i] == COMMAND && all[i + 1] == letter && all[i + 2] == (byte) argument) {
                return true;
            }
        }
        return false;
    }

    /** The scanner drops the link: the host's read ends. */
    public void disconnect() throws IOException {
        running = false;
        shadowOf(socket).getInputStreamFeeder().close();
    }
}
