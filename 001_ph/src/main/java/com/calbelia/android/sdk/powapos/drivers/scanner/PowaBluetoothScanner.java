/*
 * Connects to a bonded Bluetooth barcode scanner over RFCOMM, turns its text stream into barcode
 * callbacks and sends short commands to it. selectScanner closes any earlier link and starts a
 * thread that connects, flushes commands buffered while there was no link, reports CONNECTED, then
 * blocks in read until the stream ends or fails. The fields socket, output and pending are shared
 * between that thread and callers, and are guarded by the object's monitor. Every state change
 * goes through setState, so a listener hears each change once.
 */
package com.calbelia.android.sdk.powapos.drivers.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.calbelia.android.sdk.powapos.common.base.PowaEnums;
import com.calbelia.android.sdk.powapos.common.base.PowaLog;
import com.calbelia.android.sdk.powapos.common.dataobjects.PowaDeviceObject;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaScanner;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A Bluetooth barcode scanner on an RFCOMM serial link. The scanner sends each barcode as text
 * ending in CR or LF. Commands are ESC, a letter and one argument byte: BEEP with a PowaScannerBeep
 * value, AUTO_SCAN with 1 (on) or 0 (off). Commands given before the link is up are sent once it
 * is.
 */
public class PowaBluetoothScanner implements PowaScanner {

    private static final String TAG = "PowaBluetoothScanner";
    /**
     * The well-known Serial Port Profile UUID, so the RFCOMM socket reaches the scanner's serial
     * service.
     */
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final byte COMMAND = 0x1B;
    private static final byte BEEP = 'B';
    private static final byte AUTO_SCAN = 'A';

    private final BluetoothAdapter adapter;
    private BluetoothSocket socket;
    private OutputStream output;
    /**
     * Commands written while output is null; the connecting thread writes them in order once the
     * link is up, then empties the buffer.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private PowaEnums.ConnectionState state = PowaEnums.ConnectionState.DISCONNECTED;

    public PowaBluetoothScanner() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter the result is ERROR, getAvailableScanners returns an empty
        // list and selectScanner returns at once.
        PowaPOSCallbackIntMgr.getInstance().onScannerInitialized(adapter != null
                ? PowaPOSEnums.InitializedResult.SUCCESSFUL : PowaPOSEnums.InitializedResult.ERROR);
    }

    /**
     * The bonded Bluetooth devices.
     */
    @Override
    public List<PowaDeviceObject> getAvailableScanners() {
        List<PowaDeviceObject> scanners = new ArrayList<PowaDeviceObject>();
        if (adapter != null && adapter.getBondedDevices() != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                scanners.add(new PowaDeviceObject(device.getName(), device.getAddress()));
            }
        }
        return scanners;
    }

    /**
     * Connects to the scanner on a thread of its own, then reads barcodes until the link drops.
     */
    @Override
    public void selectScanner(final PowaDeviceObject scanner) {
        if (adapter == null || scanner == null) {
            return;
        }
        // Closing the old socket makes the old thread's read fail, so that thread ends; its
        // cleanup clears the fields only if they still hold its own link.
        disconnect();
        final BluetoothDevice device = adapter.getRemoteDevice(scanner.getMacAddress());
        setState(PowaEnums.ConnectionState.CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket link = null;
                try {
                    link = device.createRfcommSocketToServiceRecord(SERIAL_UUID);
                    link.connect();
                    InputStream input = link.getInputStream();
                    // Holding the lock while pending is flushed keeps send from adding to pending
                    // meanwhile, so buffered commands go out before any later ones.
                    synchronized (PowaBluetoothScanner.this) {
                        socket = link;
                        output = link.getOutputStream();
                        output.write(pending.toByteArray());
                        output.flush();
                        pending.reset();
                    }
                    setState(PowaEnums.ConnectionState.CONNECTED);
                    read(input);
                } catch (IOException e) {
                    PowaLog.getInstance().log(TAG, e.getMessage());
                }
                // Runs after a normal end of stream and after any IOException, including a failed
                // connect; the identity check leaves a newer link's fields alone.
                synchronized (PowaBluetoothScanner.this) {
                    if (socket == link) {
                        socket = null;
                        output = null;
                    }
                }
                setState(PowaEnums.ConnectionState.DISCONNECTED);
            }
        }).start();
    }

    private void read(InputStream input) throws IOException {
        StringBuilder barcode = new StringBuilder();
        byte[] buffer = new byte[256];
        for (int n; (n = input.read(buffer)) != -1; ) {
            // ISO-8859-1 maps each byte to one char, so a barcode split across two reads is joined
            // in barcode. For "123\r\n", CR reports "123" and LF is skipped as an empty line. Text
            // with no terminator when the stream ends is never reported.
            for (char c : new String(buffer, 0, n, StandardCharsets.ISO_8859_1).toCharArray()) {
                if (c == '\r' || c == '\n') {
                    if (barcode.length() > 0) {
                        PowaPOSCallbackIntMgr.getInstance().onScannerRead(barcode.toString());
                        barcode.setLength(0);
                    }
                } else {
                    barcode.append(c);
                }
            }
        }
    }

    /**
     * Repeated calls with the same state report nothing, e.g. DISCONNECTED from both disconnect
     * and a failed connect yields one callback.
     */
    private synchronized void setState(PowaEnums.ConnectionState newState) {
        if (state != newState) {
            state = newState;
            PowaPOSCallbackIntMgr.getInstance().onScannerConnectionStateChanged(newState);
        }
    }

    /**
     * Writes directly when linked, otherwise buffers; a write error is only logged and the command
     * is lost.
     */
    private synchronized void send(byte[] command) {
        try {
            if (output != null) {
                output.write(command);
                output.flush();
            } else {
                pending.write(command);
            }
        } catch (IOException e) {
            PowaLog.getInstance().log(TAG, e.getMessage());
        }
    }

    @Override
    public void scannerBeep(PowaPOSEnums.PowaScannerBeep beep) {
        // Sent as three bytes: 0x1B, 'B', then the beep's value cut to one byte.
        send(new byte[] { COMMAND, BEEP, (byte) beep.getValue() });
    }

    @Override
    public void setScannerAutoScan(boolean autoScan) {
        // AUTO_SCAN takes 1 to turn scanning on and 0 to turn it off.
        send(new byte[] { COMMAND, AUTO_SCAN, (byte) (autoScan ? 1 : 0) });
    }

    /**
     * Closes the link; the reading thread then reports DISCONNECTED.
     */
    public synchronized void disconnect() {
        // Fields are not cleared here; the reading thread clears them and reports DISCONNECTED
        // when its read fails.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                PowaLog.getInstance().log(TAG, e.getMessage());
            }
        }
    }
}
