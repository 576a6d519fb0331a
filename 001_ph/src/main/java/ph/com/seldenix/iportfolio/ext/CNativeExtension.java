/*
 * Adobe AIR native-extension entry point: the runtime calls initialize, createContext and dispose,
 * and the class keeps the context it creates so that dispose can release it.
 */
package ph.com.seldenix.iportfolio.ext;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class CNativeExtension implements FREExtension {

    protected CNativeExtensionContext btContext;
    
    @Override
    public FREContext createContext(String contextType) {
        // Each call replaces the held reference, so dispose reaches only the most recent context.
        btContext = new CNativeExtensionContext();
        
        return btContext;
    }

    @Override
    public void dispose() {
        
        // log message
        Log.i("posext:CNativeExtension ", "Extension disposed");
        
        // destroy context
        btContext.dispose();
        btContext = null;
    }

    @Override
    public void initialize() {

        // log message
        Log.i("posext:CNativeExtension", "BluetoothExtension initialized");
    }

}
