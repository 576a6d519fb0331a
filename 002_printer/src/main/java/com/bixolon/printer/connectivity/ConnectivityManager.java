/*
 * Lets a printer app reach a printer over Bluetooth, a TCP host or USB, and discover candidates on
 * each transport. Each connect overload creates or reuses its service and passes it the shared
 * handler. Later writes go to the service of the latest connect. disconnect stops that service and
 * resets the state. The find methods return nothing; they post their result as a handler message:
 * a set or map of devices, or null when nothing matched. A connect must come first; after
 * disconnect, writes are dropped until the next connect.
 */
package com.bixolon.printer.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bixolon.printer.BixolonPrinter;
import com.bixolon.printer.service.PrinterHandler;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Routes open, write and close calls to one of three transports; mConnectivity records which
 * service is active, and only that one is written to.
 */
public final class ConnectivityManager {
	// Debugging
	private static final String TAG = "ConnectivityManager";
	private static final boolean D = false;

	// Member fields
	private Context mContext;
	/**
	 * Shared with every service and scan thread created here; results, toasts and state changes
	 * reach the caller only through it.
	 */
	private Handler mHandler;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothService mBluetoothService = null;
	private NetworkService mNetworkService = null;
	private UsbService mUsbService = null;
	private BroadcastThread mBroadcastThread;
	/**
	 * Host of the current network connection, set only by the network connect and cleared by
	 * disconnect; getMacAddress looks it up in the ARP table.
	 */
	private String mAddress;

	private enum Connectivity {
		CONNECT_NONE, CONNECT_BLUETOOTH, CONNECT_NETWORK, CONNECT_USB
	}

	/**
	 * Starts as CONNECT_NONE and is set by a connect overload when it starts its service, so write
	 * follows that transport even while the connection is still being made.
	 */
	private Connectivity mConnectivity;

	public ConnectivityManager(Context context, PrinterHandler handler) {
		mContext = context;
		mHandler = handler;
		mConnectivity = Connectivity.CONNECT_NONE;
	}

	/**
	 * Start Bluetooth connect service or restart
	 */
	public void connect(String address) {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter == null) {
			// No adapter means the device has no Bluetooth; the caller learns this only through a
			// toast, and mConnectivity keeps its previous value.
			Message msg = mHandler.obtainMessage(BixolonPrinter.MESSAGE_TOAST);
			Bundle bundle = new Bundle();
			bundle.putString("toast", "Bluetooth is not available");
			msg.setData(bundle);
			mHandler.sendMessage(msg);

			return;
		}

