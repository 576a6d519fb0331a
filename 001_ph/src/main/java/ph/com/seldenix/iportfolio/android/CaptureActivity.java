/*
 * Shows a camera preview for barcode scanning, with every layout, view, string and message id read
 * from intent extras in onCreate. onResume opens the default camera, turns its preview to match
 * the display, and waits for the preview surface. When the surface exists, it attaches the surface
 * and hands the camera to the shared CaptureActivityHandler, which drives the decoding. onPause
 * stops that handler before releasing the camera, because stopping the handler still clears the
 * camera's preview callback. If the camera cannot be opened or attached, a dialog shows and any
 * way of closing it finishes the screen.
 */
package ph.com.seldenix.iportfolio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import ph.com.seldenix.iportfolio.android.camera.open.CameraFacing;
import ph.com.seldenix.iportfolio.android.camera.open.OpenCamera;
import ph.com.seldenix.iportfolio.android.camera.open.OpenCameraInterface;

/**
 * The barcode capture screen that scanBarcode starts. Inside an AIR app the extension cannot use
 * its own R, so every resource id comes as an intent extra named after FnScanBarcode's variable.
 * The screen shows the camera preview; CaptureActivityHandler decodes the frames and reports the
 * result.
 */
public final class CaptureActivity extends Activity implements SurfaceHolder.Callback
{

    private static final String TAG = "posext:" + CaptureActivity.class.getName();

    // Message ids, read by CaptureActivityHandler
    int mDecode;
    int mDecodeFailed;
    int mDecodeSucceeded;
    int mRestartView;
    int mQuit;

    private int mPreviewView;
    private int mStatusView;
    private int mButtonDone;
    private int mButtonOK;
    private int mMsgCameraFrameworkBug;
    private int mMsgDefaultStatus;

    OpenCamera openCamera;
    private CaptureActivityHandler handler;
    private SurfaceHolder surfaceHolder;
    private boolean hasSurface;

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // Each id reads as 0 when its extra is absent.
        Intent intent = getIntent();
        mDecode = intent.getIntExtra("mDecode", 0);
        mDecodeFailed = intent.getIntExtra("mDecodeFailed", 0);
        mDecodeSucceeded = intent.getIntExtra("mDecodeSucceeded", 0);
        mRestartView = intent.getIntExtra("mRestartView", 0);
        mQuit = intent.getIntExtra("mQuit", 0);
        mPreviewView = intent.getIntExtra("mPreviewView", 0);
        mStatusView = intent.getIntExtra("mStatusView", 0);
        mButtonDone = intent.getIntExtra("mButtonDone", 0);
        mButtonOK = intent.getIntExtra("mButtonOK", 0);
        mMsgCameraFrameworkBug = intent.getIntExtra("mMsgCameraFrameworkBug", 0);
        mMsgDefaultStatus = intent.getIntExtra("mMsgDefaultStatus", 0);

        setContentView(intent.getIntExtra("mCapture", 0));
        findViewById(mButtonDone).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // The same instance serves every scan, so the context given to it before this screen
        // starts is the one that receives the result.
        handler = CaptureActivityHandler.getInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        ((TextView) findViewById(mStatusView)).setText(mMsgDefaultStatus);

        try
        {
            // openCamera is null here on first start, and onPause resets it to null, so a failed
            // open leaves it null for the check below.
            openCamera = OpenCameraInterface.open(OpenCameraInterface.NO_REQUESTED_CAMERA);
        }
        catch (RuntimeException e)
        {
            // Camera.open throws when the camera is in use or the camera service fails
            Log.w(TAG, e);
        }
        if (openCamera == null)
        {
            displayFrameworkBugMessageAndExit();
            return;
        }
        Log.i(TAG, "Opened " + openCamera);
        // Set before the preview starts, because the orientation is computed from the camera's
        // facing and mounting angle read at open time.
        openCamera.getCamera().setDisplayOrientation(displayOrientation());

        // The holder is also kept for onPause, which needs it to remove the callback.
        surfaceHolder = ((SurfaceView) findViewById(mPreviewView)).getHolder();
        if (hasSurface)
        {
            // Paused but not stopped: the surface is still there and surfaceCreated won't come
            startPreview();
        }
        else
        {
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause()
    {
        // Must run before release: quitSynchronously calls setOneShotPreviewCallback(null) on this
        // camera, and it stops the decode thread so no frame is queued against a released camera.
        // When no scan was started, it returns at once.
        handler.quitSynchronously();
        if (openCamera != null)
        {
            Camera camera = openCamera.getCamera();
            camera.stopPreview();
            camera.release();
            openCamera = null;
        }
        // The callback stays registered while a surface exists so surfaceDestroyed can still reset
        // hasSurface. Without a surface, it is removed so a later onResume does not add it twice.
        if (!hasSurface && surfaceHolder != null)
        {
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // The guard keeps a second surfaceCreated from starting a second decode thread.
        if (!hasSurface)
        {
            hasSurface = true;
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // With this reset, the next onResume waits for surfaceCreated instead of drawing on a
        // surface that is gone.
        hasSurface = false;
    }

    private void startPreview()
    {
        try
        {
            // The display must be attached before handler.start, since start posts the message
            // whose handling calls startPreview on this camera.
            openCamera.getCamera().setPreviewDisplay(surfaceHolder);
        }
        catch (IOException e)
        {
            Log.w(TAG, e);
            displayFrameworkBugMessageAndExit();
            // The handler is not started, so the later onPause finds no decode thread and only
            // releases the camera.
            return;
        }
        handler.start(this, openCamera.getCamera());
    }

    /** Clockwise turn of the preview that makes the camera image upright on the display. */
    private int displayOrientation()
    {
        // getRotation returns 0 to 3 for quarter turns, so this gives 0, 90, 180 or 270. For
        // example, a back camera mounted at 90 on a display turned to rotation 1 gives (90 - 90 +
        // 360) % 360 = 0. A front camera mounted at 270 on an unrotated display gives (360 - 270 %
        // 360) % 360 = 90.
        int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (openCamera.getFacing() == CameraFacing.FRONT)
        {
            // the front camera's image is mirrored
            return (360 - (openCamera.getOrientation() + degrees) % 360) % 360;
        }
        return (openCamera.getOrientation() - degrees + 360) % 360;
    }

    private void displayFrameworkBugMessageAndExit()
    {
        // Both the OK button and cancelling the dialog with back or an outside tap finish the
        // screen, so the user is never left on a screen without a camera.
        new AlertDialog.Builder(this)
                .setMessage(mMsgCameraFrameworkBug)
                .setPositiveButton(mButtonOK, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        finish();
                    }
                })
                .show();
    }
}
