/*
 * Connects an AIR native extension to receipt printers, a barcode scanner and a cash drawer, and
 * reports results back as status events. getFunctions maps the names the ActionScript side calls
 * to function objects, which call into this context. print picks a route by mPrinterType: "BIX"
 * prints through BixolonPrinter, with CHandler relaying its messages; "POWAPOS" sends UTF-8 bytes
 * through PowaPOS, whose callback relays scanner, drawer and print results; any other value queues
 * the job and sends it over a CBluetoothDevice serial link. A Bluetooth ACL broadcast receiver
 * tracks the connection and drains the queue on reconnect. Events reach the AIR side only while
 * the static _context is set, and dispose expects registerBroadcast to have been called first.
 */
package ph.com.seldenix.iportfolio.ext;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.bixolon.printer.BixolonPrinter;
import com.calbelia.android.sdk.powapos.PowaPOS;
import com.calbelia.android.sdk.powapos.common.base.PowaEnums;
import com.calbelia.android.sdk.powapos.common.dataobjects.PowaDeviceObject;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaCashDrawer;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallback;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaFirmwareInfo;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ph.com.seldenix.iportfolio.ext.fn.FnClearPrintQueue;
import ph.com.seldenix.iportfolio.ext.fn.FnInitialize;
import ph.com.seldenix.iportfolio.ext.fn.FnInitializePrinter;
import ph.com.seldenix.iportfolio.ext.fn.FnIsBTSupported;
import ph.com.seldenix.iportfolio.ext.fn.FnPowaDrawerStatus;
import ph.com.seldenix.iportfolio.ext.fn.FnPowaOpenCashDrawer;
import ph.com.seldenix.iportfolio.ext.fn.FnPowaSetAutoScan;
import ph.com.seldenix.iportfolio.ext.fn.FnPrint;
import ph.com.seldenix.iportfolio.ext.fn.FnPrintQueueNow;
import ph.com.seldenix.iportfolio.ext.fn.FnRequestUsbPermission;
import ph.com.seldenix.iportfolio.ext.fn.FnScanBarcode;
import ph.com.seldenix.iportfolio.ext.fn.FnSendData;
import ph.com.seldenix.iportfolio.ext.fn.FnSetTerminalPrinterAddress;

/**
 * The Parcelable side writes nothing, and its creator builds a fresh context, so no state survives
 * being parceled.
 */
public class CNativeExtensionContext extends FREContext implements Parcelable {
	
	/**
	 * The leading space separates this tag from the timestamp that each log call puts in front of
	 * it.
	 */
	private static final String TAG 				= " posext:" + CNativeExtensionContext.class.getSimpleName();
	/**
	 * Request code sent with the enable-Bluetooth intent in enableBluetooth.
	 */
	private static final int REQUEST_ENABLE_BT 	= 1;
	
	/**
	 * eventDispatcher drops every event while this is null; dispose clears it.
	 */
	public static CNativeExtensionContext _context = null;
	/**
	 * initializePrinter reads this to build the BixolonPrinter, so it must be set before that
	 * call.
	 */
	public static Context appContext;
	
	public Activity extensionActivity;
	public BluetoothAdapter bluetooth;
	public BixolonPrinter mPrinter;
	/**
	 * mTerminalPrinterAddress is the Bluetooth address used for the BIX connect, for the serial
	 * device and for matching ACL events; mBarcodeAddress must be non-null before connectToScanner
	 * runs.
	 */
	public String mConnectedDeviceName, mTerminalPrinterAddress, mError, mBarcodeAddress, mPrinterError;
	private CHandler mHandler;
	
	/**
	 * Filled by CHandler when BixolonPrinter reports its paired device set.
	 */
	public Set<BluetoothDevice> mPairedDevices = null;
	/**
	 * Created by print on the first serial job and reused after that; stays null for BIX and
	 * POWAPOS.
	 */
	public CBluetoothDevice mbtPrinter;
	/**
	 * "BIX" and "POWAPOS" pick those routes; any other value, including the empty default, takes
	 * the queued serial route.
	 */
	public String mPrinterType = "";
	public Boolean isPrinterFound = false,
						isPrinterBonded = false,
						isBTEnabled = false;
	/**
	 * Set while printFromQueue loops, so the receiver does not start a second drain on reconnect.
	 */
	private Boolean printing = false;
	
