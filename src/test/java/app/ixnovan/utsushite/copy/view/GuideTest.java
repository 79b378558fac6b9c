/*
 * Drives the camera screen in single-line mode and its guide views: the tip banner cycling its
 * messages and opening a tip list with the current tip checked, the first-run overlap guide drawn
 * with transparent holes over the controls it points at, and the zoom panel guide that records it
 * was shown and is not started again. setUp grants the back camera and passes the first-run gates
 * before any screen starts. Each guide test clears its shown flag through AppPreferences before
 * starting the screen.
 */
package app.ixnovan.utsushite.copy.view;

import static app.ixnovan.utsushite.copy.ScreenTestSupport.grantBackCamera;
import static app.ixnovan.utsushite.copy.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.ixnovan.utsushite.copy.AppLinks;
import app.ixnovan.utsushite.copy.AppPreferences;
import app.ixnovan.utsushite.copy.EngineBehindLicence;
import app.ixnovan.utsushite.copy.FirstRunGates;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The scrolling tip banner, the tip list and the overlap guide. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    private MyApplication app;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        grantBackCamera(app, 0);
        EngineBehindLicence.open();
        FirstRunGates.pass(app);
    }

    /**
     * Starts the camera screen through its full lifecycle with a single-line layout mode, then
     * calls idle(100) so work posted during start-up can run.
     */
    private Activity startCameraScreen() {
        Intent intent = new Intent(app, TextRecognizerActivity.class).putExtra("mode", AppLinks.LayoutMode.SINGLE_LINE);
        Activity camera = Robolectric.buildActivity(TextRecognizerActivity.class, intent).setup().get();
        idle(100);
        return camera;
    }

    /**
     * Returns the first direct child of the banner that is a marquee, and fails with a clear
     * message rather than returning null.
     */
    private static GuideMessageMarquee marqueeOf(ViewGroup banner) {
        for (int i = 0; i < banner.getChildCount(); i++) {
            if (banner.getChildAt(i) instanceof GuideMessageMarquee) {
                return (GuideMessageMarquee) banner.getChildAt(i);
            }
        }
        throw new AssertionError("no marquee in the banner");
    }

    @Test
    public void bannerShowsTheTipsOneAfterAnotherAndATapListsThemWithThatTipChecked() {
        Activity camera = startCameraScreen();
        GuideMessage banner = (GuideMessage) camera.findViewById(R.id.view_guide_message);
        String[] tips = app.getResources().getStringArray(R.array.guide_message_text_recognizer_);
        assertTrue(tips.length > 1);
        assertEquals(0, banner.getCurrentMessageId());
        // each tip scrolls out of sight before the next one comes; after the last the first comes again
        for (int shown = 1; shown <= tips.length + 1; shown++) {
            // Waits in 100 ms steps, up to two minutes, until the banner reaches the expected
            // index; shown % tips.length wraps, so with 3 tips the indexes awaited are 1, 2, 0 and
            // then 1.
            for (int waited = 0; banner.getCurrentMessageId() != shown % tips.length && waited < 120000; waited += 100) {
                idle(100);
            }
            // Fails here if the wait ran out before the index came.
            assertEquals(shown % tips.length, banner.getCurrentMessageId());
        }

        // After the loop the current index is (tips.length + 1) % tips.length, which is 1 for any
        // list longer than one, so the list should open with tips[1] checked.
        marqueeOf(banner).performClick();
        ShadowActivity.IntentForResult toList = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(GuideDialogActivity.class.getName(), toList.intent.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(GuideDialogActivity.class, toList.intent).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.guide_message_dialog_info);
        int checked = 0;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            CheckItem row = (CheckItem) rows.getAdapter().getItem(i);
            // A row must be checked exactly when its text is part of tips[1]; the row text is the
            // message, so a failure names the row.
            assertEquals(row.getText(), tips[1].contains(row.getText()), row.isChecked());
            checked += row.isChecked() ? 1 : 0;
        }
        // Catches a list where no row matches, which the per-row check alone would let pass.
        assertTrue(checked > 0);
        list.findViewById(R.id.guide_message_dialog_comp_btn).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void cameraFirstGuideCutsItsHolesOverTheControlsItPointsAt() {
        new AppPreferences(app).setShownOverlapGuideCameraFirst(false);
        Intent intent = new Intent(app, TextRecognizerActivity.class).putExtra("mode", AppLinks.LayoutMode.SINGLE_LINE);
        ActivityController<TextRecognizerActivity> controller =
                Robolectric.buildActivity(TextRecognizerActivity.class, intent).setup();
        // The controller is given window focus before the guide is idled and measured.
        controller.windowFocusChanged(true);
        idle(100);
        Activity camera = controller.get();
        View guide = camera.findViewById(R.id.view_overlap_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // The guide is drawn into an offscreen bitmap so its pixels can be read.
        Bitmap shown = Bitmap.createBitmap(guide.getWidth(), guide.getHeight(), Bitmap.Config.ARGB_8888);
        guide.draw(new Canvas(shown));
        int[] origin = new int[2];
        // Control positions are taken in window coordinates and shifted by the guide's own origin
        // to land in bitmap coordinates.
        guide.getLocationInWindow(origin);

        // A pixel near the left edge halfway down is not fully transparent, showing the guide
        // covers the screen outside its holes.
        assertTrue(Color.alpha(shown.getPixel(2, guide.getHeight() / 2)) > 0);
        for (int id : new int[] {R.id.btn_menu, R.id.view_recognition_top_menu}) {
            View control = camera.findViewById(id);
            int[] at = new int[2];
            control.getLocationInWindow(at);
            // The control's centre relative to the guide; for example a 48-wide button at window x
            // 600 over a guide at x 0 gives x 624.
            int x = at[0] - origin[0] + control.getWidth() / 2;
            int y = at[1] - origin[1] + control.getHeight() / 2;
            // Alpha 0 at the control's centre means a hole is cut there; the resource entry name
            // labels which control failed.
            assertEquals(camera.getResources().getResourceEntryName(id), 0, Color.alpha(shown.getPixel(x, y)));
        }
    }

    /**
     * Sends a raw down and up 50 ms apart at the view's centre through dispatchTouchEvent, so the
     * view's touch handling sees the tap, not only a click listener.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void zoomPanelGuideSetsItsFlagWhenTappedThroughAndDoesNotComeBack() {
        new AppPreferences(app).setShownOverlapGuideCameraZoomPanel(false);
        Activity camera = startCameraScreen();
        View panelButton = camera.findViewById(R.id.view_zoom_contrast_img);
        // The click starts OverlapGuideActivity for result; the start is only recorded, so the
        // guide is built from the captured intent below.
        panelButton.performClick();
        ShadowActivity.IntentForResult toGuide = shadowOf(camera).getNextStartedActivityForResult();
        assertNotNull(toGuide);
        assertEquals(OverlapGuideActivity.class.getName(), toGuide.intent.getComponent().getClassName());

        ActivityController<OverlapGuideActivity> controller =
                Robolectric.buildActivity(OverlapGuideActivity.class, toGuide.intent).setup();
        controller.windowFocusChanged(true);
        OverlapGuideActivity guide = controller.get();
        View overlay = guide.findViewById(R.id.view_overlap_guide);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The flag is still false while the guide is showing; tapping through is what sets it.
        assertFalse(new AppPreferences(app).isShownOverlapGuideCameraZoomPanel());
        tap(overlay);
        assertTrue(new AppPreferences(app).isShownOverlapGuideCameraZoomPanel());
        assertTrue(guide.isFinishing());

        // A cancelled result is handed back to the camera screen before the panel button is
        // clicked again.
        shadowOf(camera).receiveResult(toGuide.intent, Activity.RESULT_CANCELED, null);
        panelButton.performClick();
        ShadowActivity.IntentForResult again = shadowOf(camera).getNextStartedActivityForResult();
        // Either nothing is started or something other than the guide, since the flag is now set.
        assertTrue(again == null
                || !OverlapGuideActivity.class.getName().equals(again.intent.getComponent().getClassName()));
    }
}
