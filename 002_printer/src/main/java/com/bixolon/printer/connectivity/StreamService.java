package com.bixolon.printer.connectivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bixolon.printer.BixolonPrinter;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * What BluetoothService and NetworkService share: a thread that connects, a thread that reads
 * while connected, and the messages to the handler: 1 state (arg1 0 none, 1 connecting,
 * 2 connected), 2 bytes read (arg1 count, obj a copy), 3 bytes written (obj), 4 device name,
 * 5 toast.
 */
abstract class StreamService {
	private static final String TAG = "StreamService";

	/** A reply may come in several pieces; bytes that follow within this time join the read. */
	static final long QUIET_MILLIS = 50;

	// Member fields
	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	// 0: none, 1: connecting, 2: connected
	private int mState;

	StreamService(Handler handler) {
		mState = BixolonPrinter.STATE_NONE;
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(BixolonPrinter.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	synchronized int getState() {
		return mState;
	}

	/**
	 * Start the ConnectThread, after stopping what runs.
	 */
	synchronized void connect(ConnectThread thread) {
		cancelThreads();
		mConnectThread = thread;
		mConnectThread.start();
		setState(BixolonPrinter.STATE_CONNECTING);
	}

	private synchronized void connected(ConnectThread thread, Closeable socket, InputStream in, OutputStream out,
			String deviceName) {
		if (thread.mmCanceled)
			return;
		mConnectThread = null;

		mConnectedThread = new ConnectedThread(socket, in, out);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(BixolonPrinter.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", deviceName);
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(BixolonPrinter.STATE_CONNECTED);
	}

	/**
	 * Stop all threads
	 */
	synchronized void stop() {
		cancelThreads();
		setState(BixolonPrinter.STATE_NONE);
	}

	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * Write to the ConnectedThread; the bytes are dropped unless connected.
	 */
	void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != BixolonPrinter.STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	/** message 5, then state 0 */
	private void toast(String text) {
		Message msg = mHandler.obtainMessage(BixolonPrinter.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString("toast", text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		synchronized (this) {
			mConnectThread = null;
			mConnectedThread = null;
			setState(BixolonPrinter.STATE_NONE);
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

	/** Opens the link in run(), then hands it on with opened or reports failed. */
	abstract class ConnectThread extends Thread {
		private volatile boolean mmCanceled;

		ConnectThread() {
			setName("ConnectThread");
		}

		void opened(Closeable socket, InputStream in, OutputStream out, String deviceName) {
			connected(this, socket, in, out, deviceName);
		}

		void failed(Closeable socket) {
			close(socket);
			if (!mmCanceled)
				toast("Unable to connect device");
		}

		abstract Closeable socket();

		void cancel() {
			mmCanceled = true;
			close(socket());
		}
	}

	private static void close(Closeable socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close() of socket failed", e);
		}
	}

	private class ConnectedThread extends Thread {
		private final Closeable mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private volatile boolean mmCanceled;

		ConnectedThread(Closeable socket, InputStream in, OutputStream out) {
			mmSocket = socket;
			mmInStream = in;
			mmOutStream = out;
		}

		public void run() {
			setName("ConnectedThread");
			byte[] buffer = new byte[1024];

			while (true) {
				try {
					int bytes = read(mmInStream, buffer);
					if (bytes < 0)
						throw new IOException("end of stream");

					mHandler.obtainMessage(BixolonPrinter.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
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

				mHandler.obtainMessage(BixolonPrinter.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		void cancel() {
			mmCanceled = true;
			close(mmSocket);
		}
	}
}
