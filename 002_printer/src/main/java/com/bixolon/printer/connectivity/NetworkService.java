package com.bixolon.printer.connectivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * This class does all the work for setting up and managing a TCP connection with a network
 * printer. It sends the handler the same messages as BluetoothService; the device name is the host.
 */
public final class NetworkService {
	// Debugging
	private static final String TAG = "NetworkService";
	private static final boolean D = false;

	// Member fields
	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	// 0: none, 1: connecting, 2: connected
	private int mState;

	NetworkService(Handler handler) {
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
	 * Start the ConnectThread to open a connection to host:port, giving up after timeout
	 * milliseconds (0: no limit).
	 */
	synchronized void connect(String host, int port, int timeout) {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		mConnectThread = new ConnectThread(host, port, timeout);
		mConnectThread.start();
		setState(1);
	}

	private synchronized void connected(Socket socket, String host) {
		mConnectThread = null;

		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(4);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", host);
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(2);
	}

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

	private class ConnectThread extends Thread {
		private final Socket mmSocket = new Socket();
		private final String mmHost;
		private final int mmPort;
		private final int mmTimeout;
		private volatile boolean mmCanceled;

		ConnectThread(String host, int port, int timeout) {
			mmHost = host;
			mmPort = port;
			mmTimeout = timeout;
		}

		public void run() {
			setName("ConnectThread");

			try {
				mmSocket.connect(new InetSocketAddress(mmHost, mmPort), mmTimeout);
			} catch (IOException | IllegalArgumentException e) {
				close();
				if (!mmCanceled)
					toast("Unable to connect device");
				return;
			}

			synchronized (NetworkService.this) {
				if (!mmCanceled)
					connected(mmSocket, mmHost);
			}
		}

		void cancel() {
			mmCanceled = true;
			close();
		}

		private void close() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final Socket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;
		private volatile boolean mmCanceled;

		ConnectedThread(Socket socket) {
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
					int bytes = BluetoothService.read(mmInStream, buffer);
					if (bytes < 0)
						throw new IOException("end of stream");

					mHandler.obtainMessage(2, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
				} catch (IOException e) {
					if (!mmCanceled)
						toast("Device connection was lost");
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
				Log.e(TAG, "close() of socket failed", e);
			}
		}
	}
}
