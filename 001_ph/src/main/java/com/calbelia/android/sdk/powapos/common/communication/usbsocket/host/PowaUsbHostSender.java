/*
 * Writes commands from the host to the device's bulk OUT endpoint, offering three paths that all
 * go through one UsbCommandQueue. sendDirect queues and transfers on the caller's thread.
 * sendWithThread and sendEconomic queue a command and start a worker thread when isSending shows
 * none running: the first worker drains until the queue is empty, the second polls until it has
 * been idle for about five seconds. commandList is both the queue and the lock that orders puts,
 * transfers and the isSending flag. A failed transfer releases the interface and connection, sets
 * closeCommand and clears the parent's connected flag.
 */
package com.calbelia.android.sdk.powapos.common.communication.usbsocket.host;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.util.Log;

import com.calbelia.android.sdk.powapos.common.communication.usbsocket.UsbCommandQueue;

import java.nio.ByteBuffer;

public class PowaUsbHostSender {
    private String TAG = PowaUsbHostSocket.class.getName();
    UsbDeviceConnection usbConn;
    UsbInterface usbIf;
    UsbEndpoint epBulkOUT;
    Handler clientHandler;
    PowaUsbHostSocket parent;
    boolean closeCommand = false;
    UsbCommandQueue commandList;
    byte[] commandToSend;
    /**
     * True while a worker from sendWithThread or sendEconomic is running; it is read and written
     * only under the commandList lock.
     */
    boolean isSending = false;


    public PowaUsbHostSender(
            UsbDeviceConnection conn,
            UsbInterface usbIntf,
            UsbEndpoint outEndPt,
            Handler handler,
            PowaUsbHostSocket hostSocket) {
        // As in the reader, fields stay null unless conn, usbIntf, outEndPt and handler are all
        // non-null.
        if (conn != null && usbIntf != null && outEndPt != null && handler != null) {
            usbConn = conn;
            usbIf = usbIntf;
            epBulkOUT = outEndPt;
            clientHandler = handler;
            parent = hostSocket;
            commandList = new UsbCommandQueue();
        }
    }

    /**
     * Sends one array through an asynchronous UsbRequest instead of bulkTransfer. Returns 0 once
     * the request is back and -1 if any step throws, without reporting a byte count.
     */
    public int queueWrite(byte[] data) {
        int wroteBytes = -1;
        UsbRequest mOutRequest_ = new UsbRequest();
        try {
            // The buffer is one byte larger than data, but only data.length bytes are queued; for
            // example, a 7-byte command fills 7 of 8 bytes and sends 7.
            ByteBuffer writeBuffer_ = ByteBuffer.allocate(data.length + 1);
            writeBuffer_.put(data);
            final UsbDeviceConnection connection = usbConn;
            final UsbEndpoint endpoint = epBulkOUT;
            mOutRequest_.initialize(connection, endpoint);
            mOutRequest_.queue(writeBuffer_, data.length);

            //
            // Enqueue request and wait until usb request is returned by the controller!
            //
            Log.w(TAG, "Enqueueing usb write request");
            // Completed requests for other endpoints, such as the reader's IN request, are skipped
            // until this OUT request returns.
            UsbRequest retRequest = connection.requestWait();
            while (!endpoint.equals(retRequest.getEndpoint())) {
                Log.e(TAG, "is not our usb write request");
                retRequest = connection.requestWait();
            }
            Log.e(TAG, "our usb write request is here");
            writeBuffer_.clear();
            mOutRequest_.close();
            wroteBytes = 0;
        } catch (Exception e) {
            mOutRequest_.close();
            e.printStackTrace();
        }

        return wroteBytes;
    }

    private void releaseUsbResources(int cmd) {
        Log.d(TAG, "Closing Sender Thread");
        usbConn.releaseInterface(usbIf);
        Log.d(TAG, "Trying to release usbInterface from Sender thread");
        Log.d(TAG, "usbInterface released");
        usbConn.close();
		/*
		 * Mark the parent socket as disconnected only
		 * after the interface and connection are released.
		 */
        sendToClientHandler(cmd);
        // Setting the flag makes every later sendDirect and sendWithThread call return at once.
        closeCommand = true;
        usbConn = null;
        usbIf = null;
        clientHandler = null;
    }

