/*
 * Opens the cash drawer through the shared extension context and returns null; it reads no
 * arguments from ActionScript.
 */
package ph.com.seldenix.iportfolio.ext.fn;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import ph.com.seldenix.iportfolio.ext.CNativeExtensionContext;

public class FnPowaOpenCashDrawer implements FREFunction
{

    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        CNativeExtensionContext powaContext = (CNativeExtensionContext)context;
        powaContext.openCashDrawer();
        return null;
    }

}
