/*
 * Runs a dedicated thread that reads the bulk IN endpoint of a claimed USB interface in a loop.
 * Each chunk goes to a UsbPacketChecker, and every byte array popped from it is posted to the
 * client Handler as a STATE_READ message. Each read queues one asynchronous UsbRequest and blocks
 * in requestWait until a request for this endpoint completes. A failed or empty read moves the
 * loop to ERROR, while close() ends it at the next iteration. Either way the thread releases the
 * interface, closes the connection it shares with the sender and clears the parent socket's
 * connected flag.
 */
package com.calbelia.android.sdk.powapos.common.communication.usbsocket.host;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calbelia.android.sdk.powapos.common.base.PowaDriverConn;
import com.calbelia.android.sdk.powapos.common.communication.usbsocket.UsbPacketChecker;

import java.nio.ByteBuffer;

public class PowaUsbHostReaderThread extends Thread {
    private String TAG = PowaUsbHostReaderThread.class.getSimpleName();

    /**
     * Bounds one transfer: commandResponse and readBuffer both hold 255 bytes, so the copy in
     * queueRead always fits the caller's array.
     */
    private static final int MAX_READ = 255;
    UsbInterface usbIf;
    UsbEndpoint epBulkIN;
    UsbDeviceConnection usbConn;
    boolean running;
    PowaUsbHostSocket parent;
    UsbPacketChecker respFormer;
    PowaDriverConn.ConnectionEvents powaUsbInterface;
    boolean closeCommand;
    byte[] commandResponse = new byte[MAX_READ];
    State currentState;
    Handler clientHandler;
    ByteBuffer readBuffer;
    UsbRequest request;

    public enum State {
        WAITING_RESPONSE,
        ERROR
    }

    ;

    public PowaUsbHostReaderThread(
            UsbDeviceConnection conn,
            UsbInterface usbIntf,
            UsbEndpoint inEndPt,
            Handler handler,
            PowaDriverConn.ConnectionEvents powaUsbInterface,
            PowaUsbHostSocket hostSocket) {
        // Fields are set only when conn, usbIntf, inEndPt and handler are all non-null;
        // powaUsbInterface and hostSocket are stored without a check.
        if (conn != null && usbIntf != null && inEndPt != null && handler != null) {
            clientHandler = handler;
            epBulkIN = inEndPt;
            usbIf = usbIntf;
            usbConn = conn;
            respFormer = new UsbPacketChecker();
            currentState = State.WAITING_RESPONSE;
            this.powaUsbInterface = powaUsbInterface;
            parent = hostSocket;
            request = new UsbRequest();
            readBuffer = ByteBuffer.allocate(MAX_READ);
        }
    }

    @Override
    public void run() {
        super.run();
        running = true;
        while (running) {
            switch (currentState) {
                case WAITING_RESPONSE:
                    // The close flag is checked only between reads, so a close() issued while
                    // requestWait is blocked takes effect only after that read returns.
                    if(closeCommand){
                        running = false;
                        continue;
                    }
                    int respSize = readCommandResponse();
                    // Zero bytes counts as failure just like the -1 from an exception, so a
                    // transfer that completes with nothing in the buffer also ends the thread
                    // through ERROR.
                    if (respSize <= 0) {
                        currentState = State.ERROR;
                    }
                    break;
                case ERROR:
                    Log.v(TAG, "Leaving Reading Thread because an exception was thrown");
                    // The ERROR path returns here, so the release after the loop runs only when
                    // close() ended the loop.
                    releaseUsbResources(PowaUsbHostSocket.STATE_ERROR_READING_FROM_MCU);
                    return;
            }
        }
        releaseUsbResources(PowaUsbHostSocket.STATE_CLOSED_FORM_READ);
    }

    private int readCommandResponse() {
        int resp = queueRead(commandResponse, commandResponse.length);
        if (resp > 0) {
            Log.d(TAG, "Coming " + resp + " bytes from Mcu");
            try {
                // An exception from insert is only logged; whatever respFormer already holds
                // complete is still drained below.
                respFormer.insert(commandResponse, resp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Every available packet is posted before the next read, so none waits behind the next
            // blocking requestWait.
            while (!respFormer.isEmpty()) {
                byte[] readdata = respFormer.pop();
                sendMesgToClientHandler(readdata, PowaUsbHostSocket.STATE_READ);
            }
        }
        return resp;
    }

    /*
     * Deliver a complete packet to the client handler,
     * or mark the parent socket as disconnected when there is none.
     */
    private void sendMesgToClientHandler(byte[] response, int cmd) {
        if (response != null) {
            Message msg = clientHandler.obtainMessage();
            msg.what = cmd;
            msg.obj = response;
            msg.sendToTarget();
        } else {
            parent.setConnected(false);
        }
    }

    private void releaseUsbResources(int cmd) {
        // Releasing the interface and closing the connection also affects PowaUsbHostSender, which
        // was built with the same UsbDeviceConnection.
        usbConn.releaseInterface(usbIf);
        Log.d(TAG, "usbInterface released");
        usbConn.close();
		/*
		 * Mark the parent socket as disconnected only
		 * after the interface and connection are released.
		 */
        sendMesgToClientHandler(null, cmd);
        // Nulling these leaves this object unusable; PowaUsbHostSocket.start builds a new reader
        // for each connection.
        clientHandler = null;
        epBulkIN = null;
        usbConn = null;
        respFormer = null;
    }

    private void delay(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public int queueRead(byte data[], int length) {
        int insertedBytes = -1;
        final UsbDeviceConnection connection = usbConn;
        final UsbEndpoint endpoint = epBulkIN;
        try {
            // The same UsbRequest object is reinitialised for every read and closed afterwards, on
            // success and on failure alike.
            request.initialize(connection, endpoint);
            request.queue(readBuffer, readBuffer.capacity());

            //
            // Enqueue usb read request, and wait until the controller returns it
            //
            Log.d(TAG, "Enqueueing usb read request");
            // requestWait returns whichever request on this connection completes next, which may
            // be the sender's write request; those are skipped until the IN endpoint's request
            // comes back.
            UsbRequest retRequest = connection.requestWait();
            while (!endpoint.equals(retRequest.getEndpoint())) {
                Log.w(TAG, "URB is not our read URB");
                retRequest = connection.requestWait();
            }

            //
            // If we have received read request, then finally copy data to caller buffer
            //
            byte[] array = readBuffer.array();
            // The byte count is the buffer position after completion; for example, a 12-byte
            // packet leaves position 12, copies bytes 0 to 11 into data and returns 12.
            insertedBytes = readBuffer.position();
            System.arraycopy(array, 0, data, 0, insertedBytes);
            // clear resets the position to 0, so the next read fills the buffer from its start and
            // the position again equals the bytes received.
            readBuffer.clear();
            request.close();
        } catch (Exception e) {
            request.close();
            e.printStackTrace();
            // -1 signals failure, and run treats it like a zero-length read.
            insertedBytes = -1;
        }

        return insertedBytes;
    }

    public void close() {
        // Only sets the flag; the USB release happens later on the reader thread, when run sees
        // it.
        closeCommand = true;
    }
}
