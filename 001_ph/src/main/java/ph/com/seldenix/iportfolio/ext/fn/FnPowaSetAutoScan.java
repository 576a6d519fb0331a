/*
 * Reads one Boolean from ActionScript and passes it to the context's setAutoScan. Read errors are
 * logged, and the call still goes ahead.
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
 * FnPowaSetAutoScan.java - ANE powapos printing extension
 *
 * Enable Auto Scan
 *
 *
 */
public class FnPowaSetAutoScan implements FREFunction
{
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        CNativeExtensionContext btContext = (CNativeExtensionContext)context;

        // Stays false when reading the argument throws one of the caught exceptions, so a failed
        // read turns auto scan off rather than ending the call.
        boolean autoScan = false;

        try
        {
            autoScan = args[0].getAsBool();
        }
        catch (IllegalStateException e)
        {
            btContext.logException("FnSendData::IllegalStateException > " + e.getMessage());
        }
        catch (FRETypeMismatchException e)
        {
            btContext.logException("FnSendData::FRETypeMismatchException > " + e.getMessage());
        }
        catch (FREInvalidObjectException e)
        {
            btContext.logException("FnSendData::FREInvalidObjectException > " + e.getMessage());
        }
        catch (FREWrongThreadException e)
        {
            btContext.logException("FnSendData::FREWrongThreadException > " + e.getMessage());
        }

        // This runs after the try block, so setAutoScan is called even when the argument could not
        // be read.
        btContext.setAutoScan(autoScan);

        return null;
    }
}
