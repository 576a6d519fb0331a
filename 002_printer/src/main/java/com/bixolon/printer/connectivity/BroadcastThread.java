package com.bixolon.printer.connectivity;

import android.os.Handler;
import android.util.Log;

import com.bixolon.printer.BixolonPrinter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finds network printers: sends a query datagram to UDP port 9100 on the broadcast address of every
 * network this device is on (and on the loopback address, for a printer served on this device),
 * then collects the addresses of those that answer until the timeout. Message 12 carries the
 * addresses found (a HashSet of host address strings), or null when none answered.
 */
public final class BroadcastThread extends Thread {
	private static final String TAG = "BroadcastThread";

	static final int DISCOVERY_PORT = 9100;
	static final byte[] QUERY = "PRINTER?".getBytes();

	private final Handler mHandler;
	private final int mTimeout;
	/** set to end the search early; nothing is reported then */
	volatile boolean mStop;

	/**
	 * @param timeout how long to wait for answers, in milliseconds
	 */
	BroadcastThread(Handler handler, int timeout) {
		mHandler = handler;
		mTimeout = timeout;
	}

	@Override
	public void run() {
		setName(TAG);
		HashSet<String> printers = new HashSet<String>();
		DatagramSocket socket = null;

		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			socket.setSoTimeout(100);

			for (InetAddress target : getTargets()) {
				try {
					socket.send(new DatagramPacket(QUERY, QUERY.length, target, DISCOVERY_PORT));
				} catch (IOException e) {
					Log.w(TAG, "no query to " + target, e);
				}
			}

			byte[] buffer = new byte[256];
			long end = System.currentTimeMillis() + mTimeout;
			while (!mStop && System.currentTimeMillis() < end) {
				DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(answer);
					printers.add(answer.getAddress().getHostAddress());
				} catch (SocketTimeoutException e) {
					// go on waiting until the end
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "search failed", e);
		} finally {
			if (socket != null)
				socket.close();
		}

		if (!mStop) {
			mHandler.obtainMessage(BixolonPrinter.MESSAGE_NETWORK_DEVICE_SET, printers.size() > 0 ? printers : null).sendToTarget();
		}
	}

	private static Set<InetAddress> getTargets() throws IOException {
		Set<InetAddress> targets = new LinkedHashSet<InetAddress>();

		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!nif.isUp())
				continue;

			for (InterfaceAddress address : nif.getInterfaceAddresses()) {
				if (!(address.getAddress() instanceof Inet4Address))
					continue;

				if (address.getBroadcast() != null)
					targets.add(address.getBroadcast());
				else if (nif.isLoopback())
					targets.add(address.getAddress());
			}
		}

		return targets;
	}
}
