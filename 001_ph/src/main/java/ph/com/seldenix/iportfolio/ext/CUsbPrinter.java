/*
 * Sends the print data, a newline and kickDrawerCommand as raw bytes to the first attached USB
 * device whose vendor id is in a fixed set. The work is asynchronous. run, on CPrinterManager's
 * thread, needs setContext and setPrintData first and calls printViaDirectUSB, which finds the
 * device, registers mUsbReceiver and asks for permission. The system's reply reaches mUsbReceiver,
 * which unregisters itself and, on a grant, calls sendCommandToPrinter. That method opens the
 * device and writes from yet another thread. The command field carries the text across this
 * hand-off, and connect, print, disconnect and setPath do nothing.
 */
package ph.com.seldenix.iportfolio.ext;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * CUsbPrinter class
 * for sending raw data directly to usb printer from a mobile device
 */
public class CUsbPrinter implements CPrinter {
	private String command;
	private String data;
	private Context fContext;
	/**
	 * The PendingIntent and the receiver's filter both use this fixed action, so the reply reaches
	 * mUsbReceiver.
	 */
	private final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	public CUsbPrinter() {

	}

	/**
	 * 
	 * @param ctx
	 * @param dataToPrint
	 */
	public void printViaDirectUSB(Context ctx, String dataToPrint) {
		fContext = ctx;
		// Kept in a field because the permission reply arrives later, in mUsbReceiver, which reads
		// it back.
		command = dataToPrint;

		UsbDevice fUsbDevice = getDevice();

		UsbManager usbManager = (UsbManager) fContext
				.getSystemService(Context.USB_SERVICE);

		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

		// Registered before the request so that a receiver is listening when the reply arrives.
		fContext.registerReceiver(mUsbReceiver, filter);

		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(fContext,
				0, new Intent(ACTION_USB_PERMISSION), 0);

		if (fUsbDevice != null) {
			usbManager.requestPermission(fUsbDevice, mPermissionIntent);
			Toast.makeText(fContext, "printer found", Toast.LENGTH_SHORT).show();
		} else {
			// no request, so no reply for the receiver
			fContext.unregisterReceiver(mUsbReceiver);
			Toast.makeText(fContext, "printer not found", Toast.LENGTH_SHORT)
					.show();
			Log.e("Exception", "Printer not found");
		}

	}

