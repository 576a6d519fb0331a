// Stand-in for the phone's camera and display: Robolectric's ShadowCamera fed NV21 preview frames
// that show a barcode drawn by ZXing's writer, and the preview surface that Android would create.
package ph.com.seldenix.iportfolio.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

public final class CameraStandIn {

    private static ActivityController<CaptureActivity> screen;

    private CameraStandIn() {
    }

    /** Gives the device a back-facing camera. */
    public static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Starts the capture screen as Android does for the intent scanBarcode sent, with its preview surface. */
    public static CaptureActivity start(Intent intent) {
        screen = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        SurfaceView preview = screen.get().findViewById(intent.getIntExtra("mPreviewView", 0));
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /**
     * Holds a code of text in format (text null: nothing) in front of the camera for one frame and
     * waits until the screen has handled it. False when the camera was asked for no frame.
     */
    public static boolean show(String text, BarcodeFormat format) throws WriterException, InterruptedException {
        CaptureActivity activity = screen.get();
        Camera camera = activity.openCamera.getCamera();
        ShadowCamera shadow = shadowOf(camera);
        if (ReflectionHelpers.getField(shadow, "previewCallback") == null) {
            return false;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadow.invokePreviewCallback(frame(text, format, size.width, size.height));
        camera.setOneShotPreviewCallback(null); // a one-shot callback fires once
        long deadline = System.currentTimeMillis() + 5000;
        while (!activity.isFinishing() && ReflectionHelpers.getField(shadow, "previewCallback") == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("The screen neither finished nor asked for another frame");
            }
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (activity.isFinishing()) {
            screen.pause().stop().destroy();
        }
        return true;
    }

    private static byte[] frame(String text, BarcodeFormat format, int width, int height) throws WriterException {
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 0xFF); // white luminance
        Arrays.fill(nv21, width * height, nv21.length, (byte) 0x80); // no colour
        if (text != null) {
            BitMatrix code = new MultiFormatWriter().encode(text, format, width / 2, height / 2);
            int left = (width - code.getWidth()) / 2;
            int top = (height - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        nv21[(top + y) * width + left + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }
}
