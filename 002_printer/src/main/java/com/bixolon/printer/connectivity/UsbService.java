package com.bixolon.printer.connectivity;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bixolon.printer.BixolonPrinter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class does all the work for setting up and managing USB connections with
 * other devices.
 */
public final class UsbService {
	// Debugging
	private static final String TAG = "UsbService";
	private static final boolean D = false;

	// Printer Usb Device Class
	static final int PRINTER_INTERFACE_CLASS = 7;
	static final int PRINTER_INTERFACE_SUBCLASS = 1;
	static final int PRINTER_INTERFACE_PROTOCOL = 2;

	// Member fields
	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	// 0: none, 1: connecting, 2: connected
	private int mState;

	/**
	 * Constructor. Prepares a new USB session.
	 * 
	 * @param handler
	 *            A Handler to send messages back to the UI Activity
	 */
	UsbService(Handler handler) {
		mState = BixolonPrinter.STATE_NONE;
		mHandler = handler;
	}

	/**
	 * Set the current state of the USB connection
	 * 
	 * @param state
	 *            An integer defining the current connection state
	 */
	private synchronized void setState(int state) {
		// Every change is posted as message 1 with the new state in arg1.
		mState = state;

		// Give the new state to the Handler so the UI Activity can update
		mHandler.obtainMessage(BixolonPrinter.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Return the current connection state.
	 */
	synchronized int getState() {
		return mState;
	}

	/**
	 * Return the serial of connected usb device
	 */
	synchronized String getSerial() {
		if (mConnectedThread != null) {
			return mConnectedThread.getSerial();
		}

		return null;
	}

	/**
	 * Start the ConnectThread to initiate a connection to a remote
	 * device.
	 * 
	 * @param manager
	 *            An Android SDK UsbManager
	 * @param device
	 *            The UsbDevice to connect
	 */
	synchronized void connect(UsbManager manager, UsbDevice device, String serial) {
		// Cancel any thread currently running a connection
		if (mConnectThread != null) {
			// Both threads are cancelled before a new attempt, so at most one connect or connected
			// thread exists.
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// Cancel any thread currently running a connection
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// Start the thread to connect with the device
		mConnectThread = new ConnectThread(manager, device, serial);
		mConnectThread.start();

		// The state becomes 1 after the thread is started, so the thread may already be running
		// when the handler sees "connecting".
		setState(BixolonPrinter.STATE_CONNECTING);
	}

	/**
	 * Start the ConnectedThread to begin managing a USB connection
	 * 
	 * @param device
	 *            The UsbDevice that has been connected
	 */
	synchronized void connected(UsbDevice device, UsbDeviceConnection deviceConnection, UsbInterface usbInterface) {
		// Cancel the thread that completed the connection
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// Cancel any thread currently running a connection
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// Start the thread to manage the connection and perform transmissions
		mConnectedThread = new ConnectedThread(deviceConnection, usbInterface);
		mConnectedThread.start();

		// Send the name of the connected device back to the UI Activity
		Message msg = mHandler.obtainMessage(BixolonPrinter.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", device.getDeviceName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(BixolonPrinter.STATE_CONNECTED);
	}

	/**
	 * Stop all threads
	 */
	synchronized void stop() {
		// Cancel the thread that completed the connection
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// Cancel any thread currently running a connection
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		setState(BixolonPrinter.STATE_NONE);
	}

	/**
	 * Write to the ConnectedThread in an unsynchronized manner
	 * 
	 * @param out
	 *            The bytes to write
	 * @see ConnectedThread#write(byte[])
	 */
	void write(byte[] out) {
		// Create temporary object
		ConnectedThread r;

		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			if (mState != BixolonPrinter.STATE_CONNECTED)
				return;
			// Only the reference is taken under the lock. A long bulk transfer then does not block
			// stop or connect.
			r = mConnectedThread;
		}

		// Perform the write unsynchronized
		r.write(out);
	}

	/**
	 * Indicate that the connection attempt failed and notify the UI Activity.
	 */
	private void connectionFailed() {
		// Send a failure message back to the Activity
		Message msg = mHandler.obtainMessage(BixolonPrinter.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString("toast", "Unable to connect device");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Indicate that the connection was lost and notify the UI Activity.
	 */
	private void connectionLost() {
		// Send a failure message back to the Activity
		Message msg = mHandler.obtainMessage(BixolonPrinter.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString("toast", "Device connection was lost");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * This thread runs during a connection attempt with a remote device. It
	 * runs straight through; the connection either succeeds or fails.
	 */
	private class ConnectThread extends Thread {
		UsbManager mmManager;
		UsbDevice mmDevice;
		String mmSerial;
		UsbDeviceConnection mmDeviceConnection;
		UsbInterface mmInterface = null;

		ConnectThread(UsbManager manager, UsbDevice device, String serial) {
			mmManager = manager;
			mmDevice = device;
			mmSerial = serial;
		}

		public void run() {
			setName("ConnectThread");

			if (mmDevice == null) {
				HashMap<String, UsbDevice> usbDeviceList = mmManager.getDeviceList();
				Iterator<UsbDevice> iter = usbDeviceList.values().iterator();
				UsbDevice device;
				while (iter.hasNext()) {
					device = iter.next();

					UsbInterface usbInterface = findUsbInterface(device);

					// Each attempt first closes the connection opened by the previous one. The
					// scan stops at the first device that is claimed.
					if (setUsbInterface(device, usbInterface)) {
						break;
					}
				}
			} else {
				UsbInterface usbInterface = findUsbInterface(mmDevice);
				setUsbInterface(mmDevice, usbInterface);
			}

			// If no connection was established
			if (mmDevice == null || mmDeviceConnection == null || mmInterface == null) {
				connectionFailed();
				synchronized (UsbService.this) {
					// An attempt that connect or stop cancelled leaves the state to them.
					if (mConnectThread == this) {
						mConnectThread = null;
						setState(BixolonPrinter.STATE_NONE);
					}
				}
			} else {
				// Reset the ConnectThread because we're done
				synchronized (UsbService.this) {
					// An attempt that connect or stop cancelled meanwhile closes what it opened.
					if (mConnectThread != this) {
						cancel();
						return;
					}
					// This must be cleared before connected(). Otherwise connected() would cancel
					// this thread and close the connection it is handing over.
					mConnectThread = null;

					// Start the connected thread
					connected(mmDevice, mmDeviceConnection, mmInterface);
				}
			}
		}

		void cancel() {
			// Passing nulls only releases and closes the current connection without opening
			// another.
			setUsbInterface(null, null);
		}

		private UsbInterface findUsbInterface(UsbDevice device) {  
			int interfaceCount = device.getInterfaceCount();  
			for(int i = 0; i < interfaceCount ; i++) {  
				UsbInterface usbInterface = device.getInterface(i);  

				if(usbInterface.getInterfaceClass() == UsbService.PRINTER_INTERFACE_CLASS &&   
						usbInterface.getInterfaceSubclass() == UsbService.PRINTER_INTERFACE_SUBCLASS &&   
						usbInterface.getInterfaceProtocol() == UsbService.PRINTER_INTERFACE_PROTOCOL) {
					return usbInterface;
				}
			}
			
			return null;
		}
		
		private boolean setUsbInterface(UsbDevice device, UsbInterface usbInterface) {
			boolean returnValue = false;
			
			if (mmDeviceConnection != null) {
				if (mmInterface != null) {
					mmDeviceConnection.releaseInterface(mmInterface);
					mmInterface = null;
				}
				mmDeviceConnection.close();

				mmDevice = null;
				mmDeviceConnection = null;
			}

			if (device != null && usbInterface != null) {
				UsbDeviceConnection usbDeviceConnection = mmManager.openDevice(device);

				if (usbDeviceConnection != null &&
						(mmSerial == null || mmSerial.equals(usbDeviceConnection.getSerial()))) {
					// Passing true forces the claim, detaching any kernel driver bound to the
					// interface. On failure, the just-opened connection is closed.
					if (usbDeviceConnection.claimInterface(usbInterface, true)) {
						mmDevice = device;
						mmDeviceConnection = usbDeviceConnection;
						mmInterface = usbInterface;

						returnValue = true;
					} else {
						connectionFailed();
						
						usbDeviceConnection.close();
					}
				} else if (usbDeviceConnection != null) {
					// another device's serial: closed again, and the scan goes on
					usbDeviceConnection.close();
				} else {
					connectionFailed();
				}
			}
			
			return returnValue;
		}
	}

	/**
	 * This thread runs during a connection with a remote device. It handles all
	 * incoming and outgoing transmissions.
	 */
	private class ConnectedThread extends Thread {
		/**
		 * A timeout of 0 lets bulk transfers wait with no time limit.
		 */
		final int TIMEOUT = 0;
		final int MAX_PACKET_SIZE = 16384; // 16K
		UsbDeviceConnection mmDeviceConnection;
		final UsbEndpoint mmEndpointOut;
		final UsbEndpoint mmEndpointIn;
		String mmSerial;
		boolean mStop;

		ConnectedThread(UsbDeviceConnection usbDeviceConnection, UsbInterface usbInterface) {
			mmDeviceConnection = usbDeviceConnection;
			mmSerial = usbDeviceConnection.getSerial();

			UsbEndpoint endpointOut = null;
			UsbEndpoint endpointIn = null;
			for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
				UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
				// If several bulk endpoints share a direction, the last one wins. A missing
				// direction throws, and the connection is not managed.
				if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
						endpointOut = usbEndpoint;
					} else {
						endpointIn = usbEndpoint;
					}
				}
			}

			if (endpointOut == null || endpointIn == null) {
				throw new IllegalArgumentException("not all endpoints found");
			}

			mmEndpointOut = endpointOut;
			mmEndpointIn = endpointIn;
		}

		String getSerial() {
			return mmSerial;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			int bytes;

			while (!mStop) {
				try {
					// Read from the IN endpoint
					bytes = mmDeviceConnection.bulkTransfer(mmEndpointIn, buffer, buffer.length, TIMEOUT);
					
					if (bytes > 0) {
						// Send the obtained bytes to the UI Activity
						mHandler.obtainMessage(BixolonPrinter.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
					} else if (bytes < 0) {
						// The device is gone, unless cancel closed the connection.
						synchronized (UsbService.this) {
							if (!mStop) {
								connectionLost();
								setState(BixolonPrinter.STATE_NONE);
							}
						}
						break;
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					
					Log.e(TAG, "disconnected");
					connectionLost();
					
					break;
				}
			}
		}

		/**
		 * Write to the OUT endpoint.
		 * 
		 * @param buffer
		 *            The bytes to write
		 */
		void write(byte[] buffer) {
			// cancel may null mmDeviceConnection meanwhile; this write keeps the connection it
			// began with, whose transfers then fail.
			UsbDeviceConnection connection = mmDeviceConnection;
			int length = 0;
			int transferedBytes = 0;
			while (connection != null && transferedBytes < buffer.length) {
				// Data is sent in chunks of at most 16384 bytes. For example, 40000 bytes go out
				// as 16384, 16384 and 7232.
				length = (buffer.length - transferedBytes) > MAX_PACKET_SIZE ? MAX_PACKET_SIZE : (buffer.length - transferedBytes);
				byte[] out = Arrays.copyOfRange(buffer, transferedBytes, transferedBytes + length);

				int bytes = connection.bulkTransfer(mmEndpointOut, out, out.length, TIMEOUT);

				// -1 is returned on error, otherwise the number of bytes
				// transferred
				if (bytes < 0) {
					// An error stops the write partway. The remaining bytes are not retried.
					break;
				}

				transferedBytes += bytes;
			}

			// Share the sent message back to the UI Activity, only when all of it was sent
			if (transferedBytes == buffer.length) {
				mHandler.obtainMessage(BixolonPrinter.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			}
		}

		void cancel() {
			// mStop ends the read loop at its next check, and the null connection makes a read
			// attempted after this fail.
			mStop = true;

			mmDeviceConnection.close();
			mmDeviceConnection = null;

			connectionLost();
		}
	}
}
