/*
 * Updates the Bluetooth printer address from one ActionScript string. An existing printer object
 * gets the new MAC address directly; otherwise the address is kept on the context in
 * mTerminalPrinterAddress.
 */
package ph.com.seldenix.iportfolio.ext.fn;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import ph.com.seldenix.iportfolio.ext.CNativeExtensionContext;

/**
 * FnSetTerminalPrinterAddress.java - ANE bluetooth printing extension Sets the
 * MAC address of the bluetooth printer selected
 * 
 */
public class FnSetTerminalPrinterAddress implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		CNativeExtensionContext btContext = (CNativeExtensionContext) context;
		String printerAddress = "";
		try {
			printerAddress = args[0].getAsString();
			// When a printer object is present, mTerminalPrinterAddress is left unchanged, so it
			// can still hold the earlier address.
			if (btContext.mbtPrinter != null) {
				btContext.mbtPrinter.setBTMACAddress(printerAddress);
			} else {
				btContext.mTerminalPrinterAddress = printerAddress;
			}
		} catch (FREWrongThreadException e) {
			btContext.logException("FnSetTerminalPrinterAddress::FREWrongThreadException > " + e.getMessage());
		} catch (IllegalStateException e) {
			btContext.logException("FnSetTerminalPrinterAddress::IllegalStateException > " + e.getMessage());
		} catch (FRETypeMismatchException e) {
			btContext.logException("FnSetTerminalPrinterAddress::FRETypeMismatchException > " + e.getMessage());
		} catch (FREInvalidObjectException e) {
			btContext.logException("FnSetTerminalPrinterAddress::FREInvalidObjectException > " + e.getMessage());
		}
		return null;
	}
}
