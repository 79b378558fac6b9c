/*
 * Hosts the camera screen for text recognition: it adds a CameraFragment under a fixed tag, keeps
 * the screen in portrait or landscape, and sends menu picks, dialog callbacks and activity results
 * to that fragment, the application object or other screens. setupContent sets text recognition as
 * the target and restores the stored orientation. It then reads the optional "mode" extra, builds
 * the layout and fragment in initContentView, and starts an orientation sensor listener. The last
 * mode (0 for portrait, 1 for landscape) is stored through MyApplication.
 * applyOrientationFromSettings, onOrientationSensorChanged and setOrientation all read or write
 * it, so sensor readings switch the requested orientation. The camera fragment is looked up by tag
 * in each callback, and the language and zoom/contrast dialogs are built lazily where they are
 * still null.
 */
package app.ixnovan.utsushite.copy.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.net.Uri;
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

import app.ixnovan.utsushite.copy.AppLinks;
import app.ixnovan.utsushite.copy.AppPreferences;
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

/**
 * 文字認識を行うActivityクラス
 */
public class TextRecognizerActivity extends RecognitionActivity {

    /**
     * ロガー用のタグ
     */
    final static String TAG = TextRecognizerActivity.class.getSimpleName();

    /**
     * カメラを保持するFragmentのTag
     */
    private static final String cameraFragmentTag = CameraFragment.class.getName();
    /**
     * ガイド機能をホストするFragmentのTag
     */
    private final static String guideFragmentTag = OverlapGuideFragment.class.getName();
    /**
     * パーミッション要求時のリクエストコード
     */
    private final int permissionRequestCode = 100;


    /**
     * カメラメニュー（ズーム・コントラスト）ダイアログ
     */
    private ZoomContrastFragment cameraMenuDialog;

    /**
     * 言語選択メニューダイアログ
     */
    private LanguageMenuDialog languageDialog;
    /**
     * カメラ設定保持
     */
    private AppPreferences cameraSettings = null;

    /**
     * Created and enabled in setupContent, enabled again in onResume and disabled in onPause; it
     * forwards each sensor reading in degrees to onOrientationSensorChanged.
     */
    private OrientationEventListener orientationListener;

    /**
     * True when getDeviceOrientationMode finds the device's natural orientation is landscape; it
     * selects which degree ranges in onOrientationSensorChanged switch the mode.
     */
    private boolean naturalLandscape = false;

    /**
     * ナビゲーションキー（メニューキー）フラグを設定する
     *
     * @param window   対象ウィンドウ
     * @param needsKey ナビゲーションキーを表示したい場合は true
     */
    private static void setNeedsMenuKey(Window window, boolean needsKey) {
        // The flag is found by reflection from its name, and getInt(null) reads it as a static
        // field; if the platform lacks the field, the exception is logged and the window flags are
        // left unchanged.
        try {
            Field flag = android.view.WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY");
            int value = flag.getInt(null);
            if (needsKey) {
                // 表示したい
                window.addFlags(value);
            } else {
                // 表示したくない
                window.clearFlags(value);
            }
        } catch (NoSuchFieldException e) {
            Logger.warn(TAG, "Display menu key failed.", e);
        } catch (IllegalAccessException e) {
            Logger.warn(TAG, "Display menu key failed.", e);
        }
    }

    /**
     * Mode 0 requests portrait and any other value requests landscape, and the stored last mode
     * becomes exactly 0 or 1 so later sensor checks compare against the new state.
     */
    private void setOrientation(int mode) {
        if (mode == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            MyApplication.setLastMode(this, 0);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            MyApplication.setLastMode(this, 1);
        }

        // Each dialog is dismissed only when it is acting as a dialog and its Dialog object
        // exists, so a dialog fragment that was never shown is left alone.
        if (languageDialog != null && languageDialog.getShowsDialog() && languageDialog.getDialog() != null) {
            languageDialog.dismiss();
        }

        if (cameraMenuDialog != null && cameraMenuDialog.getShowsDialog() && cameraMenuDialog.getDialog() != null) {
            cameraMenuDialog.dismiss();
        }

        if (modeMenu != null && modeMenu.getShowsDialog() && modeMenu.getDialog() != null) {
            modeMenu.dismiss();
        }
    }

