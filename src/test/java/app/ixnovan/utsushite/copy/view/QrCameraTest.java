/*
 * Tests for live QR reading on the QR camera screen, opened with the intent the controller builds.
 * A controller is built, and its first child's result is faked so that it chooses the QR camera
 * and starts QrTextRecognizerActivity. Helpers build NV21 preview frames that are white,
 * optionally with a QR code drawn inside the overlay's reading area. The frames go through the
 * shadow camera's preview callback until the screen starts something or finishes. setUp must run
 * before any screen is built, because the camera, first-run gates and engine it prepares are read
 * when a screen starts.
 */
package app.ixnovan.utsushite.copy.view;

import static app.ixnovan.utsushite.copy.ScreenTestSupport.draw;
import static app.ixnovan.utsushite.copy.ScreenTestSupport.grantBackCamera;
import static app.ixnovan.utsushite.copy.ScreenTestSupport.sleepAndIdle;
import static app.ixnovan.utsushite.copy.ScreenTestSupport.touch;
import static app.ixnovan.utsushite.copy.ScreenTestSupport.waitForRecognitionStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;

import app.ixnovan.utsushite.copy.AppLinks;
import app.ixnovan.utsushite.copy.EngineBehindLicence;
import app.ixnovan.utsushite.copy.FirstRunGates;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.camera.CameraController;
import app.ixnovan.utsushite.copy.history.HistoryItem;
import app.ixnovan.utsushite.copy.history.HistoryManager;
import app.ixnovan.utsushite.copy.report.RecognizeReport;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Live QR reading on the QR camera screen, started as ControllerActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class QrCameraTest {

    /**
     * The text encoded into every code frame; the reader extra, history, clipboard and replace_key
     * are all compared against it.
     */
    private static final String PAYLOAD = "https://example.org/qr?id=42";

    private MyApplication app;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Without the gates passed at the next line, the camera screen would open the tutorial
        // instead of reading, as StartTest shows.
        grantBackCamera(app, 90);
        FirstRunGates.pass(app);
        EngineBehindLicence.open();
    }

    /** What the controller starts after its first screen chose the QR camera. */
    private static ShadowActivity.IntentForResult qrCameraIntent(Activity controller) {
        // The controller's first started screen is its start screen; answering it with RESULT_OK
        // and recognition_mode QR_CAMERA makes the controller start the QR screen next.
        ShadowActivity.IntentForResult toCamera = shadowOf(controller).getNextStartedActivityForResult();
        shadowOf(controller).receiveResult(toCamera.intent, Activity.RESULT_OK,
                new Intent().putExtra("recognition_mode", AppLinks.InputSource.QR_CAMERA));
        ShadowActivity.IntentForResult toQr = shadowOf(controller).getNextStartedActivityForResult();
        assertEquals(QrTextRecognizerActivity.class.getName(), toQr.intent.getComponent().getClassName());
        // 200 is the QR screen's request code; the reader later carries it back as
        // PARAM_KEY_FROM_REQUEST_CODE.
        assertEquals(200, toQr.requestCode);
        return toQr;
    }

    /**
     * The fragment is found by its class-name tag, so this returns null until the activity has
     * been set up.
     */
    private static QrTextRecognizerFragment fragment(QrTextRecognizerActivity screen) {
        return (QrTextRecognizerFragment) screen.getFragmentManager()
                .findFragmentByTag(QrTextRecognizerFragment.class.getName());
    }

    /** One NV21 preview frame of the camera's size, white, with a QR code of text (if any) centred in the reading area. */
    private static byte[] frame(QrTextRecognizerActivity screen, String text) throws Exception {
        CameraController controller = fragment(screen).getCameraController();
        int w = controller.getDisplayWidth();
        int h = controller.getDisplayHeight();
        // NV21 holds w*h luma bytes, then w*h/2 interleaved chroma bytes; for example, 640x480
        // gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // Luma 235 is white and chroma 128 is neutral, so the frame is plain white; 16 written
        // below is black.
        Arrays.fill(nv21, 0, w * h, (byte) 235);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        if (text != null) {
            // the sensor's frame is h wide and w high; screen (x, y) shows sensor (y, w - 1 - x)
            Rect area = ((QrTextRecognizerOverlayView) screen.findViewById(R.id.view_overlay)).clippingRect;
            // The code takes 90% of the area's shorter side, which leaves a white margin; for a
            // 600x300 area, side is 270.
            int side = Math.min(area.width(), area.height()) * 9 / 10;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            int left = area.centerX() - side / 2;
            int top = area.centerY() - side / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) {
                        // The sensor row is w - 1 - screen x and the column is screen y, with rows
                        // h bytes long; clippingRect is in display pixels, the same units as w and
                        // h.
                        nv21[(w - 1 - left - x) * h + top + y] = 16;
                    }
                }
            }
        }
        return nv21;
    }

    /** Delivers preview frames, as the camera does, until the screen starts something or finishes. */
    private static void showFrames(QrTextRecognizerActivity screen, byte[] nv21, int frames) {
        // The Camera object is read from the controller's field named camera so that its shadow
        // can fire the preview callback.
        Camera camera = ReflectionHelpers.getField(fragment(screen).getCameraController(), "camera");
        // frames is only an upper bound: the loop stops as soon as a result is started or the
        // screen finishes, so later frames cannot read the code a second time.
        for (int i = 0; i < frames && shadowOf(screen).peekNextStartedActivityForResult() == null
                && !screen.isFinishing(); i++) {
            shadowOf(camera).invokePreviewCallback(nv21);
            // After each frame, ten sleep-and-idle rounds give recognition time to finish and post
            // its outcome before the next frame or the assertions.
            for (int wait = 0; wait < 10; wait++) {
                sleepAndIdle();
            }
        }
    }

    private QrTextRecognizerActivity open(ShadowActivity.IntentForResult toQr) {
        QrTextRecognizerActivity screen = Robolectric.buildActivity(QrTextRecognizerActivity.class, toQr.intent)
                .setup().get();
        // Frames are only sent once recognition has started, waiting at most 400 rounds.
        waitForRecognitionStart(app, 400);
        return screen;
    }

    private Activity controller(Intent start) {
        // The start intent's class is replaced with ControllerActivity, so only its action and
        // extras matter: an empty intent starts it as the launcher does.
        return Robolectric.buildActivity(ControllerActivity.class, start.setClass(app, ControllerActivity.class))
                .setup().get();
    }

    @Test
    public void aQrCodeInTheFramesGoesToHistoryReaderAndClipboard() throws Exception {
        QrTextRecognizerActivity screen = open(qrCameraIntent(controller(new Intent())));

        showFrames(screen, frame(screen, PAYLOAD), 20);

        ShadowActivity.IntentForResult toReader = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("no reader started", toReader);
        assertEquals(TextReaderActivity.class.getName(), toReader.intent.getComponent().getClassName());
        // The reader is started for result with request code 99.
        assertEquals(99, toReader.requestCode);
        assertEquals(PAYLOAD, toReader.intent.getStringExtra("text"));
        assertEquals(200, toReader.intent.getIntExtra("PARAM_KEY_FROM_REQUEST_CODE", -1));
        HistoryItem[] history = new HistoryManager(app).getHistoryList();
        assertEquals(1, history.length);
        assertEquals(PAYLOAD, history[0].getText());
        // The history id in the intent links the reader to the single stored entry.
        assertEquals(history[0].getId(), toReader.intent.getIntExtra("history_id", -1));
        // the history picture is the camera's frame, in which the code is found again
        Bitmap saved = BitmapFactory.decodeFile(((RecognizeReport) toReader.intent.getParcelableExtra("report")).getText());
        int[] pixels = new int[saved.getWidth() * saved.getHeight()];
        saved.getPixels(pixels, 0, saved.getWidth(), 0, 0, saved.getWidth(), saved.getHeight());
        BinaryBitmap picture = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(saved.getWidth(), saved.getHeight(), pixels)));
        assertEquals(PAYLOAD, new QRCodeReader().decode(picture).getText());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(PAYLOAD, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Reading ends by starting the reader on top, and the camera screen stays open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void inMushroomModeTheTextGoesBackToTheCallerAsReplaceKey() throws Exception {
        // This intercept action makes the controller pass LayoutMode.MUSHROOM to the QR screen, as
        // the next assertions check.
        Activity controller = controller(new Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT"));
        ShadowActivity.IntentForResult toQr = qrCameraIntent(controller);
        assertEquals(AppLinks.LayoutMode.MUSHROOM, toQr.intent.getSerializableExtra("mode"));
        QrTextRecognizerActivity screen = open(toQr);

        showFrames(screen, frame(screen, PAYLOAD), 20);

        // In this mode no reader is started; the screen finishes with RESULT_OK and the text under
        // replace_key.
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(PAYLOAD, shadowOf(screen).getResultIntent().getStringExtra("replace_key"));
        // Handing that result to the controller makes it finish and return the same replace_key to
        // its own caller.
        shadowOf(controller).receiveResult(toQr.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertTrue(controller.isFinishing());
        assertEquals(PAYLOAD, shadowOf(controller).getResultIntent().getStringExtra("replace_key"));
    }

    @Test
    public void framesWithoutACodeStartNothingAndReadingGoesOn() throws Exception {
        QrTextRecognizerActivity screen = open(qrCameraIntent(controller(new Intent())));

        // Five blank frames must start nothing, keep the screen open and add no history entry.
        showFrames(screen, frame(screen, null), 5);

        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertFalse(screen.isFinishing());
        assertEquals(0, new HistoryManager(app).getHistoryList().length);
        // The same screen then reads a code frame, so frames without a code do not stop reading.
        showFrames(screen, frame(screen, PAYLOAD), 20);
        assertEquals(PAYLOAD, shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("text"));
    }

    @Test
    public void aCornerDragThatTheParentTakesOverLeavesTheNextTapAFocusTap() {
        QrTextRecognizerActivity screen = open(qrCameraIntent(controller(new Intent())));
        // Drawing lays the overlay out, so its width and height are no longer zero.
        draw(screen);
        QrTextRecognizerOverlayView overlay = (QrTextRecognizerOverlayView) screen.findViewById(R.id.view_overlay);
        CameraController controller = fragment(screen).getCameraController();
        Camera camera = ReflectionHelpers.getField(controller, "camera");
        // sx and sy turn display pixels into overlay pixels; for example, an overlay 1080 wide
        // over a display 720 wide gives 1.5, so area.right 600 is touched at x 900.
        float sx = (float) overlay.getWidth() / controller.getDisplayWidth();
        float sy = (float) overlay.getHeight() / controller.getDisplayHeight();
        // The area is copied before the drag because dragging changes clippingRect in place.
        Rect area = new Rect(overlay.clippingRect);
        float x = area.right * sx;
        float y = area.bottom * sy;

        // the lower right corner is dragged, then a parent takes the gesture over: the overlay gets a cancel
        touch(overlay, MotionEvent.ACTION_DOWN, x, y);
        touch(overlay, MotionEvent.ACTION_MOVE, x + 10, y + 10);
        touch(overlay, MotionEvent.ACTION_CANCEL, x + 10, y + 10);
        // The rect after the cancel is the reference, since the cancelled drag may already have
        // moved the corner.
        Rect dragged = new Rect(overlay.clippingRect);
        // a tap in the reading area's middle focuses there and leaves the area as it is
        touch(overlay, MotionEvent.ACTION_DOWN, area.centerX() * sx, area.centerY() * sy);
        // The one-pixel move stays within a tap, so the gesture must focus the camera and neither
        // resize nor move the area.
        touch(overlay, MotionEvent.ACTION_MOVE, area.centerX() * sx + 1, area.centerY() * sy + 1);
        touch(overlay, MotionEvent.ACTION_UP, area.centerX() * sx + 1, area.centerY() * sy + 1);
        assertEquals(dragged, overlay.clippingRect);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }
}
