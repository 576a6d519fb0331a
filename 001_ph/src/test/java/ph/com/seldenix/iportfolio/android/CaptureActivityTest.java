package ph.com.seldenix.iportfolio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Button;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/** E12 scanBarcode: the capture screen decodes camera frames and reports SCAN_SUCCESS. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    private final List<String> events = new ArrayList<>();

    /** The extension context; Parcelable like CNativeExtensionContext, as FnScanBarcode sends it along. */
    private static class AirContext extends FREContext implements Parcelable {
        @Override
        public Map<String, FREFunction> getFunctions() {
            return Collections.emptyMap();
        }

        @Override
        public void dispose() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    /** scanBarcode as FnScanBarcode does it; then Android starts the screen. */
    private CaptureActivity scanBarcode() {
        Activity host = Robolectric.setupActivity(Activity.class);
        FREContext.setHost(new FREContext.Host() {
            @Override
            public Activity getActivity() {
                return host;
            }

            @Override
            public void onStatusEvent(FREContext context, String code, String level) {
                events.add(code + " " + level);
            }
        });
        AirContext context = new AirContext();
        String[][] extras = {{"mCapture", "layout.capture"}, {"mDecode", "id.decode"},
                {"mDecodeFailed", "id.decode_failed"}, {"mDecodeSucceeded", "id.decode_succeeded"},
                {"mLaunchProductQuery", "id.launch_product_query"}, {"mPreviewView", "id.preview_view"},
                {"mRestartView", "id.restart_preview"}, {"mReturnScanResult", "id.return_scan_result"},
                {"mStatusView", "id.status_view"}, {"mQuit", "id.quit"}, {"mViewFinderView", "id.viewfinder_view"},
                {"mButtonDone", "id.button_done"}, {"mButtonOK", "string.button_ok"},
                {"mMsgCameraFrameworkBug", "string.msg_camera_framework_bug"},
                {"mMsgDefaultStatus", "string.msg_default_status"}};
        Intent intent = new Intent(context.getActivity(), CaptureActivity.class);
        for (String[] extra : extras) {
            intent.putExtra(extra[0], context.getResourceId(extra[1]));
        }
        Bundle b = new Bundle();
        b.putParcelable("extContext", context);
        intent.putExtras(b);
        CaptureActivityHandler.getInstance().setContext(context);
        context.getActivity().startActivity(intent);

        return CameraStandIn.start(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void scanBarcodeSendsTheTextOfAQrCodeAndOfA1dCode() throws Exception {
        CameraStandIn.install();
        String[] texts = {"https://example.com/item/42", "4006381333931"};
        BarcodeFormat[] formats = {BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13};
        for (int i = 0; i < texts.length; i++) {
            events.clear();
            CaptureActivity screen = scanBarcode();
            assertTrue(CameraStandIn.show(texts[i], formats[i]));
            assertEquals(List.of("SCAN_SUCCESS " + texts[i]), events);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void aFrameWithoutACodeLeadsToTheNextFrame() throws Exception {
        CameraStandIn.install();
        CaptureActivity screen = scanBarcode();
        // show() waits until the screen asks for another frame or finishes
        assertTrue(CameraStandIn.show(null, null));
        assertTrue(events.isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void withoutACameraADialogSaysSoAndOkEndsTheScreen() {
        ShadowCamera.clearCameraInfo();
        CaptureActivity screen = scanBarcode();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("The camera could not be opened.", shadowOf(dialog).getMessage().toString());
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
