package com.bixolon.printer.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * This class does all the work for setting up and managing an RFCOMM (serial port profile)
 * connection with a Bluetooth printer: a thread that connects and a thread that reads while
 * connected. Messages to the handler: 1 state (arg1 0 none, 1 connecting, 2 connected), 2 bytes
 * read (arg1 count, obj a copy), 3 bytes written (obj), 4 device name, 5 toast.
 */
public final class BluetoothService {
	// Debugging
	private static final String TAG = "BluetoothService";
	private static final boolean D = false;

	// Serial Port Profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** A reply may come in several pieces; bytes that follow within this time join the read. */
	static final long QUIET_MILLIS = 50;

	// Member fields
	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	// 0: none, 1: connecting, 2: connected
	private int mState;

	/**
	 * Constructor. Prepares a new Bluetooth session.
	 * 
	 * @param handler
	 *            A Handler to send messages back to the UI Activity
	 */
	BluetoothService(Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = 0;
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	synchronized int getState() {
		return mState;
	}

	/**
	 * Start the ConnectThread to initiate a connection to a remote device.
	 */
	synchronized void connect(BluetoothDevice device, boolean secure) {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		setState(1);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		mConnectThread = null;

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(4);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(2);
	}

	/**
	 * Stop all threads
	 */
	synchronized void stop() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		setState(0);
	}

	/**
	 * Write to the ConnectedThread; the bytes are dropped unless connected.
	 */
	void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != 2)
				return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void connectionFailed() {
		toast("Unable to connect device");
	}

	private void connectionLost() {
		toast("Device connection was lost");
	}

	/** message 5, then state 0 */
	private void toast(String text) {
		Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		synchronized (this) {
			mConnectThread = null;
			mConnectedThread = null;
			setState(0);
		}
	}

	/**
	 * Reads what the printer sends next: blocks for the first bytes, then takes those that follow
	 * within QUIET_MILLIS of the last ones.
	 * 
	 * @return the count read into buffer, -1 at the end of the stream
	 */
	static int read(InputStream in, byte[] buffer) throws IOException {
		int bytes = in.read(buffer);
		long quietUntil = System.nanoTime() + QUIET_MILLIS * 1000000;

		while (bytes > 0 && bytes < buffer.length) {
			if (in.available() > 0) {
				int n = in.read(buffer, bytes, buffer.length - bytes);
				if (n < 0)
					break;
				bytes += n;
				quietUntil = System.nanoTime() + QUIET_MILLIS * 1000000;
			} else if (System.nanoTime() < quietUntil) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					break;
				}
			} else {
				break;
			}
		}

		return bytes;
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;
		private volatile boolean mmCanceled;

		ConnectThread(BluetoothDevice device, boolean secure) {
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
			setName("ConnectThread");

			// Discovery slows a connection down
			mAdapter.cancelDiscovery();

			try {
				if (mmSocket == null)
					throw new IOException("no socket");
				mmSocket.connect();
			} catch (IOException e) {
				close();
				if (!mmCanceled)
					connectionFailed();
				return;
			}

			synchronized (BluetoothService.this) {
				if (!mmCanceled)
					connected(mmSocket, mmDevice);
			}
		}

		void cancel() {
			mmCanceled = true;
			close();
		}

		private void close() {
			try {
				if (mmSocket != null)
					mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;
		private volatile boolean mmCanceled;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}
		}

		public void run() {
			setName("ConnectedThread");
			byte[] buffer = new byte[1024];

			while (true) {
				try {
					int bytes = read(mmInStream, buffer);
					if (bytes < 0)
						throw new IOException("end of stream");

					mHandler.obtainMessage(2, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
				} catch (IOException e) {
					if (!mmCanceled)
						connectionLost();
					break;
				}
			}
		}

		void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();

				mHandler.obtainMessage(3, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		void cancel() {
			mmCanceled = true;
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}
}
