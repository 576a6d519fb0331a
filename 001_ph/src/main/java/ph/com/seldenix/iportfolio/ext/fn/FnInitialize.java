/*
 * Prepares Bluetooth printing in one call. It stores the context and the application context in
 * static fields of CNativeExtensionContext and caches the default adapter and the activity on the
 * context. It then registers the broadcast receiver, enables Bluetooth and initializes the
 * printer, in that order, and returns null.
 */
package ph.com.seldenix.iportfolio.ext.fn;

import android.bluetooth.BluetoothAdapter;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import ph.com.seldenix.iportfolio.ext.CNativeExtensionContext;

/**
 * FnInitialize.java
 *
 * Sets up bluetooth, enables it and initializes the printer
 *
 */
public class FnInitialize implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		CNativeExtensionContext btContext = (CNativeExtensionContext) context;
			CNativeExtensionContext._context = btContext;
			// getDefaultAdapter gives null on a device without Bluetooth, and that null is stored
			// as is.
			btContext.bluetooth = BluetoothAdapter.getDefaultAdapter();

			btContext.extensionActivity = btContext.getActivity();
			CNativeExtensionContext.appContext = btContext.getActivity().getApplicationContext();
			btContext.registerBroadcast();

			btContext.enableBluetooth();
			btContext.initializePrinter();
		return null;
	}
}
