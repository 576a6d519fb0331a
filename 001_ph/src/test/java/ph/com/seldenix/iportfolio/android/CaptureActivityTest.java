/*
 * Tests that the capture screen decodes camera frames and reports the result. scanBarcode sets up
 * a host activity and a context host that records each status event as "code level". It then calls
 * the extension's scanBarcode function and passes the intent that was started to
 * CameraStandIn.start. Each test then shows a frame through CameraStandIn.show, or removes the
 * camera, and checks the recorded events, the error dialog and whether the screen finishes.
 */
package ph.com.seldenix.iportfolio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;

import ph.com.seldenix.iportfolio.ext.CNativeExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/** scanBarcode: the capture screen decodes camera frames and reports SCAN_SUCCESS. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /**
     * Filled by onStatusEvent; the assertions compare the whole list, so any extra event fails a
     * test.
     */
    private final List<String> events = new ArrayList<>();

    /** The app calls scanBarcode through the extension's function map; then Android starts the screen. */
    private CaptureActivity scanBarcode() {
        // The extension starts the capture screen from this activity, and its shadow later gives
        // back the intent that was started.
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
        FREContext context = new CNativeExtension().createContext("");
        // The function is looked up by name in the context's function map and called with no
        // arguments, as the app would call it.
        context.getFunctions().get("scanBarcode").call(context, new FREObject[0]);

        // getNextStartedActivity returns the intent that scanBarcode started from host, and
        // CameraStandIn builds the CaptureActivity from it.
        return CameraStandIn.start(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void scanBarcodeSendsTheTextOfAQrCodeAndOfA1dCode() throws Exception {
        // The back camera must be registered before scanBarcode runs, so that the screen can open
        // it.
        CameraStandIn.install();
        String[] texts = {"https://example.com/item/42", "4006381333931"};
        BarcodeFormat[] formats = {BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13};
        // Each pass starts a fresh screen, because show destroys a screen once it finishes.
        for (int i = 0; i < texts.length; i++) {
            events.clear();
            CaptureActivity screen = scanBarcode();
            // show returns false when the screen never asked for a preview frame.
            assertTrue(CameraStandIn.show(texts[i], formats[i]));
            // There must be exactly one event, whose level is the decoded text.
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
        // A blank frame yields no event, and the screen keeps running.
        assertTrue(events.isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void withoutACameraADialogSaysSoAndOkEndsTheScreen() {
        // With no camera info the camera cannot be opened, so the screen shows a dialog instead of
        // a preview.
        ShadowCamera.clearCameraInfo();
        CaptureActivity screen = scanBarcode();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("The camera could not be opened.", shadowOf(dialog).getMessage().toString());
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        // The click's effects wait on the main looper, so it is run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