	/**
	 * Jobs wait here in order, and the head at index 0 is always the one sent next; printFromQueue
	 * removes an entry only when its send returns 0.
	 */
	public ArrayList<String> printQueue = new ArrayList<String>();
	/**
	 * Written by the broadcast receiver and by CHandler; print and checkPrintQueue read it to
	 * decide whether to send now.
	 */
	public Boolean isConnected = false;
	public Boolean mConnLost = false;
	
	/**
	 * Null until initializePowaPOS or initMCU runs; printToPOWA, openCashDrawer and
	 * checkDrawerStatus test for null before using it.
	 */
	PowaPOS powaPOS;
	
	@Override
	public void dispose() {
		_context = null;
		mPrinter.disconnect();
		// registerBroadcast registered mReceiver on the activity
		extensionActivity.unregisterReceiver(mReceiver);
		_context = null;
		appContext = null;
		extensionActivity = null;
		bluetooth = null;
		mPrinter = null;
		mConnectedDeviceName = null; 
		mTerminalPrinterAddress = null; 
		mError = null;
		mPrinterError = null;
		isConnected = false;
		isPrinterFound = false;
		isPrinterBonded = false;
		isBTEnabled = false;
		printing = false;
	}
	
	@Override
	public Map<String, FREFunction> getFunctions() {
		// The keys are the function names the ActionScript side calls, so renaming a key breaks
		// those calls.
		Map<String, FREFunction> fn = new HashMap<String, FREFunction>();
		
		//--------------------------DEFAULT--------------------------//
		fn.put("initializePrinter", new FnInitializePrinter());
		fn.put("initialize", new FnInitialize()); 
		fn.put("isBTSupported", new FnIsBTSupported());
		fn.put("sendData", new FnSendData());
		fn.put("clearPrintQueue", new FnClearPrintQueue());
		fn.put("printQueueNow", new FnPrintQueueNow());
		fn.put("print", new FnPrint());
		
		//--------------------------BARCODE--------------------------//
		fn.put("setTerminalPrinterAddress", new FnSetTerminalPrinterAddress());
		fn.put("scanBarcode", new FnScanBarcode());
		
		//--------------------------POWA POS--------------------------//
		fn.put("setAutoScan", new FnPowaSetAutoScan());
		fn.put("requestUsbPermission", new FnRequestUsbPermission());
		fn.put("openPowaDrawer", new FnPowaOpenCashDrawer());
		fn.put("checkPowaDrawerStatus", new FnPowaDrawerStatus());
		
		return fn;	 
	}
	
	public void initializePrinter(){
		// CHandler's implicit super() binds it to the calling thread's Looper, so BixolonPrinter
		// messages are handled on that thread; print's BIX route needs this call to have run.
		mHandler =  new CHandler(this);
		mPrinter = new BixolonPrinter(CNativeExtensionContext.appContext, mHandler, null);
	}
	
