package ph.com.seldenix.iportfolio.ext.fn;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import ph.com.seldenix.iportfolio.ext.CNativeExtensionContext;

/**
 * FnPrintQueueNow.java - ANE bluetooth printing extension
 *
 * Prints the data in the print queue immediately
 *
 */
public class FnPrintQueueNow implements FREFunction
{

    /**
     * Ignores args, always passes 0 to printFromQueue, and returns null.
     */
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        ((CNativeExtensionContext)context).printFromQueue(0);
        return null;
    }
}