	private UsbDevice getDevice() {

		try {
			// Several names share a value, so the check below matches eight distinct vendor ids.
			int HP = 1008;
			int NEC = 1008;
			int brother = 1273;
			int canon = 1193;
			int epson = 1208;
			int IBM = 1085;
			int Kodak = 1085;
			int lexmark = 1085;
			int konica = 1947;
			int kyocera = 1154;
			int samsung = 1256;

			UsbManager usbManager = (UsbManager) fContext
					.getSystemService(Context.USB_SERVICE);

			// Returns the first match in the map's iteration order, which is unspecified, so if
			// two devices match, either may be chosen.
			HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = devices.values().iterator();

			while (deviceIterator.hasNext()) {
				UsbDevice usbDevice = deviceIterator.next();
				int vendorId = usbDevice.getVendorId();

				if (vendorId == HP || vendorId == NEC || vendorId == brother
						|| vendorId == canon || vendorId == epson
						|| vendorId == IBM || vendorId == Kodak
						|| vendorId == lexmark || vendorId == konica
						|| vendorId == kyocera || vendorId == samsung) {

					return usbDevice;
				}
			}
		} catch (Exception e) {
		}
		// Also reached when the lookup throws, so an error looks the same as no printer found.
		return null;
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (ACTION_USB_PERMISSION.equals(action)) {
					// the one reply to the request printViaDirectUSB made
					fContext.unregisterReceiver(this);
					synchronized (this) {
						UsbDevice printerDevice = intent
								.getParcelableExtra(UsbManager.EXTRA_DEVICE);

						if (intent.getBooleanExtra(
								UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
							if (printerDevice != null) {
								Log.i("Info", "Device permission granted");
								Toast.makeText(fContext,
										"Device permission granted",
										Toast.LENGTH_SHORT).show();

								// Prints the text stored by the most recent printViaDirectUSB
								// call.
								CUsbPrinter.this.sendCommandToPrinter(printerDevice,
										fContext, CUsbPrinter.this.command);
							}
						} else {
							Log.d("Debug",
									"permission denied for device "
											+ printerDevice);
							Toast.makeText(fContext,
									"permission denied for device",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			} catch (Exception e) {
				// Failures are only logged and toasted here, and none of them reaches
				// PRINTER_ERROR.
				Log.e("Exception",
						"Exception in onRecieve " + e.getMessage());
				e.printStackTrace();
				Toast.makeText(fContext, "exception", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void sendCommandToPrinter(final UsbDevice device,
			Context context, final String command) {

		UsbManager usbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);

		// Opened on the calling thread and captured as final for the worker thread, which closes
		// it when done.
		final UsbDeviceConnection deviceConnection = usbManager
				.openDevice(device);

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				UsbInterface usbInterface = device.getInterface(0);
				char[] kickDrawerCommand = { 27, 112, 0, '<', 'x' };
				// For command "AB" this is 2 + 1 + 5 = 8 chars, all ASCII, so 8 bytes under
				// Android's UTF-8 default, and the buffer below has exactly that size.
				String Ptxt = command + "\n" + new String(kickDrawerCommand);
				byte[] bytes = Ptxt.getBytes();
				ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
				buffer.put(bytes);

				UsbRequest req = new UsbRequest();
				UsbEndpoint usbEndpoint = usbInterface.getEndpoint(0);
				// The request is bound to endpoint 0 of interface 0 on the opened connection.
				req.initialize(deviceConnection, usbEndpoint);

				req.queue(buffer, bytes.length);

				// requestWait blocks until a queued request completes. The buffer is cleared only
				// if that request is this one, and the connection is closed either way.
				if (deviceConnection.requestWait() == req) {
					buffer.clear();
				}
				deviceConnection.close();
			}
		});

		t.start();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		try {
			if (data == null) {
				throw new CPrinterException("Print data not set", this);
			}
			// setContext must have been called first. A missing context is reported as
			// PRINTER_ERROR, the same as missing data.
			if(fContext == null) {
				throw new CPrinterException("Print data not set", this);
			}
			// The toasts need a Looper on this thread (CPrinterManager's).
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			printViaDirectUSB(fContext, data);
		} catch (CPrinterException e) {
			// Nothing catches on this thread: report the failure rather than end the process.
			CNativeExtensionContext.eventDispatcher("PRINTER_ERROR", e.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void connect() throws CPrinterException {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void print() throws CPrinterException {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void disconnect() throws CPrinterException {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPrintData(String printData) {
		data = printData;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPath(String path) {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPrintData() {
		return data;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPath() {
		return null;
	}

	/**
	 * 
	 * @param context
	 */
	public void setContext(Context context) {
		// Must be set before run, because printViaDirectUSB and the receiver both use this
		// context.
		this.fContext = context;
	}

	public Context getContext(){
		return this.fContext;
	}

	public ArrayList<Integer> getVendorIds(Context context) {

		// Holds one entry per attached device, in the map's iteration order, with duplicates kept.
		// If the lookup throws, the ids gathered so far are returned, which may be none.
		ArrayList<Integer> vendorIds = new ArrayList<Integer>();

		try {

			UsbManager usbManager = (UsbManager) context
					.getSystemService(Context.USB_SERVICE);

			HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = devices.values().iterator();

			while (deviceIterator.hasNext()) {
				UsbDevice usbDevice = deviceIterator.next();
				int vendorId = usbDevice.getVendorId();
				vendorIds.add(vendorId);
			}

		} catch (Exception e) {

		}

		return vendorIds;
	}

}
