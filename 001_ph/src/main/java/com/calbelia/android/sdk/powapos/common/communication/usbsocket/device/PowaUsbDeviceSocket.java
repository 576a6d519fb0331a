/*
 * bind opens the accessory, wraps its descriptor in input and output streams and starts one reader
 * thread; send writes on the caller's thread. The reader feeds each read into a UsbPacketChecker,
 * drains every packet it completes and posts each one to the main looper in order. isConnected is
 * shared by both threads. close is used by unbind, by a failed write and by a stream that ends,
 * and it clears isConnected first, so the reader's final check and later sends see the link as
 * down.
 */
package com.calbelia.android.sdk.powapos.common.communication.usbsocket.device;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.communication.usbsocket.UsbPacketChecker;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Device-mode (accessory) USB link: the hub is the USB host and this side reads and writes the
 * accessory's file descriptor. Received chunks are put together by UsbPacketChecker and every
 * complete packet is delivered on the main looper.
 */
public class PowaUsbDeviceSocket extends PowaDriverConn {

    private final String TAG = this.getClass().getName();
    /**
     * Bytes per read; a packet longer than this is joined from several reads by the checker.
     */
    private static final int MAX_READ = 255;

    private ParcelFileDescriptor descriptor;
    private FileInputStream input;
    private FileOutputStream output;
    private volatile boolean isConnected;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PowaUsbDeviceSocket(Context context, ConnectionEvents events) {
        super(context, events);
    }

    @Override
    public void bind() {
        // A bind while bound returns here, so no second reader thread is started.
        if (isConnected) {
            return;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbAccessory accessory = findAccessory(usbManager);
        if (accessory != null && usbManager.hasPermission(accessory)) {
            descriptor = usbManager.openAccessory(accessory);
        }
        // Reached with no accessory, no permission, or openAccessory returning null. close resets
        // descriptor to null, so a stale descriptor from an earlier link never passes this check.
        if (descriptor == null) {
            Log.d(TAG, "Accessory could not be opened");
            events.onError(Error.CONNECTION_FAILED);
            return;
        }
        input = new FileInputStream(descriptor.getFileDescriptor());
        output = new FileOutputStream(descriptor.getFileDescriptor());
        // Set before the thread starts and before onBound, so a send made from onBound goes
        // through.
        isConnected = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }).start();
        events.onBound();
    }

    /**
     * UsbModeDetector reports DEVICE_MODE only for a supported accessory, so the first one is ours.
     */
    private UsbAccessory findAccessory(UsbManager usbManager) {
        UsbAccessory[] accessories = usbManager == null ? null : usbManager.getAccessoryList();
        return accessories == null || accessories.length == 0 ? null : accessories[0];
    }

    private void read() {
        UsbPacketChecker packets = new UsbPacketChecker();
        byte[] chunk = new byte[MAX_READ];
        try {
            // The loop stops when read returns -1 at the end of the stream. n is passed so that
            // only the filled part of the reused buffer is inserted.
            for (int n; (n = input.read(chunk)) > 0; ) {
                packets.insert(chunk, n);
                while (!packets.isEmpty()) {
                    final byte[] packet = packets.pop();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            events.onReceive(packet);
                        }
                    });
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "Reading stopped: " + e.getMessage());
        }
        // An end of the stream while still bound is the hub going away.
        if (isConnected) {
            // Closed before the error is posted, so isBound is already false when listeners
            // receive it. After unbind, isConnected is false here and nothing is reported.
            close();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    events.onError(Error.USB_READING_FAILED);
                }
            });
        }
    }

    @Override
    public void send(byte[] data) {
        if (!isConnected) {
            Log.d(TAG, "Device not connected");
            return;
        }
        try {
            output.write(data);
            output.flush();
        } catch (IOException e) {
            // Unlike reader errors, this one is reported at once on the caller's thread, not
            // posted.
            close();
            events.onError(Error.USB_SENDING_FAILED);
        }
    }

    @Override
    public void unbind() {
        if (isConnected) {
            close();
            events.onUnbound();
        }
    }

    private synchronized void close() {
        isConnected = false;
        try {
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "Closing: " + e.getMessage());
        }
        descriptor = null;
    }

    @Override
    public boolean isBound() {
        return isConnected;
    }
}
