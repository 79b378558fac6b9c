/*
 * Tests the start chain: splash, controller, camera screen, first-run tutorial and licence
 * agreement. They also cover what agreeing or refusing leaves in AppPreferences and the app, a
 * shared picture refused at the licence, tutorial paging, handing a picked picture on during a
 * shared start, and key navigation in the drawer menu. setUp does not pass the first-run gates, so
 * screens ask for the tutorial and licence unless a test changes preferences or passes the gates
 * itself. coverAndUncover mimics the system pausing or stopping a screen covered by another;
 * showFrames draws repeatedly so that scroll animations run.
 */
package app.ixnovan.utsushite.copy.view;

import static app.ixnovan.utsushite.copy.ScreenTestSupport.grantBackCamera;
import static app.ixnovan.utsushite.copy.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import app.ixnovan.utsushite.copy.AppLinks;
import app.ixnovan.utsushite.copy.AppPreferences;
import app.ixnovan.utsushite.copy.EngineBehindLicence;
import app.ixnovan.utsushite.copy.FirstRunGates;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.view.menu.MainMenuListView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Start, licence agreement, tutorial, drawer menu and source dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private MyApplication app;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        grantBackCamera(app, 0);
        EngineBehindLicence.open();
    }

    /** The intent CommonActivity.openTutorial builds. */
    private Intent tutorialIntent() {
        // The component is set by package and class name, not from a Context, so the intent is the
        // same as the one the app builds.
        return new Intent().setClassName(MyApplication.class.getPackage().getName(), TutorialActivity.class.getName());
    }

    /** Draws the screen for a second of display frames, which drives the pager's page scrolling. */
    private static void showFrames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so the activity's window must be
        // laid out first.
        Canvas screen = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty frames of 16 ms make about one second, drawn each time so that the pager's
        // scroller advances.
        for (int frame = 0; frame < 60; frame++) {
            idle(16);
            decor.draw(screen);
        }
    }

    /** Whether the tutorial page with this id shows this message. */
    private static boolean pageShows(Activity tutorial, int pageId, int message) {
        ArrayList<View> found = new ArrayList<>();
        tutorial.findViewById(pageId).findViewsWithText(found, tutorial.getString(message), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view on that page must show the message.
        return found.size() == 1;
    }

    private static void assertStarted(Class<?> expected, Intent intent) {
        // Only the class name is compared, not the component's package.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** Starts the camera text screen with the intent the controller built; returns what it starts. */
    private ShadowActivity.IntentForResult startCameraScreen(Intent fromController) {
        Activity camera = Robolectric.buildActivity(TextRecognizerActivity.class, fromController).setup().get();
        // The wait lets the screen start something after setup; the result is null when it starts
        // nothing.
        idle(100);
        return shadowOf(camera).getNextStartedActivityForResult();
    }

    @Test
    public void launcherReachesCameraScreenAndFirstRunOpensTutorialWhichAsksLicenceFirst() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The splash starts nothing at once; after 500 ms it has started the controller and is
        // finishing.
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(500);
        Intent toController = shadowOf(splash).getNextStartedActivity();
        assertStarted(ControllerActivity.class, toController);
        assertTrue(splash.isFinishing());

        Activity controller = Robolectric.buildActivity(ControllerActivity.class, toController).setup().get();
        ShadowActivity.IntentForResult toCamera = shadowOf(controller).getNextStartedActivityForResult();
        assertStarted(TextRecognizerActivity.class, toCamera.intent);
        // The camera screen is started with request code 90 in SINGLE_LINE mode.
        assertEquals(90, toCamera.requestCode);
        assertEquals(AppLinks.LayoutMode.SINGLE_LINE, toCamera.intent.getSerializableExtra("mode"));

        // With the gates not passed, the camera screen opens the tutorial, and the tutorial asks
        // for the licence first with request code 11.
        ShadowActivity.IntentForResult toTutorial = startCameraScreen(toCamera.intent);
        assertStarted(TutorialActivity.class, toTutorial.intent);
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class, toTutorial.intent).setup().get();
        ShadowActivity.IntentForResult toLicence = shadowOf(tutorial).getNextStartedActivityForResult();
        assertStarted(LicenseAgreementActivity.class, toLicence.intent);
        assertEquals(11, toLicence.requestCode);
    }

    @Test
    public void agreeSavesTheFlagAndTheTutorialGoesOn() {
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent()).setup().get();
        ShadowActivity.IntentForResult toLicence = shadowOf(tutorial).getNextStartedActivityForResult();
        Activity licence = Robolectric.buildActivity(LicenseAgreementActivity.class, toLicence.intent).setup().get();

        licence.findViewById(R.id.btn_agree).performClick();

        // Agreeing closes the licence and saves the flag; given that result, the tutorial stays
        // open.
        assertTrue(licence.isFinishing());
        assertTrue(new AppPreferences(app).isAgreeLicense());
        shadowOf(tutorial).receiveResult(toLicence.intent, shadowOf(licence).getResultCode(), shadowOf(licence).getResultIntent());
        assertFalse(tutorial.isFinishing());
    }

    @Test
    public void disagreeOrBackOnTheLicenceEndsTheChainAndLeavesConsentToBeAskedAgain() {
        Activity controller = Robolectric.buildActivity(ControllerActivity.class,
                new Intent(app, ControllerActivity.class)).setup().get();
        ShadowActivity.IntentForResult toCamera = shadowOf(controller).getNextStartedActivityForResult();

        // Round 0 uses the disagree button and round 1 the back key; both must end the chain the
        // same way.
        for (int way = 0; way < 2; way++) {
            // the camera screen sets this before it opens the tutorial on a first run
            app.setSaveEnabled(true);
            Activity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent()).setup().get();
            ShadowActivity.IntentForResult toLicence = shadowOf(tutorial).getNextStartedActivityForResult();
            Activity licence = Robolectric.buildActivity(LicenseAgreementActivity.class, toLicence.intent).setup().get();
            if (way == 0) {
                licence.findViewById(R.id.btn_disagree).performClick();
            } else {
                licence.onBackPressed();
            }
            assertTrue(licence.isFinishing());
            shadowOf(tutorial).receiveResult(toLicence.intent, shadowOf(licence).getResultCode(), shadowOf(licence).getResultIntent());
            assertTrue(tutorial.isFinishing());
            // Either refusal makes the tutorial finish with RESULT_CANCELED and leaves the licence
            // flag unset.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(tutorial).getResultCode());
            assertFalse(new AppPreferences(app).isAgreeLicense());
            // so the next start in this process opens the tutorial and the licence again
            assertFalse(app.isSaveEnabled());
        }
        // A cancel from the camera screen finishes the controller, which ends the app's start
        // chain.
        shadowOf(controller).receiveResult(toCamera.intent, Activity.RESULT_CANCELED, null);
        assertTrue(controller.isFinishing());
    }

    /**
     * What the system does to a screen when another opens over it, and when that one closes: a floating window
     * only pauses it; any other stops it, and it is started again before it gets the result.
     */
    private void coverAndUncover(ActivityController<?> screen, Intent started, Runnable whileCovered) throws Exception {
        // The started activity's theme is applied to a fresh Theme to read windowIsFloating, which
        // counts as false when the theme does not set it.
        int theme = app.getPackageManager().getActivityInfo(started.getComponent(), 0).getThemeResource();
        Resources.Theme window = app.getResources().newTheme();
        window.applyStyle(theme, true);
        TypedArray attributes = window.obtainStyledAttributes(new int[] {android.R.attr.windowIsFloating});
        boolean floating = attributes.getBoolean(0, false);
        attributes.recycle();
        screen.pause();
        if (!floating) {
            screen.stop();
        }
        // The covering screen acts while this one is paused or stopped; the caller delivers the
        // result only after the restart.
        whileCovered.run();
        if (!floating) {
            screen.restart();
        }
    }

    @Test
    public void disagreeOverASharedPictureClosesTheAppAndStartsNothingMore() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://app.ixnovan.utsushite.copy.test/none.png"));
        Activity controller = Robolectric.buildActivity(ControllerActivity.class, send).setup().get();
        ShadowActivity.IntentForResult toPicture = shadowOf(controller).getNextStartedActivityForResult();
        assertStarted(ExternalImageActivity.class, toPicture.intent);
        ActivityController<ExternalImageActivity> picture =
                Robolectric.buildActivity(ExternalImageActivity.class, toPicture.intent).setup();
        ShadowActivity shadowPicture = shadowOf(picture.get());
        // With no licence agreed, the picture screen asks for it before anything else.
        ShadowActivity.IntentForResult toLicence = shadowPicture.getNextStartedActivityForResult();
        assertStarted(LicenseAgreementActivity.class, toLicence.intent);
        Activity licence = Robolectric.buildActivity(LicenseAgreementActivity.class, toLicence.intent).setup().get();

        coverAndUncover(picture, toLicence.intent, () -> licence.findViewById(R.id.btn_disagree).performClick());
        shadowPicture.receiveResult(toLicence.intent, shadowOf(licence).getResultCode(), shadowOf(licence).getResultIntent());

        assertTrue(picture.get().isFinishing());
        // After the refusal the picture screen finishes and starts nothing more, and its result
        // makes the controller finish too.
        assertNull(shadowPicture.getNextStartedActivityForResult());
        shadowOf(controller).receiveResult(toPicture.intent, shadowPicture.getResultCode(), shadowPicture.getResultIntent());
        assertTrue(controller.isFinishing());
    }

    @Test
    public void nextWalksFourPagesAndCompleteIsSavedSoTheNextStartGoesStraightOn() {
        // With the licence already agreed, the tutorial starts no licence screen, as the next line
        // checks.
        new AppPreferences(app).setAgreeLicense(true);
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent()).setup().get();
        assertNull(shadowOf(tutorial).getNextStartedActivityForResult());
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_view_pager);
        // first run: no way out but through the pages
        assertEquals(View.GONE, tutorial.findViewById(R.id.btn_tutorial_close).getVisibility());
        assertTrue(pageShows(tutorial, R.id.tutorial_01, R.string.tutorial_msg_01));

        // Next is pressed three times, and the frames drawn after each press let the scroll settle
        // before the page index is checked.
        for (int page = 1; page < 4; page++) {
            assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_btn_next).getVisibility());
            tutorial.findViewById(R.id.tutorial_btn_next).performClick();
            showFrames(tutorial);
            assertEquals(page, pager.getCurrentItem());
        }
        // On the fourth page, Next is replaced by Complete.
        assertEquals(View.GONE, tutorial.findViewById(R.id.tutorial_btn_next).getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_btn_complete).getVisibility());
        assertTrue(pageShows(tutorial, R.id.tutorial_04, R.string.tutorial_msg_04));

        tutorial.findViewById(R.id.tutorial_btn_complete).performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        // Once both the licence and the tutorial flags are saved, the camera screen starts
        // nothing, even without the gates passed.
        assertTrue(new AppPreferences(app).isShownTutorial());

        Intent toCamera = new Intent(app, TextRecognizerActivity.class).putExtra("mode", AppLinks.LayoutMode.SINGLE_LINE);
        assertNull(startCameraScreen(toCamera));
    }

    @Test
    public void aSharedStartHandsOnThePictureAChildPickedWhenItSwitchesToAPictureScreen() {
        Uri shared = Uri.parse("content://app.ixnovan.utsushite.copy.test/shared.png");
        Uri picked = Uri.parse("content://media/external/images/media/7");
        Activity controller = Robolectric.buildActivity(ControllerActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, shared)).setup().get();
        Intent child = shadowOf(controller).getNextStartedActivityForResult().intent;
        // The same controller handles both picture sources in turn, each time answering the screen
        // it started last.
        for (AppLinks.InputSource source : new AppLinks.InputSource[] {AppLinks.InputSource.PICTURE, AppLinks.InputSource.QR_PICTURE}) {
            shadowOf(controller).receiveResult(child, Activity.RESULT_OK,
                    new Intent().setData(picked).putExtra("recognition_mode", source));
            child = shadowOf(controller).getNextStartedActivityForResult().intent;
            assertEquals(picked, child.getData());
            assertEquals("image/png", child.getType());
            // The new screen gets the picked picture as its data and type image/png, and the
            // picture first shared is kept under image_uri.
            assertEquals(shared, child.getParcelableExtra("image_uri"));
        }
    }

    @Test
    public void keysPassOverTheDrawerHeaderAndASourceMenuRecreatedByTheSystemCloses() {
        FirstRunGates.pass(app);
        // a device driven by keys (a D-pad or a keyboard), not by touch
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Intent toCamera = new Intent(app, TextRecognizerActivity.class).putExtra("mode", AppLinks.LayoutMode.SINGLE_LINE);
        ActivityController<TextRecognizerActivity> screen = Robolectric.buildActivity(TextRecognizerActivity.class, toCamera).setup();
        TextRecognizerActivity camera = screen.get();
        camera.toggleDrawer();
        // Frames are drawn so that the drawer finishes opening and the menu list is laid out
        // before it takes focus.
        showFrames(camera);
        ListView menu = (ListView) camera.findViewById(R.id.main_menu_list);
        menu.requestFocus();
        // Two up presses from the first focused item must stop on it rather than move to the
        // header.
        for (int up = 0; up < 2; up++) {
            menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
            menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        }
        // the header above the first item (the app's name and a close button) holds no item to pick
        assertEquals(R.string.menu_item_recognize_mode_camera, ((MainMenuListView.MainMenuItem) menu.getSelectedItem()).getTextResId());

        // The top menu opens the source dialog under the tag "test"; recreate then destroys and
        // rebuilds the activity as the system does.
        camera.findViewById(R.id.view_recognition_top_menu).performClick();
        idle(100);
        screen.recreate();
        idle(100);
        // the restored menu would have no listener: a tap on it crashed the screen
        assertNull(screen.get().getFragmentManager().findFragmentByTag("test"));
    }
}
