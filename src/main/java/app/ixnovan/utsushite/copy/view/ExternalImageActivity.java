/*
 * Shows an image picked on the device or handed over by another app, lets the user zoom and rotate
 * it inside an ImageView, and sends a chosen area of what is on screen to the application's
 * recognizer. setupContent checks the intent's MIME type and that the content is not empty,
 * restores saved transform values if present, and adds the adjustment fragment. reloadImage
 * decodes the bitmap and fits it to the view. The transform fields (scale, defaultScale, rotate,
 * pointX/Y, display and image sizes) are shared by the zoom, rotation, load, recognize and save
 * methods, which all rebuild the same matrix from them. That matrix scales, moves the displayed
 * image's center to the origin, rotates, then moves it back and adds the point offset, so rotation
 * turns about the image's center and, at angle 0, the top-left corner sits at (pointX, pointY).
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import app.ixnovan.utsushite.copy.AppLinks;
import app.ixnovan.utsushite.copy.AppPreferences;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.ocr.OcrEngine;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.util.ImagePicker;
import app.ixnovan.utsushite.copy.util.ImageUtil;
import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.view.menu.ImageAdjustmentDialog;
import app.ixnovan.utsushite.copy.view.menu.LanguageMenuDialog;
import app.ixnovan.utsushite.copy.view.menu.LanguageMenuListView;
import app.ixnovan.utsushite.copy.view.menu.MainMenuListView;
import app.ixnovan.utsushite.copy.view.selection.ClipTarget;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;

/**
 * Activity to recognize text from image that is stored in device.
 *
 */
public class ExternalImageActivity extends RecognitionActivity implements ClipTarget {

    static final String TAG = ExternalImageActivity.class.getSimpleName();
    /** Key of Fragment on this Activity. */
    private static final String fragmentTag = ExternalImageActivity.class.getName();

    private static final HashSet<String> supportedMimeTypes = new HashSet<>();

    static {
        supportedMimeTypes.add("image/jpeg");
        supportedMimeTypes.add("image/jpg");
        supportedMimeTypes.add("image/png");
        supportedMimeTypes.add("image/bmp");
        supportedMimeTypes.add("image/bitmap");
        supportedMimeTypes.add("image/x-ms-bmp");
        supportedMimeTypes.add("image/*");
    }

    private com.google.android.gms.common.api.GoogleApiClient apiClient = null;

    /** Preferences for device user. */
    private AppPreferences sessionState = null;

    /** Flag represents whether this app is launched from other application. */
    private boolean fromOtherApplication = false;

    /** View width. */
    private float viewWidth = 0.0f;
    /** View height. */
    private float viewHeight = 0.0f;

    /** Rotation value represents gesture operation. */
    private float rotateBase = 0.0f;
    /** Rotation value represents slider. */
    private float rotateSeekBar = 0.0f;
    /** Rotation value matted rotateBase and rotateSeekBar. */
    private float rotate = 0.0f;
    /** Scale ratio. */
    private float scale = 1.0f;
    /** Basic scale ratio. */
    private float defaultScale = 1.0f;
    /** View position for X axis. */
    private float pointX = 0.0f;
    /** View position for Y axis. */
    private float pointY = 0.0f;
    /** Offset for X axis. */
    private float offsetX = 0.0f;
    /** Offset for Y axis. */
    private float offsetY = 0.0f;
    private double unusedDouble = 0.0;
    private float unusedFloat = 0.0f;
    /**
     * Display image width.
     * {@code imageWidth * scale}
     */
    private float displayWidth = 0.0f;
    /**
     * Display image height.
     * {@code imageHeight * scale}
     */
    private float displayHeight = 0.0f;
    /** Image width. */
    private float imageWidth = 0.0f;
    /** Image height. */
    private float imageHeight = 0.0f;

    /**
     * Filled by setSelectionRect; nothing else in this class writes to it.
     */
    private Rect selectionRect = new Rect();

    /** Image uri on external storage. */
    private Uri imageUri;
    /** Bitmap loaded from image file. */
    private Bitmap bitmap;

    /**
     * Guards recognizeSelectedArea so that only one request starts; setupContent, onStart and
     * setProcessing(false) are the places that clear it.
     */
    private boolean processing = false;
    /**
     * Created lazily by initMenu, from either showMainMenu or updateZoomSeekBar; the same dialog
     * instance is then reused for the life of the activity.
     */
    private ImageAdjustmentDialog menu;

