/*
 * Forwards the ActionScript call to the extension context's clearPrintQueue and returns null; the
 * context must be a CNativeExtensionContext, or the cast throws ClassCastException.
 */
package ph.com.seldenix.iportfolio.ext.fn;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import ph.com.seldenix.iportfolio.ext.CNativeExtensionContext;

/**
 * FnClearPrintQueue.java - ANE bluetooth printing extension
 *
 * Clears the print queue
 *
 */
public class FnClearPrintQueue implements FREFunction
{
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        CNativeExtensionContext btContext = (CNativeExtensionContext)context;
        btContext.clearPrintQueue();
        return null;
    }
}