    private boolean sendOneCommand() {
        commandToSend = commandList.getNext();
        // Synchronous transfer with a 1000 ms timeout; bulkTransfer returns a negative value on
        // failure, so any count of zero or more is taken as success.
        int resp = usbConn.bulkTransfer(epBulkOUT, commandToSend, commandToSend.length, 1000);
        return resp >= 0;
    }

    public void sendDirect(final byte[] commandToMcu) {
        if (closeCommand)
            return;

        // Runs under the queue lock so the put and the transfer do not interleave with a worker's
        // transfers; the caller blocks for up to the 1000 ms transfer timeout.
        synchronized (commandList) {
            commandList.put(commandToMcu);
            if (sendOneCommand()) {
                Log.d(TAG, "Sending Data Success");
            }else{
                Log.v(TAG, "Leaving Writing Thread because an exception was thrown");
                releaseUsbResources(PowaUsbHostSocket.STATE_ERROR_SENDING_DATA_TO_MCU);
            }
        }
    }

    public void sendWithThread(final byte[] commandToMcu) {
        if (closeCommand)
            return;

        //byte array copy
        synchronized (commandList) {
            // The command is copied before it is queued, so the caller may reuse its array as soon
            // as this returns while the worker sends it later.
            int len = commandToMcu.length;
            byte[] cmd = new byte[len];
            System.arraycopy(commandToMcu, 0, cmd, 0, len);
            commandList.put(cmd);
            // Only one worker is started; later calls just add to the queue that worker drains.
            if (!isSending) {
                isSending = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("camacho", "Starting Sender temporary thread");
                        // The worker holds the lock for the whole drain, so callers of any send
                        // method wait until the queue is empty and isSending is cleared. A put
                        // after that sees false and starts a fresh worker.
                        synchronized (commandList) {
                            while (!commandList.isEmpty()) {
                                if (sendOneCommand()) {
                                    Log.d(TAG, "Sending Data Success");
                                } else {
                                    Log.v(TAG, "Leaving Writing Thread because an exception was thrown");
                                    releaseUsbResources(PowaUsbHostSocket.STATE_ERROR_SENDING_DATA_TO_MCU);
                                    // After a failure closeCommand is set, so sendWithThread
                                    // returns before queueing anything more.
                                    return;
                                }
                            }
                            Log.d("camacho", "Leaving Sender thread");
                            isSending = false;
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Queues the caller's array itself, without a copy, so the caller must not change it until it
     * has been sent.
     */
    public void sendEconomic(final byte[] commandToMcu) {
        synchronized (commandList) {
            commandList.put(commandToMcu);
            if (!isSending) {
                isSending = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("camacho", "Starting Sender temporary thread");
                        final int TIMEOUT = 5000;
                        int time = TIMEOUT;
                        while (time > 0) {
                            // The lock is taken per poll, not for the whole run, so callers can
                            // enqueue between transfers instead of blocking until the queue
                            // drains.
                            synchronized (commandList) {
                                if (!commandList.isEmpty()) {
                                    if (sendOneCommand()) {
                                        Log.d(TAG, "Sending Data Success");
                                        // Each successful send restarts the 5000-poll idle
                                        // countdown.
                                        time = TIMEOUT;
                                    } else {
                                        Log.v(TAG, "Leaving Writing Thread because an exception was thrown");
                                        releaseUsbResources(PowaUsbHostSocket.STATE_ERROR_SENDING_DATA_TO_MCU);
                                        return;
                                    }
                                } else if (time == 1) {
                                    // The last idle poll: leave under the lock, so a command put
                                    // after it starts a new worker.
                                    isSending = false;
                                }
                            }
                            // Each poll sleeps at least 1 ms and then lowers time, so the worker
                            // exits after about 5000 consecutive empty polls, five seconds or more
                            // of idleness; an interrupt skips the decrement for that poll.
                            try {
                                Thread.sleep(1);
                                time--;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.d("camacho", "Leaving Sender temporary thread");
                    }
                }).start();
            }
        }
    }


    private void sendToClientHandler(int cmd) {
        // Clears the parent's volatile connected flag directly, so send() on the socket stops
        // forwarding data to this sender.
        parent.isConnected = false;
    }

    /**
     * Only sets the flag checked by sendDirect and sendWithThread; releasing the USB resources sets
     * it too.
     */
    public void close() {
        closeCommand = true;
    }
}
