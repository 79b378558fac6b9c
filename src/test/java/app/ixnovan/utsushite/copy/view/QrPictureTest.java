/*
 * Tests for reading a QR code from a picked picture on the QR picture screen, opened with the
 * intent the controller builds. Gallery, a test content provider, reports each item's MIME type,
 * while the shadow content resolver serves the item's bytes from a generated PNG with a QR code.
 * Faking the controller's child result with a data URI and recognition_mode QR_PICTURE makes the
 * controller start QrExternalImageActivity. openScreen then waits until that screen starts
 * something or finishes. Gallery.TYPES is static, so setUp clears it before each test.
 */
package app.ixnovan.utsushite.copy.view;

import static app.ixnovan.utsushite.copy.ScreenTestSupport.idle;
import static app.ixnovan.utsushite.copy.ScreenTestSupport.sleepAndIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import app.ixnovan.utsushite.copy.AppLinks;
import app.ixnovan.utsushite.copy.EngineBehindLicence;
import app.ixnovan.utsushite.copy.FirstRunGates;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.ScreenTestSupport;
import app.ixnovan.utsushite.copy.history.HistoryItem;
import app.ixnovan.utsushite.copy.history.HistoryManager;
import app.ixnovan.utsushite.copy.view.menu.ImageAdjustmentDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** A QR code read from a picked picture on the QR picture screen, started as ControllerActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class QrPictureTest {

    /**
     * The authority Gallery is registered under; picked builds its content URIs on it, so type
     * queries for them reach Gallery.
     */
    private static final String AUTHORITY = "app.ixnovan.utsushite.copy.test.pictures";
    private static final String PAYLOAD = "QR picture 2026-12-15";

    /** The gallery's part: a content provider that tells each picked item's type; contents come from files. */
    public static class Gallery extends ScreenTestSupport.PictureProvider {
        /**
         * Static and shared by all tests; getType returns null for a URI never put here.
         */
        static final Map<Uri, String> TYPES = new HashMap<Uri, String>();

        @Override
        public String getType(Uri uri) {
            return TYPES.get(uri);
        }
    }

    private MyApplication app;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        FirstRunGates.pass(app);
        EngineBehindLicence.open();
        // Cleared before registering again, so no type from an earlier test is left.
        Gallery.TYPES.clear();
        Robolectric.setupContentProvider(Gallery.class, AUTHORITY);
    }

    /** A picked item of the given type whose bytes are a PNG holding a QR code of text. */
    private Uri picked(String name, String type, String text) throws Exception {
        Bitmap picture = Bitmap.createBitmap(360, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        // The 200x200 code is drawn at (80, 50), so it covers x 80..279 and y 50..249 of the
        // 360x300 picture, with white margins of 80 at the sides and 50 above and below.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                if (code.get(x, y)) {
                    picture.setPixel(80 + x, 50 + y, Color.BLACK);
                }
            }
        }
        // Each name gets its own file in the cache directory, so the first and second pictures of
        // one test do not overwrite each other.
        final File file = new File(app.getCacheDir(), name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality of 100 is ignored and the code's pixels stay exact.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + name);
        Gallery.TYPES.put(uri, type);
        // The supplier opens a new stream on every call, so the screen can read the item more than
        // once; a missing file fails the test with an AssertionError.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return (InputStream) new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        return uri;
    }

    /** What the controller starts after its child (by default the first screen it started) chose a QR picture. */
    private static ShadowActivity.IntentForResult qrPictureIntent(Activity controller, Intent child, Intent childResult) {
        // With no child given, the result is delivered as if from the controller's first started
        // screen; passing a child delivers it as the answer to that screen instead.
        if (child == null) {
            child = shadowOf(controller).getNextStartedActivityForResult().intent;
        }
        shadowOf(controller).receiveResult(child, Activity.RESULT_OK, childResult);
        ShadowActivity.IntentForResult toQr = shadowOf(controller).getNextStartedActivityForResult();
        assertEquals(QrExternalImageActivity.class.getName(), toQr.intent.getComponent().getClassName());
        // 201 is the QR picture screen's request code.
        assertEquals(201, toQr.requestCode);
        return toQr;
    }

    private static Intent choseQrPicture(Uri uri) {
        // uri may be null; this is how the refusal test sends a choice that carries no picture.
        return new Intent().setData(uri).putExtra("recognition_mode", AppLinks.InputSource.QR_PICTURE);
    }

    /** Opens the screen and waits, as the user does, until it starts something or finishes. */
    private QrExternalImageActivity open(Intent intent) {
        return openScreen(intent).get();
    }

    private ActivityController<QrExternalImageActivity> openScreen(Intent intent) {
        ActivityController<QrExternalImageActivity> screen =
                Robolectric.buildActivity(QrExternalImageActivity.class, intent).setup();
        // The wait runs at most 400 rounds; the controller is returned so that a test can drive
        // the screen's lifecycle afterwards.
        for (int wait = 0; wait < 400 && shadowOf(screen.get()).peekNextStartedActivityForResult() == null
                && !screen.get().isFinishing(); wait++) {
            sleepAndIdle();
        }
        return screen;
    }

    private Activity launcherController() {
        return Robolectric.buildActivity(ControllerActivity.class, new Intent(app, ControllerActivity.class))
                .setup().get();
    }

    @Test
    public void theQrCodeOfAPickedPictureReachesTheReaderAndHistory() throws Exception {
        ShadowActivity.IntentForResult toQr = qrPictureIntent(launcherController(), null,
                choseQrPicture(picked("code", "image/png", PAYLOAD)));

        QrExternalImageActivity screen = open(toQr.intent);

        ShadowActivity.IntentForResult toReader = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("no reader started", toReader);
        assertEquals(TextReaderActivity.class.getName(), toReader.intent.getComponent().getClassName());
        assertEquals(PAYLOAD, toReader.intent.getStringExtra("text"));
        HistoryItem[] history = new HistoryManager(app).getHistoryList();
        assertEquals(1, history.length);
        assertEquals(PAYLOAD, history[0].getText());
        assertEquals(history[0].getId(), toReader.intent.getIntExtra("history_id", -1));
    }

    @Test
    public void anItemThatIsNotAnImageIsRefusedAndTheScreenCloses() throws Exception {
        // The bytes are still a valid PNG holding a code, so the refusal below depends only on the
        // type the provider reports.
        ShadowActivity.IntentForResult toQr = qrPictureIntent(launcherController(), null,
                choseQrPicture(picked("notes", "text/plain", PAYLOAD)));

        QrExternalImageActivity screen = open(toQr.intent);

        // A refused item closes the screen with the invalid-format toast, starts nothing and
        // stores no history.
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.msg_invalid_image_format), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals(0, new HistoryManager(app).getHistoryList().length);

        // A share that carries no picture, switched to the QR picture screen, is refused too.
        ShadowToast.reset();
        // A share typed image/png that carries no stream; the child's choice then holds a null
        // data URI.
        Activity shared = Robolectric.buildActivity(ControllerActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/png")).setup().get();
        assertTrue(open(qrPictureIntent(shared, null, choseQrPicture(null)).intent).isFinishing());
        assertEquals(app.getString(R.string.msg_invalid_image_format), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zoomTextOpensThePanelAndASecondPictureSelectedAfterAReadingIsReadToo() throws Exception {
        Activity controller = launcherController();
        ShadowActivity.IntentForResult toQr = qrPictureIntent(controller, null,
                choseQrPicture(picked("first", "image/png", PAYLOAD)));
        ActivityController<QrExternalImageActivity> first = openScreen(toQr.intent);
        QrExternalImageActivity screen = first.get();
        assertEquals(PAYLOAD, shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("text"));

        // The zoom-contrast view opens the ImageAdjustmentDialog under the tag "test".
        screen.findViewById(R.id.view_zoom_contrast_text).performClick();
        idle(100);
        assertTrue(screen.getFragmentManager().findFragmentByTag("test") instanceof ImageAdjustmentDialog);

        // Selecting a picture starts the document picker for result on top of the screen.
        screen.findViewById(R.id.text_select_picture).performClick();
        ShadowActivity.IntentForResult toPicker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, toPicker.intent.getAction());
        // The screen is paused and stopped, as the system does under the picker, before the
        // picker's result arrives.
        first.pause().stop();
        Uri second = picked("second", "image/png", "second code");
        shadowOf(screen).receiveResult(toPicker.intent, Activity.RESULT_OK, new Intent().setData(second));

        // The screen does not read the second picture itself: it finishes and returns the choice
        // with recognition_mode QR_PICTURE.
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(AppLinks.InputSource.QR_PICTURE, result.getSerializableExtra("recognition_mode"));
        // Delivered as the answer to the first QR screen, this result makes the controller start a
        // new QR picture screen on the second URI.
        ShadowActivity.IntentForResult toSecond = qrPictureIntent(controller, toQr.intent, result);
        assertEquals(second, toSecond.intent.getData());

        ShadowActivity.IntentForResult toReader = shadowOf(open(toSecond.intent)).getNextStartedActivityForResult();
        assertNotNull("the second picture was not read", toReader);
        assertEquals("second code", toReader.intent.getStringExtra("text"));
        // Both readings are in history, one entry each.
        assertEquals(2, new HistoryManager(app).getHistoryList().length);
    }
}
