/*
 * Runs the QR-code recognition screen. setupContent switches the app-wide recognition target to QR
 * and adds a QrTextRecognizerFragment under FRAGMENT_TAG. It also wires an orientation sensor, a
 * language dialog and a lazily built zoom/contrast panel, and these forward their events to that
 * fragment. Screen orientation follows the device tilt, and the choice is stored as
 * MyApplication's last mode, which applyPreferredOrientation restores on start unless the activity
 * was launched with the intercept action. Other lifecycle methods pause recognition while the
 * drawer is open, stop and restart the sensor, request camera and storage permissions, and route
 * child-activity results by request code.
 */
package app.ixnovan.utsushite.copy.view;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import java.lang.reflect.Field;

import app.ixnovan.utsushite.copy.AppPreferences;
import app.ixnovan.utsushite.copy.AppLinks.LayoutMode;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.camera.CameraController;
import app.ixnovan.utsushite.copy.ocr.OcrEngine;
import app.ixnovan.utsushite.copy.util.ImagePicker;
import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.view.menu.LanguageMenuDialog;
import app.ixnovan.utsushite.copy.view.menu.LanguageMenuListView;
import app.ixnovan.utsushite.copy.view.menu.MainMenuListView;
import app.ixnovan.utsushite.copy.view.menu.ZoomContrastFragment;

public class QrTextRecognizerActivity extends RecognitionActivity {
    static final String TAG = QrTextRecognizerActivity.class.getSimpleName();
    /**
     * Tag for the recognition fragment added in setupContentView. The callbacks look the fragment
     * up by this tag at call time rather than keeping a reference, and they assume it is attached.
     */
    private static final String FRAGMENT_TAG = QrTextRecognizerFragment.class.getName();

    @SuppressWarnings("unused")
    private static final String FILE_FRAGMENT_TAG = OverlapGuideFragment.class.getName();


    /**
     * True when the launch intent carried the intercept action; the saved orientation is then not
     * restored, either in setupContent or in onStart.
     */
    private boolean interceptMode = false;
    private AppPreferences appState = null;

    /** 画面の自然な方向がランドスケープか */
    private boolean naturalLandscape = false;
    /**
     * Created and enabled in setupContent, disabled in onPause and enabled again in onResume, so
     * tilt is tracked while the activity is resumed.
     */
    private OrientationEventListener orientationListener;
    private LanguageMenuDialog languageMenu;
    /**
     * Zoom/contrast panel. Null until first needed, then built by initMenu from showMenu,
     * selectMenuItem or getMenuSelection; applyOrientation tolerates it still being null.
     */
    private ZoomContrastFragment menu;
    /**
     * Request code sent by requestPermissions in onResume and matched in
     * onRequestPermissionsResult; results with other codes go to the superclass.
     */
    private final int permissionRequestCode = 100;


    /**
     * メニューキー表示フラグを設定する
     */
    private static void setMenuKeyFlag(final Window window, final boolean enabled) {
        // The flag is looked up by name at run time. If the field is absent or inaccessible, the
        // window is left unchanged and only a warning is logged.
        try
        {
            final Class<?> class_ = WindowManager.LayoutParams.class;
            final Field field = class_.getField("FLAG_NEEDS_MENU_KEY");
            // Static field, so the instance argument is null.
            final int value = field.getInt(null);
            if (enabled)
            {
                window.addFlags(value);
            }
            else
            {
                window.clearFlags(value);
            }
        }
        catch (final NoSuchFieldException e)
        {
            Logger.warn(TAG, "Display menu key failed.", e);
        }
        catch (final IllegalAccessException e)
        {
            Logger.warn(TAG, "Display menu key failed.", e);
        }
    }

    /**
     * 画面の向きを適用する
     * @param orientaion 0:縦向き, 1:横向き
     */
    private void applyOrientation(final int orientaion) {
        //デバイスの画面向きを設定
        if (orientaion == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // The last mode is stored as a Surface rotation constant: ROTATION_0 means portrait
            // and ROTATION_90 means landscape. handleOrientationChanged compares it with 0 and 1,
            // which are the values of these constants.
            MyApplication.setLastMode(this, Surface.ROTATION_0);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            MyApplication.setLastMode(this, Surface.ROTATION_90);
        }

        // Any open language, zoom/contrast or mode panel is closed whenever the orientation is
        // switched.
        if(languageMenu!=null && languageMenu.getShowsDialog() && languageMenu.getDialog()!=null){
            languageMenu.dismiss();
        }

        if(menu!=null && menu.getShowsDialog() && menu.getDialog()!=null){
            menu.dismiss();
        }

        if(modeMenu!=null && modeMenu.getShowsDialog() && modeMenu!=null){
            modeMenu.dismiss();
        }
    }

