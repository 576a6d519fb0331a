/*
 * Tells ActionScript, as a Boolean, whether Bluetooth can be used. An existing printer object on
 * the context counts as support at once. Otherwise the default adapter is fetched and cached on
 * the context, and its presence is the answer.
 */
package ph.com.seldenix.iportfolio.ext.fn;

import android.bluetooth.BluetoothAdapter;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

import ph.com.seldenix.iportfolio.ext.CNativeExtensionContext;

/**
 * FnIsBTSupported.java - ANE bluetooth printing extension
 *
 * Checks if bluetooth adapter is present if not bluetooth not supported
 *
 *
 */
public class FnIsBTSupported implements FREFunction
{
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        CNativeExtensionContext btContext = (CNativeExtensionContext)context;
        FREObject result = null;
        try
        {
            if(btContext.mbtPrinter!=null)
                result = FREObject.newObject(true);
            else
            {
                btContext.bluetooth = BluetoothAdapter.getDefaultAdapter();
                // getDefaultAdapter returns null on hardware without Bluetooth, so a null adapter
                // maps to false.
                result = FREObject.newObject(btContext.bluetooth==null?false:true);
            }
        }
        catch (FREWrongThreadException e)
        {
            btContext.logException("FnIsBTSupported::FREWrongThreadException > " + e.getMessage());
        }
        // Null, not false, if creating the Boolean failed on the wrong thread.
        return result;
    }
}
