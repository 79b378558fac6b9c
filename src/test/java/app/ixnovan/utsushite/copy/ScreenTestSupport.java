/*
 * Shared static helpers for the Robolectric screen tests. They step the main looper's clock, and
 * give the app's recognition thread real time before delivering what it posted. They also mount a
 * back camera, send touches and draw the whole window once. Finally they build white pictures with
 * black text and the luma bytes other tests turn into camera frames. The class holds no state and
 * cannot be instantiated, so any test may call these in any order. The one condition is that draw
 * needs a window that has already been laid out.
 */
package app.ixnovan.utsushite.copy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.shadows.ShadowCamera;

/** Test helper: what the screen tests do alike (looper time, the camera, touches, pictures and frames). */
public final class ScreenTestSupport {

    private ScreenTestSupport() {
    }

    /** Lets the main looper's clock run on by millis, running what falls due. */
    public static void idle(long millis) {
        // idleFor moves the looper's own clock rather than wall time, so messages falling due
        // within millis run here, on the test thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Recognition runs on the app's own thread: give it time, then deliver what it posted. */
    public static void sleepAndIdle() {
        try {
            // A real sleep, because the recognition thread runs on the real clock, which looper
            // idling never moves; 20 ms is a pause, not a promise that the work is done.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
        idle(20);
    }

    /**
     * Waits (at most tries rounds of sleepAndIdle) until the engine, which starts on its own thread, has begun
     * recognizing (its INIT_SUCCESS asks the camera for the first frame), then idles 200 ms more.
     */
    public static void waitForRecognitionStart(MyApplication app, int tries) {
        // Stops as soon as the app leaves its idle state; with tries 50 it sleeps at most about
        // one second. Running out of tries does not fail, so the caller's own asserts decide.
        for (int wait = 0; wait < tries && app.isRecognizeIdle(); wait++) {
            sleepAndIdle();
        }
        // Runs whether or not the start was seen, so messages posted just after the start are
        // delivered before the caller checks anything.
        idle(200);
    }

    /** Grants the camera permission and mounts a back camera whose frames are turned by orientation degrees on screen. */
    public static void grantBackCamera(Application app, int orientation) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** One touch event of this action at (x, y) of the view. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; dispatchTouchEvent runs the
        // view's handlers at once, so the view has reacted when this returns.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is only used synchronously, so it goes back to the pool right away.
        event.recycle();
    }

    /** Draws the screen once, as a person sees it (overlays then know their boxes). */
    public static void draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap is sized from the decor view's current size, so the activity must already be
        // laid out; Bitmap.createBitmap throws for a zero width or height.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The text a reading screen shows as its result. */
    public static String resultText(Activity activity) {
        // The cast fails if view_result_text is not a TextView, and findViewById gives null on a
        // screen without it.
        return ((TextView) activity.findViewById(R.id.view_result_text)).getText().toString();
    }

    /**
     * A white picture of this size with one line of text (if any) in black letters of textSize, drawn at (x, y)
     * aligned as align says.
     */
    public static Bitmap textPicture(int width, int height, String text, float textSize, Paint.Align align,
            float x, float y) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        if (text != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(textSize);
            paint.setTextAlign(align);
            // y is the text's baseline, so the letters sit above it; with Align.LEFT x is where
            // the text starts, with CENTER its middle.
            canvas.drawText(text, x, y, paint);
        }
        return picture;
    }

    /** The brightness (the Y of a YUV frame such as NV21) of an ARGB colour. */
    public static byte luma(int argb) {
        // Integer weights scaled by 1000: white gives 255 * 1000 / 1000 = 255, black 0. The byte
        // cast keeps the bit pattern, so values above 127 read as negative Java bytes, as raw
        // frame bytes do.
        return (byte) ((299 * Color.red(argb) + 587 * Color.green(argb) + 114 * Color.blue(argb)) / 1000);
    }

    /** A content provider of picked pictures that has no table: a test's subclass tells the types (and opens files). */
    public abstract static class PictureProvider extends ContentProvider {

        @Override
        public boolean onCreate() {
            // True reports the provider as loaded; the other calls do nothing, so a query gives no
            // cursor and delete or update report 0 rows.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