    /**
     * 画像調整メニューを初期化する。
     */
    private void initMenu() {
        // Each listener callback below changes the shared transform fields and redraws through
        // applyZoom or applyRotation. The rotation callbacks return the combined angle rotateBase
        // + rotateSeekBar.
        menu = ImageAdjustmentDialog.newInstance(new ImageAdjustmentDialog.ImageAdjustmentListener() {
            @Override
            public void endRotationChange() {
                ((MyApplication) getApplication()).resumeRecognize();
            }

            @Override
            public void setGuideMode(OverlapGuideView.GuideMode guideMode) {
                // The guide starts only while the preference for that mode still reports it as not
                // shown. It is sized from the adjustment fragment's view, so that fragment must be
                // present under fragmentTag.
                if ((guideMode == OverlapGuideView.GuideMode.IMAGE_PANEL_ZOOM && !sessionState.isShownOverlapGuideImageZoomPanel())
                        || (guideMode == OverlapGuideView.GuideMode.IMAGE_PANEL_ROTATION && !sessionState.isShownOverlapGuideImageRotationPanel())) {
                    ExternalImageAdjustmentFragment fragment = (ExternalImageAdjustmentFragment) getFragmentManager().findFragmentByTag(fragmentTag);
                    startOverlapGuide(guideMode, fragment.getView().getWidth(), fragment.getView().getHeight());
                }
            }

            @Override
            public void setZoom(float zoomValue) {
                applyZoom(zoomValue);
            }

            @Override
            public float setRotation(float value) {

                // The slider value replaces the previous slider angle rather than adding to it.
                // The gesture angle in rotateBase is kept, and the two are summed in
                // applyRotation.
                rotateSeekBar = value;

                applyRotation(rotateBase, rotateSeekBar);

                return rotate;
            }

            @Override
            public void reset(boolean onlyZoom) {
                // When onlyZoom is true, zoom goes back to the fitted scale (1 × defaultScale) and
                // the angle is left alone. Otherwise both angles are zeroed and the zoom is kept.
                if (onlyZoom) {
                    applyZoom(1.0f);
                } else {
                    rotateBase = 0.0f;
                    rotateSeekBar = 0.0f;

                    applyRotation(rotateBase, rotateSeekBar);
                }
            }

            @Override
            public void endZoomChange() {
                ((MyApplication) getApplication()).resumeRecognize();
            }

            @Override
            public float rotateLeft(float power) {
                // power is added to the gesture angle, which wraps only at the lower bound. For
                // example, -350 + -15 = -365 reaches -360 and becomes -5.
                rotateBase += power;
                if (rotateBase <= -360)
                    rotateBase += 360;
                applyRotation(rotateBase, rotateSeekBar);
                return rotate;
            }

            @Override
            public float rotateRight(float power) {
                // This mirrors rotateLeft but wraps only at the upper bound. For example, 350 + 15
                // = 365 becomes 5.
                rotateBase += power;
                if (rotateBase >= 360)
                    rotateBase -= 360;
                applyRotation(rotateBase, rotateSeekBar);
                return rotate;
            }
        });
    }

    /**
     * This is the decoded bitmap's height in pixels, as set by reloadImage or restoreState.
     */
    public float getImageHeight() {
        return imageHeight;
    }

    /**
     * ビューの幅を取得する。
     * @return ビューの幅。
     */
    public float getViewWidth() {
        return viewWidth;
    }

    /**
     * ビューの高さを取得する。
     * @return ビューの高さ。
     */
    public float getViewHeight() {
        return viewHeight;
    }