	public void logError(String error, String details){
		// error must be non-null; an empty string becomes the generic help text.
		if (error.isEmpty()){
			error = "There was a problem processing the request. " +
					"Please make sure bluetooth is enabled and printer is paired with this terminal. " +
					"Wait for at least 30 seconds to re-establish connection." +
					"You may need to reprint the receipt manually.";
		}
		
		// The user-facing text goes to mError and to the "ERROR" event, while details only reaches
		// the log.
		mError = error;
		
		
		// "hh" is a 12-hour clock, so morning and evening times look the same in these logs.
		Log.e(DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date()) + TAG, details);
		eventDispatcher("ERROR", error);
	}
	
	public void logInfo(String msg){
		Log.i(DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date()) + TAG, msg);
	}
	
	public void logPrinterError(String error, String details){
		if (error.isEmpty()){
			error = "There was a problem processing the request. " +
					"Please make sure bluetooth is enabled and printer is paired with this terminal. " +
					"Wait for at least 30 seconds to re-establish connection." +
					"You may need to reprint the receipt manually.";
		}
		
		// checkMessage passes "BIX" with a status text, which gets wrapped: ("BIX", "Printer cover
		// is open.") becomes "There was a problem processing the request. (Printer cover is
		// open.)."
		if(error == "BIX"){
			error = "There was a problem processing the request. (" + details + ").";
		}
		
		// Unlike logError, this logs the user-facing text rather than details and sends
		// "PRINTER_ERROR".
		mPrinterError = error;
		
		
		Log.e(DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date()) + TAG, error);
		eventDispatcher("PRINTER_ERROR", error);
	}
	
	/**
	 * Log only: no event is sent and mError is not set.
	 */
	public void logException(String error){
		
		Log.e(DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date()) + TAG, error);
	}
	
	/**
	 * Static so the static CHandler and the callbacks can use it; the tag becomes the status event
	 * code and data its level.
	 */
	public static void eventDispatcher(String tag, String data){

		if (_context!=null){
			_context.dispatchStatusEventAsync(tag, data);
		}
	}
	
	public void checkMessage(Message msg){
		// arg1 says which query the reply answers and arg2 holds the result; arg2 values not
		// listed here are ignored.
		switch (msg.arg1) {
		// Only STATUS_NORMAL sends "PRINT_SUCCESS"; each other listed status sends "PRINTER_ERROR"
		// through the "BIX" wrapping.
		case BixolonPrinter.PROCESS_GET_STATUS: // printer status
			switch (msg.arg2) {
				case BixolonPrinter.STATUS_NORMAL:
					logInfo("Printer is ok.");
					eventDispatcher("PRINT_SUCCESS", "true");
					break;
				
				case BixolonPrinter.STATUS_ERROR_OCCURRED:
				logPrinterError("BIX", "There is an error in the printer.");
					break;
				
				case BixolonPrinter.STATUS_COVER_OPEN:
					logPrinterError("BIX", "Printer cover is open.");
					break;
				
				case BixolonPrinter.STATUS_PAPER_NOT_PRESENT:
					logPrinterError("BIX", "There is no paper.");
					break;
				
				case BixolonPrinter.STATUS_PAPER_NEAR_END:
					logPrinterError("BIX", "Printer paper is almost out.");
					break;
				
				case BixolonPrinter.STATUS_PRINTING_STOPPED:
					logPrinterError("BIX", "Printing has stopped.");
					break;
				
				case BixolonPrinter.STATUS_PAPER_FED:
					logPrinterError("BIX", "Feed button is depressed and paper is being fed.");
					break;
			}
			break;
			
		// Battery states are only logged and never sent as events.
		case BixolonPrinter.PROCESS_GET_BATTERY_STATUS: // battery status
			switch (msg.arg2) {
			case BixolonPrinter.STATUS_BATTERY_LOW_VOLTAGE:
			case BixolonPrinter.STATUS_BATTERY_FULL:
			case BixolonPrinter.STATUS_BATTERY_HIGH:
			case BixolonPrinter.STATUS_BATTERY_MIDDLE:	
				logInfo("BATTERY_STATUS: " + msg.arg2 + " " + msg.getData());
				break;
			}
			break;
		}
	}
	
	/**
	 * Registered by registerBroadcast for ACL connect and disconnect; it drives reconnection for
	 * the serial route.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			// Only the return sits under the POWAPOS test; for other types, isConnected becomes
			// true only when the connecting device's address equals mTerminalPrinterAddress, so a
			// different device connecting sets it to false.
			if(BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)){
				if (mPrinterType.equals("POWAPOS"))
					return;
					isConnected = device.getAddress().equals(mTerminalPrinterAddress);
					eventDispatcher("IS_CONNECTED", isConnected ? "true":"false");
					
					// BIX jobs are printed directly, not queued, and the printing flag keeps this
					// from re-entering a drain that is already running.
					if (isConnected && !mPrinterType.equals("BIX") && !printing){
						checkPrintQueue();
					}

			}else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)){
				if (mPrinterType.equals("POWAPOS"))
					return;
				// Any device's disconnect clears the flag, whatever its address.
				isConnected = false;

					eventDispatcher("IS_CONNECTED", isConnected ? "true":"false");
				
				// if connectivity lost, initialize and re-open connection manually
				if (mbtPrinter == null) return; // no serial printer: BIX, or before the first print
				try {
					mbtPrinter.initialize(mTerminalPrinterAddress);
					
					mbtPrinter.openBTConnection();
					
				} catch (IOException e) {

					logError("", "CNativeExtensionContext::broadcast > Unable to open bluetooth connection." );
				}
			}
			// POWAPOS returns early, so this log line appears only for the other printer types.
			logInfo("BroadcastReceiver::onReceive IS_CONNECTED: " + isConnected);
				
		} // END onReceive
	};
	
	/**
	 * Starts a drain only when there are jobs and a link; "PRINT_ALERT" goes out after
	 * printFromQueue returns, because that call runs synchronously.
	 */
	public void checkPrintQueue(){
		if(printQueue.size() > 0 && isConnected){
			printFromQueue(0);
			eventDispatcher("PRINT_ALERT", "Print pending");
		}
	}
	
	/**
	 * jobIndex is only logged and echoed in each "PRINT_SUCCESS" event; the loop always sends the
	 * queue head. j counts failures in a row and resets on each success, so with three jobs, one
	 * success and then 101 failures stops the loop with two jobs left and a "PRINTER_ERROR".
	 */
	public void printFromQueue(int jobIndex){
		int j = 0;
		
		logInfo("Initial queue size: " + printQueue.size());
		
		// The || short-circuits, so mbtPrinter is not touched for POWAPOS; for other types it must
		// be non-null here.
		if (mPrinterType.equals("POWAPOS") || mbtPrinter.isDeviceConnected()){
			
			while (printQueue.size() > 0){
				logInfo("Printing...");
				printing = true;
				logInfo("PrintQueue[0],idx:" + jobIndex + " = " + printQueue.get(0));
				
				// Both routes return 0 for success; printToPOWA returns 1 when powaPOS is null.
				int status = (mPrinterType.equals("POWAPOS"))? 
										printToPOWA(printQueue.get(0)) : 
										mbtPrinter.sendData(printQueue.get(0));
				
				logInfo("CNativeExtensionContext::printFromQueue > sendData = " + status + ", size = " + printQueue.size());
				
				if (status == 0){
					printQueue.remove(0);
					eventDispatcher("PRINT_SUCCESS", String.valueOf(jobIndex));
					j = 0;
					
				}
				else{
					j++; // try to print again 
					logInfo("Print Error");
				}
				
				if (j > 100){
					logPrinterError("", "CNativeExtensionContext::printFromQueue > Connection lost.");
					printing = false;
					break;
				}
			}
			logInfo("J = " + j);
			printing = false;
			
		}else{
			// Calls initialize four times (x = 0 to 3), then reports the error; the jobs stay
			// queued for the receiver to drain on reconnect.
			for (int x = 0; x<=3; x++){
				mbtPrinter.initialize(mTerminalPrinterAddress);
			}
			logPrinterError("", "CNativeExtensionContext::printFromQueue > Bluetooth device not found");
			
		}
	}
	
	/**
	 * Pending jobs are dropped, but the printing flag is left as it is.
	 */
	public void clearPrintQueue(){
		printQueue.clear();
	}
	
	/**
	 * Returns 2 for BIX, whose result arrives later by event; for POWAPOS it returns printToPOWA's
	 * status; for the serial route it returns the jobs still queued, where 0 means all were sent.
	 */
	public int print(final String data, int jobIndex){
		int ret = 2;
		if (!mPrinterType.equals("BIX")){
			printQueue.add(data);

Log.e("!!!ANE", "print::" + data);
			// Sends printQueue.get(0) and leaves it queued; the head is this data only if the
			// queue was empty before the add.
			if (mPrinterType.equals("POWAPOS")){
Log.e("!!!ANE", "POWAPOS");
				ret = printToPOWA(printQueue.get(0));
			}
			else {
				
				// A device-not-found result is reported, but openBTConnection is still attempted.
				if (mbtPrinter == null){
					try {
						mbtPrinter = new CBluetoothDevice(mTerminalPrinterAddress);
						if (!mbtPrinter.mDeviceFound){
							logPrinterError("", "CNativeExtensionContext::print > Device not found.");
						}
						mbtPrinter.openBTConnection();
					} catch (Exception e) {
						logError("", "CNativeExtensionContext::print > Bluetooth device not found.");
						e.printStackTrace();
						eventDispatcher("ERROR", "Bluetooth printer is not available.");
					}
				}
				printFromQueue(jobIndex);

				ret = printQueue.size();
			}
		}
		else{

			// If not connected, let's try to connect automatically
			if (!isConnected){
						logInfo("CNativeExtensionContext::print > mTerminalPrinterAddress: " + mTerminalPrinterAddress);
						mPrinter.connect(mTerminalPrinterAddress);
						final int delayMs = 30*1000; // 30 seconds
						// new Handler() binds to the calling thread's Looper, so the delayed check
						// runs on that thread.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!isConnected){
									if (isPrinterFound){
										eventDispatcher("ERROR", "Printer is not connected.");
									}
								}else{
									mPrinter.printText(data, 0, 0, 0, true);
									// The status reply comes back through CHandler's MESSAGE_READ
									// into checkMessage, which turns it into a success or
									// printer-error event.
									mPrinter.getStatus();
								}
							}
						}, delayMs);

			}else{
				// Print data 
				mPrinter.printText(data, 0, 0, 0, true);
				mPrinter.getStatus();
			}

		}
		
		return ret;
	}
	
	/**
	 * Enable Bluetooth
	 */
	public void enableBluetooth(){
        // Only asks the user when the adapter is off; the request code tags the activity result.
        if (!bluetooth.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            extensionActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

		}
	}
	
	/**
	 * Must run before dispose, which unregisters mReceiver from extensionActivity.
	 */
	public void registerBroadcast(){
		logInfo("REGISTER_BROADCAST");
		
		// Register the BroadcastReceiver
	  IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
	  IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	  extensionActivity.registerReceiver(mReceiver, filter1);
	  // One receiver is registered under two filters; a single unregisterReceiver call removes
	  // both.
	  extensionActivity.registerReceiver(mReceiver, filter2);
	}

	
	/**
	 * (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	/**
	 * (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}
	
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public CNativeExtensionContext createFromParcel(Parcel source) {
			return new CNativeExtensionContext();
		}

		@Override
		public Object[] newArray(int size) {
			return null;
		}
	};
	
	
  /**
   * Handler for Bixolon printer messages
   */
	private static class CHandler extends Handler {
		
		/**
		 * A weak reference keeps pending messages from holding the context in memory.
		 */
		WeakReference<CNativeExtensionContext> context;

		public CHandler(CNativeExtensionContext context) {
			this.context = new WeakReference<CNativeExtensionContext>(context);
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			// what selects the kind of message; for state changes, arg1 carries the new state.
			switch (msg.what) {

			case BixolonPrinter.MESSAGE_STATE_CHANGE: // connection state changed
				switch (msg.arg1) {
					case BixolonPrinter.STATE_CONNECTED:
						context.get().isConnected = true;
						CNativeExtensionContext.eventDispatcher("IS_CONNECTED", "true");
						break;
					
					case BixolonPrinter.STATE_CONNECTING:
						context.get().logInfo("Connecting...");
						break;
						
					case BixolonPrinter.STATE_NONE:
						context.get().isConnected = false;
						CNativeExtensionContext.eventDispatcher("IS_CONNECTED", "false");
						break;
				}
				break;

			case BixolonPrinter.MESSAGE_READ: // printer response read
				context.get().checkMessage(msg);
				break;
				
			// A reported device name also counts as connected.
			case BixolonPrinter.MESSAGE_DEVICE_NAME:
				// Save connected device's name.
				context.get().mConnectedDeviceName = msg.getData().getString("device_name");
				context.get().isConnected = true;
				break;
				
			case BixolonPrinter.MESSAGE_BLUETOOTH_DEVICE_SET: // paired device set
				if (msg.obj != null) {
					// Unchecked cast that relies on BixolonPrinter sending a Set of
					// BluetoothDevice.
					Set<BluetoothDevice> obj = (Set<BluetoothDevice>) msg.obj;
					context.get().mPairedDevices = obj;
				}
				break;
			case BixolonPrinter.MESSAGE_PRINT_COMPLETE: // print complete
				context.get().logInfo("Print completed");

				// A BIX job may therefore send "PRINT_SUCCESS" both here and from checkMessage's
				// STATUS_NORMAL case.
				CNativeExtensionContext.eventDispatcher("PRINT_SUCCESS", "true");
				break;
			}
		} // handleMessage
	
	}
	
	
	/**
	 * Order matters: the scanner is set up and selected before the MCU starts, and any exception
	 * sends a generic "ERROR".
	 */
	public void initializePowaPOS(){
		try {
			powaPOS = new PowaPOS(getActivity(), powaPOSCallback);
			powaPOS.initializeScanner();
			connectToScanner();
			powaPOS.initializeMCU();
		}
		catch (Exception e) {
			logError("Unable to connect to POWAPOS. Please check your connection to the device.", e.getMessage());
		}
	}
	
	/**
	 * Replaces any existing PowaPOS with one that sets up only the MCU, without the scanner.
	 */
	public void initMCU(){
		try {
			powaPOS = new PowaPOS(getActivity(), powaPOSCallback);
			powaPOS.initializeMCU();
		} catch (Exception e) {
			logPrinterError("Cannot initialize POWAPOS interface. Please check your connection to the device.", "initMCU: " + e.getMessage());
			
		}
	}

	/**
	 * Takes the last scanner whose MAC matches mBarcodeAddress, ignoring case, or the first
	 * scanner if none matches; with an empty list it does nothing. For example, with [A, B] and
	 * B's address, B is selected and beeps.
	 */
	private void connectToScanner() {
		if(powaPOS != null) {
			List<PowaDeviceObject> deviceList = powaPOS.getScanner().getAvailableScanners();

			if (deviceList.size() > 0){
				if (!mBarcodeAddress.isEmpty()){

					PowaDeviceObject barcodeScanner = deviceList.get(0);

					for (PowaDeviceObject scanner : deviceList) {
						if (mBarcodeAddress.equalsIgnoreCase(scanner.getMacAddress())) {
							barcodeScanner = scanner;
						}
					}
					powaPOS.selectScanner(barcodeScanner);
					powaPOS.getScanner().scannerBeep(PowaPOSEnums.PowaScannerBeep.SHORT_1_BEEP_HIGH);	
				}else{
					logError("POWAPOS barcode scanner mac address is not set. Please make sure to add the value on terminal settings.", "Barcode address is empty");
					
				}
			}
		} 
	}

	/**
	 * Turns PowaPOS device events into "POWAPOS_STATE", "SCAN_SUCCESS", "PRINT_SUCCESS" and
	 * "POWA_DRAWER_STATUS" events.
	 */
	private final PowaPOSCallback powaPOSCallback = new PowaPOSCallback() {
		@Override
		public void onMCUInitialized(PowaPOSEnums.InitializedResult initializedResult) {
				eventDispatcher("POWAPOS_STATE", "mcu_initialized");
		}
		
		@Override
		public void onMCUConnectionStateChanged (PowaEnums.ConnectionState state) { 
			if (state.equals(PowaEnums.ConnectionState.DISCONNECTED)){
				eventDispatcher("POWAPOS_STATE", "mcu_disconnected");
			}
			
		}
		
		@Override
		public void onScannerConnectionStateChanged(PowaEnums.ConnectionState state) {
			if (state.equals(PowaEnums.ConnectionState.CONNECTED)) {
				powaPOS.getScanner().scannerBeep(PowaPOSEnums.PowaScannerBeep.SHORT_2_BEEP_HIGH);
			} else if (state.equals(PowaEnums.ConnectionState.DISCONNECTED)) {
				eventDispatcher("POWAPOS_STATE", "scanner_disconnected");

			}
		}
		
		@Override
		public void onScannerInitialized(PowaPOSEnums.InitializedResult initializedResult) {
			// Auto-scan is switched on once the scanner reports it is initialized.
			setAutoScan(true);
		}

		@Override
		public void onUSBDeviceAttached(PowaPOSEnums.PowaUSBCOMPort connectedDevice) {
			// A receipt is started as soon as a USB device attaches.
			powaPOS.startReceipt();
		}

		@Override
		public void onUSBDeviceDetached(PowaPOSEnums.PowaUSBCOMPort device) {
			eventDispatcher("POWAPOS_STATE", "usb_detached");
		}

		@Override
		public void onPrintJobResult(PowaPOSEnums.PrintJobResult printJobResult) {
			if (printJobResult.equals(PowaPOSEnums.PrintJobResult.SUCCESSFUL)) {
				eventDispatcher("PRINT_SUCCESS", "true");
			} else {
				// Any result other than SUCCESSFUL sends a printer error with empty details.
				logPrinterError("Cannot connect to the POWAPOS printer. Please check your printer status.", "");
			}
		}

		@Override
		public void onScannerRead(String barcode) {
			eventDispatcher("SCAN_SUCCESS", barcode);
		}

		@Override
		public void onScannerRead(byte[] barcode) {
		}

		@Override
		public void onCashDrawerAttached() {
		}

		@Override
		public void onCashDrawerDetached() {
		}

		@Override
		public void onPrinterOutOfPaper() {
			logPrinterError("POWAPOS Printer is out of paper.", "Printer is out of paper.");
		}

		@Override
		public void onUSBReceivedData(PowaPOSEnums.PowaUSBCOMPort port, byte[] value) {
		}

		@Override
		public void onAlert(String title, String message) {
		}

		@Override
		public void onMCUSystemConfiguration(Map<String, String> configuration) {
		}

		@Override
		public void onMCUFirmwareHistoryResult(PowaPOSEnums.PowaFirmwareHistoryResult powaFirmwareHistoryResult, ArrayList<PowaFirmwareInfo> updateHistory) {
			// Firmware queries are only logged.
			if (powaFirmwareHistoryResult.equals(PowaPOSEnums.PowaFirmwareHistoryResult.SUCCESSFUL)) {
				Log.i(TAG, "POWAPOS: Available firmwares number: " + String.valueOf(updateHistory.size()));
			}
		}

		@Override
		public void onMCUAvailableFirmwareResult(PowaPOSEnums.PowaFirmwareAvailableResult powaFirmwareAvailableResult, PowaFirmwareInfo availableFirmware) {
			if (powaFirmwareAvailableResult.equals(PowaPOSEnums.PowaFirmwareAvailableResult.AVAILABLE)) {
				Log.i(TAG, "POWAPOS: New firmware version available");
			}
		}

		@Override
		public void onMCUFirmwareDownloaded(PowaPOSEnums.PowaFirmwareDownloadResult powaFirmwareDownloadResult, PowaFirmwareInfo firmwareInfo, byte[] firmware) {
			if (powaFirmwareDownloadResult.equals(PowaPOSEnums.PowaFirmwareDownloadResult.SUCCESSFUL)) {
				// A downloaded firmware image is applied right away.
				powaPOS.getMCU().updateMCUFirmware(firmware);
			}
		}

		@Override
		public void onMCUFirmwareUpdateStarted() {
		}

		@Override
		public void onMCUFirmwareUpdateProgress(int updateProgress) {
		}

		@Override
		public void onMCUFirmwareUpdateFinished() {
		}

		@Override
		public void onMCUBootloaderUpdateStarted() {
		}

		@Override
		public void onMCUBootloaderUpdateProgress(int updateProgress) {
		}

		@Override
		public void onMCUBootloaderUpdateFinished() {
		}

		@Override
		public void onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError updateError) {
		}

		@Override
		public void onCashDrawerStatus(PowaPOSEnums.CashDrawerStatus cashDrawerStatus) {
			// OPEN maps to "1" and CLOSED to "0"; any other status sends an empty string.
			String mStatus = "";
			if (cashDrawerStatus.equals(PowaPOSEnums.CashDrawerStatus.OPEN)){
				mStatus = "1";
			}
			else if (cashDrawerStatus.equals(PowaPOSEnums.CashDrawerStatus.CLOSED)){
				mStatus = "0";
			}

			logInfo("STATUS = " + mStatus + ", " + cashDrawerStatus.toString());
			eventDispatcher("POWA_DRAWER_STATUS", mStatus);
		}

		@Override
		public void onRotationSensorStatus(PowaPOSEnums.RotationSensorStatus rotationSensorStatus) {
		}

	}; // EO PowaPOSCallback

	
	/**
	 * Returns 0 once the bytes go to printData; the real print outcome arrives later in
	 * onPrintJobResult.
	 */
	public int printToPOWA(String text){
		int ret = 0;
		if (powaPOS == null) {
			logPrinterError("Unable to connect to POWAPOS. Please check your USB connection.", "");
			ret = 1;
			return ret;
		}

		byte[] data = text.getBytes(Charset.forName("UTF-8"));
		powaPOS.printData(data); 
		
		return ret;
	}

	/**
	 * Needs powaPOS to be set by initializePowaPOS or initMCU first.
	 */
	public void setAutoScan(boolean isScan){
		powaPOS.getScanner().setScannerAutoScan(isScan);
	}
	
	public void openCashDrawer(){
		if (powaPOS == null) {
			logPrinterError("Unable to connect to POWAPOS. Please check your USB connection.", "");
			return;
		}

		PowaCashDrawer mDrawer = powaPOS.getCashDrawer();
		// If there is no drawer, the call does nothing and reports nothing.
		if (mDrawer != null){
			mDrawer.openCashDrawer();	
		}
	}
	
	public void checkDrawerStatus(){
		if (powaPOS == null) {
			logPrinterError("Unable to connect to POWAPOS. Please check your USB connection.", "");
			return;
		}

		logInfo("Checking powa cash drawer status");
		// The answer arrives later through onCashDrawerStatus as a "POWA_DRAWER_STATUS" event.
		powaPOS.requestCashDrawerStatus();
	}
	
	
} // END CLASS
