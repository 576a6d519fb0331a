/*
 * Asks the shared extension context to check the cash drawer status; the call itself returns null
 * to ActionScript.
 */
package ph.com.seldenix.iportfolio.ext.fn;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import ph.com.seldenix.iportfolio.ext.CNativeExtensionContext;

public class FnPowaDrawerStatus implements FREFunction
{
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        CNativeExtensionContext powaContext = (CNativeExtensionContext)context;
        powaContext.checkDrawerStatus();
        return null;
    }
}