    /**
     * フラグメントを削除する。
     */
    public void removeFragment() {
        Fragment fragment = getFragmentManager().findFragmentByTag(fragmentTag);
        // The fragment is removed only when the one under fragmentTag is an
        // ExternalImageRecognizerFragment; an adjustment fragment under that tag stays in place.
        if (fragment != null && fragment instanceof ExternalImageRecognizerFragment) {
            ((MyApplication) getApplication()).getAnalytics()
                    .sendScreenView(getString(R.string.analytics_screen_name_album));
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * 言語メニューを表示する。
     */
    public final void showLanguageMenu() {

        final LanguageMenuDialog dialog = LanguageMenuDialog.newInstance(new LanguageMenuDialog.LanguageSelectListener() {
            @Override
            public void onLanguageSelected(LanguageMenuListView.LanguageItem item) {

                Logger.debug(TAG, "onLanguageSelected is called. lang=" + item.language);
                // 言語が実際に変更されたか否かを判定する
                boolean changeFlg = MyApplication.getLanguage(ExternalImageActivity.this) != item.language;

                // The new language is stored before the fragment is refreshed. refreshLayout is
                // told whether the value really changed, and the cast assumes the adjustment
                // fragment holds fragmentTag.
                MyApplication.setLanguage(ExternalImageActivity.this, item.language);
                ExternalImageAdjustmentFragment frag = (ExternalImageAdjustmentFragment) getFragmentManager().findFragmentByTag(fragmentTag);
                frag.refreshLayout(changeFlg);

                ((MyApplication) getApplication()).getAnalytics()
                        .sendEvent(getString(R.string.analytics_category_lang), getString(item.analyticsActionResId));
            }
        });
        dialog.show(getFragmentManager(), "test");

    }

    /**
     * メインメニューを表示する。
     */
    public final void showMainMenu() {
        // The dialog is created lazily and shared with updateZoomSeekBar. It is shown only when
        // not already visible, so a repeat tap does not open a second one.
        if (menu == null) {
            initMenu();
        }
        if (!menu.isVisible()) {
            menu.show(getFragmentManager(), "test");
        }
    }

    /**
     * 画像再選択を行う。
     */
    protected void reselectImage() {
        ((MyApplication) getApplication()).getAnalytics()
                .sendEvent(getString(R.string.analytics_category_button), getString(R.string.analytics_action_button_reselect));
        // Clearing qrMode makes the picker result be handled as a text picture.
        qrMode = false;
        ImagePicker.startPicker(this, true);
    }

    /**
     * 指定の状態に画像ビューの状態を変更する。
     *
     * @param newZoom ズーム値。
     */
    protected void applyZoom(float newZoom) {

        ImageView imageView = (ImageView) findViewById(R.id.view_recognizer_image);

        Matrix matrix = new Matrix();

        float oldZoom = scale;
        // The argument is relative to the fitted scale, and the result is clamped to the range
        // defaultScale to 2 × defaultScale. With defaultScale 0.5, an input of 3 gives 1.5, which
        // is clamped to 1.0. An input of 0.5 gives 0.25, which is raised to 0.5.
        newZoom = defaultScale * newZoom;
        if (defaultScale > newZoom) {
            newZoom = defaultScale;
        } else if ((defaultScale * 2.0f) < newZoom) {
            newZoom = defaultScale * 2.0f;
        }

        scale = newZoom;

        // Shifting the point by half the size change keeps the image center fixed while zooming.
        // For an image 1000 wide going from zoom 0.5 to 0.75, the offset is 1000 × (0.5 − 0.75) /
        // 2 = −125, so the left edge moves 125 left as the width grows from 500 to 750.
        float imageOffsetX = ((imageWidth * (oldZoom - newZoom)) / 2.0f);
        float imageOffsetY = ((imageHeight * (oldZoom - newZoom)) / 2.0f);
        float newPointX = pointX + imageOffsetX;
        float newPointY = pointY + imageOffsetY;

        matrix.postScale(newZoom, newZoom);
        // The display size must hold the new zoom before the translations that follow, because
        // they center the rotation on it.
        displayWidth = imageWidth * newZoom;
        displayHeight = imageHeight * newZoom;
        matrix.postTranslate(-displayWidth / 2, -displayHeight / 2);
        matrix.postRotate(rotate);
        matrix.postTranslate((displayWidth / 2) + newPointX, (displayHeight / 2) + newPointY);

        setPointX(newPointX);
        setPointY(newPointY);
        displayWidth = imageWidth * newZoom;
        displayHeight = imageHeight * newZoom;

        imageView.setImageMatrix(matrix);
        imageView.invalidate();
    }

    /**
     * 指定の状態に画像ビューの状態を変更する。
     *
     * @param rotateBase    ジェスチャー操作による回転角度。
     * @param rotateSeekBar スライダーによる回転角度。
     */
    protected void applyRotation(float rotateBase, float rotateSeekBar) {

        ImageView imageView = (ImageView) findViewById(R.id.view_recognizer_image);
        Matrix matrix;
        Logger.debug(TAG, "rotateBase[" + String.valueOf(rotateBase) + "] rotateSeekBar[" + String.valueOf(rotateSeekBar) + "]");

        // The two angles are summed without wrapping. For example, a base of 90 and a slider of
        // -10 give 80. Scale, point and display size are used as stored, so only the angle changes
        // here.
        rotate = rotateBase + rotateSeekBar;
        Logger.debug(TAG, "mRotate[" + String.valueOf(rotate) + "]");

        matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(-displayWidth / 2, -displayHeight / 2);
        matrix.postRotate(rotate);
        matrix.postTranslate((displayWidth / 2) + pointX, (displayHeight / 2) + pointY);

        imageView.setImageMatrix(matrix);
    }

    /**
     * マッシュルーム上の選択範囲を保持する
     *
     * @param top
     * @param bottom
     * @param left
     * @param right
     */
    public void setSelectionRect(int top, int bottom, int left, int right) {

        // Rect.set takes left, top, right and bottom in that order, so the arguments are reordered
        // from this method's top, bottom, left, right order.
        selectionRect.set(left, top, right, bottom);
    }

    /**
     * 各種保存情報から画像を復元する。
     * @param uri 画像URI。
     * @param rotate 画像の回転角度。
     * @param scale 画像の拡大率。
     * @param defaultScale 既定の拡大率。
     * @param pointX 画像のX位置。
     * @param pointY 画像のY位置。
     */
    public void restoreState(Uri uri, float rotate, float scale, float defaultScale, float pointX, float pointY) {

        imageUri = uri;

        // The saved values are applied first. The bitmap is then decoded again from the URI, and
        // the display size is rebuilt from its pixel size times the restored scale rather than
        // taken from the Bundle.
        this.rotate = rotate;
        this.scale = scale;
        this.defaultScale = defaultScale;
        setPointX(pointX);
        setPointY(pointY);

        try {

            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
            displayWidth = bitmap.getWidth() * this.scale;
            displayHeight = bitmap.getHeight() * this.scale;
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();

        } catch (IOException ioEx) {
            Logger.error(TAG, ioEx.getMessage(), ioEx);
            finish();
        } catch (NullPointerException nullEx) {
            Logger.error(TAG, nullEx.getMessage(), nullEx);
            finish();
        }
    }


    /**
     * インスタンス作成時の処理。
     * {@inheritDoc}
     *
     * @param savedInstanceState 状態復元データ。
     */
    @Override
    protected void setupContent(Bundle savedInstanceState) {
        Logger.verbose(TAG, "onCreate is called.");

        // 認識対象をテキストに設定する
        MyApplication.setRecognizeType(OcrEngine.RecognizeTarget.TEXT);

        // 全画面表示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_overlay);

        // sessionState is created only here, and onStart, onActivityResult and
        // onWindowFocusChanged dereference it without a null check, so this method must run before
        // them.
        sessionState = new AppPreferences(this);

        processing = false;

        MyApplication application = ((MyApplication) getApplication());

        Intent intent = getIntent();
        intent.getAction();
        String type = null;

        if (intent.hasExtra("mode")) {
            currentMode = (AppLinks.LayoutMode) intent.getSerializableExtra("mode");
        }

        // Without a "mode" extra, currentMode keeps its previous value.
        Logger.info(TAG, "mode=" + currentMode.toString());

        // Images from another app arrive as an "image_uri" extra with the intent's own type, and
        // the screen is locked to portrait. Otherwise the URI is the intent's data and its type
        // comes from the ContentResolver.
        if (currentMode == AppLinks.LayoutMode.OTHER_APPLICATION) {
            fromOtherApplication = true;

            MyApplication.forceMode(0);

            // 画面OrientationをPortraitへ固定する
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            type = intent.getType();
            imageUri = (Uri) intent.getParcelableExtra("image_uri");
            application.getAnalytics()
                    .sendEvent(getString(R.string.analytics_category_intent), getString(R.string.analytics_action_intent_other_application));
        } else {
            imageUri = getIntent().getData();
            type = getContentResolver().getType(imageUri);
            application.getAnalytics()
                    .sendEvent(getString(R.string.analytics_category_intent), getString(R.string.analytics_action_intent_album));
        }


        if (imageUri != null) {
            Logger.info(TAG, "uri=" + imageUri);
        } else {
            Logger.warn(TAG, "uri is null");
        }

        // The type is lower-cased with Locale.ENGLISH, so "IMAGE/PNG" matches "image/png" whatever
        // the device's locale. A missing type ends the activity just like an unsupported one.
        if (type == null || !supportedMimeTypes.contains(type.toLowerCase(Locale.ENGLISH))) {
            // 非サポートの画像形式が指定された場合
            Toast.makeText(this, R.string.msg_invalid_image_format, Toast.LENGTH_SHORT).show();
            finish();
        } else {

            // 画像ファイルサイズの取得を試みる
            int length = 0;

            // available() is used as the content size. It stays 0 when the stream cannot be
            // opened, the URI is null, or no bytes are reported, and every one of those cases ends
            // with the invalid-format toast.
            InputStream inputStream = null;
            try {
                inputStream = getContentResolver().openInputStream(imageUri);
                length = inputStream.available();      // バイト数取得

            } catch (IOException | NullPointerException ex) {
                Logger.error(TAG, ex.getMessage(), ex);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        Logger.error(TAG, ex.getMessage(), ex);
                    }
                }
            }

            if (length == 0) {
                Toast.makeText(this, R.string.msg_invalid_image_format, Toast.LENGTH_SHORT).show();
                finish();
            } else {

                // Saved transform values are applied only when the Bundle holds a "uri"; the keys
                // match those written in onSaveInstanceState.
                if (savedInstanceState != null && savedInstanceState.getParcelable("uri") != null) {
                    restoreState((Uri) savedInstanceState.getParcelable("uri"),
                            savedInstanceState.getFloat("rotate"),
                            savedInstanceState.getFloat("scale"),
                            savedInstanceState.getFloat("defaultScale"),
                            savedInstanceState.getFloat("pointX"),
                            savedInstanceState.getFloat("pointY"));

                }

                // The fragment is added only when none exists under fragmentTag, so a recreated
                // activity whose FragmentManager has already restored it does not get a second
                // copy.
                if (getFragmentManager().findFragmentByTag(fragmentTag) == null) {
                    ExternalImageAdjustmentFragment fragment = ExternalImageAdjustmentFragment.newInstance();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction tran = fm.beginTransaction();
                    tran.add(R.id.content_frame, fragment, fragmentTag).commit();
                }
            }
        }
    }