    /**
     * アプリケーションの内部記録からスクリーンの向きを復帰する
     */
    private void applyOrientationFromSettings() {
        // Requests an orientation only when it differs from the one already requested, so repeated
        // calls from setupContent and onStart do not request it again. Any stored mode other than
        // 0 is treated as landscape.
        int mode = MyApplication.getLastMode(this);
        int orientation = getRequestedOrientation();
        if (mode == 0) {
            if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                MyApplication.setLastMode(this, 0);
            }
        } else {
            if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                MyApplication.setLastMode(this, 1);
            }
        }
    }

    @Override
    public void onMenuItemSelected(AdapterView<?> parent, View view,
            MainMenuListView.MainMenuItem menuItem) {
        // The list adapter must be a WrapperListAdapter that wraps a BaseAdapter, or these casts
        // throw ClassCastException.
        BaseAdapter mainMenuAdapter = (BaseAdapter) ((WrapperListAdapter) parent.getAdapter()).getWrappedAdapter();
        switch (menuItem.getTextResId()) {
            case R.string.menu_header_history:
                selectHistory();
                break;
            // Camera text recognition is the mode this activity already runs, so this item does
            // nothing.
            case R.string.menu_item_recognize_mode_camera:
                break;
            case R.string.menu_item_recognize_mode_picture:
                selectPicture();
                break;
            case R.string.menu_item_recognize_mode_qr_camera:
                selectQrCamera();
                break;
            case R.string.menu_item_recognize_mode_qr_picture:
                selectQrPicture();
                break;
            case R.string.menu_item_help_tutorial:
                openTutorial();
                break;
            case R.string.menu_item_help_howto:
                openHelp();
                break;
            case R.string.menu_item_help_overlap_guide:
                ((CameraFragment) getFragmentManager().findFragmentByTag(TextRecognizerActivity.cameraFragmentTag)).setupGuideView();
                ((MyApplication) getApplication()).getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_guide_camera_menu));
                break;
            case R.string.menu_item_help_show_scroll_guide:
            case R.string.menu_item_help_hide_scroll_guide:
                ((GuideFragment) getFragmentManager().findFragmentByTag(TextRecognizerActivity.cameraFragmentTag)).toggleGuideMessage();
                break;
            case R.string.menu_item_evaluation_recommend:
                recommendApp();
                break;
            case R.string.menu_item_evaluation_report:
                sendReport();
                break;
            case R.string.menu_item_evaluation_store:
                rateApp();
                break;
            case R.string.menu_item_about_version:
                openVersion();
                break;
            default:
                // 未対応項目
                Toast.makeText(this, menuItem.getTextResId(), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void setupMenu(MainMenuListView menuView) {

        // Which menu is built depends on the layout mode, which setupContent may take from the
        // "mode" extra.
        if (getCurrentMode() == AppLinks.LayoutMode.MUSHROOM) {
            menuView.buildCameraMenu(this);
        } else if (getCurrentMode() == AppLinks.LayoutMode.OTHER_APPLICATION) {
            menuView.buildPictureMenu(this);
        } else {
            menuView.buildDefaultMenu(this);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.verbose(TAG, "onActivityResult is called. requestCode:" + requestCode
                + " resultCode:" + resultCode);

        // For request code 1 with RESULT_OK the returned Uri is shown as a toast; data must be
        // non-null in this case.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            Toast.makeText(this, uri.toString(), Toast.LENGTH_SHORT).show();
        } else if (requestCode == 202) {
            ((MyApplication) getApplication()).getAnalytics().sendScreenView(
                    getString(R.string.analytics_screen_name_qr_recognize));

            // リプレイスキーがあれば、アクティビティを終了
            if (resultCode == Activity.RESULT_OK && data.hasExtra("replace_key")) {
                // The caller receives a new result intent that carries only the replace_key value,
                // and this activity then finishes.
                Intent intent = new Intent();
                intent.putExtra("replace_key", data.getStringExtra("replace_key"));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } else if (requestCode == 91) {
            // For request code 91 the result is accepted when it is RESULT_OK or the tutorial has
            // already been shown; otherwise the activity finishes and returns before the closing
            // log line.
            if (resultCode == Activity.RESULT_OK || cameraSettings.isShownTutorial()) {
                ((MyApplication) getApplication()).getAnalytics().sendScreenView(
                        getString(R.string.analytics_screen_name_recognize));
            } else {
                finish();
                return;
            }
        } else if (requestCode == 92 || requestCode == 93) {
            ((MyApplication) getApplication()).getAnalytics().sendScreenView(
                    getString(R.string.analytics_screen_name_recognize));
        } else if (requestCode == 99) {
            ((MyApplication) getApplication()).getAnalytics().sendScreenView(
                    getString(R.string.analytics_screen_name_recognize));
        } else if (requestCode == 111) {
            ((MyApplication) getApplication()).getAnalytics().sendScreenView(
                    getString(R.string.analytics_screen_name_recognize));
        } else {
            // Codes not matched above go to ImagePicker only when it recognizes them as picture
            // requests, and the inherited qrMode flag chooses QR handling over picture handling.
            if (ImagePicker.isPictureRequest(requestCode)) {
                if (qrMode) {
                    ImagePicker.handleQrResult(this, requestCode, resultCode, data);
                } else {
                    ImagePicker.handlePictureResult(this, requestCode, resultCode, data);
                }
            }
        }

        Logger.verbose(TAG, "onActivityResult is end.");
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        Logger.verbose(TAG, "onCreateImpl is called. savedInstanceState="
                + savedInstanceState);

        // このアクティビティは文字認識モード（初期状態）
        MyApplication.setRecognizeType(OcrEngine.RecognizeTarget.TEXT);

        Intent intent = getIntent();
        String action = intent.getAction();
        // Simeji から起動された場合は、保存された向きを復帰しない
        if (!"com.adamrocker.android.simeji.ACTION_INTERCEPT".equals(action)) {
            applyOrientationFromSettings();
        }
        // onActivityResult and onWindowFocusChanged dereference cameraSettings, so they depend on
        // setupContent having run first.
        cameraSettings = new AppPreferences(this);
        if (intent.hasExtra("mode")) {
            // currentMode is replaced only when the extra is present; otherwise it keeps its
            // current value.
            currentMode = (AppLinks.LayoutMode) intent.getSerializableExtra("mode");
        }

        // View初期化（起動毎）
        initContentView(savedInstanceState);

        // This must be computed before the listener below starts, because the first sensor reading
        // already depends on it.
        naturalLandscape = getDeviceOrientationMode() == Configuration.ORIENTATION_LANDSCAPE;

        orientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                TextRecognizerActivity.this.onOrientationSensorChanged(orientation);
            }

        };
        // Readings begin at once; onPause disables them and onResume enables them again.
        orientationListener.enable();

        // 言語設定ダイアログ初期化
        languageDialog = LanguageMenuDialog.newInstance(new LanguageMenuDialog.LanguageSelectListener() {

            @Override
            public void onLanguageSelected(LanguageMenuListView.LanguageItem language) {
                Logger.debug(TAG, "onLanguageSelected is called. lang=" + language.language);

                MyApplication.setLanguage(TextRecognizerActivity.this, language.language);
                ((CameraFragment) getFragmentManager().findFragmentByTag(TextRecognizerActivity.cameraFragmentTag)).refreshLanguageIcon();

                ((MyApplication) getApplication()).getAnalytics().sendEvent(
                        getString(R.string.analytics_category_button),
                        getString(language.analyticsActionResId));
            }

        });

        // 初回起動時に、チュートリアルを開く
        if (!cameraSettings.isShownTutorial()) {
            // The application's save-enabled flag is checked and set before the tutorial opens, so
            // the tutorial is not opened again while that flag stays set, even if the tutorial
            // flag is still unset.
            MyApplication app = (MyApplication) getApplication();
            if (!app.isSaveEnabled()) {
                app.setSaveEnabled(true);
                openTutorial();
            }
        // アプリ起動時（フラグメントの復元呼び出しでない場合）
        } else if (savedInstanceState == null) {
            ((MyApplication) getApplication()).getAnalytics().sendScreenView(
                    getString(R.string.analytics_screen_name_recognize));
        }
    }

    /**
     * 画面レイアウトとカメラFragmentを初期化します。
     */
    protected void initContentView(Bundle savedInstanceState) {

        // 全画面表示にし、画面を常時点灯させる
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Together with FLAG_FULLSCREEN this hides the status bar and keeps the display on while
        // the activity is in the foreground.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // カメラ用FrameLayoutを作成
        setContentView(R.layout.activity_overlay);

        // On recreation the FragmentManager restores the tagged fragment, so the fragment is added
        // only on a fresh start; adding it again would create a second camera fragment.
        if (savedInstanceState == null) {
            CameraFragment cameraFragment = new CameraFragment();
            // commit schedules the transaction, so a findFragmentByTag call in the same pass can
            // still return null.
            getFragmentManager().beginTransaction()
                    .add(R.id.content_frame, cameraFragment,
                            cameraFragmentTag)
                    .commit();
        }

        // メニューキーを表示する
        setNeedsMenuKey(getWindow(), true);
    }

    /**
     * The gaps between ranges leave the mode unchanged. With a natural portrait device, 0–45
     * degrees means portrait and 226–314 means landscape; for example, a reading of 270 while the
     * mode is 0 calls setOrientation(1). With natural landscape, 0–25 means landscape and 70–110
     * means portrait; for example, a reading of 90 while the mode is 1 calls setOrientation(0).
     */
    protected void onOrientationSensorChanged(int orientation) {
        // The listener reports ORIENTATION_UNKNOWN when the device lies close to flat, and the
        // mode is then kept.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        if (this.naturalLandscape) {
            if ((orientation >= 0) && (orientation <= 25)) {
                // The stored mode is checked first so setOrientation, with its dialog dismissals,
                // runs only when the mode really changes and not on every sensor event.
                if (MyApplication.getLastMode(this) == 0) {
                    setOrientation(1);
                }
            } else if ((orientation >= 70) && (orientation <= 110)) {
                if (MyApplication.getLastMode(this) == 1) {
                    setOrientation(0);
                }
            }
        } else if ((orientation >= 0) && (orientation <= 45)) {
            if (MyApplication.getLastMode(this) == 1) {
                setOrientation(0);
            }
        } else if ((orientation >= 226) && (orientation <= 314)) {
            if (MyApplication.getLastMode(this) == 0) {
                setOrientation(1);
            }
        }
    }

    /**
     * カメラメニュー（ズーム・コントラスト）ダイアログを作成する
     */
    private void initCameraMenu() {
        // Builds the zoom and contrast dialog lazily. setCameraMenuSelection, getCameraMenuSelection
        // and showCameraMenu call this whenever the dialog is still null.
        this.cameraMenuDialog = ZoomContrastFragment.newInstance(new ZoomContrastFragment.ZoomContrastListener() {
            @Override
            public void onPanelModeChanged(OverlapGuideView.GuideMode mode) {
                // Each panel's overlap guide starts only while its own shown flag is unset, and it
                // is sized to the camera fragment's view.
                if (mode == OverlapGuideView.GuideMode.CAMERA_PANEL_ZOOM && !cameraSettings.isShownOverlapGuideCameraZoomPanel()) {
                    startOverlapGuide(mode, ((CameraFragment) TextRecognizerActivity.this.getFragmentManager().findFragmentByTag(TextRecognizerActivity.cameraFragmentTag)).getView().getWidth(), ((CameraFragment) TextRecognizerActivity.this.getFragmentManager().findFragmentByTag(TextRecognizerActivity.cameraFragmentTag)).getView().getHeight());
                } else if (mode == OverlapGuideView.GuideMode.CAMERA_PANEL_CONTRAST && !cameraSettings.isShownOverlapGuideCameraContrastPanel()) {
                    startOverlapGuide(mode, ((CameraFragment) TextRecognizerActivity.this.getFragmentManager().findFragmentByTag(TextRecognizerActivity.cameraFragmentTag)).getView().getWidth(), ((CameraFragment) TextRecognizerActivity.this.getFragmentManager().findFragmentByTag(TextRecognizerActivity.cameraFragmentTag)).getView().getHeight());
                }

            }

            @Override
            public void onResetVisibilityChanged(boolean visibly) {
                Logger.debug(TAG, "onLanguageSelected is called. lang=");

                // True resets zoom to 0 percent; false resets contrast to 50 percent.
                if (visibly) {
                    ((CameraFragment) TextRecognizerActivity.this.getFragmentManager().findFragmentByTag(TextRecognizerActivity.cameraFragmentTag)).setZoomPercent(0);
                } else {
                    ((CameraFragment) TextRecognizerActivity.this.getFragmentManager().findFragmentByTag(TextRecognizerActivity.cameraFragmentTag)).setContrastPercent(50);
                }
            }

            // Slider values go straight to the camera fragment, which must already be registered
            // under the camera tag.
            @Override
            public void onZoomChanged(int zoom) {
                Logger.debug(TAG, "onLanguageSelected is called. lang=");

                ((CameraFragment) TextRecognizerActivity.this.getFragmentManager().findFragmentByTag(TextRecognizerActivity.cameraFragmentTag)).setZoomPercent(zoom);
            }

            @Override
            public void onContrastChanged(int contrast) {
                Logger.debug(TAG, "onLanguageSelected is called. lang=");

                ((CameraFragment) TextRecognizerActivity.this.getFragmentManager().findFragmentByTag(TextRecognizerActivity.cameraFragmentTag)).setContrastPercent(contrast);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.verbose(TAG, "onPause is called.");

        // The listener is created in setupContent, so it is checked for null in case that has not
        // run.
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    /**
     * The dialog is built on first use, so the zoom position can be set before the menu is ever
     * shown.
     */
    public final void setCameraMenuSelection(int index) {
        if (cameraMenuDialog == null) {
            initCameraMenu();
        }
        this.cameraMenuDialog.setZoomProgress(index);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Only this activity's own request is handled here. The activity finishes when the first
        // result, CAMERA, is denied; a denial of storage alone does not finish it, and an empty
        // result array counts as granted.
        if (requestCode == this.permissionRequestCode) {
            if (grantResults.length >= 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG, "onRequestPermissionsResult:DENYED");
                finish();
            } else {
                Logger.debug(TAG, "onRequestPermissionsResult:GRANTED");
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.verbose(TAG, "onResume is called.");

        // The drawer state decides whether recognition runs, matching onDrawerOpened and
        // onDrawerClosed.
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                ((MyApplication) getApplication()).pauseRecognize();
            } else {
                ((MyApplication) getApplication()).resumeRecognize();
            }
        }

        if (orientationListener != null) {
            orientationListener.enable();
        }

        // カメラと外部記憶装置の読み込み/書き込み権限を許可されているかチェック
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only CAMERA is checked, but when it is missing all three permissions are requested
            // together.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        this.permissionRequestCode);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.verbose(TAG, "onStart is called.");

        // The stored orientation is applied on every start; unlike setupContent, this call has no
        // intent-action exception.
        applyOrientationFromSettings();
    }

    @Override
    protected void onStop() {
        Logger.verbose(TAG, "onStop is called.");

        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs when focus is lost as well as when it is gained. The guide is set up on every
        // such change while the first-guide flag is unset or the stored guide page is positive.
        if (!cameraSettings.isShownOverlapGuideCameraFirst() || ((MyApplication) getApplication()).getGuidePage() > 0) {
            ((CameraFragment) getFragmentManager().findFragmentByTag(TextRecognizerActivity.cameraFragmentTag)).setupGuideView();
            ((MyApplication) getApplication()).getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_guide_camera_first));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        ((MyApplication) getApplication()).resumeRecognize();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        ((MyApplication) getApplication()).pauseRecognize();
    }

    /**
     * 端末の自然な向きを返します。
     * 横向きが自然な向きの端末では 2、それ以外は 1 を返します。
     */
    public int getDeviceOrientationMode() {
        // The natural orientation comes from comparing the current rotation with the current
        // configuration. A landscape-natural tablet held normally gives rotation 0 with a
        // landscape configuration, so the result is landscape. A phone turned sideways gives
        // rotation 90 with a landscape configuration, so the result is portrait.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Configuration config = getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Does nothing when the camera fragment or its camera controller is missing.
     */
    protected void toggleLight() {
        CameraFragment cameraFragment =
                (CameraFragment) getFragmentManager().findFragmentByTag(TextRecognizerActivity.cameraFragmentTag);

        if (cameraFragment != null) {
            CameraController cameraManager = cameraFragment.getCameraManager();

            if (cameraManager != null) {
                // MyApplication.isSuspended acts as the torch state here: true means the light is
                // on, so it is turned off and the flag is cleared.
                if (MyApplication.isSuspended()) {
                    ((MyApplication) getApplication()).getAnalytics().sendEvent(
                            getString(R.string.analytics_category_button),
                            getString(R.string.analytics_action_button_light),
                            getString(R.string.analytics_label_off));
                    cameraManager.setTorch(false);
                    MyApplication.setSuspended(false);
                } else {
                    ((MyApplication) getApplication()).getAnalytics().sendEvent(
                            getString(R.string.analytics_category_button),
                            getString(R.string.analytics_action_button_light),
                            getString(R.string.analytics_label_on));
                    cameraManager.setTorch(true);
                    MyApplication.setSuspended(true);
                }
                ((CameraFragment) getFragmentManager().findFragmentByTag(TextRecognizerActivity.cameraFragmentTag)).refreshLightIcon();
            }
        }
    }

    /**
     * The dialog is shown under the fragment tag "test" on each call.
     */
    public final void showLanguageDialog() {
        if (languageDialog == null) {
            // Builds the same language dialog as setupContent, for the case where it is still
            // null.
            languageDialog = LanguageMenuDialog.newInstance(new LanguageMenuDialog.LanguageSelectListener() {

                @Override
                public void onLanguageSelected(LanguageMenuListView.LanguageItem language) {
                    Logger.debug(TAG, "onLanguageSelected is called. lang=" + language.language);

                    MyApplication.setLanguage(TextRecognizerActivity.this, language.language);
                    ((CameraFragment) getFragmentManager().findFragmentByTag(TextRecognizerActivity.cameraFragmentTag)).refreshLanguageIcon();

                    ((MyApplication) getApplication()).getAnalytics().sendEvent(
                            getString(R.string.analytics_category_button),
                            getString(language.analyticsActionResId));
                }

            });
        }

        languageDialog.show(getFragmentManager(), "test");
    }

    /**
     * Builds the dialog if needed, so a zoom position can be read before the menu has been shown.
     */
    public final int getCameraMenuSelection() {
        if (cameraMenuDialog == null) {
            initCameraMenu();
        }
        return cameraMenuDialog.getZoomProgress();
    }

    public final void showCameraMenu() {
        if (cameraMenuDialog == null) {
            initCameraMenu();
        }

        // The isVisible check keeps a second tap from showing the same dialog fragment twice.
        if (!cameraMenuDialog.isVisible()) {
            cameraMenuDialog.show(getFragmentManager(), "test");
        }
    }

}
