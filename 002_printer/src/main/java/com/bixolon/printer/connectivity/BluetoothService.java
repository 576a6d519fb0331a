package com.bixolon.printer.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

/**
 * This class does all the work for setting up and managing an RFCOMM (serial port profile)
 * connection with a Bluetooth printer; StreamService reads while connected and sends the handler
 * its messages.
 */
public final class BluetoothService extends StreamService {
	// Debugging
	private static final String TAG = "BluetoothService";

	// Serial Port Profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Member fields
	private final BluetoothAdapter mAdapter;

	/**
	 * Constructor. Prepares a new Bluetooth session.
	 * 
	 * @param handler
	 *            A Handler to send messages back to the UI Activity
	 */
	BluetoothService(Handler handler) {
		super(handler);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Start the ConnectThread to initiate a connection to a remote device.
	 */
	void connect(BluetoothDevice device, boolean secure) {
		connect(new BluetoothConnectThread(device, secure));
	}

	private class BluetoothConnectThread extends ConnectThread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		BluetoothConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			BluetoothSocket tmp = null;

			try {
				if (secure) {
					tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
				} else {
					tmp = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				}
			} catch (IOException e) {
				Log.e(TAG, "create() failed", e);
			}
			mmSocket = tmp;
		}

		public void run() {
			// Discovery slows a connection down
			mAdapter.cancelDiscovery();

			try {
				if (mmSocket == null)
					throw new IOException("no socket");
				mmSocket.connect();
				opened(mmSocket, mmSocket.getInputStream(), mmSocket.getOutputStream(), mmDevice.getName());
			} catch (IOException e) {
				failed(mmSocket);
			}
		}

		Closeable socket() {
			return mmSocket;
		}
	}
}
