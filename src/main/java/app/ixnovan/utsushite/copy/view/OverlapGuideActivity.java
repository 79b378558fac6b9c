/*
 * Shows a guide overlay on top of the camera or image screen and closes itself when the device is
 * turned away from the recorded mode. onCreate reads a GuideInfo and two availability flags from
 * the launching Intent. For panel modes it also reveals and configures one of two control drawers
 * from the layout, stored in panel. onWindowFocusChanged then hands panel, the guide mode and
 * offsets to the OverlapGuideView. An OrientationEventListener feeds tilt angles to
 * handleOrientation while the activity is resumed, and finish() is called once the angle lands in
 * a range that conflicts with MyApplication.getLastMode.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.entity.GuideInfo;

public class OverlapGuideActivity extends Activity {

    private static final String TAG = OverlapGuideActivity.class.getSimpleName();
    private GuideInfo guide;
    private FrameLayout panel;
    private OrientationEventListener orientationListener;
    /**
     * True when the device's natural orientation is landscape, as decided once in onCreate; it
     * selects which angle ranges handleOrientation checks.
     */
    private boolean isRotatedDevice = false;
    /**
     * Both flags default to true and are overwritten from the Intent in onCreate, so a caller that
     * omits the extras gets the features treated as available.
     */
    private boolean isContrastAvailable = true;
    private boolean isLightAvailable = true;

    /**
     * Reports the device's natural orientation rather than its current one. It combines display
     * rotation with the configured orientation. A device showing landscape at ROTATION_0, or
     * portrait at ROTATION_90, must be landscape-native. Example: a phone held sideways reports
     * ROTATION_90 with ORIENTATION_LANDSCAPE, so neither clause matches and the result is
     * PORTRAIT.
     */
    public int getDeviceOrientationMode() {
        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Configuration config = getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // config.orientationの値でデバイスの向きを判別
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            // Natural orientation is landscape; onCreate maps this result to isRotatedDevice =
            // true.
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * デバイスの向きを判別
     *
     * @param orientation デバイスの傾き (0～359,-1)
     */
    protected void handleOrientation(int orientation) {
        // 向きが取得できない場合
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }

        // Angles are in degrees from the sensor's natural-up position, so the ranges depend on the
        // natural orientation. On landscape-native devices the windows are narrower: 0 to 25
        // finishes when the last mode is 0, and 70 to 110 finishes when it is 1. An angle such as
        // 50 matches neither range and is ignored.
        if(isRotatedDevice) {
            if(orientation >= 0 && orientation <= 25) {
                if(MyApplication.getLastMode(this) == 0) {
                    finish();
                }
            } else if(orientation >= 70 &&
                    orientation <= 110) {
                if(MyApplication.getLastMode(this) == 1) {
                    finish();
                }
            }

        } else {
            // On portrait-native devices, 0 to 45 finishes for last mode 1, and 226 to 314
            // finishes for last mode 0. Example: an angle of 270 with getLastMode returning 0
            // closes the guide, while 180 falls outside both windows and changes nothing.
            if(orientation >= 0 && orientation <= 45) {
                if(MyApplication.getLastMode(this) == 1) {
                    finish();
                }
            } else if(orientation >= 226 &&
                    orientation <= 314) {
                if(MyApplication.getLastMode(this) == 0) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.verbose(TAG, "onCreate is called.");

        setContentView(R.layout.over_lap_guide);
        // The guide extra must be present. Its mode is read just below, and onWindowFocusChanged
        // reads it again, so a missing extra fails with a NullPointerException.
        guide = (GuideInfo) getIntent().getSerializableExtra("guide_view");
        isContrastAvailable = getIntent().getBooleanExtra("isContrast", true);
        isLightAvailable = getIntent().getBooleanExtra("isLight", true);
        // Must be set before the listener is enabled, because handleOrientation reads
        // isRotatedDevice on the first sensor callback.
        isRotatedDevice = (getDeviceOrientationMode() == Configuration.ORIENTATION_LANDSCAPE);

        // The listener only forwards angles; all decisions stay in handleOrientation so the pause
        // and resume methods can toggle the sensor without touching that logic.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                handleOrientation(orientation);
            }
        };
        orientationListener.enable();

        // Camera modes use the zoom/contrast drawer and image modes use the zoom/rotation drawer.
        // Any other mode leaves panel null, which onDestroy and OverlapGuideView.setupAnchored
        // both receive as is.
        if(guide.getMode() == OverlapGuideView.GuideMode.CAMERA_PANEL_ZOOM ||
                guide.getMode() == OverlapGuideView.GuideMode.CAMERA_PANEL_CONTRAST) {
            panel = (FrameLayout) findViewById(R.id.zoom_contrast_drawer);

            SeekBar zoomSeek = (SeekBar) panel.findViewById(R.id.view_zoom_control);
            SeekBar contrastSeek = (SeekBar) panel.findViewById(R.id.view_contrast_control);

            TextView zoomText = (TextView) panel.findViewById(R.id.view_zoom_text);
            TextView contrastText = (TextView) panel.findViewById(R.id.view_contrast_text);

            RelativeLayout contrastLeft = (RelativeLayout) panel.findViewById(R.id.view_contrast_control_left);
            RelativeLayout contrastRight = (RelativeLayout) panel.findViewById(R.id.view_contrast_control_right);
            RelativeLayout contrastCenter = (RelativeLayout) panel.findViewById(R.id.view_contrast_control_center);
            RelativeLayout zoomLeft = (RelativeLayout) panel.findViewById(R.id.view_zoom_control_left);
            RelativeLayout zoomRight = (RelativeLayout) panel.findViewById(R.id.view_zoom_control_right);

            ImageView leftImage = (ImageView) panel.findViewById(R.id.view_left_image);
            ImageView rightImage = (ImageView) panel.findViewById(R.id.view_right_image);

            TextView resetText = (TextView) panel.findViewById(R.id.view_reset_text);
            ImageView resetImage = (ImageView) panel.findViewById(R.id.view_reset_panel);

            switch (guide.getMode()) {

                case CAMERA_PANEL_ZOOM:
                    contrastSeek.setVisibility(View.GONE);
                    zoomSeek.setVisibility(View.VISIBLE);
                    zoomText.setTextColor(ContextCompat.getColor(this, R.color.menu_panel_text_select));
                    contrastText.setTextColor(ContextCompat.getColor(this, R.color.menu_panel_text_not_select));
                    // Only the zoom tab hides the unavailable contrast label. INVISIBLE keeps its
                    // space, so the zoom label does not shift; the contrast case shows the label
                    // regardless of the flag.
                    if(!isContrastAvailable) {
                        contrastText.setVisibility(View.INVISIBLE);
                    }
                    contrastLeft.setVisibility(View.GONE);
                    contrastRight.setVisibility(View.GONE);
                    contrastCenter.setVisibility(View.GONE);
                    zoomLeft.setVisibility(View.VISIBLE);
                    zoomRight.setVisibility(View.VISIBLE);
                    leftImage.setImageResource(R.drawable.ic_panel_zoom_out);
                    rightImage.setImageResource(R.drawable.ic_panel_zoom_in);
                    // The reset control appears only in the zoom layouts. The contrast and
                    // rotation cases hide it with GONE.
                    resetText.setVisibility(View.VISIBLE);
                    resetImage.setVisibility(View.VISIBLE);
                    // The drawer becomes visible only after its children are set, and each case
                    // sends its own analytics screen name.
                    panel.setVisibility(View.VISIBLE);
                    ((MyApplication) getApplication()).
                            getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_guide_camera_zoom));
                    break;

                case CAMERA_PANEL_CONTRAST:
                    contrastSeek.setVisibility(View.VISIBLE);
                    zoomSeek.setVisibility(View.GONE);
                    zoomText.setTextColor(ContextCompat.getColor(this, R.color.menu_panel_text_not_select));
                    contrastText.setTextColor(ContextCompat.getColor(this, R.color.menu_panel_text_select));
                    contrastLeft.setVisibility(View.VISIBLE);
                    contrastRight.setVisibility(View.VISIBLE);
                    contrastCenter.setVisibility(View.VISIBLE);
                    zoomLeft.setVisibility(View.GONE);
                    zoomRight.setVisibility(View.GONE);
                    leftImage.setImageResource(R.drawable.ic_panel_contrast_dark);
                    rightImage.setImageResource(R.drawable.ic_panel_contrast_bright);
                    resetText.setVisibility(View.GONE);
                    resetImage.setVisibility(View.GONE);
                    panel.setVisibility(View.VISIBLE);
                    ((MyApplication) getApplication()).
                            getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_guide_camera_contrast));
                    break;

                // Unreachable for the outer condition's two modes, but it leaves the drawer
                // untouched if a new mode is added to that condition without a case.
                default:
                    break;
            }
        } else if(guide.getMode() == OverlapGuideView.GuideMode.IMAGE_PANEL_ZOOM ||
                guide.getMode() == OverlapGuideView.GuideMode.IMAGE_PANEL_ROTATION) {
            // Panel Definition
            panel = (FrameLayout) findViewById(R.id.zoom_rotation_drawer);

            SeekBar zoomSeek = (SeekBar) panel.findViewById(R.id.view_zoom_control);
            SeekBar rotationSeek = (SeekBar) panel.findViewById(R.id.view_rotation_control);

            TextView zoomText = (TextView) panel.findViewById(R.id.view_zoom_text);
            TextView rotationText = (TextView) panel.findViewById(R.id.view_rotation_text);

            RelativeLayout rotationLeft = (RelativeLayout) panel.findViewById(R.id.view_rotation_control_left);
            RelativeLayout rotationRight = (RelativeLayout) panel.findViewById(R.id.view_rotation_control_right);
            RelativeLayout rotationCenter = (RelativeLayout) panel.findViewById(R.id.view_rotation_control_center);
            RelativeLayout zoomLeft = (RelativeLayout) panel.findViewById(R.id.view_zoom_control_left);
            RelativeLayout zoomRight = (RelativeLayout) panel.findViewById(R.id.view_zoom_control_right);

            ImageView leftImage = (ImageView) panel.findViewById(R.id.view_left_image);
            ImageView rightImage = (ImageView) panel.findViewById(R.id.view_right_image);

            TextView resetText = (TextView) panel.findViewById(R.id.view_reset_text);
            ImageView resetImage = (ImageView) panel.findViewById(R.id.view_reset_panel);

            switch (guide.getMode()) {

                case IMAGE_PANEL_ZOOM:
                    rotationSeek.setVisibility(View.GONE);
                    zoomSeek.setVisibility(View.VISIBLE);
                    zoomText.setTextColor(ContextCompat.getColor(this, R.color.menu_panel_text_select));
                    rotationText.setTextColor(ContextCompat.getColor(this, R.color.menu_panel_text_not_select));
                    rotationLeft.setVisibility(View.GONE);
                    rotationRight.setVisibility(View.GONE);
                    rotationCenter.setVisibility(View.GONE);
                    zoomLeft.setVisibility(View.VISIBLE);
                    zoomRight.setVisibility(View.VISIBLE);
                    leftImage.setImageResource(R.drawable.ic_panel_zoom_out);
                    rightImage.setImageResource(R.drawable.ic_panel_zoom_in);
                    resetText.setVisibility(View.VISIBLE);
                    resetImage.setVisibility(View.VISIBLE);
                    panel.setVisibility(View.VISIBLE);
                    ((MyApplication) getApplication()).
                            getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_guide_image_zoom));
                    break;

                case IMAGE_PANEL_ROTATION:
                    rotationSeek.setVisibility(View.VISIBLE);
                    zoomSeek.setVisibility(View.GONE);
                    zoomText.setTextColor(ContextCompat.getColor(this, R.color.menu_panel_text_not_select));
                    rotationText.setTextColor(ContextCompat.getColor(this, R.color.menu_panel_text_select));
                    rotationLeft.setVisibility(View.VISIBLE);
                    rotationRight.setVisibility(View.VISIBLE);
                    rotationCenter.setVisibility(View.VISIBLE);
                    zoomLeft.setVisibility(View.GONE);
                    zoomRight.setVisibility(View.GONE);
                    leftImage.setImageResource(R.drawable.ic_panel_rotation_left);
                    rightImage.setImageResource(R.drawable.ic_panel_rotation_right);
                    resetText.setVisibility(View.GONE);
                    resetImage.setVisibility(View.GONE);
                    panel.setVisibility(View.VISIBLE);
                    ((MyApplication) getApplication()).
                            getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_guide_image_rotation));
                    break;

                default:
                    break;
            }
        } else if(guide.getMode() == OverlapGuideView.GuideMode.RECOGNIZE_RESULT_FIRST) {
            ((MyApplication)getApplication()).getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_guide_result));
        }

        Logger.verbose(TAG, "onCreate is end.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 結果ガイドではパネルを使わない
        if (panel != null) {
            // panel is null for guide modes without a drawer, such as the result guide, hence the
            // check before releasing its drawing cache.
            panel.destroyDrawingCache();
        }
        panel = null;

        Logger.verbose(TAG, "onDestroy is called.");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.verbose(TAG, "onPause is called.");
        if (orientationListener != null) {
            // Stops sensor callbacks while paused so a hidden guide cannot call finish() from a
            // tilt.
            orientationListener.disable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.verbose(TAG, "onResume is called.");
        if (orientationListener != null) {
            // Re-enabled on every resume. This includes the first resume right after onCreate has
            // already enabled it.
            orientationListener.enable();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, gaining or losing. Each call re-anchors the guide view to
        // the current panel and offsets and installs a fresh listener, so the view always reflects
        // the latest drawer layout once it has been measured.
        OverlapGuideView view = (OverlapGuideView) findViewById(R.id.view_overlap_guide);
        view.setupAnchored(panel, guide.getMode(),guide.getOffsetX(),guide.getOffsetY());
        view.setListener(new OverlapGuideView.Listener() {
            @Override
            public void onAnalyticsEvent(String category, String action) {
                // guideviewでのanalyticsイベントを送信.
                ((MyApplication) getApplication()).getAnalytics().sendEvent(category,action);
            }
        });
        view.setVisibility(View.VISIBLE);
        view.setWillNotDraw(false);
        // The availability flags come from the Intent and are applied before refresh so the
        // redrawn guide respects them.
        view.setIsAvailableContrast(isContrastAvailable);
        view.setIsAvailableLight(isLightAvailable);
        view.refresh();
        view.invalidate();
    }
}
