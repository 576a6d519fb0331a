package com.bixolon.printer.connectivity;

import android.os.Handler;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * This class does all the work for setting up and managing a TCP connection with a network
 * printer. It sends the handler the same messages as BluetoothService; the device name is the host.
 */
public final class NetworkService extends StreamService {

	NetworkService(Handler handler) {
		super(handler);
	}

	/**
	 * Start the ConnectThread to open a connection to host:port, giving up after timeout
	 * milliseconds (0: no limit).
	 */
	void connect(String host, int port, int timeout) {
		connect(new NetworkConnectThread(host, port, timeout));
	}

	private class NetworkConnectThread extends ConnectThread {
		private final Socket mmSocket = new Socket();
		private final String mmHost;
		private final int mmPort;
		private final int mmTimeout;

		NetworkConnectThread(String host, int port, int timeout) {
			mmHost = host;
			mmPort = port;
			mmTimeout = timeout;
		}

		public void run() {
			try {
				mmSocket.connect(new InetSocketAddress(mmHost, mmPort), mmTimeout);
				opened(mmSocket, mmSocket.getInputStream(), mmSocket.getOutputStream(), mmHost);
			} catch (IOException | IllegalArgumentException e) {
				failed(mmSocket);
			}
		}

		Closeable socket() {
			return mmSocket;
		}
	}
}
