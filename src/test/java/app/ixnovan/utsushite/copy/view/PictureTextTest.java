/*
 * Reads text from pictures that reach the picture screen in two ways: shared to the controller
 * with ACTION_SEND, or picked and returned to the controller by the camera screen. The pictures
 * are drawn as PNG files in the cache folder and served as content URIs by the nested Pictures
 * provider, which setUp registers. Recognition runs in the background, so each test calls waitFor,
 * which advances the main looper and sleeps until the shown text or the overlay's report changes.
 * The tests then use the zoom and rotation panel, a drag, a pinch and the capture button. They
 * check the scale, the word heights, history, the reader intent and the clipboard, and that files
 * which are not pictures are refused.
 */
package app.ixnovan.utsushite.copy.view;

import static app.ixnovan.utsushite.copy.ScreenTestSupport.draw;
import static app.ixnovan.utsushite.copy.ScreenTestSupport.resultText;
import static app.ixnovan.utsushite.copy.ScreenTestSupport.textPicture;
import static app.ixnovan.utsushite.copy.ScreenTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import app.ixnovan.utsushite.copy.AppLinks;
import app.ixnovan.utsushite.copy.EngineBehindLicence;
import app.ixnovan.utsushite.copy.FirstRunGates;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.ScreenTestSupport;
import app.ixnovan.utsushite.copy.history.HistoryItem;
import app.ixnovan.utsushite.copy.history.HistoryManager;
import app.ixnovan.utsushite.copy.report.RecognizeReport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Text from a picture, shared by another app or picked. */
@RunWith(RobolectricTestRunner.class)
public class PictureTextTest {

    /** The host's document provider: serves files of the cache folder under content URIs. */
    public static class Pictures extends ScreenTestSupport.PictureProvider {
        /**
         * The authority under which setUp registers the provider; the picked URIs below are built
         * from it.
         */
        static final String AUTHORITY = "app.ixnovan.utsushite.copy.test.pictures";

        @Override
        public String getType(Uri uri) {
            // The type is chosen by file extension only, so notes.txt is served as text/plain.
            return uri.getPath().endsWith(".png") ? "image/png" : "text/plain";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only the last path segment is used, so every URI maps to a file directly in the
            // cache folder.
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            // Always opened read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    private MyApplication app;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        FirstRunGates.pass(app);
        EngineBehindLicence.open();
        // Registered before any screen is started, since the picked-picture tests open these URIs.
        Robolectric.setupContentProvider(Pictures.class, Pictures.AUTHORITY);
    }

