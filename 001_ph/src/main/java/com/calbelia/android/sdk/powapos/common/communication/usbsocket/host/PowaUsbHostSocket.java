/*
 * Connects the host to one USB device chosen by vendor id, product id, class, subclass and
 * protocol, whose interface 0 must be vendor specific. bind registers a BroadcastReceiver and then
 * scans the attached devices. Once permission exists, start claims the interface, picks its bulk
 * endpoints and builds a PowaUsbHostReaderThread and a PowaUsbHostSender over the same connection.
 * Packets from the reader reach ConnectionEvents.onReceive through usbReaderHandler, and outgoing
 * data goes through the sender's sendDirect. The volatile flags isConnected, plugged and
 * recovering are shared across the reader, sender, receiver and recovery threads, and decide
 * whether bind, send and recovery act.
 */
package com.calbelia.android.sdk.powapos.common.communication.usbsocket.host;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;

import java.util.HashMap;
import java.util.Iterator;

public class PowaUsbHostSocket extends PowaDriverConn {

    private final String TAG = this.getClass().getName();
    UsbDeviceConnection usbDevConn;
    UsbManager usbManager;
    UsbInterface usbInterface;
    UsbEndpoint usbInEndpoint;
    UsbEndpoint usbOutEndpoint;
    /**
     * Set while a recovery thread retries bind. It is cleared on success in start, on any detach
     * and in unbind, and clearing it ends that thread's loop.
     */
    volatile boolean recovering = false;
    /**
     * True from a successful start until a detach broadcast; recovery only begins or retries while
     * it is set.
     */
    volatile boolean plugged = false;
    /*Handler of reading thread*/
    @SuppressLint("HandlerLeak")
    Handler usbReaderHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] data;
            // Runs on the thread whose Looper was current when this socket was built, since the
            // Handler is created without a Looper argument.
            switch (msg.what) {
                case STATE_READ:
                    // Each STATE_READ message carries one byte array popped from the reader's
                    // UsbPacketChecker.
                    data = (byte[]) msg.obj;
                    Log.v(TAG, "Delivering complete message from Reader Thread");
                    //refers to powa usb interface for receive notifications
                    powaUsbInterface.onReceive(data);
                    break;
                case STATE_CLOSED_FORM_READ:
                    Log.d(TAG, "Reader Thread Closed: ");
                    isConnected = false;
                    break;
                case STATE_ERROR_READING_FROM_MCU:
                    isConnected = false;
                    errorReadingData();
                    break;
            }
        }
    };
    /*Handler of Writing thread*/
    @SuppressLint("HandlerLeak")
    Handler usbSenderHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // STATE_CLOSED_FORM_WRITE only logs, while STATE_ERROR_SENDING_DATA_TO_MCU marks the
            // socket disconnected and may start recovery.
            switch (msg.what) {
                case STATE_ERROR_SENDING_DATA_TO_MCU:
                    Log.d(TAG, "Error Sending To Mcu " + msg.what);
                    isConnected = false;
                    errorSendingData();
                    break;
                case STATE_CLOSED_FORM_WRITE:
                    Log.d(TAG, "Sender Thread Closed: " + msg.what);
                    break;
            }
        }
    };
    PowaUsbHostReaderThread powaUsbReaderThread;
    PowaUsbHostSender powaUsbHostSender;
    UsbDevice currentUsbDevice;
    boolean broadcastRegistered;
    /**
     * Written by the reader, sender, receiver and recovery paths and read by send and bind on
     * other threads, hence volatile.
     */
    volatile boolean isConnected;

    private int Vid;
    private int Pid;
    private int Class;
    private int Subclass;
    private int Protocol;

    private final BroadcastReceiver usbIntentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The permission result arrives through the PendingIntent built in filterPowaDevice;
            // only a granted result that carries a device goes on to deviceAttached.
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice comingDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED,
                        false)) {
                    Log.d(TAG, "Permission granted to attached device.");
                    if (comingDevice != null) {
                        deviceAttached(comingDevice);
                    }
                } else {
                    Log.d(TAG, "permission denied for attached device " + currentUsbDevice);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Any detach stops recovery and clears plugged, even when the detached device is
                // not the current one.
                recovering = false;
                plugged = false;
                UsbDevice leavingDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only a detach of the current device marks the socket disconnected and calls
                // onUnbound.
                if (leavingDevice != null && leavingDevice.equals(currentUsbDevice)) {
                    isConnected = false;
                    deviceDetached();
                } else {
                    Log.e(TAG, "Not our USB device");
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // This action is registered only with LocalBroadcastManager, so it arrives only
                // when something in this app sends it locally, not from the system broadcast.
                filterPowaDevice();
            }
        }
    };
    PowaDriverConn.ConnectionEvents powaUsbInterface;
    private static final String ACTION_USB_PERMISSION = "com.calbelia.usb.ACTION_USB_PERMISSION";
    /**
     * Message.what codes exchanged between the reader, the sender and the two Handlers.
     */
    static final int STATE_READ = 2;
    static final int STATE_ERROR_READING_FROM_MCU = 5;
    static final int STATE_ERROR_SENDING_DATA_TO_MCU = 1;
    static final int STATE_CLOSED_FORM_READ = 4;
    private static final int STATE_CLOSED_FORM_WRITE = 0;
    final Context hostingContext;


    public PowaUsbHostSocket(Context context,PowaDriverConn.ConnectionEvents con,
                             int Vid, int Pid, int Class, int Subclass, int Protocol)
            throws NullPointerException {
        super(context, con);
        // A null context or callback throws before any field of this class is set.
        if (context == null || con == null)
            throw new NullPointerException();
        hostingContext = context;
        powaUsbInterface = con;
        broadcastRegistered = false;
        isConnected = false;
        this.Vid = Vid;
        this.Pid = Pid;
        this.Class = Class;
        this.Subclass = Subclass;
        this.Protocol = Protocol;
    }

    @Override
    public void bind() {
        /*Check if this is already connected never start a connected usb port*/
        if (isConnected) {
            Log.d(TAG, "USB Socket already connected");
        } else {
            /* Initialize a broadcast receiver for permission */
            if (!broadcastRegistered) {
                // Receivers are registered once until unbind. If the USB service is unavailable,
                // bind returns with nothing registered and no scan.
                usbManager = (UsbManager) hostingContext.getSystemService(Context.USB_SERVICE);
                if (usbManager == null) {
                    return;
                }
                IntentFilter usbDetachedFilter = getIntentFilter();
                // Permission results and detach events are registered on the context, since they
                // come from a PendingIntent and the system.
                hostingContext.registerReceiver(usbIntentReceiver, usbDetachedFilter);
                IntentFilter usbAttachedFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(hostingContext);
                localBroadcastManager.registerReceiver(usbIntentReceiver, usbAttachedFilter);
                broadcastRegistered = true;
            }
            /*After register intent, get the current connected device with this product id, class, and vendor id*/
            filterPowaDevice();
        }
    }

    /**
     * Holds the permission and detach actions for the context-registered receiver; attach has its
     * own local registration in bind.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        return filter;
    }

    /**
     * Every matching device in the list is handled in turn; a device that does not match is only
     * logged.
     */
    private void filterPowaDevice() {
        /*Get currently devices connected to the android USB bus*/
        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        Iterator<UsbDevice> devIter = deviceMap.values().iterator();
        while (devIter.hasNext()) {
            UsbDevice comingDevice = devIter.next();
            /*First filter for product id, class vendor id*/
            if (comingDevice.getVendorId() == Vid &&
                    comingDevice.getProductId() == Pid &&
                    comingDevice.getDeviceClass() == Class &&
                    comingDevice.getDeviceSubclass() == Subclass &&
                    comingDevice.getDeviceProtocol() == Protocol
                    ) {
                /*For now handle only the first interface, which has to be vendor specific*/
                usbInterface = comingDevice.getInterface(0);
                // 255 is the USB vendor-specific code, required here for the class, subclass and
                // protocol of interface 0.
                if (usbInterface.getInterfaceClass() == 255 && usbInterface.getInterfaceSubclass() == 255 && usbInterface.getInterfaceProtocol() == 255) {
                    /*Get permission to use the device*/
                    if (!usbManager.hasPermission(comingDevice)) {
                        // Permission is asked for asynchronously: the user's answer returns to
                        // usbIntentReceiver as ACTION_USB_PERMISSION, which then calls
                        // deviceAttached.
                        PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(hostingContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                        usbManager.requestPermission(comingDevice, usbPermissionIntent);
                        Log.d(TAG, "Check the permission windows");
                    } else {
                        deviceAttached(comingDevice);
                    }
                }
            } else {
                Log.e(TAG, "unregconized vendor id, product id, class, subclass, protocol.");
            }
        }
    }

    private void deviceAttached(UsbDevice device) {
        // Stores the device that openConnection opens and that detach events are compared against,
        // then starts the connection.
        if (device != null) {
            currentUsbDevice = device;
            start();
        }
    }

    private void start() {
        // A failed open reports CONNECTION_FAILED and leaves isConnected false, so a later bind
        // can try again.
        if (!openConnection()) {
            Log.d(TAG, "Problems opening the device interfaces");
            powaUsbInterface.onError(Error.CONNECTION_FAILED);
            return;
        }
        /*Init the reading thread with all of the information*/
        powaUsbReaderThread = new PowaUsbHostReaderThread(usbDevConn, usbInterface, usbInEndpoint, usbReaderHandler, powaUsbInterface, this);
        // The reader begins blocking on reads before the sender exists; both share usbDevConn, and
        // either one closes it when it releases its resources.
        powaUsbReaderThread.start();
        /*Init the sender with all of the related information*/
        powaUsbHostSender = new PowaUsbHostSender(usbDevConn, usbInterface, usbOutEndpoint, usbSenderHandler, this);
        // isConnected is set only after both objects exist, so send forwards only once a sender is
        // present. Setting plugged and clearing recovering here ends any recovery loop.
        isConnected = true;
        plugged = true;
        recovering = false;
        powaUsbInterface.onBound();
    }

    private boolean openConnection() {
		/*Open the connection with the specific device*/
        usbDevConn = usbManager.openDevice(currentUsbDevice);
        if (usbDevConn != null) {
            usbInterface = currentUsbDevice.getInterface(0);
            // Claiming with force true detaches any kernel driver bound to the interface; if the
            // claim fails, the connection is closed and false is returned.
            if (usbDevConn.claimInterface(usbInterface, true)) {
                for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                    // Only bulk endpoints are kept, IN ones by direction and any other one as OUT;
                    // with several of a kind, the last one found wins.
                    if (usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                            usbInEndpoint = usbInterface.getEndpoint(i);
                        } else {
                            usbOutEndpoint = usbInterface.getEndpoint(i);
                        }
                    }
                }
                Log.e(TAG, "Usb EndPoints Opened Successfully");
                return true;
            }
            usbDevConn.close();
        }
        return false;
    }

    @Override
    public void send(final byte[] data) {
        // Data is dropped with only a log while disconnected. Otherwise sendDirect runs on the
        // caller's thread and can block for up to the 1000 ms transfer timeout.
        if (!isConnected) {
            Log.d(TAG, "Device not connected");
        } else {
            powaUsbHostSender.sendDirect(data);
        }
    }

    public void unbind() {
        if (broadcastRegistered) {
            // Clearing recovering first stops a running recovery loop from calling bind again once
            // the receivers are gone.
            recovering = false;
            Log.d(TAG, "unregistering receiver");
            hostingContext.unregisterReceiver(usbIntentReceiver);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(hostingContext);
            localBroadcastManager.unregisterReceiver(usbIntentReceiver);
            broadcastRegistered = false;
        }
        // Runs even when no receiver was registered, so the threads are closed either way.
        unbindInternal();
    }

    private void unbindInternal() {
        // The reader is closed first because closeReaderThread writes through the sender, and
        // closeSenderThread would make sendDirect return early.
        if (powaUsbHostSender != null) {
            closeReaderThread();
            closeSenderThread();
        }
    }

    private void closeReaderThread() {
        if (powaUsbReaderThread != null && powaUsbReaderThread.isAlive()) {
            // close only sets a flag; the reader leaves at its next loop turn, after its current
            // blocking read returns.
            powaUsbReaderThread.close();
            if (powaUsbHostSender != null) {
                Log.e(TAG, "sending end command to mcu");
                // The fixed seven-byte array goes out synchronously on this thread before the
                // sender is closed.
                powaUsbHostSender.sendDirect(new byte[]{7, 0, 0, 0, 0, 7, 0});
            }
        }
    }

    private void closeSenderThread() {
        if (powaUsbHostSender != null) {
            powaUsbHostSender.close();
        }
    }

    public boolean isBound() {
        return isConnected;
    }

    /**
     * Called by the reader thread when it releases its USB resources.
     */
    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    private void deviceDetached() {
        // Only notifies the callbacks; no thread or USB resource is closed here.
        powaUsbInterface.onUnbound();
    }

    private void errorReadingData() {
        powaUsbInterface.onUnbound();
        // recovering prevents a second recovery thread from starting, and after a detach plugged
        // is false, so no retry begins.
        if (!recovering && plugged) {
            recovering = true;
            startRecovery();
        }
    }

    private void errorSendingData() {
        powaUsbInterface.onUnbound();
        if (!recovering && plugged) {
            recovering = true;
            startRecovery();
        }
    }

    /**
     * Calls bind every 2500 ms while still recovering and plugged. The loop stops once start
     * succeeds, a detach arrives or unbind runs, since each of these clears recovering.
     */
    private void startRecovery() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (recovering) {
                    try {
                        Log.d(TAG, "Calling bind() method from Recovery every 2,5 seconds");
                        Thread.sleep(2500);
                        if (recovering && plugged) {
                            // bind runs on this background thread; while isConnected is true it
                            // only logs.
                            bind();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
