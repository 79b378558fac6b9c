/*
 * Runs a camera preview that feeds frames to a shared recognizer until a QR code result arrives,
 * then saves that result to history and passes the text on. onResume opens the camera, starts the
 * preview and registers this fragment as a result listener. Recognizer events in onEvent re-enable
 * the preview callback through FrameHandler, so onPreviewFrame copies or rotates each frame and
 * submits it with focusRect as the clipping area. A QR result is joined into text and handed to
 * handleRecognizedResult, which stores an image and a history entry, then either returns the text
 * to the calling activity or opens a reader, copies the text to the clipboard and pauses
 * recognition. The isActive flag decides whether results are acted on: onResume sets it, while
 * onPause and a QR result clear it.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ixnovan.utsushite.copy.AppLinks;
import app.ixnovan.utsushite.copy.AppPreferences;
import app.ixnovan.utsushite.copy.ClippingRects;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.camera.AutoFocusListener;
import app.ixnovan.utsushite.copy.camera.CameraController;
import app.ixnovan.utsushite.copy.entity.RawImage;
import app.ixnovan.utsushite.copy.entity.RecognizeWord;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.handler.RecognizeEvent;
import app.ixnovan.utsushite.copy.handler.RecognizeEventListener;
import app.ixnovan.utsushite.copy.history.HistoryItem;
import app.ixnovan.utsushite.copy.history.HistoryManager;
import app.ixnovan.utsushite.copy.ocr.OcrEngine;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.report.RecognizeStatistics;
import app.ixnovan.utsushite.copy.util.ClipboardHelper;
import app.ixnovan.utsushite.copy.util.ImageUtil;
import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.view.selection.ClipTarget;
import app.ixnovan.utsushite.copy.view.selection.ClipTouchHandler;
import app.ixnovan.utsushite.copy.view.selection.LayoutFitter;

/**
 * Implements the camera error, picture and preview callbacks, the surface callbacks, and the
 * autofocus and recognition-event listeners, so one object receives the stages of the capture
 * loop. The CameraController built in onCreateView is given this fragment for its callbacks.
 */