    /** A white picture with one black line of text in its middle, saved in the cache folder. */
    private File picture(String name, int width, int height, float textSize, String text) throws IOException {
        // The baseline sits 0.35 textSize below the middle, centring a glyph about 0.7 textSize
        // tall; for a height of 480 and size 64 it is (480 + 44.8) / 2 = 262.4.
        Bitmap bitmap = textPicture(width, height, text, textSize, Paint.Align.CENTER,
                width / 2f, (height + textSize * 0.7f) / 2f);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30 s of real time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Runs the main looper for 50 ms of simulated time so posted results reach the views,
            // and sleeps 20 ms of real time so background work can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The height of the word read as the picture's "42" (the edge of the picture may be read as a word too). */
    private static int wordHeight(RecognizeReport report) {
        for (int i = 0; i < report.getWordCount(); i++) {
            if (report.getWord(i).getText().contains("42")) {
                return report.getWord(i).getBounds().getHeight();
            }
        }
        throw new AssertionError("no 42 in " + report.getTextLines());
    }

    @Test
    public void sharedPictureIsReadAndCaptureSavesHistoryOpensReaderAndCopies() throws Exception {
        // The picture is shared as a file URI, not through the provider.
        Uri shared = Uri.fromFile(picture("shared.png", 640, 480, 64, "HELLO WORLD"));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared);
        Activity controller = Robolectric.buildActivity(ControllerActivity.class, send).setup().get();
        // The controller starts the picture screen for result; the start is only recorded, so the
        // screen is built from the captured intent.
        ShadowActivity.IntentForResult toPicture = shadowOf(controller).getNextStartedActivityForResult();
        assertEquals(ExternalImageActivity.class.getName(), toPicture.intent.getComponent().getClassName());

        final ExternalImageActivity screen =
                Robolectric.buildActivity(ExternalImageActivity.class, toPicture.intent).setup().get();
        // The two words are checked separately, so spacing or line breaks between them do not
        // matter.
        waitFor("the shared line", () -> resultText(screen).contains("HELLO") && resultText(screen).contains("WORLD"));
        // The text at this moment is the reference for the reader, history and clipboard checks.
        String text = resultText(screen);

        // One capture click must lead to the reader start, one history entry and a clipboard copy,
        // all with the same text.
        screen.findViewById(R.id.view_capture_button).performClick();

        Intent reader = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(TextReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(text, reader.getStringExtra("text"));
        HistoryItem[] history = new HistoryManager(app).getHistoryList();
        assertEquals(1, history.length);
        assertEquals(text, history[0].getText());
        // The reader gets the id of the history entry just saved; -1 would show that the extra was
        // missing.
        assertEquals(history[0].getId(), reader.getIntExtra("history_id", -1));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Starts the picture screen as the controller does when the camera screen returns a picked picture. */
    private ExternalImageActivity startPicked(Uri picked) {
        // Started with ACTION_MAIN, the controller first starts the camera screen for result.
        Activity controller = Robolectric.buildActivity(ControllerActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent camera = shadowOf(controller).getNextStartedActivityForResult().intent;
        // The camera screen's result is faked as RESULT_OK with the picked URI as data and PICTURE
        // as the recognition mode.
        shadowOf(controller).receiveResult(camera, Activity.RESULT_OK,
                new Intent().setData(picked).putExtra("recognition_mode", AppLinks.InputSource.PICTURE));
        // The controller then starts the picture screen, which is built from that intent.
        Intent toPicture = shadowOf(controller).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ExternalImageActivity.class, toPicture).setup().get();
    }

    @Test
    public void pickedPictureZoomedInPanelIsReadAgainAfterBoxMovesAndResetFitsItAgain() throws Exception {
        // Smaller than the screen, so the fitted scale is above 1.
        picture("picked.png", 200, 150, 24, "OCR 42");
        final ExternalImageActivity screen =
                startPicked(Uri.parse("content://" + Pictures.AUTHORITY + "/picked.png"));
        waitFor("the picked line", () -> resultText(screen).contains("42"));
        final ExternalImageOverlayView overlay = (ExternalImageOverlayView) screen.findViewById(R.id.view_album_overlay);
        final RecognizeReport first = overlay.recognizeReport;
        // The scale that fits the picture to the screen, above 1 because the 200-by-150 picture is
        // smaller than the screen.
        float fitted = screen.getDefaultScale();
        assertTrue(fitted > 1f);

        // The text beside the zoom button opens the same panel.
        screen.findViewById(R.id.view_zoom_contrast_text).performClick();
        // Runs the panel fragment's transaction so its view exists.
        shadowOf(Looper.getMainLooper()).idle();
        // The panel is a dialog fragment added under the tag "test".
        View panel = ((DialogFragment) screen.getFragmentManager().findFragmentByTag("test")).getView();
        ((SeekBar) panel.findViewById(R.id.view_zoom_control)).setProgress(100);
        // Progress 100 gives twice the fitted scale.
        assertEquals(2f * fitted, screen.getScale(), 0.001f);

        // Moving the selection box reads the zoomed picture again: the words come back twice as tall.
        draw(screen);
        float cx = overlay.getWidth() / 2f;
        float cy = overlay.getHeight() / 2f;
        // A 4-pixel drag from the centre moves the selection box, which starts a new reading.
        touch(overlay, MotionEvent.ACTION_DOWN, cx, cy);
        touch(overlay, MotionEvent.ACTION_MOVE, cx + 4, cy + 4);
        touch(overlay, MotionEvent.ACTION_UP, cx + 4, cy + 4);
        // A reading counts as new only when the overlay holds a different report object.
        waitFor("the second reading", () -> overlay.recognizeReport != first && resultText(screen).contains("42"));
        float ratio = (float) wordHeight(overlay.recognizeReport) / wordHeight(first);
        // At twice the scale the words should be about twice as tall; the 1.6 to 2.4 range allows
        // for bounds that do not scale exactly.
        assertTrue("word height ratio " + ratio, ratio > 1.6f && ratio < 2.4f);

        // Reset returns to the fitted size, also for a picture smaller than the screen.
        panel.findViewById(R.id.view_reset_text).performClick();
        // Reset restores the fitted scale, not 1.
        assertEquals(fitted, screen.getScale(), 0.001f);
    }

    /** Two fingers on the view's centre, moved apart through the given spans (pixels); the last one is lifted. */
    private static void pinch(View view, float... spans) {
        // Pointer ids are 0 and 1; the second pointer is the one pressed and lifted.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        // Pointer index 1, placed in the action's index bits, which ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP use to name the pointer that changes.
        int lastIndex = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int i = 0; i < spans.length; i++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            // The fingers sit symmetrically about the centre, so their distance equals the span; a
            // span of 240 puts them 120 pixels either side.
            at[0].x = view.getWidth() / 2f - spans[i] / 2;
            at[1].x = view.getWidth() / 2f + spans[i] / 2;
            at[0].y = at[1].y = view.getHeight() / 2f;
            // The first span is the second finger going down, the last is it lifting, and those
            // between are moves, so two spans are the fewest for a down and an up.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | lastIndex
                    : i == spans.length - 1 ? MotionEvent.ACTION_POINTER_UP | lastIndex : MotionEvent.ACTION_MOVE;
            // Event times step by 20 ms, and both pointers are in every event.
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void aZoomBarMovedAfterAPinchTakesTheNewZoom() throws Exception {
        picture("pinched.png", 200, 150, 24, "OCR 42");
        final ExternalImageActivity screen =
                startPicked(Uri.parse("content://" + Pictures.AUTHORITY + "/pinched.png"));
        final ExternalImageOverlayView overlay = (ExternalImageOverlayView) screen.findViewById(R.id.view_album_overlay);
        waitFor("a first reading", () -> overlay.recognizeReport != null);
        float fitted = screen.getDefaultScale();
        draw(screen);
        // The asserted 1.3 equals 312 / 240, the final span over the span of the first move;
        // measured from the first span, 180, it would be about 1.73.
        pinch(overlay, 180, 240, 312, 312);
        assertEquals(1.3f * fitted, screen.getScale(), 0.001f);

        screen.findViewById(R.id.view_zoom_contrast_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View panel = ((DialogFragment) screen.getFragmentManager().findFragmentByTag("test")).getView();
        ((SeekBar) panel.findViewById(R.id.view_zoom_control)).setProgress(100);
        // The bar sets the zoom from the fitted scale, not on top of the pinch: progress 100 gives
        // twice fitted whatever the pinch left.
        assertEquals(2f * fitted, screen.getScale(), 0.001f);
    }

    @Test
    public void aTiltedSidewaysPictureTurnedAndStraightenedInThePanelIsReadAgainRightWayUp() throws Exception {
        // The line reads from bottom to top, 9 degrees past upright: a +90 step and +9 on the bar set it straight.
        Bitmap line = textPicture(520, 140, "HELLO WORLD", 64, Paint.Align.CENTER, 260, 92);
        Matrix turn = new Matrix();
        // Minus 99 degrees turns the line to read from bottom to top and 9 degrees past upright.
        turn.postRotate(-99);
        // The rotated bitmap grows to hold the turned line, and its corners are transparent.
        Bitmap tilted = Bitmap.createBitmap(line, 0, 0, 520, 140, turn, true);
        // The turned line is drawn onto a white picture of the same size so the corners are white,
        // as in the other pictures.
        Bitmap sideways = Bitmap.createBitmap(tilted.getWidth(), tilted.getHeight(), Bitmap.Config.ARGB_8888);
        sideways.eraseColor(Color.WHITE);
        new Canvas(sideways).drawBitmap(tilted, 0, 0, null);
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "sideways.png"))) {
            sideways.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final ExternalImageActivity screen =
                startPicked(Uri.parse("content://" + Pictures.AUTHORITY + "/sideways.png"));
        final ExternalImageOverlayView overlay = (ExternalImageOverlayView) screen.findViewById(R.id.view_album_overlay);
        waitFor("a first reading", () -> overlay.recognizeReport != null);
        // The tilted sideways line is not read correctly at first.
        assertFalse(resultText(screen).contains("WORLD"));

        screen.findViewById(R.id.view_zoom_contrast_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View panel = ((DialogFragment) screen.getFragmentManager().findFragmentByTag("test")).getView();
        panel.findViewById(R.id.view_rotation_text).performClick();
        panel.findViewById(R.id.view_right_image).performClick();
        SeekBar bar = (SeekBar) panel.findViewById(R.id.view_rotation_control);
        bar.setProgress(60);
        // 90 comes from the step and 9 from the bar at progress 60.
        assertEquals(99f, screen.getRotate(), 0.001f);
        // setProgress does not call onStopTrackingTouch, so it is called by hand, as when the
        // thumb is released; the upright reading comes after it.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

        waitFor("the upright line", () -> resultText(screen).contains("HELLO") && resultText(screen).contains("WORLD"));
    }

    @Test
    public void pickedFileThatIsNoPictureAndShareWithoutPictureAreRefused() throws Exception {
        // The file has a .txt name, so the provider serves it as text/plain.
        File notes = new File(app.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        ExternalImageActivity screen = startPicked(Uri.parse("content://" + Pictures.AUTHORITY + "/notes.txt"));
        // The refusal is shown as a toast, and the picture screen finishes.
        assertEquals(app.getString(R.string.msg_invalid_image_format), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // Cleared so the next toast check cannot pass on the first refusal's toast.
        ShadowToast.reset();
        // ACTION_SEND with an image type but no EXTRA_STREAM.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png");
        Activity controller = Robolectric.buildActivity(ControllerActivity.class, send).setup().get();
        Intent toPicture = shadowOf(controller).getNextStartedActivityForResult().intent;
        assertTrue(Robolectric.buildActivity(ExternalImageActivity.class, toPicture).setup().get().isFinishing());
        assertEquals(app.getString(R.string.msg_invalid_image_format), ShadowToast.getTextOfLatestToast());
    }
}
