package ph.com.seldenix.iportfolio.android;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Runs the scan of CaptureActivity: asks the camera for one preview frame at a time, decodes it
 * on a decode thread with ZXing, and asks for the next until one holds a barcode. Its text goes
 * to the extension context as SCAN_SUCCESS and the screen finishes. A single instance holds the
 * context, which scanBarcode hands over before it starts the screen.
 */
public final class CaptureActivityHandler extends Handler implements Camera.PreviewCallback
{

    private static final String TAG = "posext:" + CaptureActivityHandler.class.getName();

    private static CaptureActivityHandler instance;

    private FREContext context;
    private CaptureActivity activity;
    private Camera camera;
    private Camera.Size previewSize;
    // null while no scan runs
    private Handler decodeHandler;

    private CaptureActivityHandler()
    {
        super(Looper.getMainLooper());
    }

    public static synchronized CaptureActivityHandler getInstance()
    {
        if (instance == null)
        {
            instance = new CaptureActivityHandler();
        }
        return instance;
    }

    public void setContext(FREContext context)
    {
        this.context = context;
    }

    /** Starts the preview of camera, whose display is set, and the decoding of its frames. */
    void start(CaptureActivity activity, Camera camera)
    {
        this.activity = activity;
        this.camera = camera;
        previewSize = camera.getParameters().getPreviewSize();

        HandlerThread thread = new HandlerThread("decode");
        thread.start();
        decodeHandler = new Handler(thread.getLooper(), new Decoder(activity));
        sendEmptyMessage(activity.mRestartView);
    }

    /** Stops the decode thread and drops the results still on their way. */
    void quitSynchronously()
    {
        if (decodeHandler == null)
        {
            return;
        }
        camera.setOneShotPreviewCallback(null);
        decodeHandler.sendEmptyMessage(activity.mQuit);
        try
        {
            // the decoder is between frames within this time
            decodeHandler.getLooper().getThread().join(500L);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        decodeHandler = null;
        removeMessages(activity.mRestartView);
        removeMessages(activity.mDecodeSucceeded);
        removeMessages(activity.mDecodeFailed);
        activity = null;
        camera = null;
    }

    @Override
    public void handleMessage(Message message)
    {
        if (decodeHandler == null)
        {
            return;
        }
        if (message.what == activity.mRestartView)
        {
            camera.startPreview();
            camera.setOneShotPreviewCallback(this);
        }
        else if (message.what == activity.mDecodeSucceeded)
        {
            String text = ((Result) message.obj).getText();
            Log.i(TAG, "Scanned: " + text);
            context.dispatchStatusEventAsync("SCAN_SUCCESS", text);
            activity.finish();
        }
        else if (message.what == activity.mDecodeFailed)
        {
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        if (decodeHandler != null)
        {
            decodeHandler.obtainMessage(activity.mDecode, previewSize.width, previewSize.height, data).sendToTarget();
        }
    }

    /** Decodes the frames on the decode thread and answers with mDecodeSucceeded or mDecodeFailed. */
    private final class Decoder implements Handler.Callback
    {

        private final MultiFormatReader reader = new MultiFormatReader();
        private final int decode;
        private final int decodeSucceeded;
        private final int decodeFailed;
        private final int quit;

        Decoder(CaptureActivity activity)
        {
            decode = activity.mDecode;
            decodeSucceeded = activity.mDecodeSucceeded;
            decodeFailed = activity.mDecodeFailed;
            quit = activity.mQuit;
        }

        @Override
        public boolean handleMessage(Message message)
        {
            if (message.what == quit)
            {
                Looper.myLooper().quit();
            }
            else if (message.what == decode)
            {
                // arg1 x arg2 NV21 frame; its first plane is the luminance
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource((byte[]) message.obj,
                        message.arg1, message.arg2, 0, 0, message.arg1, message.arg2, false);
                Result result = null;
                try
                {
                    result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                }
                catch (ReaderException e)
                {
                    // no barcode in this frame
                }
                finally
                {
                    reader.reset();
                }
                if (result != null)
                {
                    obtainMessage(decodeSucceeded, result).sendToTarget();
                }
                else
                {
                    obtainMessage(decodeFailed).sendToTarget();
                }
            }
            return true;
        }
    }
}