    @Override
    protected void onMenuItemSelected(AdapterView<?> parent, View view, MainMenuListView.MainMenuItem item) {
        // Dispatch is by the menu item's string resource ID. Any ID not listed falls to the
        // default case, which shows the item's text as a toast.
        final int id = item.getTextResId();
        switch (id) {
            case R.string.menu_item_recognize_mode_picture:
                reselectImage();
                break;
            case R.string.menu_item_recognize_mode_camera:
                selectCamera();
                break;
            case R.string.menu_item_recognize_mode_qr_picture:
                selectQrPicture();
                break;
            case R.string.menu_item_recognize_mode_qr_camera:
                selectQrCamera();
                break;
            case R.string.menu_header_history:
                selectHistory();
                break;
            case R.string.menu_item_evaluation_store:
                rateApp();
                break;
            case R.string.menu_item_evaluation_recommend:
                recommendApp();
                break;
            case R.string.menu_item_evaluation_report:
                sendReport();
                break;
            case R.string.menu_item_help_tutorial:
                openTutorial();
                break;
            case R.string.menu_item_help_overlap_guide:
                // This assumes the adjustment fragment is the one under fragmentTag.
                ExternalImageAdjustmentFragment frag = (ExternalImageAdjustmentFragment) getFragmentManager().findFragmentByTag(fragmentTag);
                frag.layoutRecognizer();

                ((MyApplication) getApplication()).getAnalytics()
                        .sendScreenView(getString(R.string.analytics_screen_name_guide_image_menu));
                break;
            case R.string.menu_item_help_show_scroll_guide:
            case R.string.menu_item_help_hide_scroll_guide:
                GuideFragment fragment = (GuideFragment) getFragmentManager().findFragmentByTag(fragmentTag);
                fragment.toggleGuideMessage();
                break;
            case R.string.menu_item_help_howto:
                openHelp();
                break;
            case R.string.menu_item_about_version:
                openVersion();
                break;
            default:
                Toast.makeText(this, item.getTextResId(), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * テキスト認識サービスに選択された領域の画像を送信する。
     *
     * @param rectangle 選択領域の矩形。
     */
    public void recognizeSelectedArea(Rectangle rectangle) {
        // When the bitmap is missing or a request is already running, nothing happens. The flag
        // set here is not cleared anywhere in this method.
        if (!processing && bitmap != null) {
            processing = true;

            // 画像を大きくした結果に合わせて画像サイズを修正
            Matrix matrixResize = new Matrix();
            // This is the same matrix as the on-screen one. createBitmap keeps only the size of
            // the transformed bounds and places them at 0,0, so the translations do not appear in
            // resized and are put back below.
            matrixResize.postScale(scale, scale);
            matrixResize.postTranslate(-displayWidth / 2, -displayHeight / 2);
            matrixResize.postRotate(rotate);
            matrixResize.postTranslate((displayWidth / 2) + pointX, (displayHeight / 2) + pointY);
            Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, Math.round(imageWidth), Math.round(imageHeight), matrixResize, false);
            ImageView imageView = (ImageView) findViewById(R.id.view_recognizer_image);

            // newPoint is how far the rotated bounds stick out past the unrotated display on each
            // side. Take a 600x400 display at point (100,50) rotated 90°: resized is 400x600,
            // newPoint is (−100, 100), startPoint is (−200, 50), and resized is drawn at (200,
            // −50), which is the rotated box around the center (400, 250).
            float newPointX = (resized.getWidth() - displayWidth) / 2;
            float newPointY = (resized.getHeight() - displayHeight) / 2;

            float startPointX = -pointX + newPointX;
            float startPointY = -pointY + newPointY;

            Bitmap resultBitmap = null;
            // The snapshot is view-sized and filled black first, so any part of the view not
            // covered by the image comes out black, matching the screen layout. The rectangle's
            // coordinates are then passed unchanged in this same space.
            resultBitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(resultBitmap);

            Paint p = new Paint();
            p.setColor(Color.BLACK);

            c.drawRect(0, 0, imageView.getWidth(), imageView.getHeight(), p);
            c.drawBitmap(resized, -startPointX, -startPointY, p);


            ImageView vi = (ImageView) findViewById(R.id.view_tmp_recognizer_image);
            // The bitmap sent on is the one just drawn, read back from the temporary view's
            // BitmapDrawable. That view also keeps showing the snapshot.
            vi.setImageBitmap(resultBitmap);

            BitmapDrawable d = (BitmapDrawable) vi.getDrawable();

            int top = rectangle.top;
            int bottom = rectangle.bottom;
            int left = rectangle.left;
            int right = rectangle.right;


            MyApplication application = ((MyApplication) getApplication());
            MyApplication.setLastMode(this, 0);
            // Rectangle is built in left, top, right, bottom order from a copy of the incoming
            // fields.
            application.requestRecognize(d.getBitmap(), new Rectangle(left, top, right, bottom));
        }

    }

    /**
     * 表示中の状態で画像を保存し、その情報をレポートに設定する。
     *
     * @param result 認識結果のレポート。
     */
    public void saveResultBitmap(RecognizeReport result) {
        // The image is rendered the same way as in recognizeSelectedArea. The report then receives
        // the cache file path through setText and the snapshot's view-sized width and height. A
        // null bitmap or report only logs a warning.
        if (bitmap != null && result != null) {

            // 画像を大きくした結果に合わせて画像サイズを修正
            Matrix matrixResize = new Matrix();
            matrixResize.postScale(scale, scale);
            matrixResize.postTranslate(-displayWidth / 2, -displayHeight / 2);
            matrixResize.postRotate(rotate);
            matrixResize.postTranslate((displayWidth / 2) + pointX, (displayHeight / 2) + pointY);
            Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, Math.round(imageWidth), Math.round(imageHeight), matrixResize, false);
            ImageView imageView = (ImageView) findViewById(R.id.view_recognizer_image);

            float newPointX = (resized.getWidth() - displayWidth) / 2;
            float newPointY = (resized.getHeight() - displayHeight) / 2;

            float startPointX = -pointX + newPointX;
            float startPointY = -pointY + newPointY;

            Bitmap resultBitmap = null;
            resultBitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(resultBitmap);

            Paint p = new Paint();
            p.setColor(Color.BLACK);

            c.drawRect(0, 0, imageView.getWidth(), imageView.getHeight(), p);
            c.drawBitmap(resized, -startPointX, -startPointY, p);

            String path = ImageUtil.saveBitmapToCache(this, resultBitmap);

            result.setImageHeight(resultBitmap.getHeight());
            result.setImageWidth(resultBitmap.getWidth());
            result.setText(path);

            Logger.debug(TAG, "Save resized bitmap. width:" + resultBitmap.getWidth() + " height:" + resultBitmap.getHeight());
        } else {
            Logger.warn(TAG, "Parameter error");
        }
    }

    @Override
    protected void setupMenu(MainMenuListView menuListView) {
        // The menu variant follows the layout mode: the camera menu for MUSHROOM, the picture menu
        // for OTHER_APPLICATION, and the default menu otherwise.
        if (getCurrentMode() == AppLinks.LayoutMode.MUSHROOM) {
            menuListView.buildCameraMenu(this);
        } else if (getCurrentMode() == AppLinks.LayoutMode.OTHER_APPLICATION) {
            menuListView.buildPictureMenu(this);
        } else {
            menuListView.buildDefaultMenu(this);
        }
    }

    /**
     * 画像のズーム率を設定する。
     *
     * @param scale ズーム率。
     */
    public void setScale(float scale) {
        this.scale = scale;
    }


    /**
     * 画像のX位置を設定する。
     *
     * @param pointX
     */
    public void setPointX(float pointX) {
        this.pointX = pointX;
    }

    /**
     * 処理中フラグを設定する。.
     *
     * @param flg フラグ。
     */
    public void setProcessing(boolean flg) {
        // Clearing the flag lets recognizeSelectedArea start another request.
        this.processing = flg;
    }


    /**
     * 画像のY位置を設定する。
     *
     * @param pointY
     */
    public void setPointY(float pointY) {
        this.pointY = pointY;
    }

    /**
     * 画像の横幅を設定する。
     *
     * @param displayWidth
     */
    public void setDisplayWidth(float displayWidth) {
        this.displayWidth = displayWidth;
    }

    /**
     * 画像の縦幅を設定する。
     *
     * @param displayHeight
     */
    public void setDisplayHeight(float displayHeight) {
        this.displayHeight = displayHeight;
    }

    /**
     * Update zoom slider bar by manual pinch zoom.
     *
     * @param power zoom relative to the fitted scale (1 is fitted).
     */
    public final void updateZoomSeekBar(float power) {
        // The shared dialog is created here if needed, so a pinch made before the menu was ever
        // opened still has an instance to receive the value.
        if (menu == null) {
            initMenu();
        }
        menu.setZoomValue(power);
    }

    /**
     * Check that recognize is enabled.
     *
     * @return whether recognize is enabled.
     */
    public final boolean isRecognizeEnabled() {
        return false;
    }


    /**
     * 各種Activity呼び出しから返った場合の処理。
     * {@inheritDoc}
     *
     * @param requestCode リクエスト番号。
     * @param resultCode  呼び出し結果の値。
     * @param data        呼び出し結果のデータ。
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.verbose(TAG, "onActivityResult is called. requestCode=" + requestCode + ", resultCode=" + resultCode);

        final MyApplication application = ((MyApplication) getApplication());

        // 11 is the request code onStart uses for the license agreement. Coming back without
        // agreeing ends this activity.
        if (requestCode == 11) {
            if (!sessionState.isAgreeLicense()) {
                finish();
            } else {
                application.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_album));
            }
        } else if (requestCode == 112) {
            application.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_album));
        } else if (requestCode == 202) {
            application.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_album));
            // A RESULT_OK result carrying "replace_key" is passed on to this activity's own
            // caller, and the activity then closes.
            if (resultCode == RESULT_OK && data.hasExtra("replace_key")) {
                Intent result = new Intent();
                result.putExtra("replace_key", data.getStringExtra("replace_key"));
                setResult(RESULT_OK, result);
                finish();
            }
        } else if (requestCode == 91 ||
                requestCode == 92 ||
                requestCode == 93) {

            // finish() does not return, so the fragment check below still runs after it.
            if (requestCode == 91 &&
                    !sessionState.isShownTutorial()) {

                finish();
            }

            Fragment fragment = getFragmentManager().findFragmentByTag(fragmentTag);
            if (fragment != null && fragment instanceof ExternalImageAdjustmentFragment) {
                application.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_album));

            }
        } else if (ImagePicker.isPictureRequest(requestCode)) {
            // 写真選択画面からの戻り

            if (qrMode) {
                ImagePicker.handleQrResult(this, requestCode, resultCode, data);
            } else {
                ImagePicker.handlePictureResult(this, requestCode, resultCode, data);
            }
        } else if (ImagePicker.isQrRequest(requestCode) && data != null) {
            // The returned data becomes the intent that reloadImage reads. The bitmap is recycled
            // and cleared so that reloadImage decodes the new image instead of reusing the old
            // one.
            setIntent(data);

            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }

            application.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_album));
            removeFragment();

        }
    }


    /**
     * リソース解放等の破棄処理。
     * {@inheritDoc}
     */
    @Override
    protected final void onDestroy() {
        Logger.verbose(TAG, "onDestroy is called.");

        super.onDestroy();

        // The bitmap is recycled after super.onDestroy and the field is nulled, so later null
        // checks skip it.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        Logger.verbose(TAG, "onDestroy is end.");
    }


    /**
     * 状態データを保存する。
     *
     * @param outState 保存先のBundle。
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // When there is no report, an empty string is stored under "text".
        final RecognizeReport report = ((MyApplication) getApplication()).getRecognizeReport();
        outState.putString("text", report != null ? report.getTextLines() : "");
        // These keys are read back in setupContent and must match there. "text" is not read
        // in this class.
        outState.putParcelable("uri", imageUri);
        outState.putFloat("rotate", rotate);
        outState.putFloat("scale", scale);
        outState.putFloat("pointX", pointX);
        outState.putFloat("pointY", pointY);
        outState.putFloat("defaultScale", defaultScale);
        super.onSaveInstanceState(outState);
    }


    /**
     * インスタンス生成後の処理。
     * {@inheritDoc}
     */
    @Override
    protected final void onStart() {
        super.onStart();

        // The order is license agreement first (request 11), then the tutorial. The processing
        // flag is cleared only when both are already done.
        if (!sessionState.isAgreeLicense()) {
            Intent intent = new Intent();
            intent.setClassName(MyApplication.class.getPackage().getName(), LicenseAgreementActivity.class.getName());
            startActivityForResult(intent, 11);
        } else if (!sessionState.isShownTutorial()) {
            openTutorial();
        } else {

            processing = false;
        }
    }


    /**
     * 切断処理等の後始末処理。
     * {@inheritDoc}
     */
    @Override
    public final void onStop() {

        super.onStop();
        // Only the view is detached from the bitmap; the bitmap field is kept, so reloadImage and
        // loadImageView can show it again without decoding.
        fromOtherApplication = false;
        ImageView imageView = (ImageView) findViewById(R.id.view_recognizer_image);
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }
    }

