/*
 * Tests the camera text screen under Robolectric: ControllerActivity is built from a launcher or
 * intercept intent, and the screen it starts for a result is built from that recorded intent.
 * Synthetic NV21 preview frames rendered from text are pushed through the shadow camera's preview
 * callback until the screen shows a result. setUp gives a back camera mounted at 90 degrees with
 * zoom up to 30 and resets the app's static mode, language, suspension and listener state;
 * tearDown terminates the application and waits for the recognizer thread to go idle. Helpers draw
 * frames, feed them, find the tagged dialog, tilt the accelerometer and tap drawer rows.
 */
package app.ixnovan.utsushite.copy.view;

import static app.ixnovan.utsushite.copy.ScreenTestSupport.draw;
import static app.ixnovan.utsushite.copy.ScreenTestSupport.grantBackCamera;
import static app.ixnovan.utsushite.copy.ScreenTestSupport.idle;
import static app.ixnovan.utsushite.copy.ScreenTestSupport.luma;
import static app.ixnovan.utsushite.copy.ScreenTestSupport.resultText;
import static app.ixnovan.utsushite.copy.ScreenTestSupport.sleepAndIdle;
import static app.ixnovan.utsushite.copy.ScreenTestSupport.textPicture;
import static app.ixnovan.utsushite.copy.ScreenTestSupport.touch;
import static app.ixnovan.utsushite.copy.ScreenTestSupport.waitForRecognitionStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import app.ixnovan.utsushite.copy.AppLinks;
import app.ixnovan.utsushite.copy.AppPreferences;
import app.ixnovan.utsushite.copy.EngineBehindLicence;
import app.ixnovan.utsushite.copy.FirstRunGates;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.history.HistoryItem;
import app.ixnovan.utsushite.copy.history.HistoryManager;
import app.ixnovan.utsushite.copy.ocr.OcrEngine;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.view.menu.MainMenuListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The camera text screen, started as ControllerActivity starts it, fed with preview frames of rendered text. */
@RunWith(RobolectricTestRunner.class)
public class TextRecognizerActivityTest {

    /**
     * Results are compared with newlines turned into spaces, since the recognized text may be
     * split over lines.
     */
    private static final String LINE = "READ THIS LINE";
    /**
     * Compared with newlines and spaces both removed, since the recognized Japanese text may carry
     * either between characters.
     */
    private static final String JAPANESE_LINE = "日本語を読む";
    /**
     * Given to ControllerActivity as the action to start the screen in LayoutMode.MUSHROOM, where
     * capture returns the text to the caller instead of opening the reader.
     */
    private static final String INTERCEPT = "com.adamrocker.android.simeji.ACTION_INTERCEPT";

