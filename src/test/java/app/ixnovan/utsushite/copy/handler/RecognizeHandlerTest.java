/*
 * Drives the real application through engine start and recognition, and checks the events its
 * listener receives. Each test registers a listener that queues events and asks the app to start
 * or recognize. It then drains the queue with nextEvent, which keeps running the main looper while
 * the engine's own thread works. In the reading tests start must come first, since a request to an
 * engine that is not open is answered with RECOGNIZE_ERROR. Frames are built from Bitmaps by
 * keeping only their brightness.
 */
package app.ixnovan.utsushite.copy.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import app.ixnovan.utsushite.copy.EngineBehindLicence;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.ScreenTestSupport;
import app.ixnovan.utsushite.copy.entity.RawImage;
import app.ixnovan.utsushite.copy.entity.RecognizeWord;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.handler.RecognizeEvent.Status;
import app.ixnovan.utsushite.copy.ocr.OcrEngine.RecognizeTarget;
import app.ixnovan.utsushite.copy.report.RecognizeReport;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mitavik.mobile.ocr4.License;
import com.mitavik.mobile.ocr4.OcrEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Engine start, its licence check and reading behind the licence, through the app's joining:
 * MyApplication -> RecognizeHandler -> OcrEnginWrapper -> MitavikEngine -> engine SDK -> native stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognizeHandlerTest {

    /**
     * Upper bound on the frames fed before a merged report must have come, since the merger holds
     * reports back until it has seen enough frames.
     */
    private static final int FRAMES = 8;

    private MyApplication app;
    /**
     * Filled on the main thread as the looper delivers events; nextEvent takes from the front, so
     * events are read in arrival order.
     */
    private final List<RecognizeEvent> events = new ArrayList<>();
    private final RecognizeEventListener listener = events::add;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        app.addResultListener(listener);
    }

    @After
    public void tearDown() {
        // Leaves no listener of this test on the application.
        app.removeResultListener(listener);
    }

    private RecognizeEvent nextEvent() throws InterruptedException {
        // A wall-clock limit of 120 s, because the engine works on a real thread whose pace looper
        // time cannot set.
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline) {
            // idle() runs everything already posted to the main looper, which is where the
            // listener gets called.
            shadowOf(Looper.getMainLooper()).idle();
            if (!events.isEmpty()) {
                return events.remove(0);
            }
            // Gives the engine thread time to post before the next look.
            Thread.sleep(20);
        }
        fail("no recognize event");
        return null;
    }

    /** A camera frame's luma plane (what CameraFragment hands on) of the given picture. */
    private static RawImage frame(Bitmap picture) {
        int w = picture.getWidth();
        int h = picture.getHeight();
        int[] argb = new int[w * h];
        picture.getPixels(argb, 0, w, 0, 0, w, h);
        // NV21 size: a w*h luma plane, then w*h/2 of chroma, so 400x80 gives 32000 + 16000 = 48000
        // bytes. Only the luma plane is filled and the chroma bytes stay 0.
        byte[] luma = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            luma[i] = ScreenTestSupport.luma(argb[i]);
        }
        return new RawImage(luma, w, h, new Rectangle(0, 0, w, h), RawImage.Format.YUV);
    }

    private static Bitmap textPicture(String text) {
        // The picture is 400x80 with 36 px letters on a baseline at y 54, starting 16 px from the
        // left, so the text fits inside the frame.
        return ScreenTestSupport.textPicture(400, 80, text, 36, Paint.Align.LEFT, 16, 54);
    }

    private void start() throws InterruptedException {
        app.initRecognize();
        // The first event after initRecognize must be the start result; anything else fails here
        // rather than later, during a read.
        assertEquals(Status.INIT_SUCCESS, nextEvent().getStatus());
    }

    /** Sends frames until a merged report arrives; every answer must be a success. */
    private RecognizeReport recognizeFrames(RawImage frame) throws InterruptedException {
        for (int i = 0; i < FRAMES; i++) {
            // One request gets one event; a success whose report is null means the merger is still
            // collecting frames.
            app.requestRecognize(frame);
            RecognizeEvent event = nextEvent();
            assertEquals(Status.RECOGNIZE_SUCCESS, event.getStatus());
            if (event.getReport() != null) {
                return event.getReport();
            }
        }
        fail("no report after " + FRAMES + " frames");
        return null;
    }

    private static String words(RecognizeReport report) {
        StringBuilder text = new StringBuilder();
        for (RecognizeWord word : report.getWords()) {
            // One word per line, so the contains checks below find each word however the engine
            // split or ordered them.
            text.append(word.getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void licenceRefusedEngineIsNotOpenedAndRefusalComesFromTheLicenceCheck() throws Exception {
        // Drops any SDK engine instance an earlier test left, so this start really goes through
        // the licence check.
        OcrEngine.release();
        // uc.temp in the files directory gets content that is not a licence, and the test expects
        // the start to fail on it.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "uc.temp"))) {
            out.write("no licence".getBytes("US-ASCII"));
        }

        app.initRecognize();

        assertEquals(Status.INIT_FAILED, nextEvent().getStatus());
        // A refused licence must leave the engine closed.
        assertFalse(app.getOcrEngine().isOpened());
        boolean refused = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ocr_mitavik")) {
            // Any log item under the engine's tag whose throwable is a LicenseException counts;
            // other items are ignored.
            refused |= item.throwable instanceof License.LicenseException;
        }
        assertTrue("licence refusal logged", refused);
        app.requestRecognize(frame(textPicture("Hello OCR 123")));
        // With the engine not opened, a recognition request is still answered, with an error
        // event.
        assertEquals(Status.RECOGNIZE_ERROR, nextEvent().getStatus());
    }

    @Test
    public void renderedEnglishTextIsReadBehindTheLicence() throws Exception {
        EngineBehindLicence.open();
        // The target is set on a static before start.
        MyApplication.setRecognizeType(RecognizeTarget.TEXT);
        start();

        RecognizeReport report = recognizeFrames(frame(textPicture("Hello OCR 123")));

        String words = words(report);
        assertTrue(words, words.contains("Hello"));
        assertTrue(words, words.contains("OCR"));
        assertTrue(words, words.contains("123"));
    }

    @Test
    public void qrCodeWithTheQrTargetGivesItsDecodedText() throws Exception {
        EngineBehindLicence.open();
        MyApplication.setRecognizeType(RecognizeTarget.QR_CODE);
        start();
        // ZXing encodes the string into a 240x240 matrix; each set module becomes a black pixel
        // and the rest white, so the frame holds the code at full contrast.
        BitMatrix matrix = new QRCodeWriter().encode("https://example.com/utsushite?q=42", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap qr = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }

        RecognizeReport report = recognizeFrames(frame(qr));

        // The decoded text must come back as one single word, equal to the encoded string.
        assertEquals(1, report.getWordCount());
        assertEquals("https://example.com/utsushite?q=42", report.getWords().get(0).getText());
    }

    @Test
    public void terminateClosesTheOpenedEngine() throws Exception {
        EngineBehindLicence.open();
        start();

        app.onTerminate();
        // Closing happens off the test thread, so this polls up to 250 times 20 ms, about 5 s, for
        // the app to become idle.
        for (int i = 0; i < 250 && !app.isRecognizeIdle(); i++) {
            Thread.sleep(20);
        }

        assertTrue(app.isRecognizeIdle());
        // Both the app's engine and the SDK's shared instance must be gone after terminate.
        assertNull(app.getOcrEngine());
        assertNull(OcrEngine.getInstance());
    }

    @Test
    public void blankFrameGivesNoWords() throws Exception {
        EngineBehindLicence.open();
        MyApplication.setRecognizeType(RecognizeTarget.TEXT);
        start();
        Bitmap blank = Bitmap.createBitmap(400, 80, Bitmap.Config.ARGB_8888);
        // All white, so every luma byte is 255.
        blank.eraseColor(Color.WHITE);

        RecognizeReport report = recognizeFrames(frame(blank));

        assertNotNull(report);
        // A blank frame still yields a merged report, one with no words.
        assertEquals(0, report.getWordCount());
    }
}
