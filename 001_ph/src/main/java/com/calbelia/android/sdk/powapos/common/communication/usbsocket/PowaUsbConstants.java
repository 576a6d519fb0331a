/*
 * Shared codes and lookup tables for the USB connection layer. Integer status codes are passed to
 * mode-detection callbacks. UsbModeDetector scans the tables to recognize a supported attached
 * device (host role) or a supported accessory (device role). Static initializers fill the tables
 * once, when the class loads.
 */
package com.calbelia.android.sdk.powapos.common.communication.usbsocket;

import java.util.ArrayList;

public class PowaUsbConstants {
	
	public static final int RESPONSE_TIMEOUT = 3;
	public static final int ERROR_SENDING_COMMAND = 1;
	public static final int MCU_DATA_AVAILABLE = 2;	
	public static final int ERROR_READING_THREAD = 5;	
	public static final int DEVICE_MODE = 7;	
	public static final int HOST_MODE = 6;	
	public static final int DEVICE_NOT_FOUND = 8;	
	public static final int CLOSING_SENDER_THREAD = 0;
	public static final int CLOSING_READER_THREAD = 4;
	
	/**
	 * UsbModeDetector.getMode reports this when the system returns no UsbManager, and the Bundle
	 * passed with it is null.
	 */
	public static final int USB_FEATURE_NOT_AVAILABLE = -1;
	

	/**
	 * One row of the device table; UsbModeDetector compares Class, Subclass and Protocol against
	 * the device descriptor, and compares only Pids[0] against the product ID.
	 */
	static class UsbDeviceInfo {
		public int Vid;
		public int [] Pids;
		public int Class;
		public int Subclass;
		public int Protocol;
			
		public UsbDeviceInfo( int _vid, int [] _pids, int _mainClass, int _subClass, int _protocol ) {
			super();
			Vid = _vid;
			Pids = _pids;
			Class = _mainClass;
			Subclass = _subClass;
			Protocol = _protocol;
		}
	}

	static class UsbHostInfo {
		public String Manufacturer;
		public String Model;
		
		public UsbHostInfo( String _man, String _mod ) {
			Manufacturer = _man;
			Model = _mod;
		}
	}

	public static ArrayList<UsbDeviceInfo> deviceSupported =
	new ArrayList<UsbDeviceInfo>();
	static {
		deviceSupported.add( new UsbDeviceInfo( 0x04D8, new int[] { 0x0204 }, 0x00, 0x00, 0x00 ) );
		deviceSupported.add( new UsbDeviceInfo( 0x2AC0, new int[] { 0x5425 }, 0x00, 0x00, 0x00 ) );
		deviceSupported.add( new UsbDeviceInfo( 0x0483, new int[] { 0x5731 }, 0x00, 0x00, 0x00 ) );
	}

	public static final String ACTION_USB_PERMISSION = "com.calbelia.usb.ACTION_USB_PERMISSION";
	/**
	 * Accessories are matched on Manufacturer alone; Model is only copied into the callback
	 * Bundle.
	 */
	public static ArrayList<UsbHostInfo> hostSupported =
	new ArrayList<UsbHostInfo>();
	static {
		hostSupported.add( new UsbHostInfo( "Powa", "mcu" ) );
	}

}
