/*
 * Prints one job through the shared extension context. It reads the text and a job index from
 * ActionScript, then sends the text either to PowaPOS or to the context's print method, depending
 * on the stored printer type.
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
 * FnSendData.java - ANE bluetooth printing extension
 *
 * sends data to the PowaPOS printer or to the print handling of the context
 *
 *
 */
public class FnSendData implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject returnValue = null;
		CNativeExtensionContext btContext = (CNativeExtensionContext) context;
		CNativeExtensionContext._context = btContext;
		// These defaults remain when reading the arguments fails; if the string read fails, the
		// index is never read and stays 0.
		String data = "WebPOS Mobile";
		int jobIndex = 0;
		try {
			data = args[0].getAsString();
			jobIndex = args[1].getAsInt();
		} catch (IllegalStateException e) {
			btContext.logException("FnSendData::IllegalStateException > " + e.getMessage());
		} catch (FRETypeMismatchException e) {
			btContext.logException("FnSendData::FRETypeMismatchException > " + e.getMessage());
		} catch (FREInvalidObjectException e) {
			btContext.logException("FnSendData::FREInvalidObjectException > " + e.getMessage());
		} catch (FREWrongThreadException e) {
			btContext.logException("FnSendData::FREWrongThreadException > " + e.getMessage());
		}

		btContext.logInfo("FnSendData::data to be printed > " + data);

		try {
			// mPrinterType is whatever printer initialization last stored, for example POWAPOS
			// from the descriptor "POWAPOS,addr".
			if (btContext.mPrinterType.equalsIgnoreCase("POWAPOS")) {
				// The PowaPOS path returns null to ActionScript; only the other path returns
				// print's result, wrapped as an FREObject.
				btContext.printToPOWA(data);
			} else {
				returnValue = FREObject.newObject(btContext.print(data, jobIndex));
			}
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
			btContext.logException("FnSendData::FREWrongThreadException > " + e.getMessage());
		}
		return returnValue;
	}
}
