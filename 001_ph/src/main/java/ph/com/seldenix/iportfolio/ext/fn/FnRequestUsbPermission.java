/*
 * Starts CPowaActivity from the extension's activity, first storing the context in the activity's
 * static extContext so the new activity can reach it. A failure to start is only logged, and null
 * is returned either way.
 */
package ph.com.seldenix.iportfolio.ext.fn;

import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import ph.com.seldenix.iportfolio.ext.CNativeExtensionContext;
import ph.com.seldenix.iportfolio.ext.CPowaActivity;

public class FnRequestUsbPermission implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		CNativeExtensionContext context = (CNativeExtensionContext)ctx;
		Intent intent = new Intent(context.getActivity(), CPowaActivity.class);
		CPowaActivity.extContext = context;
		try {
			context.getActivity().startActivity(intent);
		} catch (Exception e) {
			Log.e("startActivity() failed with error:\n\"%s\"\n", e.toString());
		}
		return null;
	}

}
