/*
 * Starts the barcode capture activity and passes it the extension's resource ids. Each id is
 * looked up by a "type.name" string through getResourceId and added as an int extra under the name
 * of its local variable. The context itself goes into a bundle as a Parcelable and is also set on
 * the CaptureActivityHandler singleton before the activity starts. The function always returns
 * null.
 */
package ph.com.seldenix.iportfolio.ext.fn;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import ph.com.seldenix.iportfolio.android.CaptureActivity;
import ph.com.seldenix.iportfolio.android.CaptureActivityHandler;
import ph.com.seldenix.iportfolio.ext.CNativeExtensionContext;

/**
 * FnScanBarcode.java - ANE Barcode Scanning extension
 *
 * Launches the barcode capture activity with the extension's resource ids
 *
 *
 */
public class FnScanBarcode implements FREFunction
{
    @Override
    public FREObject call(FREContext ctx, FREObject[] args)
    {
        CNativeExtensionContext context = (CNativeExtensionContext)ctx;

        Intent intent = new Intent( context.getActivity(), CaptureActivity.class );

        int mCapture;
        int mDecode;
        int mDecodeFailed;
        int mDecodeSucceeded;
        int mLaunchProductQuery;
        int mPreviewView;
        int mRestartView;
        int mReturnScanResult;
        int mStatusView;
        int mQuit;
        int mViewFinderView;
        int mButtonDone;
        int mButtonOK;
        int mMsgCameraFrameworkBug;
        int mMsgDefaultStatus;

        // All fifteen lookups share one try, so a single failure logs, shows a long toast and
        // returns before the activity is launched; the locals are assigned only on the success
        // path.
        try
        {
            mCapture = context.getResourceId("layout.capture");
            mDecode = context.getResourceId("id.decode");
            mDecodeFailed = context.getResourceId("id.decode_failed");
            mDecodeSucceeded = context.getResourceId("id.decode_succeeded");
            mLaunchProductQuery = context.getResourceId("id.launch_product_query");
            mPreviewView = context.getResourceId("id.preview_view");
            mRestartView = context.getResourceId("id.restart_preview");
            mReturnScanResult = context.getResourceId("id.return_scan_result");
            mStatusView = context.getResourceId("id.status_view");
            mQuit = context.getResourceId("id.quit");
            mViewFinderView = context.getResourceId("id.viewfinder_view");
            mButtonDone = context.getResourceId("id.button_done");
            mButtonOK = context.getResourceId("string.button_ok");
            mMsgCameraFrameworkBug = context.getResourceId("string.msg_camera_framework_bug");
            mMsgDefaultStatus = context.getResourceId("string.msg_default_status");
        }
        catch( Exception e )
        {
            Log.e("getResourceID() failed with error:\n\"%s\"\n", e.toString());

            Toast.makeText
            (
                    context.getActivity(),
                    "getResourceID() failed" + e.toString(),
                    Toast.LENGTH_LONG
            ).show();

            return null;
        }

        // Extra keys mirror the local variable names; for example, the layout id from
        // "layout.capture" goes under "mCapture".
        intent.putExtra( "mCapture", mCapture );
        intent.putExtra( "mDecode", mDecode );
        intent.putExtra( "mDecodeFailed", mDecodeFailed );
        intent.putExtra( "mDecodeSucceeded", mDecodeSucceeded );
        intent.putExtra( "mLaunchProductQuery", mLaunchProductQuery );
        intent.putExtra( "mPreviewView", mPreviewView );
        intent.putExtra( "mRestartView", mRestartView );
        intent.putExtra( "mReturnScanResult", mReturnScanResult );
        intent.putExtra( "mStatusView", mStatusView );
        intent.putExtra( "mQuit", mQuit );
        intent.putExtra( "mViewFinderView", mViewFinderView );
        intent.putExtra( "mButtonDone", mButtonDone );
        intent.putExtra( "mButtonOK", mButtonOK );
        intent.putExtra( "mMsgCameraFrameworkBug", mMsgCameraFrameworkBug );
        intent.putExtra( "mMsgDefaultStatus", mMsgDefaultStatus );


        Bundle b = new Bundle();
        // putParcelable needs the context to be Parcelable, and putExtras merges the bundle into
        // the intent alongside the ids.
        b.putParcelable("extContext", context);
        intent.putExtras(b);



        CaptureActivityHandler cH = CaptureActivityHandler.getInstance();

        // This is done before startActivity, so the handler already holds the context when the new
        // activity begins.
        cH.setContext(context);

        try
        {
            context.getActivity().startActivity(intent);
        }
        catch (Exception e)
        {
            Log.e("startActivity() failed with error:\n\"%s\"\n", e.toString());
        }

        return null;
    }
}