    /**
     * ウインドウのフォーカス状態が変わった時の処理。
     * {@inheritDoc}
     *
     * @param hasFocus フォーカス状態を表す値。
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // This runs on every focus change, whether gained or lost, for as long as the first-guide
        // preference is unset. It assumes the adjustment fragment is under fragmentTag.
        if (!sessionState.isShownOverlapGuideImageFirst()) {
            ExternalImageAdjustmentFragment frag = (ExternalImageAdjustmentFragment) getFragmentManager().findFragmentByTag(fragmentTag);
            frag.layoutRecognizer();

            ((MyApplication) getApplication()).getAnalytics()
                    .sendScreenView(getString(R.string.analytics_screen_name_guide_image_first));
        }
    }

    /**
     * 選択画像の再読み込み時処理。
     */
    public void reloadImage() {

        Intent intent = getIntent();
        String type = null;
        // The uri and type are read as in setupContent. After a QR result the intent is the
        // returned data.
        if (currentMode == AppLinks.LayoutMode.OTHER_APPLICATION) {
            imageUri = (Uri) intent.getParcelableExtra("image_uri");
            type = intent.getType();
        } else {
            imageUri = intent.getData();
            type = getContentResolver().getType(imageUri);
        }

        if (type == null || !supportedMimeTypes.contains(type.toLowerCase(Locale.ENGLISH))) {
            // 非サポートの画像形式が指定された場合
            Toast.makeText(this, R.string.msg_invalid_image_format, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            final ImageView imageView = (ImageView) findViewById(R.id.view_recognizer_image);

            try {
                // A null bitmap triggers a fresh decode and fit. Otherwise the stored transform is
                // applied again to the existing bitmap.
                if (bitmap == null) {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);

                    if (bitmap != null) {

                        imageView.setImageBitmap(bitmap);
                        imageView.setBackgroundColor(getResources().getColor(R.color.album_background));

                        // The view must already be laid out here: a width or height of 0 makes
                        // defaultScale 0.
                        viewWidth = imageView.getWidth();
                        viewHeight = imageView.getHeight();

                        float imgWidth = bitmap.getWidth();     // 画像の幅
                        float imgHeight = bitmap.getHeight();   // 画像の高さ

                        float widthScale = viewWidth / imgWidth;  // 横方向の初期Scale
                        float heightScale = viewHeight / imgHeight;  // 縦方向の初期Scale

                        // The fit scale is the smaller of the two ratios, so the whole image fits
                        // inside the view. For a 1080x1920 view and a 3000x2000 image, the ratios
                        // are 0.36 and 0.96, so the scale is 0.36, the display size is 1080x720,
                        // and the point is (0, 960 − 360 = 600).
                        float defaultScale = Math.min(widthScale, heightScale);


                        scale = defaultScale;
                        float newWidth = imgWidth * defaultScale;
                        float newHeight = imgHeight * defaultScale;

                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        displayWidth = newWidth;
                        displayHeight = newHeight;

                        offsetX = viewWidth / 2.0f - displayWidth / 2.0f;
                        offsetY = viewHeight / 2.0f - displayHeight / 2.0f;

                        setPointX(viewWidth / 2.0f - displayWidth / 2.0f);
                        setPointY(viewHeight / 2.0f - displayHeight / 2.0f);
                        imageWidth = imgWidth;
                        imageHeight = imgHeight;
                        this.defaultScale = defaultScale;
                        // A fresh load starts at angle 0, so the matrix below needs only scale and
                        // translation.
                        rotate = 0f;
                        matrix.postTranslate(pointX, pointY);
                        imageView.setImageMatrix(matrix);
                    }
                } else {
                    // The full matrix is rebuilt from the stored state, for example after onStop
                    // has cleared the view's image.
                    imageView.setImageBitmap(bitmap);

                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(-displayWidth / 2, -displayHeight / 2);
                    matrix.postRotate(rotate);
                    matrix.postTranslate((displayWidth / 2) + pointX, (displayHeight / 2) + pointY);
                    imageView.setImageMatrix(matrix);
                    imageView.invalidate();
                    imageView.setVisibility(View.VISIBLE);
                }
            } catch (FileNotFoundException fileNotFoundEx) {
                Logger.error(TAG, fileNotFoundEx.getMessage(), fileNotFoundEx);
                finish();
            } catch (IOException ioEx) {
                Logger.error(TAG, ioEx.getMessage(), ioEx);
                finish();
            } catch (NullPointerException nullEx) {
                Logger.error(TAG, nullEx.getMessage(), nullEx);
                finish();

            }
        }
    }

