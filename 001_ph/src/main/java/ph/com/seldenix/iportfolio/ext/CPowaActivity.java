/*
 * Screen that exists only to get USB permission for a device whose vendor id is 1240, 1155 or
 * 10944, and then close. onCreate builds an action name from the package name, and usbConnection
 * registers receivers for attach, detach and that action before it scans the devices. A device
 * that already has permission reports USB_PERMISSION_GRANTED "1" at once. Otherwise the system's
 * reply reaches mUsbReceiver, which reports "1" or "0". If no device matches, or a device is
 * detached, a POWAPOS_STATE value is sent instead, and endActivity ends each of these paths.
 * Events go out through the static extContext, which onDestroy clears.
 */
package ph.com.seldenix.iportfolio.ext;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;

public class CPowaActivity extends Activity {
	/**
	 * Shared with whatever starts this screen. Each dispatch checks it for null, so while it is
	 * null every event is dropped.
	 */
	public static CNativeExtensionContext extContext = null;
	private String ACTION_USB_PERMISSION = "air.com.alliancewebpos.ipmo.USB_PERMISSION";
	private PendingIntent mPermissionIntent;
	@SuppressLint("InlinedApi")
	BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
				UsbDevice device = intent.getParcelableExtra("device");
				if (device != null)
					Toast.makeText(CPowaActivity.this, "USB Detached", Toast.LENGTH_SHORT).show();
				if (extContext != null) {
					extContext.dispatchStatusEventAsync("POWAPOS_STATE","usb_detached");
				}
				endActivity();
			}
		}
	};
	BroadcastReceiver mUsbAttachReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
				// A newly attached device is scanned the same way as at start, so this may report,
				// request permission or finish the screen.
				showDevices();
			}
		}
	};

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String mPackageName = getApplicationContext().getPackageName();
		// Must run before usbConnection, because the PendingIntent and mUsbReceiver's filter both
		// read this field and match only while they hold the same value.
		ACTION_USB_PERMISSION = mPackageName + ".USB_PERMISSION";

		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set before usbConnection because showDevices, which is called from there, reads it.
		mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		usbConnection();
	}

	@SuppressLint("InlinedApi")
	protected void usbConnection() {
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		registerReceiver(mUsbAttachReceiver, filter);
		filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(mUsbDetachReceiver, filter);

		// The permission reply is broadcast with this action. Its receiver is registered before
		// showDevices can make any request.
		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
		filter = new IntentFilter(ACTION_USB_PERMISSION);
		registerReceiver(mUsbReceiver, filter);
		showDevices();
	}

	public boolean isConnected() {
		Intent intent = registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
		// Calling registerReceiver with a null receiver returns the latest sticky USB_STATE intent
		// without subscribing, and its connected extra is the result.
		return intent.getExtras().getBoolean("connected");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		extContext = null;
		// Unregisters the same three receivers that usbConnection registered.
		unregisterReceiver(mUsbDetachReceiver);
		unregisterReceiver(mUsbAttachReceiver);
		unregisterReceiver(mUsbReceiver);
	}

	private UsbManager mUsbManager;

	private void showDevices() {
		HashMap deviceList = mUsbManager.getDeviceList();
		Iterator deviceIterator = deviceList.values().iterator();
		boolean hasPowa  = false;
		while (deviceIterator.hasNext()) {
			UsbDevice device = (UsbDevice) deviceIterator.next();
			int mVendorID = device.getVendorId();
			// Each matching device without permission gets its own request. The first one that
			// already has permission reports and stops the scan, since the screen is then
			// finishing.
			if (mVendorID == 1240 || mVendorID == 1155 || mVendorID == 10944) {
				hasPowa  = true;
				if (this.mUsbManager.hasPermission(device)) {
					if (extContext != null) {
						extContext.dispatchStatusEventAsync("USB_PERMISSION_GRANTED","1");
					}
					endActivity();
					break;
				}
				mUsbManager.requestPermission(device, mPermissionIntent);
			}
		}
		// An empty device list, or one with no matching vendor, reports device_not_found and
		// finishes. A screen relaunched after onDestroy cleared extContext reports nothing.
		if(!hasPowa){
			if (extContext != null) {
				extContext.dispatchStatusEventAsync("POWAPOS_STATE","device_not_found");
			}
			endActivity();
		}
	}
	@SuppressLint("InlinedApi")
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A grant without a device extra neither reports nor finishes. A denial reports "0"
			// whatever the device.
			if(ACTION_USB_PERMISSION.equals(action)){
				synchronized(this){
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)){
						if (device != null){
							if(extContext == null) {
								endActivity();
							} else {
								extContext.dispatchStatusEventAsync("USB_PERMISSION_GRANTED","1");
								endActivity();
							}
						}
					}else{
						if(extContext == null) {
							endActivity();
						} else {
							extContext.dispatchStatusEventAsync("USB_PERMISSION_GRANTED","0");
							endActivity();
						}

					}
				}
			}
		}};

		@Override
		protected void onResume() {
			super.onResume();
		}

		/**
		 * Every path above exits through here. Subclasses can override it to change how the screen
		 * closes.
		 */
		protected void endActivity() {
			finish();
		}

}