		// Connect only when Bluetooth is enabled
		if (mBluetoothAdapter.isEnabled()) {
			// Reached only with Bluetooth enabled; when it is off this method returns without any
			// message. The service is created once and reused by later calls until disconnect
			// discards it.
			if (mBluetoothService == null) {
				mBluetoothService = new BluetoothService(mHandler);
			}

			// Only if the state is none (0), do we know that
			// we haven't started already
			if (mBluetoothService != null && mBluetoothService.getState() == BixolonPrinter.STATE_NONE) {
				// A service that is connecting or connected is left alone, so a second call while
				// it is busy neither changes mConnectivity nor restarts it.
				mConnectivity = Connectivity.CONNECT_BLUETOOTH;

				// API level 8 or lower gets a secure socket (secure = true); every later level
				// gets an insecure one.
				if (Build.VERSION.SDK_INT <= 8)
					connectDevice(address, true);
				else
					connectDevice(address, false);
			}
		}
	}

	/**
	 * Start Wi-Fi connect service or restart
	 */
	public void connect(String host, int port, int timeout) {
		/*
		 * In case it's already in use
		 */
		if (mNetworkService != null) {
			// Any earlier network session is stopped and replaced, so each call starts on a new
			// service even for the same host.
			mNetworkService.stop();
			mNetworkService = null;
		}

		mNetworkService = new NetworkService(mHandler);

		// Only if the state is none (0), do we know that
		// we haven't started already
		if (mNetworkService.getState() == BixolonPrinter.STATE_NONE) {
			mConnectivity = Connectivity.CONNECT_NETWORK;

			mAddress = host;
			mNetworkService.connect(host, port, timeout);
		}
	}

	/**
	 * Start USB connect service or restart
	 */
	public void connect() {
		// android.hardware.usb exists from API level 12; below that the call does nothing and
		// mConnectivity keeps its previous value.
		if (Build.VERSION.SDK_INT >= 12) {
			if (mUsbService == null) {
				mUsbService = new UsbService(mHandler);
			}

			if (mUsbService != null) {
				mConnectivity = Connectivity.CONNECT_USB;

				UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
				// A null device and a null serial make UsbService's ConnectThread scan every
				// attached device and keep the first whose printer interface opens and is claimed.
				mUsbService.connect(usbManager, null, null);
			}
		}
	}
	
	public void connect(UsbDevice device) {
		if (Build.VERSION.SDK_INT >= 12) {
			if (mUsbService == null) {
				mUsbService = new UsbService(mHandler);
			}
			
			if (mUsbService != null) {
				mConnectivity = Connectivity.CONNECT_USB;
				
				UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
				// With a device given, ConnectThread tries only that device and accepts any
				// serial.
				mUsbService.connect(usbManager, device, null);
			}
		}
	}

	/**
	 * Start USB connect service or restart
	 */
	public void connectUsb(String serial) {
		if (Build.VERSION.SDK_INT >= 12) {
			if (mUsbService == null) {
				mUsbService = new UsbService(mHandler);
			}

			if (mUsbService != null) {
				mConnectivity = Connectivity.CONNECT_USB;

				UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
				// With only a serial, ConnectThread scans all devices but keeps a device only if
				// the serial reported by its opened connection equals this string; the others are
				// closed again.
				mUsbService.connect(usbManager, null, serial);
			}
		}
	}

	/**
	 * Stop the active service
	 */
	public void disconnect() {
		// The service named by mConnectivity is stopped, and so is a Bluetooth service that an
		// earlier connect left open (connect(address) skips one that is not idle).
		switch (mConnectivity) {
			case CONNECT_BLUETOOTH:
				if (mBluetoothService != null) {
					mBluetoothService.stop();
					mBluetoothService = null;
				}
				break;
			case CONNECT_NETWORK:
				if (mNetworkService != null) {
					mNetworkService.stop();
					mNetworkService = null;
				}
				break;
			case CONNECT_USB:
				if (mUsbService != null) {
					mUsbService.stop();
					mUsbService = null;
				}
				break;
			default:
				break;
		}
		if (mBluetoothService != null) {
			mBluetoothService.stop();
			mBluetoothService = null;
		}

		// Reset after the services are stopped, so write drops any later bytes and getMacAddress
		// returns null.
		mConnectivity = Connectivity.CONNECT_NONE;
		mAddress = null;
	}

	/**
	 * Find paired printers
	 */
	public void findBluetoothPrinters() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Message msg = mHandler.obtainMessage(BixolonPrinter.MESSAGE_TOAST);
			Bundle bundle = new Bundle();
			bundle.putString("toast", "Bluetooth is not available");
			msg.setData(bundle);
			mHandler.sendMessage(msg);

			return;
		}

		// With Bluetooth off only a toast is sent, so the caller gets no
		// MESSAGE_BLUETOOTH_DEVICE_SET at all.
		if (!mBluetoothAdapter.isEnabled()) {
			Message msg = mHandler.obtainMessage(BixolonPrinter.MESSAGE_TOAST);
			Bundle bundle = new Bundle();
			bundle.putString("toast", "Requested that Bluetooth be enabled");
			msg.setData(bundle);
			mHandler.sendMessage(msg);

			return;
		}

		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		HashSet<BluetoothDevice> pairedPrinters = new HashSet<BluetoothDevice>();

		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				String address = device.getAddress();
				// Case-sensitive prefix test on the address string: an address starting with 00:19
				// is kept, one starting with 00:1A is not.
				if (address.startsWith("00:06") || address.startsWith("00:19") ||address.startsWith("74:F0")) // printer vendor prefixes
					pairedPrinters.add(device);
			}
		}

		// An empty result is sent as null, not as an empty set, so the receiver must check for
		// null.
		if (pairedPrinters.size() > 0)
			mHandler.obtainMessage(BixolonPrinter.MESSAGE_BLUETOOTH_DEVICE_SET, pairedPrinters).sendToTarget();
		else
			mHandler.obtainMessage(BixolonPrinter.MESSAGE_BLUETOOTH_DEVICE_SET, null).sendToTarget();
	}

	/**
	 * Attempt to connect to a device address, optionally secure, or insecure.
	 * 
	 * @param address
	 *            An address of remote device
	 * @param secure
	 *            An socket type secure or insecure
	 */
	private void connectDevice(String address, boolean secure) {
		// A null address means no particular device. connect is called for every bonded device
		// with a listed prefix, in the set's iteration order. If none matches, nothing is called
		// and mConnectivity still reads CONNECT_BLUETOOTH.
		if (address == null) {
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

			if (pairedDevices.size() > 0) {

				for (BluetoothDevice device : pairedDevices) {
					String deviceAddress = device.getAddress();
					if (deviceAddress.startsWith("00:06") || deviceAddress.startsWith("00:19")
							|| deviceAddress.startsWith("74:F0")) // printer vendor prefixes

						// Attempt to connect to the device
						mBluetoothService.connect(device, secure);
				}
			}
		} else {
			// Get the BluetoothDevice object
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address.toUpperCase(Locale.getDefault()));

			// Attempt to connect to the device
			mBluetoothService.connect(device, secure);
		}
	}

	/**
	 * Find USB printers and send devices to handler
	 */
	public void findUsbPrinters() {
		UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

		HashSet<UsbDevice> usbDevices = new HashSet<UsbDevice>();

		HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> iter = usbDeviceList.values().iterator();
		UsbDevice device;

		while (iter.hasNext()) {
			device = iter.next();

			int interfaceCount = device.getInterfaceCount();
			for (int i = 0; i < interfaceCount; i++) {
				UsbInterface usbInterface = device.getInterface(i);

				// Interface class 7, subclass 1 and protocol 2 are the USB printer class, the
				// printer subclass and the bidirectional protocol. A device with several matching
				// interfaces appears once, because it is stored in a set.
				if (usbInterface.getInterfaceClass() == UsbService.PRINTER_INTERFACE_CLASS && // 7
						usbInterface.getInterfaceSubclass() == UsbService.PRINTER_INTERFACE_SUBCLASS && // 1
						usbInterface.getInterfaceProtocol() == UsbService.PRINTER_INTERFACE_PROTOCOL) { // 2
					usbDevices.add(device);
				}
			}
		}

		if (usbDevices.size() > 0) {
			mHandler.obtainMessage(BixolonPrinter.MESSAGE_USB_DEVICE_SET, usbDevices).sendToTarget();
		} else {
			usbDevices = null;
			mHandler.obtainMessage(BixolonPrinter.MESSAGE_USB_DEVICE_SET, null).sendToTarget();
		}
	}

	/**
	 * Find USB printers and send map(serial, device) to handler
	 */
	public void findUsbPrintersBySerial() {
		UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

		LinkedHashMap<String, UsbDevice> usbDeviceMap = new LinkedHashMap<String, UsbDevice>();

		HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> iter = usbDeviceList.values().iterator();
		UsbDevice device;
		UsbDeviceConnection usbDeviceConnection = null;

		while (iter.hasNext()) {
			device = iter.next();

			int interfaceCount = device.getInterfaceCount();
			for (int i = 0; i < interfaceCount; i++) {
				UsbInterface usbInterface = device.getInterface(i);

				if (usbInterface.getInterfaceClass() == UsbService.PRINTER_INTERFACE_CLASS && // 7
						usbInterface.getInterfaceSubclass() == UsbService.PRINTER_INTERFACE_SUBCLASS && // 1
						usbInterface.getInterfaceProtocol() == UsbService.PRINTER_INTERFACE_PROTOCOL) { // 2
					// Reading the serial needs an open connection. A device that openDevice
					// refuses (it returns null, for example without permission) is left out of the
					// map.
					usbDeviceConnection = usbManager.openDevice(device);

					if (usbDeviceConnection != null) {
						String serial = usbDeviceConnection.getSerial();

						// A later device reporting the same serial replaces the value of the
						// earlier entry.
						usbDeviceMap.put(serial, device);

						// Closed at once so the scan does not keep any printer open.
						usbDeviceConnection.close();
						usbDeviceConnection = null;
					}
				}
			}
		}

		// As with the other scans, no match is sent as null.
		if (usbDeviceMap.size() == 0)
			usbDeviceMap = null;

		mHandler.obtainMessage(BixolonPrinter.MESSAGE_USB_SERIAL_SET, usbDeviceMap).sendToTarget();
	}

	/**
	 * Find Wi-Fi printers and send devices to handler
	 */
	public void findNetworkPrinters(int timeout) {
		/*
		 * In case it's already in use
		 */
		if (mBroadcastThread != null) {
			// The old thread is only flagged through mStop and dropped; nothing waits for it to
			// end before the new one starts.
			mBroadcastThread.mStop = true;
			mBroadcastThread = null;
		}

		mBroadcastThread = new BroadcastThread(mHandler, timeout);

		mBroadcastThread.start();
	}

	public String getUsbSerial() {
		// The serial is reported only in the connected state; while connecting, or after a failure
		// or stop, this returns null.
		if (mUsbService != null && mUsbService.getState() == BixolonPrinter.STATE_CONNECTED) {
			return mUsbService.getSerial();
		}

		return null;
	}

	public String getMacAddress() {
		// With no network host recorded (no network connect yet, or after disconnect), this
		// returns null without reading the file.
		if (mAddress == null)
			return mAddress;

		FileReader in = null;
		try {
			in = new FileReader("/proc/net/arp");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		BufferedReader br = new BufferedReader(in);
		String line = null;
		try {
			do {
				line = br.readLine();
				if (line != null && line.startsWith(mAddress + " ")) {
					String[] arps = line.split("[ ]+");
					return arps[3];
				}

			} while (line != null);

			br.close();
			in.close();

			return null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Write to the active connection
	 * 
	 * @param out
	 *            The bytes to write
	 */
	public void write(byte[] out) {
		// A null buffer is ignored; an empty one is still passed on to the service.
		if (out == null)
			return;

		// With CONNECT_NONE the bytes are dropped without any message.
		switch (mConnectivity) {
			case CONNECT_BLUETOOTH:
				mBluetoothService.write(out);
				break;
			case CONNECT_NETWORK:
				mNetworkService.write(out);
				break;
			case CONNECT_USB:
				mUsbService.write(out);
				break;
			default:
				break;
		}
	}
}