public class QrTextRecognizerFragment extends GuideFragment implements
        Camera.ErrorCallback, Camera.PictureCallback, Camera.PreviewCallback,
        SurfaceHolder.Callback, AutoFocusListener, RecognizeEventListener {

    private static final String TAG = QrTextRecognizerFragment.class
            .getSimpleName();

    /**
     * Preferences read when a zoom button is tapped, to decide whether the zoom panel guide still
     * has to be shown. Created in onCreateView.
     */
    private AppPreferences cameraStatus = null;

    /**
     * Shutter sound player. It is created in onAttach, and onDetach releases it and sets it to
     * null.
     */
    private MediaPlayer mediaPlayer = null;

    private RelativeLayout previewLayout;

    private QrTextRecognizerOverlayView overlayView;

    private OverlapGuideView guideOverlay;

    private CameraController cameraController;

    private SurfaceView surfaceView;

    private SurfaceHolder surfaceHolder;

    private View shutterView;

    private Animation shutterAnimation;

    /**
     * Reusable frame copy handed to the recognizer. onPreviewFrame reallocates it only when a
     * frame is larger, so its length can exceed the current frame's length.
     */
    private byte[] previewBuffer = null;

    private ImageButton captureButton;

    private GuideMessage guideMessage;

    private ProgressBar progressBar;

    private View progressBackground;

    private RelativeLayout captureBar;

    /**
     * Last previewLayout size that was fitted to the preview aspect. Integer.MIN_VALUE makes sure
     * the first layout pass differs and triggers a fit.
     */
    private int lastPreviewWidth = Integer.MIN_VALUE;
    private int lastPreviewHeight = Integer.MIN_VALUE;

    private ClipTarget overlayListener;

    /**
     * Clipping rectangle in view coordinates, shared by the overlay, the recognizer request built
     * in onPreviewFrame and the area-based target choice. ClippingRects.calcClippingRect fills it,
     * and it is updated in place when the user resizes the area.
     */
    private Rectangle focusRect = new Rectangle();

    /**
     * Words of the latest QR result joined by newlines, consumed by handleRecognizedResult.
     */
    private String recognizedText;

    /**
     * Report from the last RECOGNIZE_SUCCESS event handled while active. It is set back to null on
     * PAUSED and in onResume.
     */
    private RecognizeReport recognizeReport;

    private ScaleGestureDetector scaleDetector;

    /**
     * Zoom percents from the menu and from the pinch gesture are scaled against this value.
     */
    private int zoomScale;

    private int minContrast;

    private int maxContrast;

    /**
     * Gate for recognition results. A RECOGNIZE_SUCCESS that arrives while it is set clears it
     * before handling, and only onResume sets it again after a QR result, so at most one QR result
     * is acted on per resume.
     */
    private boolean isActive = false;

    /**
     * Built with the no-argument constructor while the fragment is constructed, so it binds to
     * that thread's Looper, and enablePreviewCallback runs on that thread.
     */
    private Handler frameHandler = new FrameHandler();

    /**
     * Static, so a queued message holds only the CameraController in msg.obj and not the fragment.
     * arg1 0 is the only code handled; any other code is ignored.
     */
    static class FrameHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
            case 0:
                CameraController cameraController = (CameraController) msg.obj;
                // A message can be delivered after onPause or surfaceDestroyed has closed the
                // controller, so a closed controller is skipped.
                if (cameraController != null && !cameraController.isClosed()) {
                    cameraController.enablePreviewCallback();
                }
                break;
            }
        }
    }

    /**
     * Schedules the next preview frame. The controller travels in msg.obj, and FrameHandler
     * re-enables its preview callback after delay milliseconds, or at once when delay is zero or
     * negative. onEvent passes 0 after init or resume and 100 after an unusable result or an
     * error.
     */
    private void sendFrameDelayed(CameraController cameraController, long delay) {

        // Message.obtain takes a message from the shared pool instead of allocating a new one.
        Message msg = Message.obtain();
        msg.arg1 = 0;
        msg.obj = cameraController;

        if (delay > 0) {
            frameHandler.sendMessageDelayed(msg, delay);
        } else {
            frameHandler.sendMessage(msg);
        }
    }

    /**
     * Wires the capture bar's zoom and contrast image and text buttons. Both open the activity
     * menu and, while the zoom panel guide has not been shown, start that guide with the view size
     * and with whether exposure compensation and a flash exist. Only the image button sends an
     * analytics event. Passing false removes both listeners, and a button missing from the layout
     * is skipped.
     */
    private void setZoomListeners(boolean enable) {
        final MyApplication application = (MyApplication) getActivity()
                .getApplication();

        ImageButton zoomImgButton = (ImageButton) captureBar
                .findViewById(R.id.view_zoom_contrast_img);
        TextView zoomTextButton = (TextView) captureBar
                .findViewById(R.id.view_zoom_contrast_text);

        if (zoomImgButton != null) {
            if (enable) {
                zoomImgButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ((QrTextRecognizerActivity) getActivity())
                                .showMenu();

                        if (cameraStatus.isShownOverlapGuideCameraZoomPanel() == false) {
                            ((CommonActivity) getActivity())
                                    .startOverlapGuide(OverlapGuideView.GuideMode.CAMERA_PANEL_ZOOM,
                                            getView().getWidth(), getView()
                                                    .getHeight(),
                                            cameraController.isExposureCompensationSupported(),
                                            getActivity().getPackageManager()
                                                    .hasSystemFeature(
                                                            PackageManager.FEATURE_CAMERA_FLASH));
                        }

                        application.getAnalytics().sendEvent(
                                getString(R.string.analytics_category_button),
                                getString(R.string.analytics_action_button_ajustment));
                    }
                });
            } else {
                zoomImgButton.setOnClickListener(null);
            }
        }
        if (zoomTextButton != null) {
            if (enable) {
                zoomTextButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ((QrTextRecognizerActivity) getActivity())
                                .showMenu();

                        if (cameraStatus.isShownOverlapGuideCameraZoomPanel() == false) {
                            ((CommonActivity) getActivity())
                                    .startOverlapGuide(OverlapGuideView.GuideMode.CAMERA_PANEL_ZOOM,
                                            getView().getWidth(), getView()
                                                    .getHeight(),
                                            cameraController.isExposureCompensationSupported(),
                                            getActivity().getPackageManager()
                                                    .hasSystemFeature(
                                                            PackageManager.FEATURE_CAMERA_FLASH));
                        }
                    }
                });
            } else {
                zoomTextButton.setOnClickListener(null);
            }
        }
    }

    /**
     * Sets the language button image from the language MyApplication reports. A value with no case
     * here only logs an error and leaves the previous image in place.
     */
    private void refreshLanguageIcon(View view) {

        ImageButton imageButton = (ImageButton) view
                .findViewById(R.id.view_language_img);

        OcrEngine.Language language = MyApplication
                .getLanguage(getActivity());

        switch (language) {
        case JAPANESE:
            imageButton.setImageResource(R.drawable.sel_ic_lang_ja);
            break;
        case ENGLISH:
            imageButton.setImageResource(R.drawable.sel_ic_lang_en);
            break;
        case KOREAN_HANGUL:
            imageButton.setImageResource(R.drawable.sel_ic_lang_ko_hangul);
            break;
        case CHINESE_SIMPLIFIED:
            imageButton.setImageResource(R.drawable.sel_ic_lang_zh_simplified);
            break;
        case CHINESE_TRADITIONAL:
            imageButton
                    .setImageResource(R.drawable.sel_ic_lang_zh_traditional);
            break;
        default:
            Logger.error(QrTextRecognizerFragment.TAG,
                    "unknown language!! " + language);
        }
    }

    /**
     * The light button shows the on image while MyApplication.isSuspended is true. onResume passes
     * the same flag to setTorch.
     */
    private void refreshLightIcon(View view) {

        ImageButton imageButton = (ImageButton) view
                .findViewById(R.id.btn_light);

        if (MyApplication.isSuspended()) {
            imageButton.setImageResource(R.drawable.sel_ic_light_on);
        } else {
            imageButton.setImageResource(R.drawable.sel_ic_light_off);
        }
    }

    /**
     * Requires recognizeReport and recognizedText to have been set by onEvent for a QR result.
     * Last mode 1 caches the preview with flag false and saves history type 1. Any other mode
     * caches it with true, flags the report and saves history type 0.
     */
    private void handleRecognizedResult() {
        int fromFunction = MyApplication
                .getLastMode(getActivity());

        RecognizeReport report = recognizeReport;
        String text = recognizedText;

        String orgImagePath = null;

        HistoryManager historyManager = new HistoryManager(getActivity());
        HistoryItem history;
        // Mode 1 is also the value the preview layout listener treats as landscape.
        if (fromFunction == 1) {
            orgImagePath = ImageUtil.saveYuvToCache(getActivity(),
                    report.getPreview(), report.getImageWidth(), report.getImageHeight(), false);
            report.setFlagged(false);

            history = historyManager.saveHistory(orgImagePath,
                    1, text, false);

        } else {
            orgImagePath = ImageUtil.saveYuvToCache(getActivity(),
                    report.getPreview(), report.getImageWidth(), report.getImageHeight(), true);
            report.setFlagged(true);

            history = historyManager.saveHistory(orgImagePath,
                    0, text, false);
        }

        // In the MUSHROOM layout mode the text is returned to the calling activity under
        // replace_key and this activity finishes. Otherwise TextReaderActivity is started for
        // result with request code 99, carrying the history id, the report, the text, the mode and
        // 200 as the originating request code.
        if (((RecognitionActivity) getActivity())
                .getCurrentMode() == AppLinks.LayoutMode.MUSHROOM) {
            Intent intent = new Intent();
            intent.putExtra("replace_key",
                    text);

            Activity activity = getActivity();
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();

        } else {
            Intent intent = new Intent(getActivity(),
                    TextReaderActivity.class);

            // setText stores the cached image path, not the recognized text, in the report sent to
            // the reader. The text travels separately under the text key.
            report.setText(orgImagePath);

            intent.putExtra(
                    "history_id",
                    history.getId());
            intent.putExtra("report",
                    report);
            intent.putExtra("text", text);
            intent.putExtra("PARAM_KEY_FROM_FUNCTION",
                    fromFunction);

            intent.putExtra(
                    "PARAM_KEY_FROM_REQUEST_CODE",
                    200);

            getActivity().startActivityForResult(intent,
                    99);
        }

        // Empty or null text is not copied. The copy happens in both branches, after the activity
        // has finished or the reader has been started, and recognition is then paused.
        if (!TextUtils.isEmpty(text)) {
            ClipboardHelper.copyToClipboard(getActivity(), text,
                    R.string.msg_copy_no_select);
        }

        ((MyApplication) getActivity().getApplication())
                .pauseRecognize();
    }

    public void refreshLanguage() {
        refreshLanguageIcon(getView());
    }

    /**
     * Converts a 0..100 percent into a zoom step out of zoomScale, rounding to the nearest step.
     * With a maximum of 30, 50 percent gives 15, and 33 percent gives round(9.9) = 10.
     */
    public void applyZoomPercent(int percent) {
        float adjCoef = (float) zoomScale * percent;
        adjCoef /= 100;
        int newZoom = Math.round(adjCoef);

        cameraController.setZoom(newZoom);
    }

    /**
     * Every autofocus completion, successful or not, hides the focus icon drawn at the tapped
     * point.
     */
    @Override
    public void onAutoFocus(CameraController fromCameraController, boolean success) {

        this.overlayView.setFocusIconDraw(false);
        this.overlayView.invalidate();

    }

    /**
     * Recognizer state machine that drives the frame loop. INIT_SUCCESS hides the progress views
     * and requests the first frame. INIT_FAILED only shows a toast, so no frame is requested.
     * Errors and non-QR results request another frame after 100 ms. PAUSED drops the report and
     * resets the overlay paints without requesting a frame. RESUMED requests one at once.
     */
    @Override
    public void onEvent(RecognizeEvent event) {

        if (event.getStatus() == RecognizeEvent.Status.INIT_SUCCESS) {

            progressBar.setVisibility(View.GONE);
            progressBackground.setVisibility(View.GONE);

            this.sendFrameDelayed(cameraController, 0);
        } else if (event.getStatus() == RecognizeEvent.Status.INIT_FAILED) {

            Toast.makeText(getActivity(), R.string.msg_init_error,
                    Toast.LENGTH_LONG).show();

        } else if (event.getStatus() == RecognizeEvent.Status.RECOGNIZE_SUCCESS) {
            if (isActive) {

                // Cleared before anything else, so results that arrive while this one is handled
                // take the warning branch.
                isActive = false;

                this.recognizeReport = event.getReport();

                // A missing report, or a target other than QR_CODE, is not a result for this
                // screen. The gate is reopened and the next frame comes 100 ms later.
                if (recognizeReport == null
                        || recognizeReport.getRecognizeTarget() != OcrEngine.RecognizeTarget.QR_CODE) {

                    isActive = true;
                    sendFrameDelayed(cameraController, 100);

                } else {
                    Logger.debug(TAG, "recognized");

                    RecognizeReport report = recognizeReport;
                    report.dumpWords();

                    StringBuilder builder = new StringBuilder();
                    RecognizeWord word;
                    // Newlines go only between entries, so the words a, b and c give a, newline,
                    // b, newline, c, with no trailing newline. In debug mode each word is prefixed
                    // with its score in brackets.
                    for (int i = 0, size = report.getWordCount(); i < size; i++) {
                        word = report.getWord(i);

                        if (builder.length() != 0) {
                            builder.append("\n");
                        }
                        if (MyApplication.isDebugMode) {
                            builder.append("【スコア:" + word.getScore() + "】");
                        }
                        builder.append(word.getText());
                    }
                    this.recognizedText = builder.toString();

                    RecognizeStatistics statistics = report
                            .getStatistics();
                    if (statistics != null) {

                        long sleep = Math.max(0,
                                100 - statistics.getElapsed());
                    }

                    // handleRecognizedResult reads recognizeReport and recognizedText, so both
                    // must be assigned before this call.
                    this.handleRecognizedResult();
                }

                // Reached for both QR and non-QR results. The overlay receives the report, which
                // is null here when the recognizer sent none.
                captureButton.setImageResource(R.drawable.ic_take_disble);

                this.overlayView.setRecognizeReport(recognizeReport);
            } else {
                // After a handled QR result isActive stays false until onResume, so later results
                // only log this warning.
                Logger.warn(TAG, "Fragment is not active.");
            }

        } else if (event.getStatus() == RecognizeEvent.Status.RECOGNIZE_ERROR) {

            captureButton.setImageResource(R.drawable.ic_take_disble);


            // Errors leave isActive unchanged, and polling continues 100 ms later.
            sendFrameDelayed(cameraController, 100);

        } else if (event.getStatus() == RecognizeEvent.Status.PAUSED) {

            recognizeReport = null;

            captureButton.setImageResource(R.drawable.ic_take_disble);

            overlayView.initPaints();

        } else if (event.getStatus() == RecognizeEvent.Status.RESUMED) {

            captureButton.setImageResource(R.drawable.ic_take_disble);

            // isActive is not changed here. After a handled QR result, frames start flowing again
            // but their results are ignored until onResume.
            sendFrameDelayed(cameraController, 0);
        }
    }

    public void refreshLightState() {
        refreshLightIcon(getView());

    }

    /**
     * percent maps onto minContrast..maxContrast, which onResume fills from the exposure
     * compensation range; the result goes to setContrast. Example: -12..12 at 25 percent gives
     * round(6.0) + (-12) = -6.
     */
    public void applyContrastPercent(int percent) {
        float adjCoef = (float) (maxContrast - minContrast) * percent;

        adjCoef /= 100;

        int newContrast = Math.round(adjCoef);
        newContrast += minContrast;

        cameraController.setContrast(newContrast);
    }

    /**
     * Returns the angle for the camera display orientation, built from camera 0's sensor
     * orientation and the current screen rotation. A front camera uses (360 - (screen + sensor) %
     * 360) % 360 to undo mirroring; a back camera uses (sensor - screen + 360) % 360. Example: a
     * back sensor at 90 with screen rotation 0 gives 90, and with screen rotation 270 gives (90 -
     * 270 + 360) % 360 = 180. Any exception is logged and 0 is returned.
     */
    protected int getCameraRotation() {
        int degree = 0;

        try {
            CameraInfo prefCameraInfo = new CameraInfo();
            Camera.getCameraInfo(
                    0,
                    prefCameraInfo);

            int screenDegree = 0;
            switch (getActivity().getWindowManager()
                    .getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                screenDegree = 0;
                break;
            case Surface.ROTATION_90:
                screenDegree = 90;
                break;
            case Surface.ROTATION_180:
                screenDegree = 180;
                break;
            case Surface.ROTATION_270:
                screenDegree = 270;
                break;
            }

            int orientation = prefCameraInfo.orientation;

            if (prefCameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                int angle = (screenDegree + orientation) % 360;
                degree = (360 - angle) % 360;
            } else {
                degree = (orientation - screenDegree + 360) % 360;
            }
        } catch (Exception e) {
            Logger.error(QrTextRecognizerFragment.TAG, e.getMessage(), e);
        }

        return degree;
    }

    public CameraController getCameraController() {
        return this.cameraController;
    }

    /**
     * Recomputes focusRect for the current mode, view size and camera display size, and pushes it
     * to the overlay. It then sets up the first camera guide at the stored guide page, reading
     * page 0 as page 1. It needs a laid-out view and the activity's view_overlap_guide view.
     */
    protected void setupOverlay() {
        ClippingRects
                .calcClippingRect(getActivity(),
                        MyApplication.getLastMode(getActivity()),
                        getView().getWidth(), getView().getHeight(),
                        cameraController.getDisplayWidth(),
                        cameraController.getDisplayHeight(), focusRect);

        overlayView.setClippingRect(focusRect);
        overlayView.invalidate();

        MyApplication application = (MyApplication) getActivity()
                .getApplication();

        int page = application.getGuidePage();
        if (page == 0) {
            page = 1;
        }

        this.guideOverlay = (OverlapGuideView) getActivity().findViewById(
                R.id.view_overlap_guide);
        guideOverlay.setupWithPage(OverlapGuideView.GuideMode.CAMERA_FIRST, page,
                getView().getWidth(), getView().getHeight(), focusRect,
                cameraController.getDisplayWidth(),
                cameraController.getDisplayHeight());

        OverlapGuideView.Listener listener = new OverlapGuideView.Listener() {

            @Override
            public void onAnalyticsEvent(String category, String action) {
                MyApplication application = (MyApplication) getActivity()
                        .getApplication();
                application.getAnalytics().sendEvent(category, action);
            }
        };
        guideOverlay.setListener(listener);

        guideOverlay.setIsAvailableContrast(cameraController
                .isExposureCompensationSupported());

        guideOverlay.setIsAvailableLight(getActivity().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
        guideOverlay.setVisibility(View.VISIBLE);

        guideOverlay.refresh();
    }

    /**
     * Builds the shutter sound from an android.resource URI made of MyApplication's package name
     * and the raw resource id. MediaPlayer.create returns null when it cannot prepare the player,
     * which is why onDetach checks for null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mediaPlayer = MediaPlayer
                .create(activity,
                        Uri.parse("android.resource://"
                                + MyApplication.class
                                        .getPackage().getName()
                                + "/" + R.raw.shutter));
    }

    /**
     * Inflates the layout and wires the touch, button, pinch and clip listeners. It registers this
     * fragment on the surface holder and builds the CameraController with 1280x720 sizes, this
     * fragment as its callbacks and the current rotation. The camera itself is opened in onResume
     * when the controller reports closed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Logger.debug(TAG, "onCreateView is called.");
        final MyApplication application = (MyApplication) getActivity()
                .getApplication();
        View view = inflater.inflate(R.layout.fragment_qr_text_recognizer,
                container, false);

        cameraStatus = new AppPreferences(getActivity());

        shutterView = view.findViewById(R.id.shutter_animation_view);
        shutterAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.shutter_animation);
        // fillAfter keeps the last animation frame on screen until the end listener hides the
        // shutter view.
        shutterAnimation.setFillAfter(true);
        shutterAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shutterView.setVisibility(View.GONE);
            }
        });

        surfaceView = (SurfaceView) view.findViewById(R.id.view_surface);
        surfaceView.setClickable(true);
        // Sound effects are turned off, so taps on the preview make no click sound.
        surfaceView.setSoundEffectsEnabled(false);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {


                Logger.debug(TAG,
                        "onTouch is called. v=" + v + ", event=" + event);
                // Only a finger-down in a last mode other than 0 refocuses. The touch point is
                // shifted 25 pixels up and left to the corner of a 50-pixel box. Points left of or
                // above the clipping rect move to that edge minus 25, and points past its right or
                // bottom edge move to that edge minus 50.
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        && MyApplication.getLastMode(getActivity()) != 0) {
                    Logger.debug(
                            TAG,
                            "onTouch:: event.getX()="
                                    + event.getX() + ", event.getY()="
                                    + event.getY());
                    Logger.debug(
                            TAG,
                            "onTouch:: SurfaceView.getWidth()="
                                    + surfaceView.getWidth()
                                    + ", SurfaceView.getHeight()="
                                    + surfaceView.getHeight());
                    int orgX = (int) event.getX() - 25;
                    if (orgX < overlayView.clippingRect.left) {
                        orgX = overlayView.clippingRect.left - 25;
                    } else if (orgX > overlayView.clippingRect.right) {
                        orgX = overlayView.clippingRect.right - 50;
                    }
                    int orgY = (int) event.getY() - 25;
                    if (orgY < overlayView.clippingRect.top) {
                        orgY = overlayView.clippingRect.top - 25;
                    } else if (orgY > overlayView.clippingRect.bottom) {
                        orgY = overlayView.clippingRect.bottom - 50;
                    }
                    Logger.debug(TAG, "onTouch:: Org Area ::: x=" + orgX
                            + ", y=" + orgY + ", width=50, height=50");
                    // Map view coordinates to the camera focus area range -1000..1000
                    int x = (int) (orgX * (2000f / surfaceView.getWidth())) - 1000;
                    int y = (int) (orgY * (2000f / surfaceView
                            .getHeight())) - 1000;
                    // The box size scales the same way as the position. On a 1080-pixel-wide
                    // surface, 50 * 2000 / 1080 truncates to 92. A touch at x 540 gives orgX 515,
                    // and (int) (515 * 2000 / 1080) = 953, so x = 953 - 1000 = -47.
                    int width = (int) (50 * (2000f / surfaceView.getWidth()));
                    int height = (int) (50 * (2000f / surfaceView
                            .getHeight()));
                    Logger.debug(TAG, "onTouch:: Focus Area ::: x=" + x
                            + ", y=" + y + ", width=" + width + ", height="
                            + height);

                    cameraController.startAutoFocus(x, y, width,
                            height);
                }

                // Returning false lets the clickable SurfaceView's own touch handling still
                // process the event.
                return false;
            }
        });

        captureButton = (ImageButton) view
                .findViewById(R.id.view_capture_button);

        ImageButton menuButton = (ImageButton) view
                .findViewById(R.id.btn_menu);

        if (menuButton != null) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();

                    if (activity instanceof CommonActivity) {
                        ((CommonActivity) activity).toggleDrawer();
                    }
                }
            });
        }

        refreshLightIcon(view);
        ImageButton lightButton = (ImageButton) view
                .findViewById(R.id.btn_light);
        lightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QrTextRecognizerActivity activity = (QrTextRecognizerActivity) getActivity();
                activity.toggleLight();

            }
        });

        // Without a camera flash the light button is hidden, although its listener stays set.
        if (!getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {
            lightButton.setVisibility(View.GONE);
        }

        previewLayout = (RelativeLayout) view
                .findViewById(R.id.view_preview_layout);
        // Refits previewLayout to the camera preview aspect, treating mode 1 as landscape. Because
        // the fitted size is stored, later layout passes at the same size do nothing. Nothing
        // happens while cameraController is null.
        previewLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final boolean landscape = MyApplication
                                .getLastMode(getActivity()) == 1;
                        final Camera.Size previewSize;

                        if (cameraController != null) {
                            previewSize = cameraController.getPreviewSize();

                            if (previewLayout != null) {
                                int targetWidth = previewLayout.getWidth();
                                int targetHeight = previewLayout.getHeight();

                                if (targetWidth != lastPreviewWidth
                                        || targetHeight != lastPreviewHeight) {

                                    LayoutFitter.fitToAspect(previewLayout,
                                            previewSize, landscape);

                                    lastPreviewWidth = targetWidth;
                                    lastPreviewHeight = targetHeight;
                                }
                            } else {
                                Logger.error(TAG, "PreviewLayout null");
                            }
                        }
                    }
                });

        View layout = view
                .findViewById(R.id.view_recognition_top_menu);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QrTextRecognizerActivity qrTcActivity = (QrTextRecognizerActivity) getActivity();

                qrTcActivity.showModeMenu(AppLinks.InputSource.QR_CAMERA);
            }
        });

        RelativeLayout resultTextArea = (RelativeLayout) view
                .findViewById(R.id.result_text_area);
        ImageView guideImage = (ImageView) resultTextArea
                .findViewById(R.id.view_result_guide_image_en);
        // ImageView.setAlpha(int) takes 0..255, so 178 is about 70 percent opacity.
        guideImage.setAlpha(178);

        scaleDetector = new ScaleGestureDetector(getActivity(),
                new ScaleGestureDetector.OnScaleGestureListener() {
                    @Override
                    public boolean onScale(
                            ScaleGestureDetector detector) {
                        // The menu selection holds the current zoom percent. Converting it back
                        // into a zoom step lets each scale callback nudge the zoom by a fraction
                        // of a step.
                        int seekPosition = ((QrTextRecognizerActivity) getActivity()).getMenuSelection();
                        float curZoomPosition = (float) seekPosition * zoomScale / 100;
                        float nextZoomPosition = 0;
                        // Scale factors above 1.1 step by 0.4 and factors just above 1 step by
                        // 0.3. Below 0.95 the step is -0.4. Everything else, including exactly
                        // 1.0, steps by -0.2.
                        if (detector.getScaleFactor() > 1.1) {
                            nextZoomPosition = (float) (curZoomPosition + 0.4);
                        } else if (detector.getScaleFactor() > 1) {
                            nextZoomPosition = (float) (curZoomPosition + 0.3);
                        } else if (detector.getScaleFactor() < 0.95) {
                            nextZoomPosition = (float) (curZoomPosition - 0.4);
                        } else {
                            nextZoomPosition = (float) (curZoomPosition - 0.2);
                        }
                        // Clamped to 0..zoomScale before being turned back into a percent.
                        // Example: with a maximum of 30 at 50 percent the step is 15.0. A factor
                        // of 1.2 gives 15.4, and round(15.4 * 100 / 30) = 51 goes to the menu and
                        // is applied as zoom round(15.3) = 15.
                        if (nextZoomPosition > zoomScale) {
                            nextZoomPosition = zoomScale;
                        } else if (nextZoomPosition < 0) {
                            nextZoomPosition = 0;
                        }
                        int percent = Math.round(nextZoomPosition * 100 / zoomScale);

                        ((QrTextRecognizerActivity) getActivity()).selectMenuItem(percent);

                        applyZoomPercent(percent);
                        return true;
                    }

                    @Override
                    public boolean onScaleBegin(
                            ScaleGestureDetector detector) {
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {

                        application.getAnalytics()
                                .sendEvent(
                                        getString(R.string.analytics_category_pinch),
                                        getString(R.string.analytics_action_bar_control));

                    }
                });

        overlayView = (QrTextRecognizerOverlayView) view
                .findViewById(R.id.view_overlay);
        overlayView.setClippingRectResizable(true);
        overlayView.setScaleDetector(scaleDetector);
        overlayView
                .setRecogMode(MyApplication
                        .getLastMode(getActivity()));
        // Handles clip events from the overlay. A click focuses at the tapped point. Resizing
        // pauses recognition during UPDATING and resumes it on UPDATED. For each non-click action
        // a non-null rect is copied into focusRect, so the next frame request uses the new area.
        overlayView.setClippingRectResizeListener(new ClipTouchHandler.ClipListener() {

            @Override
            public void onClipEvent(ClipTouchHandler.ClipAction action, Rectangle rect, int x, int y) {
                MyApplication application = (MyApplication) getActivity().getApplication();

                if (action == ClipTouchHandler.ClipAction.CLICKED) {

                    application.getAnalytics()
                            .sendEvent(
                                    getString(R.string.analytics_category_ajustment),
                                    getString(R.string.analytics_action_focus));

                    if (cameraController != null) {
                        Logger.debug(TAG, "onTouch:: event.getX()=" + x
                                + ", event.getY()=" + y);
                        Logger.debug(
                                TAG,
                                "onTouch:: SurfaceView.getWidth()="
                                        + surfaceView.getWidth()
                                        + ", SurfaceView.getHeight()="
                                        + surfaceView.getHeight());
                        // Unlike the SurfaceView touch path, the point is not clamped to the
                        // clipping rect before it is mapped to the -1000..1000 focus range.
                        int orgX = x - 25;
                        int orgY = y - 25;
                        Logger.debug(TAG, "onTouch:: Org Area ::: x=" + orgX
                                + ", y=" + orgY + ", width=50, height=50");
                        int focusX = (int) (orgX * (2000f / surfaceView.getWidth())) - 1000;
                        int focusY = (int) (orgY * (2000f / surfaceView
                                .getHeight())) - 1000;
                        int focusWidth = (int) (50 * (2000f / surfaceView
                                .getWidth()));
                        int focusHeight = (int) (50 * (2000f / surfaceView
                                .getHeight()));
                        Logger.debug(TAG, "onTouch:: Focus Area ::: x="
                                + focusX + ", y=" + focusY + ", width="
                                + focusWidth + ", height=" + focusHeight);

                        Logger.debug(TAG, "Focus Area ::: x=" + focusX
                                + ", y=" + focusY + ", width=" + focusWidth
                                + ", height=" + focusHeight);

                        overlayView.setFocusPoint(x, y);
                        overlayView.invalidate();

                        cameraController.startAutoFocus(focusX,
                                focusY, focusWidth, focusHeight);
                    }
                } else {
                    if (action == ClipTouchHandler.ClipAction.UPDATING) {
                        application.pauseRecognize();
                    } else if (action == ClipTouchHandler.ClipAction.UPDATED) {
                        application.getAnalytics()
                                .sendEvent(
                                        getString(R.string.analytics_category_recg_area),
                                        getString(R.string.analytics_action_image_control));

                        application.resumeRecognize();
                    }

                    if (rect != null) {
                        focusRect.set(rect);
                    }

                    // The overlay is given rect as passed, even when it is null and focusRect was
                    // left unchanged.
                    overlayView.setClippingRect(rect);
                    overlayView.invalidate();
                }
            }
        });

        guideMessage = (GuideMessage) view
                .findViewById(R.id.view_guide_message);
        guideMessage.setVisibility(View.VISIBLE);
        // Opens the QR camera guide dialog at the message currently shown, then sends an analytics
        // event.
        guideMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(
                        TAG,
                        "currentMessageId"
                                + guideMessage.getCurrentMessageId());

                Activity activity = getActivity();

                if (activity instanceof CommonActivity) {
                    ((CommonActivity) activity)
                            .startGuideDialog(
                                    GuideDialogActivity.GuideType.RECOGNIZER_QR_CAMERA,
                                    guideMessage.getCurrentMessageId());
                }

                application.getAnalytics().sendEvent(
                        getString(R.string.analytics_category_button),
                        getString(R.string.analytics_action_button_users_guide));

            }
        });

        progressBackground = view.findViewById(R.id.progress_background);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        surfaceHolder = surfaceView.getHolder();

        // SURFACE_TYPE_PUSH_BUFFERS is the setting camera previews needed on older Android
        // releases; newer releases ignore it.
        if (surfaceHolder != null) {
            Logger.debug(QrTextRecognizerActivity.TAG,
                    "###   surfaceHolder!=null");
            surfaceHolder.addCallback(this);
            surfaceHolder
                    .setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // The rotation is read once, when the view is created, and passed to the controller's
        // constructor.
        int degree = getCameraRotation();
        cameraController = new CameraController(1280, 720, 1280, 720,
                1280, 720, this, this, this, false, degree);
        cameraController.addAutoFocusListener(this);

        captureBar = (RelativeLayout) view
                .findViewById(R.id.view_ui_capture_bar);
        setZoomListeners(true);
        refreshLanguageIcon(view);
        updateGuideVisibility(view);

        Logger.debug(TAG, "onCreateView is end.");
        return view;

    }

    /**
     * Releases the shutter player. mediaPlayer is set to null in either case, so a second detach
     * does not release it again.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        mediaPlayer = null;
        overlayListener = null;
    }

    /**
     * Camera errors are only logged. onResume reopens the controller only if it reports closed.
     */
    @Override
    public void onError(int error, Camera camera) {
        Logger.info(QrTextRecognizerActivity.TAG, "onError()");
    }

    /**
     * isActive is cleared first, so results still in flight are ignored once the fragment pauses.
     * The controller is closed, the result listener removed and the guide page saved for
     * setupOverlay. The suspended flag that drives the torch is reset only when the activity is
     * finishing, so the torch setting survives a plain pause.
     */
    @Override
    public void onPause() {

        Logger.debug(TAG, "onPause is called.");
        isActive = false;

        if (cameraController != null && !cameraController.isClosed()) {
            cameraController.close();
        }

        MyApplication application = (MyApplication) getActivity()
                .getApplication();
        application.removeResultListener(this);

        if (guideOverlay != null) {
            application.setGuidePage(guideOverlay.getPage());
            guideOverlay = null;
        }

        if (getActivity().isFinishing()) {
            MyApplication.setSuspended(false);
        }

        super.onPause();
        Logger.debug(TAG, "onPause is end.");
    }

    /**
     * Only checks the buffer size. A 4:2:0 YUV frame holds width * height luminance bytes plus
     * half as many chroma bytes, so 1280x720 expects 921,600 + 460,800 = 1,382,400 bytes. The
     * picture data is not used further.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Logger.info(QrTextRecognizerActivity.TAG, "onPictureTaken()");

        if (data == null || camera == null) {
            Logger.warn(TAG, "putFrameBufferSync: parameter null." + data
                    + ", " + camera);
        } else {
            long displayWidth = cameraController.getDisplayWidth();
            long displayHeight = cameraController.getDisplayHeight();

            if (displayWidth * displayHeight + displayWidth
                    * displayHeight / 2 != data.length) {
                Logger.warn(TAG,
                        "Invalid image size. yuv=" + data.length + ", w="
                                + displayWidth + ", h=" + displayHeight);
            }
        }
    }

    /**
     * While autofocus runs, the frame is dropped and the callback is re-enabled at once. Otherwise
     * the frame is copied into previewBuffer, rotated for display orientations other than 0 and
     * 180, and submitted with focusRect. The next frame is requested from onEvent once the
     * recognizer answers.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Logger.debug(QrTextRecognizerActivity.TAG, "onPreviewFrame()");

        if (cameraController.isAutoFocusing()) {

            cameraController.enablePreviewCallback();

        } else {

            MyApplication application = (MyApplication) getActivity()
                    .getApplication();
            int bufferOrientation = cameraController
                    .getDisplayOrientation();

            if (previewBuffer == null || previewBuffer.length < data.length) {
                previewBuffer = new byte[data.length];
            }

            // Orientations 0 and 180 are copied byte for byte, chroma included.
            if (bufferOrientation == 0 || bufferOrientation == 180) {
                System.arraycopy(data, 0, previewBuffer, 0, data.length);
            } else {
                int vRes = cameraController.getDisplayHeight();
                int hRes = cameraController.getDisplayWidth();

                // Rotate the luminance plane by 90 degrees
                int i = 0;
                int newPixelX = 0;
                int newPixelY = 0;
                // Writes vRes * hRes bytes in order, reading data with a row stride of vRes. For
                // each column newPixelX it walks the rows from the last one up. With vRes 720 and
                // hRes 1280 the first bytes written come from data[1279 * 720], data[1278 * 720]
                // and so on down to data[0], and the next column starts at data[1279 * 720 + 1].
                for (newPixelX = 0; newPixelX < vRes; newPixelX++) {
                    for (newPixelY = hRes - 1; newPixelY >= 0; newPixelY--) {
                        previewBuffer[i++] = data[newPixelY * vRes
                                + newPixelX];
                    }
                }
            }


            // ratioWidth and ratioHeight are display-to-view scale factors. The clipping rect's
            // area is divided by them and compared with a quarter of the view area, which selects
            // current target 0 (smaller area) or 1. For a 1080x1920 view the threshold is 518,400.
            float ratioWidth = (float) cameraController.getDisplayWidth()
                    / getView().getWidth();
            float ratioHeight = (float) cameraController.getDisplayHeight()
                    / getView().getHeight();

            float clipArea = focusRect.getWidth() / ratioWidth
                    * (focusRect.getHeight() / ratioHeight);


            float threshold = getView().getWidth()
                    * getView().getHeight() * 0.25f;

            Logger.debug(TAG, "ノイズフィルタ回数改善:rect[" + clipArea
                    + "] threshold[" + threshold + "]");

            if (threshold > clipArea) {

                MyApplication.setCurrentTarget(0);

                Logger.debug(TAG, "ノイズフィルタ回数改善[0]");
            } else {
                MyApplication.setCurrentTarget(1);

                Logger.debug(TAG, "ノイズフィルタ回数改善[1]");
            }

            // Both the rotated copy and the camera's own frame array go to the recognizer,
            // together with the display size and focusRect.
            application
                    .requestRecognize(new RawImage(previewBuffer,
                            cameraController.getDisplayWidth(),
                            cameraController.getDisplayHeight(),
                            focusRect, RawImage.Format.YUV, data));
        }
    }

    /**
     * Reopens a closed controller, attaches the surface and starts the preview. It then reads the
     * zoom and exposure limits, resets the report and overlay, and registers for recognizer
     * events. It starts recognizer initialisation when the recognizer is idle and otherwise hides
     * the progress views itself. When a flash exists, the torch follows MyApplication.isSuspended.
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger.debug(TAG, "onResume is called.");

        // Set before the camera opens, so it is true even when the open fails and the method
        // returns early.
        isActive = true;

        if (cameraController != null && cameraController.isClosed()) {
            try {
                cameraController.open();

            } catch (Exception e) {

                Logger.error(TAG, " Camera open failed!!");
                Logger.error(TAG, e.getMessage(), e);
                // Below Android M the fragment layout is hidden and a dialog is shown whose
                // dismissal finishes the activity. On M and later the method only logs and
                // returns. In both cases the return skips the limit reads, listener registration
                // and torch setting below.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    getActivity().findViewById(R.id.fragment_layout)
                            .setVisibility(View.INVISIBLE);
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            getActivity())
                            .setTitle(android.R.string.dialog_alert_title)
                            .setMessage(
                                    R.string.dialog_msg_cannot_open_camera)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    alertDialog
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(
                                        DialogInterface dialog) {
                                    getActivity().finish();
                                }
                            });
                    alertDialog.show();
                }
                return;
            }

            getView().getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        boolean handled = false;

                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {

                            // The clipping rect is computed only while focusRect.left is still -1,
                            // and only on the first layout pass; this listener is then done, and
                            // the next resume adds a new one.
                            getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            if (focusRect.left != -1) {

                            } else if (!handled) {
                                handled = true;
                                ClippingRects
                                        .calcClippingRect(
                                                getActivity(),
                                                MyApplication
                                                        .getLastMode(getActivity()),
                                                getView().getWidth(),
                                                getView().getHeight(),
                                                cameraController
                                                        .getDisplayWidth(),
                                                cameraController
                                                        .getDisplayHeight(),
                                                focusRect);

                                overlayView
                                        .setScreen(getView().getWidth(),
                                                getView()
                                                        .getHeight());
                                overlayView.setClippingRect(focusRect);
                                overlayView.setPreviewSize(cameraController
                                        .getDisplayWidth(),
                                        cameraController
                                                .getDisplayHeight());

                            }
                        }
                    });

            // Reached only after a successful open. A controller that was already open keeps its
            // current preview and skips this block.
            cameraController.setPreviewDisplay(surfaceHolder);
            cameraController.startPreview();

        }

        // zoomScale holds the maximum zoom step; minContrast and maxContrast hold the exposure
        // compensation bounds used by applyContrastPercent.
        zoomScale = cameraController.getMaxZoom();
        minContrast = cameraController
                .getMinExposureCompensation();
        maxContrast = cameraController
                .getMaxExposureCompensation();

        recognizeReport = null;

        overlayView.initPaints();
        overlayView.setRecogMode(MyApplication
                .getLastMode(getActivity()));

        MyApplication application = (MyApplication) getActivity()
                .getApplication();

        application.addResultListener(this);

        // initRecognize is called only for an idle recognizer, and the INIT_SUCCESS event that
        // follows hides the progress views. Otherwise they are hidden here directly.
        if (application.isRecognizeIdle()) {
            application.initRecognize();
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (progressBackground != null) {
                progressBackground.setVisibility(View.GONE);
            }
        }

        if (getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {
            cameraController.setTorch(MyApplication.isSuspended());
        } else {
            Logger.warn(TAG, "Not support flash.");
        }
        Logger.debug(TAG, "onResume is end.");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Takes one of two paths. If the camera is already previewing and the surface is still being
     * created, the new holder is attached and autofocus runs at the centre of focusRect with zero
     * width and height. Otherwise preview and picture sizes are chosen for the new surface size
     * and the preview is started. A null surface or a closed camera only logs.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        Logger.debug(QrTextRecognizerActivity.TAG,
                "### surfaceChanged()");

        if (holder.getSurface() == null) {
            Logger.debug(QrTextRecognizerActivity.TAG,
                    "holder.getSurface() == null");
        } else if (cameraController == null
                || cameraController.isClosed()) {
            Logger.debug(QrTextRecognizerActivity.TAG, "mCamera closed.");
        } else {
            if (cameraController.isPreviewing()
                    && holder.isCreating()) {
                Logger.debug(
                        QrTextRecognizerActivity.TAG,
                        "###   nowPreviewing:"
                                + cameraController.isPreviewing());
                Logger.debug(QrTextRecognizerActivity.TAG,
                        "###   isCreating:" + holder.isCreating());
                cameraController.setPreviewDisplay(holder);
                if (overlayView != null) {
                    overlayView.setFocusPoint(focusRect.centerX(),
                            focusRect.centerY());
                    overlayView.invalidate();
                }
                cameraController.startAutoFocus(focusRect.centerX(),
                        focusRect.centerY(), 0, 0);
            } else {
                cameraController.findPreviewSize(width, height);
                cameraController.findPictureSize(width, height);
                cameraController.startPreview();
            }
        }
    }

    /**
     * Nothing happens on creation. Choosing sizes and starting the preview are done in
     * surfaceChanged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * The camera is closed whenever the surface goes away, with no isClosed check. onResume
     * reopens it when the controller reports closed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.debug(QrTextRecognizerActivity.TAG,
                "### surfaceDestroyed()");

        cameraController.close();
    }

}