    /**
     * 保存先から復元した画像を表示する。
     */
    protected void loadImageView() {

        final ImageView imageView = (ImageView) findViewById(R.id.view_recpgnizer_image);

        // The stored scale, point and display size are applied without computing a new fit, so
        // they must already be set, for example by restoreState.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate(-displayWidth / 2, -displayHeight / 2);
            matrix.postRotate(rotate);
            matrix.postTranslate((displayWidth / 2) + pointX, (displayHeight / 2) + pointY);
            imageView.setImageMatrix(matrix);
        } else {
            try {
                // The decoded bitmap replaces the field, but the image and display sizes are not
                // recomputed here.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                imageView.setImageBitmap(bitmap);

                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                matrix.postTranslate(-displayWidth / 2, -displayHeight / 2);
                matrix.postRotate(rotate);
                matrix.postTranslate((displayWidth / 2) + pointX, (displayHeight / 2) + pointY);
                imageView.setImageMatrix(matrix);
            } catch (FileNotFoundException fileNotFoundEx) {
                Logger.error(TAG, fileNotFoundEx.getMessage(), fileNotFoundEx);
                finish();
            } catch (IOException ioEx) {
                Logger.error(TAG, ioEx.getMessage(), ioEx);
                finish();
            } catch (NullPointerException nullEx) {
                Logger.error(TAG, nullEx.getMessage(), nullEx);
                finish();
            }
        }
    }

    /**
     * 画像の回転角度を取得する。
     *
     * @return 画像の回転角度。
     */
    public float getRotate() {
        return rotate;
    }

    /**
     * ズーム率を取得する。
     *
     * @return ズーム率。
     */
    public float getScale() {
        return scale;
    }

    /**
     * 既定ズーム率を取得する。
     *
     * @return ズーム率。
     */
    public float getDefaultScale() {
        return defaultScale;
    }

    /**
     * 画像のX位置を取得する。
     *
     * @return X位置。
     */
    public float getPointX() {
        return pointX;
    }


    /**
     * 画像のY位置を取得する。
     *
     * @return Y位置。
     */
    public float getPointY() {
        return pointY;
    }


    /**
     * 画像の実横幅を取得する。
     *
     * @return 画像の実横幅。
     */
    public float getDisplayWidth() {
        // This is imageWidth × scale as last set by applyZoom, reloadImage, restoreState or
        // setDisplayWidth.
        return displayWidth;
    }


    /**
     * 画像の実縦幅を取得する。
     *
     * @return 画像の実縦幅。
     */
    public float getDisplayHeight() {
        return displayHeight;
    }


    /**
     * 画像の横幅を取得する。
     *
     * @return 画像の横幅。
     */
    public float getImageWidth() {
        // This is the decoded bitmap's width in pixels, unchanged by zoom or rotation.
        return imageWidth;
    }

}
