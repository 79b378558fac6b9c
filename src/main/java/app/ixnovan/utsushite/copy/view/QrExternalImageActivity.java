/*
 * Shows an image handed in from the album or from another app, lets the user zoom, rotate and pan
 * it, and sends a chosen region of what is on screen to QR recognition. setupContent checks the
 * image's MIME type and byte count, restores any saved transform, and adds the screen fragment
 * under FRAGMENT_TAG. loadImage then decodes the bitmap and fits it to the view. The transform
 * fields are shared by updateScale, updateRotation, loadImage, restoreImage, recognizeRegion and
 * saveRecognizedImage. Each of these rebuilds the same scale-rotate-translate matrix from those
 * fields, so the image sent for reading matches what is drawn. onSaveInstanceState writes that
 * state and restoreState reads it back on recreation.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Fragment;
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
 * Activity for reading QR codes from a still image, not the camera; it keeps the image's on-screen
 * transform in fields and renders that transform again whenever a region is read or saved.
 */
public class QrExternalImageActivity extends RecognitionActivity implements
        ClipTarget {
    static final String TAG = QrExternalImageActivity.class.getSimpleName();
    private static final String FRAGMENT_TAG = QrExternalImageActivity.class.getName();

    private static final HashSet<String> MIME_TYPES = new HashSet<String>();

    static {
        MIME_TYPES.add("image/jpeg");
        MIME_TYPES.add("image/jpg");
        MIME_TYPES.add("image/png");
        MIME_TYPES.add("image/bmp");
        MIME_TYPES.add("image/bitmap");
        MIME_TYPES.add("image/x-ms-bmp");
        MIME_TYPES.add("image/*");
    }

    /**
     * Created in setupContent; onStart, onWindowFocusChanged, onActivityResult and the guide
     * callback all read it.
     */
    private AppPreferences settings = null;
    /** 外部アプリから起動されたか */
    private boolean fromOtherApp = false;
    /** ドキュメントView領域の幅 */
    private float viewWidth = 0;
    /** ドキュメントView領域の高さ */
    private float viewHeight = 0;
    /** 回転量 */
    private float rotateBase = 0;
    /** ボタン回転量 */
    private float rotateSeekBar = 0;
    /** 回転量 */
    private float rotate = 0;
    /** サイズ指定係数 */
    private float scale = 1;
    /** スケール初期値 */
    private float defaultScale = 1;
    /** X座標 */
    private float pointX = 0;
    /** Y座標 */
    private float pointY = 0;
    /**
     * Set by loadImage to the centring offset of the fitted image, the same values that pointX and
     * pointY first receive there.
     */
    private float offsetX = 0;
    private float offsetY = 0;
    /** 画像の横比率 */
    private double ratio = 0;
    /** 左サイズ */
    private float leftSize = 0;
    /** サイズ指定時の画像の幅 */
    private float scaledWidth = 0;
    /** サイズ指定時の画像の高さ */
    private float scaledHeight = 0;
    /** 画像の初期幅 */
    private float bitmapWidth = 0;
    /** 画像の初期高さ */
    private float bitmapHeight = 0;
    /** イメージURI */
    private Uri imageUri;
    /** 表示中の画像 */
    private Bitmap bitmap;
    /** クリッピング位置保管用Rect */
    private Rect cropRect = new Rect();
    /**
     * Created lazily by initMenu on the first showMainMenu or updateZoomSeekBar call and then
     * reused, so its listener keeps writing to this activity's transform fields.
     */
    private ImageAdjustmentDialog mainMenu;

    /**
     * Guards recognizeRegion against a second request while one is pending; it is set there and
     * cleared by setRecognizing, onStart and setupContent.
     */
    private boolean recognizing = false;

    /**
     * Builds the adjustment dialog whose listener turns slider and button events into updateScale
     * and updateRotation calls; the rotate callbacks return the resulting total angle so the
     * dialog can show it.
     */
    private void initMenu() {
        mainMenu = ImageAdjustmentDialog.newInstance(new ImageAdjustmentDialog.ImageAdjustmentListener() {
            @Override
            public float rotateRight(float angle) {
                // The button angle builds up in rotateBase and wraps once at 360: a base of 270
                // plus 90 gives 360, which becomes 0.
                rotateBase = rotateBase + angle;
                if (rotateBase >= 360) {
                    rotateBase = rotateBase - 360;
                }
                updateRotation(rotateBase, rotateSeekBar);
                return rotate;
            }

            @Override
            public float rotateLeft(float angle) {
                // The angle is added, not subtracted, and the wrap checks the negative bound: a
                // base of -270 plus an angle of -90 gives -360, which becomes 0.
                rotateBase = rotateBase + angle;
                if (rotateBase <= -360) {
                    rotateBase = rotateBase + 360;
                }
                updateRotation(rotateBase, rotateSeekBar);
                return rotate;
            }

            @Override
            public float setRotation(float seekRotate) {
                // The seek-bar angle is kept apart from the button angle, so moving the slider
                // replaces only its own share of the total rotation.
                rotateSeekBar = seekRotate;
                updateRotation(rotateBase, rotateSeekBar);
                return rotate;
            }

            @Override
            public void setZoom(float zoom) {
                updateScale(zoom);
            }

            @Override
            public void reset(boolean isScale) {
                if (isScale) {
                    updateScale(defaultScale);
                } else {
                    // Resetting rotation clears both parts, so the image is redrawn at 0 degrees
                    // with its scale and position unchanged.
                    rotateBase = 0;
                    rotateSeekBar = 0;
                    updateRotation(rotateBase, rotateSeekBar);
                }
            }

            @Override
            public void setGuideMode(OverlapGuideView.GuideMode mode) {
                // Starts the overlap guide only for the zoom or rotation panel that the
                // preferences report as not yet shown; the guide is sized from the fragment's root
                // view.
                if ((mode == OverlapGuideView.GuideMode.IMAGE_PANEL_ZOOM && !settings.isShownOverlapGuideImageZoomPanel())
                        || (mode == OverlapGuideView.GuideMode.IMAGE_PANEL_ROTATION && !settings.isShownOverlapGuideImageRotationPanel())) {
                    startOverlapGuide(mode,
                            ((QrExternalImageFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG)).getView().getWidth(),
                            ((QrExternalImageFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG)).getView().getHeight());
                }
            }

            @Override
            public void endZoomChange() {
                ((MyApplication) getApplication()).resumeRecognize();
            }

            @Override
            public void endRotationChange() {
                ((MyApplication) getApplication()).resumeRecognize();
            }
        });
    }

    public float getBitmapHeight() {
        return bitmapHeight;
    }

    public float getViewWidth() {
        return viewWidth;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    /**
     * Also sends a screen-view event before the fragment is removed.
     */
    public void removeAlbumFragment() {
        Fragment frag = getFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG);
        // Only a QrExternalImageRecognizerFragment under this tag is removed. Any other fragment
        // stays untouched.
        if (frag != null && frag instanceof QrExternalImageRecognizerFragment) {
            ((MyApplication) getApplication()).getAnalytics().sendScreenView(
                    getString(R.string.analytics_screen_name_qr_album));
            getFragmentManager().beginTransaction().remove(frag).commit();
        }
    }

    public final void showLanguageMenu() {
        LanguageMenuDialog.newInstance(new LanguageMenuDialog.LanguageSelectListener() {
            @Override
            public void onLanguageSelected(LanguageMenuListView.LanguageItem clickedItem) {
                Logger.debug(TAG, "onLanguageSelected is called. lang="
                        + clickedItem.language);
                // The language is compared before setLanguage stores the new one, so refreshView
                // learns whether the choice actually changed.
                boolean changed = MyApplication
                        .getLanguage(QrExternalImageActivity.this) != clickedItem.language;
                MyApplication.setLanguage(QrExternalImageActivity.this,
                        clickedItem.language);
                QrExternalImageFragment fragment = (QrExternalImageFragment) getFragmentManager()
                        .findFragmentByTag(FRAGMENT_TAG);
                fragment.refreshView(changed);
                ((MyApplication) getApplication())
                        .getAnalytics()
                        .sendEvent(getString(R.string.analytics_category_lang),
                                getString(clickedItem.analyticsActionResId));
            }
        }).show(getFragmentManager(), "test");
    }

    public final void showMainMenu() {
        // The dialog instance is kept between calls, and the isVisible check stops the same
        // instance from being shown twice.
        if (mainMenu == null) {
            initMenu();
        }
        if (!mainMenu.isVisible()) {
            mainMenu.show(getFragmentManager(), "test");
        }
    }

    /**
     * 画面表示を更新する
     */
    protected void updateScale(float ratio) {
        ImageView imageView = (ImageView) findViewById(R.id.view_recognizer_image);
        Matrix matrix = new Matrix();
        // ratio multiplies the fitted scale, and the result is clamped to between one and two
        // times defaultScale. With defaultScale 0.5, ratio 3 gives 1.5, clamped to 1.0; ratio 0.5
        // gives 0.25, raised to 0.5.
        float preScale = scale;
        scale = defaultScale * (ratio);
        if (defaultScale > scale) {
            scale = defaultScale;
        } else if (defaultScale * 2 < scale) {
            scale = defaultScale * 2;
        }
        // Shifts the top-left by half the change in size so the image's centre stays put. With
        // bitmapWidth 1000, going from scale 0.5 to 0.75 gives 1000 × (−0.25) / 2 = −125, and the
        // drawn width grows by 250, so the centre does not move.
        float changeScaleWidth = ((bitmapWidth
                * (preScale - scale)) / 2);
        float changeScaleHeight = ((bitmapHeight
                * (preScale - scale)) / 2);
        float tmpMoveX = pointX + changeScaleWidth;
        float tmpMoveY = pointY + changeScaleHeight;
        // Scale first, then move the scaled centre to the origin, rotate about it, and move it
        // back plus the pan offset. recognizeRegion and saveRecognizedImage repeat this order to
        // rebuild the picture, so a change here must be made there too.
        matrix.postScale(scale, scale);
        scaledWidth = bitmapWidth * scale;
        scaledHeight = bitmapHeight * scale;
        matrix.postTranslate(-scaledWidth / 2, -scaledHeight / 2);
        matrix.postRotate(rotate);
        matrix.postTranslate(scaledWidth / 2 + tmpMoveX, scaledHeight / 2
                + tmpMoveY);
        setPointX(tmpMoveX);
        setPointY(tmpMoveY);
        scaledWidth = bitmapWidth * scale;
        scaledHeight = bitmapHeight * scale;
        imageView.setImageMatrix(matrix);
        imageView.invalidate();
    }

    /**
     * 画面表示を更新する
     */
    protected void updateRotation(float rotateBase, float rotateSeekBar) {
        // Rebuilds the matrix from the current scale, size and pan, so only the angle changes. The
        // total angle is the button part plus the seek-bar part.
        ImageView imageView = (ImageView) findViewById(R.id.view_recognizer_image);
        Logger.debug(TAG, "rotateBase[" + rotateBase + "] rotateSeekBar["
                + rotateSeekBar + "]");
        rotate = rotateBase + rotateSeekBar;
        Logger.debug(TAG, "mRotate[" + rotate + "]");
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(-scaledWidth / 2, -scaledHeight / 2);
        matrix.postRotate(rotate);
        matrix.postTranslate(scaledWidth / 2 + pointX, scaledHeight / 2
                + pointY);
        imageView.setImageMatrix(matrix);
    }

    public void setCropRect(int top, int bottom, int left, int right) {
        // Arguments come in top, bottom, left, right order and are reordered to the left, top,
        // right, bottom order that Rect.set takes.
        cropRect.set(left, top, right, bottom);
    }

    /**
     * Runs from setupContent on recreation. It copies the saved transform, decodes the bitmap
     * again from the saved URI and takes bitmapWidth/Height from it. A read error, or a null
     * result that leads to a NullPointerException, finishes the activity.
     */
    public void restoreState(Uri savedUri, float savedRotate, float savedScale,
                             float savedDefaultScale, float savedPointX, float savedPointY) {
        imageUri = savedUri;
        rotate = savedRotate;
        scale = savedScale;
        defaultScale = savedDefaultScale;
        setPointX(savedPointX);
        setPointY(savedPointY);
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
                    imageUri);
            // scaledWidth/Height are not saved in the bundle; they are derived here from the
            // decoded size and the restored scale.
            scaledWidth = bitmap.getWidth() * scale;
            scaledHeight = bitmap.getHeight() * scale;
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();

        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
            finish();
        } catch (NullPointerException e) {
            Logger.error(TAG, e.getMessage(), e);
            finish();
        }
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        Logger.verbose(TAG, "onCreate is called.");
        // The recognition target is set to QR before any view or image work.
        MyApplication.setRecognizeType(OcrEngine.RecognizeTarget.QR_CODE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_overlay);
        settings = new AppPreferences(this);
        recognizing = false;
        MyApplication app = (MyApplication) getApplication();
        Intent intent = getIntent();
        // Without a "mode" extra, currentMode keeps the value it already had.
        if (intent.hasExtra("mode")) {
            currentMode = (AppLinks.LayoutMode) intent
                    .getSerializableExtra("mode");
        }
        Logger.info(TAG, "mode=" + currentMode.toString());
        String mime;
        // From another app, the URI comes from the "image_uri" extra and the type from the intent,
        // and the screen is forced to portrait. From the album, the URI is the intent data and the
        // type is looked up through the content resolver.
        if (currentMode == AppLinks.LayoutMode.OTHER_APPLICATION) {
            fromOtherApp = true;
            MyApplication.forceMode(0);
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            mime = intent.getType();
            imageUri = (Uri) intent.getParcelableExtra("image_uri");
            app.getAnalytics()
                    .sendEvent(getString(R.string.analytics_category_intent),
                            getString(R.string.analytics_action_intent_other_application));
        } else {
            imageUri = getIntent().getData();
            mime = getContentResolver().getType(imageUri);
            app.getAnalytics()
                    .sendEvent(getString(R.string.analytics_category_intent),
                            getString(R.string.analytics_action_intent_album));
        }
        // A missing type or one outside MIME_TYPES ends the activity with a toast before any
        // stream is opened.
        if (mime == null
                || !MIME_TYPES.contains(mime.toLowerCase(Locale.ENGLISH))) {
            Toast.makeText(this, R.string.msg_invalid_image_format,
                    Toast.LENGTH_SHORT).show();
            finish();
        } else {
            if (imageUri != null) {
                Logger.info(TAG, "uri=" + imageUri);
            } else {
                Logger.warn(TAG, "uri is null");
            }
            // The stream is opened only to measure it with available() and is closed at once. A
            // null URI or an open error leaves streamSize at 0, which is rejected below as an
            // invalid image.
            InputStream stream = null;
            int streamSize = 0;
            try {
                stream = getContentResolver().openInputStream(imageUri);
                streamSize = stream.available();
            } catch (IOException | NullPointerException e) {
                Logger.error(TAG, e.getMessage(), e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Logger.error(TAG, e.getMessage(), e);
                    }
                }
            }
            if (streamSize != 0) {
                // Saved state is restored only when the bundle holds a URI; otherwise loadImage
                // later fits the image afresh.
                if (savedInstanceState != null
                        && savedInstanceState.getParcelable("uri") != null) {
                    restoreState(
                            (Uri) savedInstanceState.getParcelable("uri"),
                            savedInstanceState.getFloat("rotate"),
                            savedInstanceState.getFloat("scale"),
                            savedInstanceState.getFloat("defaultScale"),
                            savedInstanceState.getFloat("pointX"),
                            savedInstanceState.getFloat("pointY"));
                }
                // After recreation the fragment manager may already hold the fragment, so a new
                // one is added only when none exists under the tag.
                if (getFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
                    Fragment frag = QrExternalImageFragment.newInstance();
                    getFragmentManager()
                            .beginTransaction()
                            .add(R.id.content_frame, frag, FRAGMENT_TAG)
                            .commit();
                }
            } else {
                Toast.makeText(this, R.string.msg_invalid_image_format,
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onMenuItemSelected(AdapterView<?> adapterView, View view,
                              MainMenuListView.MainMenuItem clickedItem) {
        // Menu entries are told apart by their label's string resource id.
        switch (clickedItem.getTextResId()) {
            case R.string.menu_header_history:
                selectHistory();
                break;
            case R.string.menu_item_about_version:
                openVersion();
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
            // Both the hide and show labels go to one toggle on the fragment, cast here to
            // GuideFragment.
            case R.string.menu_item_help_hide_scroll_guide:
            case R.string.menu_item_help_show_scroll_guide:
                ((GuideFragment) getFragmentManager().findFragmentByTag(
                        FRAGMENT_TAG)).toggleGuideMessage();
                break;
            case R.string.menu_item_help_tutorial:
                openTutorial();
                break;
            case R.string.menu_item_help_howto:
                openHelp();
                break;
            case R.string.menu_item_help_overlap_guide:
                ((QrExternalImageFragment) getFragmentManager()
                        .findFragmentByTag(FRAGMENT_TAG))
                        .setupRecognitionArea();
                ((MyApplication) getApplication())
                        .getAnalytics()
                        .sendScreenView(getString(R.string.analytics_screen_name_guide_image_menu));
                break;
            case R.string.menu_item_recognize_mode_camera:
                selectCamera();
                break;
            case R.string.menu_item_recognize_mode_picture:
                selectPicture();
                break;
            case R.string.menu_item_recognize_mode_qr_camera:
                selectQrCamera();
                break;
            // The QR picture entry opens the picker again instead of switching screens.
            case R.string.menu_item_recognize_mode_qr_picture:
                reselectImage();
                break;
            default:
                // Any label without a case is only shown back to the user as a toast.
                Toast.makeText(this, clickedItem.getTextResId(), Toast.LENGTH_SHORT)
                        .show();
                break;
        }
    }

    public void recognizeRegion(final Rectangle selection) {
        // A request already running, or no decoded image, makes this call do nothing.
        if (recognizing || bitmap == null) {
            return;
        }
        // The flag stays true until setRecognizing(false), onStart or setupContent clears it.
        recognizing = true;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(-scaledWidth / 2, -scaledHeight / 2);
        matrix.postRotate(rotate);
        matrix.postTranslate(scaledWidth / 2 + pointX, scaledHeight / 2 + pointY);
        // createBitmap with a matrix sizes the result to the transformed bounds and drops the
        // translation, so the rotated image's bounding box starts at 0,0.
        Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, Math.round(bitmapWidth), Math.round(bitmapHeight), matrix, false);
        ImageView imageView = (ImageView) findViewById(R.id.view_recognizer_image);
        // Finds where that bounding box sits on screen: the image centre is pointX +
        // scaledWidth/2, so the box starts half the resized width left of it. With pointX 40,
        // scaledWidth 400 and a 90° turn giving width 300, tmpOffsetX = −40 + (300 − 400)/2 = −90,
        // so the image is drawn at x = 90.
        float tmpOffsetX = -pointX + ((float) resizeBitmap.getWidth() - scaledWidth) / 2;
        float tmpOffsetY = -pointY + ((float) resizeBitmap.getHeight() - scaledHeight) / 2;
        // The clip is the size of the image view with a black fill, so areas outside the image
        // read as black and the selection applies in view coordinates.
        Bitmap clip = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(clip);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, imageView.getWidth(), imageView.getHeight(), paint);
        canvas.drawBitmap(resizeBitmap, -tmpOffsetX, -tmpOffsetY, paint);
        ImageView tmpView = (ImageView) findViewById(R.id.view_tmp_recognizer_image);
        tmpView.setImageBitmap(clip);
        BitmapDrawable drawable = (BitmapDrawable) tmpView.getDrawable();
        int top = selection.top;
        int bottom = selection.bottom;
        int left = selection.left;
        int right = selection.right;
        // Copies the selection's edges into a new Rectangle in left, top, right, bottom order, so
        // the engine gets its own object.
        Rectangle rectangle = new Rectangle(left, top, right, bottom);
        MyApplication app = (MyApplication) getApplication();
        // The last mode is recorded as 0 before the bitmap and region go to the application's
        // recognizer.
        MyApplication.setLastMode(this, 0);
        app.requestRecognize(drawable.getBitmap(), rectangle);
    }

    /**
     * Renders the same on-screen picture as recognizeRegion, saves it to the cache and stores the
     * file path and size in the report. A null bitmap or report only logs a warning.
     */
    public void saveRecognizedImage(RecognizeReport report) {
        if (bitmap == null || report == null) {
            Logger.warn(TAG, "Parameter error");
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(-scaledWidth / 2, -scaledHeight / 2);
        matrix.postRotate(rotate);
        matrix.postTranslate(scaledWidth / 2 + pointX, scaledHeight / 2 + pointY);
        Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, Math.round(bitmapWidth), Math.round(bitmapHeight), matrix, false);
        ImageView imageView = (ImageView) findViewById(R.id.view_recognizer_image);
        float tmpOffsetX = -pointX + ((float) resizeBitmap.getWidth() - scaledWidth) / 2;
        float tmpOffsetY = -pointY + ((float) resizeBitmap.getHeight() - scaledHeight) / 2;
        Bitmap clip = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(clip);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, imageView.getWidth(), imageView.getHeight(), paint);
        canvas.drawBitmap(resizeBitmap, -tmpOffsetX, -tmpOffsetY, paint);
        String path = ImageUtil.saveBitmapToCache(this, clip);
        report.setImageHeight(clip.getHeight());
        report.setImageWidth(clip.getWidth());
        // The report's text field holds the cache file path here, not recognized text.
        report.setText(path);
        Logger.debug(TAG, "Save resized bitmap. width:" + clip.getWidth() + " height:" + clip.getHeight());
    }

    @Override
    protected void setupMenu(
            MainMenuListView view) {
        // Mushroom mode gets the camera menu, another-app mode the picture menu, and every other
        // mode the default menu.
        if (getCurrentMode() == AppLinks.LayoutMode.MUSHROOM) {
            view.buildCameraMenu(this);
        } else if (getCurrentMode() == AppLinks.LayoutMode.OTHER_APPLICATION) {
            view.buildPictureMenu(this);
        } else {
            view.buildDefaultMenu(this);
        }
    }

    /**
     * Sets scale alone; scaledWidth/Height and the view keep their old values until the next
     * update call.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    protected void reselectImage() {
        MyApplication app = (MyApplication) getApplication();
        app.getAnalytics().sendEvent(
                getString(R.string.analytics_category_button),
                getString(R.string.analytics_action_button_reselect));
        // qrMode makes onActivityResult send the picker's result to ImagePicker.handleQrResult.
        qrMode = true;
        ImagePicker.startPicker(this, false);
    }

    /**
     * updateScale, restoreState and loadImage store the pan through this setter.
     */
    public void setPointX(float pointX) {
        this.pointX = pointX;
    }

    /**
     * Called from outside this class to allow the next recognizeRegion request.
     */
    public void setRecognizing(boolean recognizing) {
        this.recognizing = recognizing;
    }

    public void setPointY(float pointY) {
        this.pointY = pointY;
    }

    public void setScaledWidth(float scaledWidth) {
        this.scaledWidth = scaledWidth;
    }

    public void setScaledHeight(float scaledHeight) {
        this.scaledHeight = scaledHeight;
    }

    public final void updateZoomSeekBar(float percent) {
        // The dialog is created here if needed, so the zoom value can be set before the menu was
        // ever shown.
        if (mainMenu == null) {
            initMenu();
        }
        mainMenu.setZoomValue(percent);
    }

    public final boolean isCameraMode() {
        // This screen works only on a still image, so it never reports camera mode.
        return false;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode,
                                       Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.verbose(
                TAG,
                "onActivityResult is called. requestCode=" + requestCode
                        + ", resultCode=" + resultCode);
        MyApplication app = (MyApplication) getApplication();
        // 11 is the code onStart uses for the license screen; returning without agreement closes
        // this screen.
        if (requestCode == 11) {
            /* 利用規約画面から戻る */
            if (!settings.isAgreeLicense()) {
                finish();
            } else {
                app.getAnalytics().sendScreenView(
                        getString(R.string.analytics_screen_name_qr_album));
            }
        } else if (requestCode == 201) {
            app.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_qr_album));
        } else if (requestCode == 202) {
            app.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_qr_album));
            if (resultCode == RESULT_OK) {
                // With RESULT_OK a "replace_key" extra is passed back to this activity's caller,
                // and the activity finishes.
                if (data.hasExtra("replace_key")) {
                    Intent intent = new Intent();
                    intent.putExtra("replace_key",
                            data.getStringExtra("replace_key"));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        } else if (requestCode == 91 || requestCode == 92 || requestCode == 93) {
            // For code 91, the screen closes if the tutorial is still not marked as shown; codes
            // 92 and 93 only send a screen view.
            if (requestCode == 91) {
                if (!settings.isShownTutorial()) {
                    finish();
                }
            }
            Fragment frag = getFragmentManager().findFragmentByTag(
                    FRAGMENT_TAG);
            if (frag != null && frag instanceof QrExternalImageFragment) {
                app.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_qr_album));
            }
        } else if (ImagePicker.isPictureRequest(requestCode)) {
            /* ImagePickerで画像の選択、もしくはカメラでの撮影を呼ぶ */
            // The picked picture is handed on to a new screen: the engine, paused when this
            // screen's reading opened the reader, reads again there.
            if (resultCode == RESULT_OK) {
                app.resumeRecognize();
            }
            if (qrMode) {
                // qrMode, set by reselectImage, routes the result to the QR handler
                // instead of the picture handler.
                ImagePicker.handleQrResult(this, requestCode, resultCode,
                        data);
            } else {
                ImagePicker.handlePictureResult(this, requestCode,
                        resultCode, data);
            }
        } else if (ImagePicker.isQrRequest(requestCode)) {
            /* QR画像の選択 */
            if (data != null) {
                // The returned data becomes this activity's intent, and the bitmap is recycled and
                // cleared. loadImage decodes only when bitmap is null, so it then loads the new
                // URI rather than redrawing the old image.
                setIntent(data);
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
                app.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_qr_album));
                removeAlbumFragment();
            }
        }
    }

    @Override
    protected final void onDestroy() {
        Logger.verbose(TAG, "onDestroy is called.");
        super.onDestroy();
        // The bitmap is recycled after super.onDestroy and the field cleared, so no path reads a
        // recycled bitmap.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        Logger.verbose(TAG, "onDestroy is end.");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        MyApplication app = (MyApplication) getApplication();
        RecognizeReport report = app.getRecognizeReport();
        // Keys here match those setupContent reads back into restoreState; "text" is written but
        // not read in this class.
        outState.putString("text", report != null ? report.getTextLines() : "");
        outState.putParcelable("uri", imageUri);
        outState.putFloat("rotate", rotate);
        outState.putFloat("scale", scale);
        outState.putFloat("pointX", pointX);
        outState.putFloat("pointY", pointY);
        outState.putFloat("defaultScale", defaultScale);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected final void onStart() {
        super.onStart();
        // The license screen comes first, then the tutorial; only when both are done is the
        // recognizing flag cleared for new requests.
        if (!settings.isAgreeLicense()) {
            Intent intent = new Intent();
            intent.setClassName(MyApplication.class.getPackage().getName(),
                    LicenseAgreementActivity.class.getName());
            startActivityForResult(intent, 11);
        } else if (!settings.isShownTutorial()) {
            openTutorial();
        } else {
            recognizing = false;
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // The image is detached from the view, but the bitmap field is kept so loadImage or
        // restoreImage can attach it again without decoding.
        fromOtherApp = false;
        ImageView imageView = (ImageView) findViewById(R.id.view_recognizer_image);
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, gained or lost, until the preferences report the first-image
        // guide as shown.
        if (!settings.isShownOverlapGuideImageFirst()) {
            ((QrExternalImageFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG)).setupRecognitionArea();
            ((MyApplication) getApplication())
                    .getAnalytics()
                    .sendScreenView(getString(R.string.analytics_screen_name_guide_image_first));
        }
    }

    public void loadImage() {
        Intent intent = getIntent();
        String mime;
        // Reads the URI and type again in the same way as setupContent, so an intent replaced in
        // onActivityResult is picked up here.
        if (currentMode == AppLinks.LayoutMode.OTHER_APPLICATION) {
            imageUri = (Uri) intent.getParcelableExtra("image_uri");
            mime = intent.getType();
        } else {
            imageUri = intent.getData();
            mime = getContentResolver().getType(imageUri);
        }
        if (mime != null
                && MIME_TYPES.contains(mime.toLowerCase(Locale.ENGLISH))) {
            ImageView imageView = (ImageView) findViewById(R.id.view_recognizer_image);
            try {
                // Only a null bitmap is decoded and fitted; an existing one is redrawn with the
                // current transform.
                if (bitmap == null) {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        imageView.setBackgroundColor(getResources()
                                .getColor(R.color.album_background));
                        // The view size is read here, so this needs a laid-out view; a width or
                        // height of 0 would give a scale of 0.
                        viewWidth = imageView.getWidth();
                        viewHeight = imageView.getHeight();
                        float originalWidth = bitmap.getWidth();
                        float originalHeight = bitmap.getHeight();
                        // Fits the whole image inside the view. For a 1080×1600 view and a
                        // 4000×3000 image, the ratios are 0.27 and 0.533, so scale is 0.27, the
                        // image is 1080×810, pointX is 0 and pointY is 800 − 405 = 395.
                        scale = Math.min(viewWidth / originalWidth, viewHeight / originalHeight);
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        scaledWidth = originalWidth * scale;
                        scaledHeight = originalHeight * scale;
                        offsetX = viewWidth / 2 - scaledWidth / 2;
                        offsetY = viewHeight / 2 - scaledHeight / 2;
                        setPointX(viewWidth / 2 - scaledWidth / 2);
                        setPointY(viewHeight / 2 - scaledHeight / 2);
                        bitmapWidth = originalWidth;
                        bitmapHeight = originalHeight;
                        // The fitted scale becomes the lower zoom limit and the base that
                        // updateScale multiplies.
                        defaultScale = scale;
                        rotate = 0;
                        // With no rotation, the first layout needs only scale plus pan; the
                        // centring steps used elsewhere cancel out at 0°.
                        matrix.postTranslate(pointX, pointY);
                        imageView.setImageMatrix(matrix);
                    }
                } else {
                    imageView.setImageBitmap(bitmap);
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(-scaledWidth / 2, -scaledHeight / 2);
                    matrix.postRotate(rotate);
                    matrix.postTranslate(scaledWidth / 2 + pointX, scaledHeight / 2 + pointY);
                    imageView.setImageMatrix(matrix);
                    imageView.invalidate();
                    imageView.setVisibility(View.VISIBLE);
                }
            } catch (FileNotFoundException e) {
                Logger.error(TAG, e.getMessage(), e);
                finish();
            } catch (IOException e) {
                Logger.error(TAG, e.getMessage(), e);
                finish();
            } catch (NullPointerException e) {
                Logger.error(TAG, e.getMessage(), e);
                finish();
            }
        } else {
            Toast.makeText(this, R.string.msg_invalid_image_format, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Puts the image back with the current transform, decoding it first from imageUri if the
     * bitmap was cleared. A read error or null result finishes the activity.
     */
    protected void restoreImage() {
        ImageView imageView = (ImageView) findViewById(R.id.view_recpgnizer_image);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate(-scaledWidth / 2, -scaledHeight / 2);
            matrix.postRotate(rotate);
            matrix.postTranslate(scaledWidth / 2 + pointX, scaledHeight / 2 + pointY);
            imageView.setImageMatrix(matrix);
        } else {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                imageView.setImageBitmap(bitmap);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                matrix.postTranslate(-scaledWidth / 2, -scaledHeight / 2);
                matrix.postRotate(rotate);
                matrix.postTranslate(scaledWidth / 2 + pointX, scaledHeight / 2 + pointY);
                imageView.setImageMatrix(matrix);
            } catch (FileNotFoundException e) {
                Logger.error(TAG, e.getMessage(), e);
                finish();
            } catch (IOException e) {
                Logger.error(TAG, e.getMessage(), e);
                finish();
            } catch (NullPointerException e) {
                Logger.error(TAG, e.getMessage(), e);
                finish();
            }
        }
    }

    /**
     * These getters return the transform fields as they stand, without recomputing anything.
     */
    public float getRotate() {
        return rotate;
    }

    public float getScale() {
        return scale;
    }

    public float getDefaultScale() {
        return defaultScale;
    }

    public float getPointX() {
        return pointX;
    }

    public float getPointY() {
        return pointY;
    }

    public float getScaledWidth() {
        return scaledWidth;
    }

    public float getScaledHeight() {
        return scaledHeight;
    }

    public float getBitmapWidth() {
        return bitmapWidth;
    }
}
