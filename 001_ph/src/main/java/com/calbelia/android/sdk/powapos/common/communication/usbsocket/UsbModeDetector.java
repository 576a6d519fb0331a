/*
 * Decides which USB role to use by scanning for a supported attached device or accessory, then
 * reports the result through ModeDetectorCallback. getMode checks attached devices first, then
 * accessories, and reports DEVICE_NOT_FOUND only when neither matches. The constructor registers a
 * receiver so that a later attach event reruns the matching. A match unregisters that receiver
 * through cancel before calling the listener, and callers may also call cancel to stop waiting.
 */
package com.calbelia.android.sdk.powapos.common.communication.usbsocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Iterator;

public class UsbModeDetector {
		
	    public interface ModeDetectorCallback {
			void onModeDetected(int mode, Bundle data);
		}		
	    
		private Context hostActivity;
		private UsbManager usbManager;
		private ModeDetectorCallback listener;
		PowaUsbReceiver usbEventReceiver;
		private boolean receiverRegistered;
		
		public UsbModeDetector(Context activity, ModeDetectorCallback listener) {
			this.hostActivity = activity;	
			this.listener = listener;

			IntentFilter filter = new IntentFilter();
	        filter.addAction( UsbManager.ACTION_USB_DEVICE_ATTACHED );
	        filter.addAction( UsbManager.ACTION_USB_ACCESSORY_ATTACHED );
	              
	        usbEventReceiver = new PowaUsbReceiver();

	        LocalBroadcastManager localBroadcastManager =
	        		LocalBroadcastManager.getInstance(activity);	        
	        localBroadcastManager.registerReceiver(usbEventReceiver, filter);			
	        receiverRegistered = true;
		}
		public void getMode() {			
			usbManager = (UsbManager)hostActivity.getSystemService(Context.USB_SERVICE);
			if(usbManager == null) {
				listener.onModeDetected(PowaUsbConstants.USB_FEATURE_NOT_AVAILABLE, null);
			} else {			
				//verify if android device support usb device or host roles
				if (filterPowaDevice() == false && filterPowaHost() == false) {
					listener.onModeDetected(PowaUsbConstants.DEVICE_NOT_FOUND, null);
				}
			}
		}
		/**
		 * Returns true after reporting HOST_MODE for the first attached device that equals a
		 * deviceSupported row on vendor ID, first listed product ID, and device class, subclass
		 * and protocol, and whose interface 0 is vendor-specific (class, subclass and protocol all
		 * 255). The Bundle carries that device's IDs for PowaUsbHostSocket. Otherwise it returns
		 * false.
		 */
		private boolean filterPowaDevice() {
			boolean deviceFound = false;
			
			HashMap< String,UsbDevice > deviceMap =	usbManager.getDeviceList();
			
			// deviceMap not empty
			if(!deviceMap.isEmpty()) {							
				Iterator<UsbDevice> devIter = deviceMap.values().iterator();
				while (devIter.hasNext()) {
					UsbDevice comingDevice = devIter.next();
					Iterator <PowaUsbConstants.UsbDeviceInfo> devInfoIter = PowaUsbConstants.deviceSupported.iterator();
					while(devInfoIter.hasNext()) {
						PowaUsbConstants.UsbDeviceInfo devInfo = devInfoIter.next();
						// verifying Vid Pid and Device descriptors myabe reduntant with receiver checks
						if ((comingDevice.getVendorId() == devInfo.Vid)
								&& (comingDevice.getProductId() == devInfo.Pids[0])
								&& (comingDevice.getDeviceClass() == devInfo.Class)
								&& (comingDevice.getDeviceSubclass() == devInfo.Subclass)
								&& (comingDevice.getDeviceProtocol() == devInfo.Protocol)) {
							// at last verifying interface descriptors
							UsbInterface usbInterface = comingDevice.getInterface(0);
							if (usbInterface.getInterfaceClass() == 255
									&& usbInterface.getInterfaceSubclass() == 255
									&& usbInterface.getInterfaceProtocol() == 255) {
								Bundle data = new Bundle();							
								data.putInt("Vid", comingDevice.getVendorId());
								data.putInt("Pid", comingDevice.getProductId());
								data.putInt("Class", comingDevice.getDeviceClass());
								data.putInt("Subclass", comingDevice.getDeviceSubclass());
								data.putInt("Protocol", comingDevice.getDeviceProtocol());
								// Unregistering before the callback means that no later attach
								// broadcast reruns the matching once the listener has been told.
								cancel();
								listener.onModeDetected( PowaUsbConstants.HOST_MODE, data );
								return true;
							}
						}
					}
				}
			}			
			return deviceFound;
		}
		/**
		 * Returns true after reporting DEVICE_MODE for the first non-null accessory whose
		 * manufacturer string equals a hostSupported entry; a null accessory list gives false. The
		 * Bundle holds the table's manufacturer and model, not values read from the accessory.
		 */
		private boolean filterPowaHost() {
			boolean hostFound = false;
			
			UsbAccessory[] accessoryList = usbManager.getAccessoryList();
					
			if(accessoryList != null) {							
				for (int i = 0; i < accessoryList.length; i++) {
					UsbAccessory comingAccessory = accessoryList[i];
					if (comingAccessory != null) {						
						Iterator<PowaUsbConstants.UsbHostInfo> hostIter = PowaUsbConstants.hostSupported.iterator();
						while(hostIter.hasNext()) {
							PowaUsbConstants.UsbHostInfo hostInfo = hostIter.next();
							if (comingAccessory.getManufacturer().equals(hostInfo.Manufacturer) ) {
								Bundle data = new Bundle();							
								data.putString("Manufacturer", hostInfo.Manufacturer);
								data.putString("Model", hostInfo.Model);
								cancel();
								listener.onModeDetected(PowaUsbConstants.DEVICE_MODE, data);
								return true;
							}
						}
					}
				}	
			}
			return hostFound;
		}
		/**
		 * The flag ensures the receiver is unregistered at most once, whichever comes first: a
		 * match here or the owning socket's unbind.
		 */
		public void cancel() {
			if (receiverRegistered) {
				LocalBroadcastManager localBroadcastManager =
						LocalBroadcastManager.getInstance(hostActivity);
				localBroadcastManager.unregisterReceiver(usbEventReceiver);
				receiverRegistered = false;
			}
		}
		/**
		 * Attach broadcasts rerun the matching filters and ignore their results, so an attach that
		 * matches nothing produces no callback; detach actions do nothing.
		 */
		public class PowaUsbReceiver extends BroadcastReceiver {
	        @Override
	        public void onReceive( Context context, Intent intent ) {
	        String action = intent.getAction();

	        if ( UsbManager.ACTION_USB_DEVICE_ATTACHED.equals( action ) ) {
	            filterPowaDevice();
	        } else if ( UsbManager.ACTION_USB_DEVICE_DETACHED.equals( action ) ) {
	        } else if(UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action) ) { 
	        	filterPowaHost();
	        } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals( action ) ) {
	        }
	    }
	};
}