    /**
     * Kept as MyApplication for its static-state helpers, the result listeners and the recognizer
     * idle check.
     */
    private MyApplication app;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // accepted is static on the shadow class and would otherwise carry one test's camera
        // settings into the next.
        ShadowCameraRefusingTenFps.accepted = null;
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Flash is reported as present here; zoomToHalf sets it per test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // a back camera mounted as phones mount it (its frames are turned by 90 degrees on screen), with zoom
        grantBackCamera(app, 90);
        // The camera is opened, given zoom support with max-zoom 30, and released again so the
        // screen can open it; with 30 as maximum, bar progress 50 gives zoom 15 and 20 gives 6.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        camera.setParameters(parameters);
        camera.release();
        FirstRunGates.pass(app);
        EngineBehindLicence.open();
        // the app keeps mode, language, torch and listeners in statics: start from what a fresh process has
        MyApplication.resetMode();
        MyApplication.getLastMode(app);
        MyApplication.setSuspended(false);
        app.clearResultListeners();
    }

    @After
    public void tearDown() {
        // the process ends: its recognizer thread finishes the frames it was given and stops, so nothing of this
        // test reaches the next test's screen through the listeners the app keeps in statics
        app.onTerminate();
        // Waits at most 500 rounds of sleepAndIdle for the recognizer to finish the frames it
        // holds; listeners are cleared only after that, so a late result has nothing to reach.
        for (int wait = 0; wait < 500 && !app.isRecognizeIdle(); wait++) {
            sleepAndIdle();
        }
        app.clearResultListeners();
    }

    /** ControllerActivity started from the launcher (or by the IME with its action); opens the screen it starts. */
    private TextRecognizerActivity openCamera(String action, AppLinks.LayoutMode expectedMode) {
        Intent start = new Intent(app, ControllerActivity.class);
        // A null action means a launcher start; INTERCEPT selects the intercept path.
        if (action != null) {
            start.setAction(action);
        }
        Activity controller = Robolectric.buildActivity(ControllerActivity.class, start).setup().get();
        // Robolectric records the started activity instead of starting it, so the screen is built
        // from this recorded intent.
        ShadowActivity.IntentForResult toCamera = shadowOf(controller).getNextStartedActivityForResult();
        assertEquals(TextRecognizerActivity.class.getName(), toCamera.intent.getComponent().getClassName());
        assertEquals(90, toCamera.requestCode);
        // The layout mode is chosen by ControllerActivity from the action, not from the last mode
        // set by the tests.
        assertEquals(expectedMode, toCamera.intent.getSerializableExtra("mode"));
        TextRecognizerActivity screen = Robolectric.buildActivity(TextRecognizerActivity.class, toCamera.intent)
                .setup().get();
        // No frame is fed before recognition has started; a GONE progress view shows the screen
        // has finished loading.
        waitForRecognitionStart(app, 500);
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
        return screen;
    }

    private static CameraFragment fragment(TextRecognizerActivity screen) {
        // CameraFragment is added under its class name, which is how it is found here.
        return (CameraFragment) screen.getFragmentManager().findFragmentByTag(CameraFragment.class.getName());
    }

    private static Camera camera(TextRecognizerActivity screen) {
        // The camera manager keeps its camera in a private field; reading it by reflection gives
        // the same object the screen uses, so its parameters and preview callback are the screen's
        // own.
        return ReflectionHelpers.getField(fragment(screen).getCameraManager(), "camera");
    }

    /**
     * One NV21 preview frame as the sensor delivers it: the screen-sized picture (white, with the text in large
     * black letters across the middle of the reading area) turned back by 90 degrees.
     */
    private static byte[] frame(TextRecognizerActivity screen, String text) {
        // Display width and height come from the camera manager, the same coordinates the
        // overlay's clippingRect is kept in.
        int w = fragment(screen).getCameraManager().getDisplayWidth();
        int h = fragment(screen).getCameraManager().getDisplayHeight();
        Rect area = ((TextRecognizerOverlayView) screen.findViewById(R.id.view_overlay)).clippingRect;
        // A null text gives a blank white picture, which the first test uses; otherwise the text
        // is centered on the reading area with its y 15 px below the area's center.
        Bitmap shown = textPicture(w, h, text, 40, Paint.Align.CENTER, area.centerX(), area.centerY() + 15);
        int[] pixels = new int[w * h];
        shown.getPixels(pixels, 0, w, 0, 0, w, h);
        // the sensor's frame is h wide and w high; screen (x, y) shows sensor (y, w - 1 - x)
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                nv21[(w - 1 - x) * h + y] = luma(pixels[y * w + x]);
            }
        }
        // Every chroma byte is set to 128, the neutral value, so the frame is grey and only its
        // luma carries the text.
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        return nv21;
    }

    /** Feeds preview frames, as the camera does, until the result text is not empty (or the frames run out). */
    private static void showFrames(TextRecognizerActivity screen, byte[] nv21, int frames) {
        Camera camera = camera(screen);
        for (int i = 0; i < frames; i++) {
            // The frame is handed to the preview callback the screen registered on its camera.
            shadowOf(camera).invokePreviewCallback(nv21);
            // a frame takes a moment to read (longer on a busy machine); the next one is asked for after it
            for (int wait = 0; wait < 50 && resultText(screen).isEmpty(); wait++) {
                sleepAndIdle();
            }
            // Returns at the first result; a blank frame runs through all its frames, each waiting
            // its full 50 rounds.
            if (!resultText(screen).isEmpty()) {
                return;
            }
        }
    }

    /** The dialog the screen shows (this screen shows each of its dialogs under the tag "test"). */
    private static Dialog shownDialog(Activity screen) {
        // Idling first lets the dialog fragment's pending transaction run, so it can be found
        // under its tag.
        idle(100);
        return ((DialogFragment) screen.getFragmentManager().findFragmentByTag("test")).getDialog();
    }

    /** One accelerometer reading of gravity along the device's x and y axes, as the sensor reports it. */
    private static void tilt(SensorManager sensors, float x, float y) {
        // getDefaultSensor returns the accelerometer only after one has been added, as the
        // orientation test does before opening the screen.
        SensorEvent event = SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, 0f})
                .build();
        // Delivered to every listener the screen registered with the shadow sensor manager.
        shadowOf(sensors).sendSensorEventToListeners(event);
    }

    private static List<Integer> menuTitles(TextRecognizerActivity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.main_menu_list)).getAdapter();
        List<Integer> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only MainMenuItem entries carry a title; other adapter entries are skipped.
            if (item instanceof MainMenuListView.MainMenuItem) {
                titles.add(((MainMenuListView.MainMenuItem) item).getTextResId());
            }
        }
        return titles;
    }

    /** Taps the drawer row with this title; returns what the screen started for a result, if anything. */
    private static ShadowActivity.IntentForResult choose(TextRecognizerActivity screen, int title) {
        ListView list = (ListView) screen.findViewById(R.id.main_menu_list);
        ((CommonActivity) screen).toggleDrawer();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MainMenuListView.MainMenuItem
                    && ((MainMenuListView.MainMenuItem) item).getTextResId() == title) {
                // Clicked by position and id with no view, which runs the list's item click
                // listener.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle(100);
                // Null when the row started nothing for a result, which several drawer checks
                // expect.
                return shadowOf(screen).getNextStartedActivityForResult();
            }
        }
        // Fails with the row's title text when no row has that title.
        throw new AssertionError("no menu row " + screen.getString(title));
    }

    private static void assertStarted(ShadowActivity.IntentForResult started, Class<?> screen, int requestCode) {
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
    }

    /** The picker the screen opened gives back a picture: the screen hands it to its caller and closes. */
    private static void assertPickedPictureReturnedAs(TextRecognizerActivity screen,
            ShadowActivity.IntentForResult picker, AppLinks.InputSource source) {
        // The picker must be the document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // A content uri the picker hands back; it is passed on to the caller, not opened.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // recognition_mode tells the caller which source the picture came from.
        assertEquals(source, shadowOf(screen).getResultIntent().getSerializableExtra("recognition_mode"));
        assertEquals(picture, shadowOf(screen).getResultIntent().getData());
    }

    /**
     * Last mode 1 is the on-its-side orientation, as the tilt test shows, while the layout mode
     * asserted by openCamera stays SINGLE_LINE.
     */
    @Test
    public void framesOfALineShowItsWordsAndABlankFrameShowsNone() {
        MyApplication.setLastMode(app, 1);
        TextRecognizerActivity screen = openCamera(null, AppLinks.LayoutMode.SINGLE_LINE);

        // Three blank frames leave the result empty.
        showFrames(screen, frame(screen, null), 3);
        assertEquals("", resultText(screen));

        // Up to 20 frames of the line, read until the text appears.
        showFrames(screen, frame(screen, LINE), 20);
        assertEquals(LINE, resultText(screen).replace('\n', ' '));
    }

    @Test
    public void captureSavesTheTextAndOpensTheReaderAfterANotRecognizedToast() {
        MyApplication.setLastMode(app, 1);
        TextRecognizerActivity screen = openCamera(null, AppLinks.LayoutMode.SINGLE_LINE);

        // Capturing before any result only shows the not-recognized toast and starts nothing.
        screen.findViewById(R.id.view_capture_button).performClick();
        assertEquals(screen.getString(R.string.msg_not_recognized), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        showFrames(screen, frame(screen, LINE), 20);
        screen.findViewById(R.id.view_capture_button).performClick();

        ShadowActivity.IntentForResult toReader = shadowOf(screen).getNextStartedActivityForResult();
        // The reader is started for a result with request code 99.
        assertStarted(toReader, TextReaderActivity.class, 99);
        String text = toReader.intent.getStringExtra("text");
        assertEquals(LINE, text.replace('\n', ' '));
        // Request code 90 is the one ControllerActivity used for this screen, handed on to the
        // reader; function is 1 here, where the reader test's vertical-mode intent carries 0.
        assertEquals(90, toReader.intent.getIntExtra("PARAM_KEY_FROM_REQUEST_CODE", -1));
        assertEquals(1, toReader.intent.getIntExtra("PARAM_KEY_FROM_FUNCTION", -1));
        // Exactly one history row is saved, with the captured text, and its id goes into the
        // intent.
        HistoryItem[] history = new HistoryManager(app).getHistoryList();
        assertEquals(1, history.length);
        assertEquals(text, history[0].getText());
        assertEquals(history[0].getId(), toReader.intent.getIntExtra("history_id", -1));
        // The report's text field holds the cached picture's path, and the file there decodes as a
        // picture.
        String cached = ((RecognizeReport) toReader.intent.getParcelableExtra("report")).getText();
        assertTrue(new File(cached).isFile());
        assertNotNull(BitmapFactory.decodeFile(cached));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The captured text is also put on the clipboard.
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The screen stays open under the reader.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void inMushroomModeCaptureReturnsTheTextAsReplaceKey() {
        MyApplication.setLastMode(app, 1);
        TextRecognizerActivity screen = openCamera(INTERCEPT, AppLinks.LayoutMode.MUSHROOM);

        showFrames(screen, frame(screen, LINE), 20);
        screen.findViewById(R.id.view_capture_button).performClick();

        // In this mode capture finishes the screen with RESULT_OK and starts no reader.
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String text = shadowOf(screen).getResultIntent().getStringExtra("replace_key");
        assertEquals(LINE, text.replace('\n', ' '));
        // The text is still saved to history.
        assertEquals(text, new HistoryManager(app).getHistoryList()[0].getText());
        // After capture in this mode the stored last mode is 0, although the test set 1 before
        // opening.
        assertEquals(0, MyApplication.getLastMode(app));
    }

    @Test
    public void torchZoomBarAndCornerDragChangeTheCameraAndTheReadingArea() {
        MyApplication.setLastMode(app, 1);
        TextRecognizerActivity screen = openCamera(null, AppLinks.LayoutMode.SINGLE_LINE);

        // The light button toggles the torch on, then off.
        screen.findViewById(R.id.btn_light).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(screen).getParameters().getFlashMode());
        screen.findViewById(R.id.btn_light).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(screen).getParameters().getFlashMode());

        screen.findViewById(R.id.view_zoom_contrast_img).performClick();
        SeekBar zoomBar = (SeekBar) shownDialog(screen).findViewById(R.id.view_zoom_control);
        zoomBar.setProgress(50);
        // Progress 50 with max-zoom 30 gives zoom 15.
        assertEquals(15, camera(screen).getParameters().getInt("zoom"));
        // a slight pinch-out moves the bar one step; the user's next drag of the bar is kept
        ScaleGestureDetector pinch = ReflectionHelpers.getField(fragment(screen), "scaleDetector");
        // scaleDetector is private on the fragment; a scale factor of 1.05 fed to its listener
        // moves the bar up by one, from 50 to 51.
        shadowOf(pinch).setScaleFactor(1.05f);
        shadowOf(pinch).getListener().onScale(pinch);
        assertEquals(51, zoomBar.getProgress());
        // After the pinch the bar still drives the camera: progress 20 gives zoom 6.
        zoomBar.setProgress(20);
        assertEquals(6, camera(screen).getParameters().getInt("zoom"));

        // the screen is drawn once, as it is shown; then the lower right corner is dragged 10 px outwards
        draw(screen);
        TextRecognizerOverlayView overlay = (TextRecognizerOverlayView) screen.findViewById(R.id.view_overlay);
        Rect before = new Rect(overlay.clippingRect);
        // The clipping rect is in display coordinates; the corner is scaled by overlay width over
        // display width, and height likewise, to get a touch point in the view.
        float x = before.right * (float) overlay.getWidth() / fragment(screen).getCameraManager().getDisplayWidth();
        float y = before.bottom * (float) overlay.getHeight() / fragment(screen).getCameraManager().getDisplayHeight();
        touch(overlay, MotionEvent.ACTION_DOWN, x, y);
        touch(overlay, MotionEvent.ACTION_MOVE, x + 10, y + 10);
        touch(overlay, MotionEvent.ACTION_UP, x + 10, y + 10);
        Rect after = overlay.clippingRect;
        // The dragged corner moved out.
        assertTrue(after.right > before.right && after.bottom > before.bottom);
        // The opposite edges moved out too, so the reading area grew on all sides.
        assertTrue(after.left < before.left && after.top < before.top);
    }

    @Test
    public void uprightOnACameraWithOnlyTheAskedWidePreviewThePreviewFitsTheScreen() {
        // The camera now offers only a 1280x720 preview, and that size is already selected.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("preview-size-values", "1280x720");
        parameters.setPreviewSize(1280, 720);
        camera.setParameters(parameters);
        camera.release();
        // Mode 0 is the upright orientation.
        MyApplication.setLastMode(app, 0);
        TextRecognizerActivity screen = openCamera(null, AppLinks.LayoutMode.SINGLE_LINE);

        // the 9:16 picture is shown whole on the wider screen, nearly as high as it and narrower
        View preview = screen.findViewById(R.id.view_preview_layout);
        View parent = (View) preview.getParent();
        assertTrue(preview.getWidth() < parent.getWidth());
        // The preview fills the parent's height within one pixel and is narrower than the parent.
        assertEquals(parent.getHeight(), preview.getHeight(), 1);
        // Upright the picture is 720 wide by 1280 high, a ratio of 0.5625, held within 0.01.
        assertEquals(720f / 1280, preview.getWidth() / (float) preview.getHeight(), 0.01f);
    }

    /** A camera as a device has one: it keeps what it accepts, gives copies, and refuses a preview rate of 10 fps. */
    @Implements(Camera.class)
    public static class ShadowCameraRefusingTenFps extends ShadowCamera {
        /**
         * Static so all camera instances in a test share what was last accepted; setUp clears it.
         */
        private static String accepted;
        @RealObject
        private Camera real;

        @Implementation
        protected Camera.Parameters getParameters() {
            // Camera.Parameters has no public constructor, so one is built by reflection for the
            // real camera.
            Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                    ReflectionHelpers.ClassParameter.from(Camera.class, real));
            // Each call returns a new object filled from the accepted settings, or from the
            // default ones before any were accepted, so changes to a returned object matter only
            // once they are set.
            copy.unflatten(accepted != null ? accepted : super.getParameters().flatten());
            return copy;
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // A 10 fps preview rate is refused with an exception, leaving the accepted settings
            // unchanged, so nothing else in that call is kept.
            if (parameters.getPreviewFrameRate() == 10) {
                throw new RuntimeException("setParameters failed");
            }
            // Stores a flattened copy; later changes to the passed object do not reach it.
            accepted = parameters.flatten();
        }
    }

    /** Opens the screen on such a camera (with a flash: the torch turned on) and moves the zoom bar to 50. */
    private Camera zoomToHalf(boolean flash) {
        MyApplication.setLastMode(app, 1);
        // Flash presence is set before the screen opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        TextRecognizerActivity screen = openCamera(null, AppLinks.LayoutMode.SINGLE_LINE);
        if (flash) {
            screen.findViewById(R.id.btn_light).performClick();
        }
        screen.findViewById(R.id.view_zoom_contrast_img).performClick();
        ((SeekBar) shownDialog(screen).findViewById(R.id.view_zoom_control)).setProgress(50);
        // Compared as a string, as the flattened parameters hold it: 50 of the bar with max-zoom
        // 30 is "15".
        assertEquals("15", camera(screen).getParameters().get("zoom"));
        return camera(screen);
    }

    @Test
    @Config(shadows = ShadowCameraRefusingTenFps.class)
    public void onACameraWithoutFlashRefusingTheChosenFrameRateTheZoomBarZooms() {
        zoomToHalf(false);
    }

    @Test
    @Config(shadows = ShadowCameraRefusingTenFps.class)
    public void onSuchACameraTheZoomBarLeavesTheTorchOn() {
        // Zooming must leave the torch on, even on a camera that refuses a 10 fps rate.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, zoomToHalf(true).getParameters().getFlashMode());
    }

    @Test
    public void onATurnedDeviceTheScrolledLanguageListChecksTheCurrentLanguageOnly() {
        MyApplication.setLastMode(app, 1);
        // The language is set before the screen opens, so the dialog should check its row.
        MyApplication.setLanguage(app, OcrEngine.Language.CHINESE_TRADITIONAL);
        // Landscape qualifiers lay the dialog out on a turned screen, where scrolling the list
        // recycles its rows.
        RuntimeEnvironment.setQualifiers("+land");
        TextRecognizerActivity screen = openCamera(null, AppLinks.LayoutMode.SINGLE_LINE);

        screen.findViewById(R.id.view_language_img).performClick();
        ListView languages = (ListView) shownDialog(screen).findViewById(R.id.language_list);
        // the list is scrolled to its end, back and to its end again, as a person looks through it
        languages.scrollListBy(languages.getHeight());
        languages.scrollListBy(-languages.getHeight());
        languages.scrollListBy(languages.getHeight());
        idle(100);
        // The list ends at position 5, the row the check is expected on.
        assertEquals(5, languages.getLastVisiblePosition());
        for (int i = 0; i < languages.getChildCount(); i++) {
            ImageView check = (ImageView) languages.getChildAt(i).findViewById(R.id.list_item_check);
            // Among the visible rows, only the one at position 5 shows a check drawable.
            assertEquals(languages.getFirstVisiblePosition() + i == 5, check.isShown() && check.getDrawable() != null);
        }
    }

    @Test
    public void aLanguageChosenInTheDialogIsSavedAndReadInAndTurningTheDeviceSavesTheMode() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added before the screen opens, so the screen can find one to listen
        // to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MyApplication.setLastMode(app, 1);
        TextRecognizerActivity screen = openCamera(null, AppLinks.LayoutMode.SINGLE_LINE);
        // English is the language before any choice.
        assertEquals(OcrEngine.Language.ENGLISH, MyApplication.getLanguage(app));

        screen.findViewById(R.id.view_language_img).performClick();
        ((ListView) shownDialog(screen).findViewById(R.id.language_list)).performItemClick(null, 1, 1);
        assertEquals(OcrEngine.Language.JAPANESE.toString(),
                app.getSharedPreferences("app.ixnovan.utsushite.copy", Context.MODE_PRIVATE)
                        .getString(app.getString(R.string.preference_last_language_key), null));
        showFrames(screen, frame(screen, JAPANESE_LINE), 20);
        // Frames of the Japanese line are then read with the chosen language.
        assertEquals(JAPANESE_LINE, resultText(screen).replace("\n", "").replace(" ", ""));

        // the device is turned upright, then on its side again
        tilt(sensors, 0f, 9.8f);
        assertEquals(0, MyApplication.getLastMode(app));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        // Gravity along x means it lies on its side: mode 1 and a landscape request.
        tilt(sensors, 9.8f, 0f);
        assertEquals(1, MyApplication.getLastMode(app));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        // The mode is also stored as an int under the last-mode key.
        assertEquals(1, app.getSharedPreferences("app.ixnovan.utsushite.copy", Context.MODE_PRIVATE)
                .getInt(app.getString(R.string.preference_last_mode_key), -1));
    }

    @Test
    public void drawerItemsAndSourceChoicesStartTheirScreensOrReturnTheirSource() {
        TextRecognizerActivity screen = openCamera(null, AppLinks.LayoutMode.SINGLE_LINE);

        // Each drawer row starts its screen for a result with its own request code: history 202,
        // how-to 92, tutorial 91, version 93.
        assertStarted(choose(screen, R.string.menu_header_history), HistoryListActivity.class, 202);
        assertStarted(choose(screen, R.string.menu_item_help_howto), HelpActivity.class, 92);
        assertStarted(choose(screen, R.string.menu_item_help_tutorial), TutorialActivity.class, 91);
        assertStarted(choose(screen, R.string.menu_item_about_version), VersionActivity.class, 93);
        // Store, recommend and report rows are recognized by their intent data or action.
        assertEquals(Uri.parse("market://details?id=app.ixnovan.utsushite.copy"),
                choose(screen, R.string.menu_item_evaluation_store).intent.getData());
        assertEquals(Intent.ACTION_SEND, choose(screen, R.string.menu_item_evaluation_recommend).intent.getAction());
        assertEquals(Uri.parse("mailto:"), choose(screen, R.string.menu_item_evaluation_report).intent.getData());
        // The overlap guide row starts nothing and shows the guide view on this screen.
        assertNull(choose(screen, R.string.menu_item_help_overlap_guide));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_overlap_guide).getVisibility());
        // Hiding the scroll guide stores false and replaces the row with one to show it.
        assertNull(choose(screen, R.string.menu_item_help_hide_scroll_guide));
        assertFalse(new AppPreferences(app).isShownScrollGuide());
        assertTrue(menuTitles(screen).contains(R.string.menu_item_help_show_scroll_guide));
        // The camera mode row starts nothing.
        assertNull(choose(screen, R.string.menu_item_recognize_mode_camera));

        // The top menu dialog also opens history, passing the current layout mode.
        screen.findViewById(R.id.view_recognition_top_menu).performClick();
        shownDialog(screen).findViewById(R.id.text_history).performClick();
        ShadowActivity.IntentForResult history = shadowOf(screen).getNextStartedActivityForResult();
        assertStarted(history, HistoryListActivity.class, 202);
        assertEquals(AppLinks.LayoutMode.SINGLE_LINE, history.intent.getSerializableExtra("mode"));

        // The picture sources go through the document picker and return as PICTURE or QR_PICTURE.
        assertPickedPictureReturnedAs(screen, choose(screen, R.string.menu_item_recognize_mode_picture),
                AppLinks.InputSource.PICTURE);
        screen.findViewById(R.id.view_recognition_top_menu).performClick();
        shownDialog(screen).findViewById(R.id.text_qr_picture).performClick();
        assertPickedPictureReturnedAs(screen, shadowOf(screen).getNextStartedActivityForResult(),
                AppLinks.InputSource.QR_PICTURE);
        // The QR camera row sets its source as the result without a picker.
        choose(screen, R.string.menu_item_recognize_mode_qr_camera);
        assertEquals(AppLinks.InputSource.QR_CAMERA,
                shadowOf(screen).getResultIntent().getSerializableExtra("recognition_mode"));
    }

    @Test
    public void inMushroomModeOnlyTheCameraSourcesAreOffered() {
        TextRecognizerActivity screen = openCamera(INTERCEPT, AppLinks.LayoutMode.MUSHROOM);

        List<Integer> titles = menuTitles(screen);
        assertTrue(titles.contains(R.string.menu_item_recognize_mode_qr_camera));
        // In this mode the picture sources and history are left out of the drawer, while QR camera
        // stays.
        assertFalse(titles.contains(R.string.menu_item_recognize_mode_picture));
        assertFalse(titles.contains(R.string.menu_item_recognize_mode_qr_picture));
        assertFalse(titles.contains(R.string.menu_header_history));

        screen.findViewById(R.id.view_recognition_top_menu).performClick();
        Dialog sources = shownDialog(screen);
        // The same sources are hidden in the top menu dialog.
        assertEquals(View.GONE, sources.findViewById(R.id.top_menu_picture).getVisibility());
        assertEquals(View.GONE, sources.findViewById(R.id.top_menu_qr_picture).getVisibility());
        assertEquals(View.GONE, sources.findViewById(R.id.top_menu_history).getVisibility());
        // Choosing QR camera there finishes the screen with QR_CAMERA as its source.
        sources.findViewById(R.id.text_qr_camera).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(AppLinks.InputSource.QR_CAMERA,
                shadowOf(screen).getResultIntent().getSerializableExtra("recognition_mode"));
    }
}