    /**
     * 前回のレイアウトで画面の向きを適用する
     */
    private void applyPreferredOrientation() {
        // Restores the orientation saved by applyOrientation. Any stored value other than
        // ROTATION_0 is treated as landscape. Nothing is written when the requested orientation
        // already matches.
        int lastMode = MyApplication.getLastMode(this);
        int displayOrientation = getRequestedOrientation();
        if (lastMode == Surface.ROTATION_0) {
            if (displayOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                MyApplication.setLastMode(QrTextRecognizerActivity.this, Surface.ROTATION_0);
            }
        } else {
            if (displayOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // This also normalises a stored value such as ROTATION_180 to ROTATION_90, so
                // later checks against 0 and 1 see a known value.
                MyApplication.setLastMode(QrTextRecognizerActivity.this, Surface.ROTATION_90);
            }
        }
    }


    private void initMenu(){
        // Each callback fetches the fragment by FRAGMENT_TAG when it fires, so it reaches the
        // fragment that is attached at that moment.
        menu = ZoomContrastFragment.newInstance(new ZoomContrastFragment.ZoomContrastListener(){
            @Override
            public void onZoomChanged(int percent) {
                Logger.debug(QrTextRecognizerActivity.TAG, "onLanguageSelected is called. lang=");
                QrTextRecognizerFragment fragment = (QrTextRecognizerFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
                fragment.applyZoomPercent(percent);
            }

            @Override
            public void onPanelModeChanged(final OverlapGuideView.GuideMode panelMode) {

                // カメラカメラ拡大・カメラ明るさガイドは、それぞれ初回のみ表示する
                if( (panelMode == OverlapGuideView.GuideMode.CAMERA_PANEL_ZOOM && !appState.isShownOverlapGuideCameraZoomPanel())
                        || (panelMode == OverlapGuideView.GuideMode.CAMERA_PANEL_CONTRAST && !appState.isShownOverlapGuideCameraContrastPanel())) {
                    // The guide is sized to the fragment's root view, so the view must already be
                    // laid out. appState must already be set by setupContent.
                    View fragmentRoot = ((QrTextRecognizerFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG)).getView();
                    startOverlapGuide(panelMode, fragmentRoot.getWidth(), fragmentRoot.getHeight());
                }
            }

            @Override
            public void onResetVisibilityChanged(boolean visible) {
                Logger.debug(QrTextRecognizerActivity.TAG, "onLanguageSelected is called. lang=");
                QrTextRecognizerFragment fragment = (QrTextRecognizerFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
                // visible true resets zoom to 0 percent. false resets contrast to 50 percent.
                if(visible){
                    fragment.applyZoomPercent(0);
                }else{
                    fragment.applyContrastPercent(50);
                }
            }

            @Override
            public void onContrastChanged(int percent) {
                Logger.debug(QrTextRecognizerActivity.TAG, "onLanguageSelected is called. lang=");
                QrTextRecognizerFragment fragment = (QrTextRecognizerFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
                fragment.applyContrastPercent(percent);
            }
        });
    }


    @Override
    protected void setupContent(Bundle savedInstanceState) {
        Logger.verbose(TAG, "setupContent is called. savedInstanceState=" + savedInstanceState);
        // Set first, so the target is QR before the fragment is created in setupContentView.
        MyApplication.setRecognizeType(OcrEngine.RecognizeTarget.QR_CODE);   //QRモードに変更する
        Intent intent = getIntent();
        String action = intent.getAction();
        // Under the intercept action the activity keeps the orientation it started in. Otherwise
        // the saved orientation is applied before the content view is set.
        if ("com.adamrocker.android.simeji.ACTION_INTERCEPT".equals(action)) {
            interceptMode = true;
        } else {
            interceptMode = false;
            applyPreferredOrientation();
        }
        // The preferences must exist before the tutorial check below and before any panel or focus
        // callback reads them.
        appState = new AppPreferences(this);
        // A mode extra overrides currentMode, which setupMenu uses to choose the menu variant.
        if (intent.hasExtra("mode")) {
            currentMode = (LayoutMode) intent.getSerializableExtra("mode");
        }
        setupContentView(savedInstanceState);

        //画面の自然な向きを調べる
        naturalLandscape = getDisplayOrientationType() == Configuration.ORIENTATION_LANDSCAPE;

        //デバイス自体の向きを検出する処理
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL){
            @Override
            public void onOrientationChanged(int orientation) {
                handleOrientationChanged(orientation);
            }
        };
        orientationListener.enable();

        // A selected language is stored app-wide. The fragment then reloads its language, and an
        // analytics event is sent with the item's own action string.
        languageMenu = LanguageMenuDialog.newInstance(new LanguageMenuDialog.LanguageSelectListener() {
            @Override
            public void onLanguageSelected(final LanguageMenuListView.LanguageItem language) {
                Logger.debug(QrTextRecognizerActivity.TAG, "onLanguageSelected is called. lang=" + language.language);
                MyApplication.setLanguage(QrTextRecognizerActivity.this, language.language);
                QrTextRecognizerFragment fragment = (QrTextRecognizerFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
                fragment.refreshLanguage();
                MyApplication app = (MyApplication)getApplication();
                app.getAnalytics().sendEvent(getString(R.string.analytics_category_button), getString(language.analyticsActionResId));
            }
        });

        // While the tutorial has never been shown, the application's save flag lets the tutorial
        // open only once, even if setupContent runs again. The screen view is logged here only
        // once the tutorial has been shown and the activity starts without saved state.
        if (!appState.isShownTutorial()) {
            if(!((MyApplication)getApplication()).isSaveEnabled()) {
                ((MyApplication)getApplication()).setSaveEnabled(true);
                openTutorial();
            }
        } else {
            if (savedInstanceState == null) {
                MyApplication app = (MyApplication)getApplication();
                app.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_qr_recognize));
            }
        }
    }


    @Override
    public void onMenuItemSelected(AdapterView<?> parent, View v, MainMenuListView.MainMenuItem item) {
        final BaseAdapter mainMenuAdapter = (BaseAdapter)((WrapperListAdapter) parent.getAdapter()).getWrappedAdapter();

        // Dispatch uses the item's text resource id. Any id not listed shows its label as a toast.
        switch (item.getTextResId()) {
            case R.string.menu_header_history:
                selectHistory();
                break;
            case R.string.menu_item_help_howto:
                openHelp();
                break;
            case R.string.menu_item_help_overlap_guide:
                QrTextRecognizerFragment fragment = (QrTextRecognizerFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
                fragment.setupOverlay();
                MyApplication app = (MyApplication)getApplication();
                app.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_guide_camera_menu));
                break;
            case R.string.menu_item_help_show_scroll_guide:
            case R.string.menu_item_help_hide_scroll_guide:
                GuideFragment guideFragment = (GuideFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
                guideFragment.toggleGuideMessage();
                break;
            case R.string.menu_item_help_tutorial:
                openTutorial();
                break;
            case R.string.menu_item_about_version:
                openVersion();
                break;
            case R.string.menu_item_evaluation_recommend:
                recommendApp();
                break;
            case R.string.menu_item_evaluation_store:
                rateApp();
                break;
            case R.string.menu_item_evaluation_report:
                sendReport();
                break;
            case R.string.menu_item_recognize_mode_camera:
                selectCamera();
                break;
            case R.string.menu_item_recognize_mode_picture:
                selectPicture();
                break;
            // This screen is already the QR camera mode, so the entry does nothing.
            case R.string.menu_item_recognize_mode_qr_camera:
                break;
            case R.string.menu_item_recognize_mode_qr_picture:
                selectQrPicture();
                break;
            default:
                Toast.makeText(this, item.getTextResId(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 起動元に応じたメインメニューを設定する
     */
    @Override
    public void setupMenu(MainMenuListView view) {
        // MUSHROOM gets the camera menu, OTHER_APPLICATION the picture menu, and every other mode
        // the default menu.
        if (getCurrentMode() == LayoutMode.MUSHROOM) {
            view.buildCameraMenu(this);
        } else if (getCurrentMode() == LayoutMode.OTHER_APPLICATION) {
            view.buildPictureMenu(this);
        } else {
            view.buildDefaultMenu(this);
        }
    }


    /**
     * Activityのレイアウトを設定する
     */
    protected void setupContentView(Bundle savedInstanceState) {
        // Set activity layout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_overlay);

        // The fragment is added only on a fresh start. After recreation the FragmentManager
        // restores the earlier fragment under the same tag, so adding it again would leave two.
        if (savedInstanceState == null) {
            final Fragment fragment = new QrTextRecognizerFragment();
            getFragmentManager().beginTransaction().add(R.id.content_frame, fragment, FRAGMENT_TAG).commit();
        }

        // Done after the window flags and content view are set.
        setMenuKeyFlag(getWindow(), true);
    }

    /**
     * Maps the sensor angle to portrait or landscape. ORIENTATION_UNKNOWN (device lying flat) is
     * ignored, and angles between the bands leave the current orientation alone. Example on a
     * portrait-natural phone: last mode 1 and angle 30 lies in 0-45, so portrait is applied. Angle
     * 200 lies in no band, so nothing changes.
     */
    protected void handleOrientationChanged(int angle){
        if (angle == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        //画面の向きを調べる
        if(naturalLandscape){   //タブレット等で、画面の向きが横の場合は↓の処理
            if((angle>=0 && angle<=25)){   //0度前後のときに横向き
                // Applying is skipped when the stored mode already matches the target.
                // applyOrientation therefore runs once per switch, not on every sensor event
                // inside the band.
                if(MyApplication.getLastMode(this)==0){
                    applyOrientation(1);
                }
            }else if((angle>=70 && angle<=110)){   //90度前後のときに縦向き
                if(MyApplication.getLastMode(this)==1){
                    applyOrientation(0);
                }
            }
        }else{  //画面の自然な向きが縦の場合は↓の処理
            if((angle>=0 && angle<=45)){   //0度前後のときに縦向き
                if(MyApplication.getLastMode(this)==1){
                    applyOrientation(0);
                }
            }else if((angle>=226 && angle<=314)){   //270度前後のときに横向き
                if(MyApplication.getLastMode(this)==0){
                    applyOrientation(1);
                }
            }
        }
    }

    /**
     * Sets the panel's zoom progress without showing the panel, building it first if needed.
     */
    public final void selectMenuItem(int menuItem) {
        if(menu == null){
            initMenu();
        }
        menu.setZoomProgress(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.verbose(TAG, "onActivityResult is called. requestCode:" + requestCode + " resultCode:" + resultCode);

        // Request 1 only shows the returned URI in a toast; data must be non-null here.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Toast.makeText(this, data.getData().toString(), Toast.LENGTH_SHORT).show();
        }else if(requestCode == 202){
            MyApplication aapp = (MyApplication)getApplication();
            aapp.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_qr_recognize));
            if (resultCode == Activity.RESULT_OK && data.hasExtra("replace_key")) {
                Intent intent = new Intent();
                intent.putExtra("replace_key", data.getStringExtra("replace_key"));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } else if(requestCode == 91){
            // Request 91 is the tutorial. If it was cancelled and has still never been shown, the
            // activity finishes and skips the final log line.
            if (resultCode == Activity.RESULT_OK || appState.isShownTutorial()) {
                MyApplication app = (MyApplication)getApplication();
                app.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_qr_recognize));
            } else {
                finish();
                return;
            }
        } else if (
                requestCode == 92 ||
                requestCode == 93 ||
                requestCode == 99){
            MyApplication app = (MyApplication)getApplication();
            app.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_qr_recognize));
        } else if (ImagePicker.isPictureRequest(requestCode)) {
            if (qrMode) {
                ImagePicker.handleQrResult(this, requestCode, resultCode, data);
            } else {
                ImagePicker.handlePictureResult(this, requestCode, resultCode, data);
            }
        }

        Logger.verbose(TAG, "onActivityResult is end.");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }


    @Override
    public void onDrawerClosed(View drawerView) {
        final MyApplication application = (MyApplication) getApplication();
        // Recognition pauses while the drawer is open and resumes when it closes.
        application.resumeRecognize();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        final MyApplication application = (MyApplication) getApplication();
        application.pauseRecognize();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        Logger.verbose(TAG, "onPause is called.");

        //画面の向きを調べる処理を停止
        if(orientationListener!=null){
            // Stops sensor callbacks, which would otherwise keep requesting orientation changes
            // while the activity is in the background.
            orientationListener.disable();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if(requestCode == permissionRequestCode) {
            // Only the first result decides, and it is the camera because of the order in the
            // request. Denying it finishes the activity; the storage results are ignored. An empty
            // array falls through to the granted branch.
            if(grantResults.length >= 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "onRequestPermissionsResult:DENYED");
                finish();
            }else{
                Logger.debug(TAG, "onRequestPermissionsResult:GRANTED");
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.verbose(TAG, "onResume is called.");

        //メニューが開いているかどうかを調べて、画像解析ONOFF
        if(null != drawerLayout){
            // Reapplied here from the drawer's actual state, because the drawer callbacks do not
            // fire when the activity returns with the drawer already open.
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                ((MyApplication) getApplication()).pauseRecognize();
            } else {
                ((MyApplication) getApplication()).resumeRecognize();
            }
        }

        //画面の向きを調べる処理を開始
        if(orientationListener!=null){
            orientationListener.enable();
        }

        //権限チェック
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the camera permission is checked, but all three are requested together. The
            // answer arrives in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.verbose(TAG, "onStart is called.");
        // Reapplies the saved orientation each time the activity becomes visible, except in
        // intercept mode.
        if (!interceptMode) {
            applyPreferredOrientation();
        }
    }

    @Override
    protected void onStop() {
        Logger.verbose(TAG, "onStop is called.");
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus change, both gained and lost, while the first camera guide has not
        // been shown or the stored guide page is positive.
        if(!appState.isShownOverlapGuideCameraFirst() || ((MyApplication) getApplication()).getGuidePage() > 0) {
            // The lookup assumes the fragment is attached, and appState assumes setupContent has
            // run.
            final QrTextRecognizerFragment fragment = (QrTextRecognizerFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            fragment.setupOverlay();
            final MyApplication app = (MyApplication)getApplication();
            app.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_guide_camera_first));
        }
    }

    /**
     * Derives the device's natural orientation by undoing the current rotation. At 0 or 180
     * degrees the current configuration is the natural one; at 90 or 270 it is the opposite.
     * Example: a tablet held normally reports ROTATION_0 with LANDSCAPE, giving LANDSCAPE. A phone
     * turned sideways reports ROTATION_90 with LANDSCAPE, giving PORTRAIT. Any other configuration
     * value yields PORTRAIT.
     */
    public int getDisplayOrientationType() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Configuration config = getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }


    protected void toggleLight() {
        QrTextRecognizerFragment rtf = (QrTextRecognizerFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);

        // Returns without touching the torch or the flag when the fragment or its camera
        // controller is not yet available.
        if (rtf == null) {
            return;
        }

        CameraController controller = rtf.getCameraController();
        if (controller == null) {
            return;
        }

        // The suspended flag mirrors the torch here. When it is set, the torch is turned off and
        // the flag cleared; otherwise both are turned on. The matching analytics label is sent
        // first.
        if (MyApplication.isSuspended()) {
            ((MyApplication)getApplication()).getAnalytics().sendEvent(getString(R.string.analytics_category_button), getString(R.string.analytics_action_button_light), getString(R.string.analytics_label_off));
            controller.setTorch(false);
            MyApplication.setSuspended(false);
        } else {
            ((MyApplication)getApplication()).getAnalytics().sendEvent(getString(R.string.analytics_category_button), getString(R.string.analytics_action_button_light), getString(R.string.analytics_label_on));
            controller.setTorch(true);
            MyApplication.setSuspended(true);
        }

        rtf = (QrTextRecognizerFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // The fragment redraws its light indicator from the new flag.
        rtf.refreshLightState();
    }

    public final void showMenu(){
        if(menu == null){
            initMenu();
        }
        if(!menu.isAdded()){
            // Shown only when not already added, so a repeated call does not add a second
            // dialog; the show runs at once, so a call right after it sees the panel added.
            menu.show(getFragmentManager(), "test");
            getFragmentManager().executePendingTransactions();
        }
    }

    public final int getMenuSelection(){
        if(menu == null){
            initMenu();
        }
        // Builds the panel if needed, so a value is returned even if the panel was never shown.
        return menu.getZoomProgress();
    }
}
