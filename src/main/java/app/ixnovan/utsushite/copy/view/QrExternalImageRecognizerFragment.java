package app.ixnovan.utsushite.copy.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ixnovan.utsushite.copy.ClippingRects;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.entity.RecognizeWord;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.handler.RecognizeEvent;
import app.ixnovan.utsushite.copy.handler.RecognizeEventListener;
import app.ixnovan.utsushite.copy.ocr.OcrEngine;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.util.ClipboardHelper;
import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.view.selection.ClipTarget;
import app.ixnovan.utsushite.copy.view.selection.RectTouchHandler;

import java.util.Locale;

/**
 * Album-image recognizer screen. It shows OCR results for the region the user selects and hands
 * recognized text to TextReaderActivity. The host activity must be a QrExternalImageActivity that
 * also implements ClipTarget.
 */
public class QrExternalImageRecognizerFragment extends Fragment implements RecognizeEventListener {
    private static final String TAG = QrExternalImageRecognizerFragment.class.getSimpleName();

    private Rectangle selectedRect = new Rectangle();
    private RecognizeReport report;
    private QrExternalImageOverlayView overlayView;
    private TextView resultText;
    private ImageButton captureButton;
    private RelativeLayout previewLayout;

    private GuideMessage guideMessage;
    private ClipTarget callback;
    private Toast toast;

    /**
     * Shows the icon for the currently stored OCR language. An unlisted language leaves the
     * previous icon in place and is only logged.
     */
    private void updateLanguageIcon(View view) {
        ImageButton changeLangButton = (ImageButton) view.findViewById(R.id.btn_lang);

        OcrEngine.Language language = MyApplication.getLanguage(getActivity());
        switch (language) {
            case JAPANESE:
                changeLangButton.setImageResource(R.drawable.sel_ic_lang_ja);
                break;
            case ENGLISH:
                changeLangButton.setImageResource(R.drawable.sel_ic_lang_en);
                break;
            case CHINESE_SIMPLIFIED:
                changeLangButton.setImageResource(R.drawable.sel_ic_lang_zh_simplified);
                break;
            case CHINESE_TRADITIONAL:
                changeLangButton.setImageResource(R.drawable.sel_ic_lang_zh_traditional);
                break;
            case KOREAN_HANGUL:
                changeLangButton.setImageResource(R.drawable.sel_ic_lang_ko_hangul);
                break;
            default:
                Logger.error(TAG, "unknown language!! " + language);
                break;
        }
    }

    // 認識イベントに応じて認識結果の表示とボタンの状態を更新する。
    @Override
    public void onEvent(RecognizeEvent event) {
        // Results arrive through the listener that is registered in onResume and removed in
        // onStop. No events are delivered while the fragment is stopped.
        if (event.getStatus() == RecognizeEvent.Status.RECOGNIZE_SUCCESS) {
            final RecognizeReport report = event.getReport();
            // The report is kept even when null, so the capture button can tell whether there is
            // anything to capture.
            this.report = report;

            if (report != null) {
                Logger.debug(TAG, "recognized");

                report.dumpWords();

                StringBuilder text = new StringBuilder();

                for (int index = 0; index < report.getWordCount(); index++) {
                    RecognizeWord word = report.getWord(index);

                    if (text.length() != 0) text.append("\n");
                    if(MyApplication.isDebugMode) {
                        text.append("【スコア:" + word.getScore() +  "】");
                    }
                    text.append(word.getText());
                }
                resultText.setText(text.toString());
                // Uses one line per recognized word, because each word was appended on its own
                // line.
                resultText.setLines(report.getWordCount());

                // The button is enabled by the joined text, not the word count. Words whose text
                // and score are all empty leave it disabled.
                boolean isCapturable = !text.toString().isEmpty();
                if (isCapturable) {
                    captureButton.setImageResource(R.drawable.ic_take_active);
                } else {
                    captureButton.setImageResource(R.drawable.ic_take_disble);
                }

                report.getStatistics();
            } else {
                // A success event with no report clears the previous result, so stale text is not
                // left on screen.
                resultText.setText("");
                resultText.setLines(1);

                captureButton.setImageResource(R.drawable.ic_take_disble);
            }

            overlayView.setRecognizeReport(report);

            if (getActivity() != null) {
                ((QrExternalImageActivity) getActivity()).setRecognizing(false);
            }
        } else if (event.getStatus() == RecognizeEvent.Status.RECOGNIZE_ERROR) {
            // On error, recognition of the same selected region is requested again.
            captureButton.setImageResource(R.drawable.ic_take_disble);

            ((QrExternalImageActivity) getActivity()).recognizeRegion(selectedRect);
        } else if (event.getStatus() == RecognizeEvent.Status.PAUSED) {
            // Clearing the report while paused makes the capture button show the "not recognized"
            // toast instead of using old results.
            report = null;
            resultText.setText("");

            captureButton.setImageResource(R.drawable.ic_take_disble);

            overlayView.initPaints();
        } else if (event.getStatus() == RecognizeEvent.Status.RESUMED) {
            // On resume, recognition restarts on the last selected region.
            if (getActivity() != null) {
                ((QrExternalImageActivity) getActivity()).recognizeRegion(selectedRect);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.info(TAG, "onAttach is called.");

        // Throws ClassCastException if the host activity does not implement ClipTarget.
        this.callback = (ClipTarget) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "onCreateView is called.");
        final MyApplication application = (MyApplication) getActivity().getApplication();
        application.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_album_recognize));

        View rootView = inflater.inflate(R.layout.fragment_qr_external_image_recognizer, container, false);

        // キャプチャ操作のイベントを登録
        captureButton = (ImageButton) rootView.findViewById(R.id.view_capture_button);
        captureButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                RecognizeReport localReport = null;

                // In merge mode the application-wide report is captured instead of the last
                // one delivered to this fragment.
                if (MyApplication.isMergeMode){
                    localReport = application.getRecognizeReport();
                } else {
                    localReport = report;
                }

                MyApplication.getLastMode(getActivity());

                if (localReport == null || localReport.getWordCount() == 0 ) {
                    // Cancels any earlier toast so repeated taps do not queue several messages.
                    if (toast != null) toast.cancel();
                    toast = Toast.makeText(getActivity(), R.string.msg_not_recognized, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // 撮影ボタンの押下をアナリティクスに送信
                    application.getAnalytics().sendEvent(
                            getString(R.string.analytics_category_button),
                            getString(R.string.analytics_action_button_picture),
                            getString(R.string.analytics_label_vertical));

                    // Moves on only when the report still holds its image. Otherwise the tap does
                    // nothing beyond the analytics event.
                    if(localReport != null && localReport.getImage() != null) {
                        localReport.dumpWords();

                        String textLines = localReport.getTextLines();
                        Intent intent = new Intent(getActivity(), TextReaderActivity.class);
                        intent.putExtra("text", textLines);
                        // Request code 201 identifies this reader launch in the activity's
                        // onActivityResult.
                        getActivity().startActivityForResult(intent, 201);

                        // Copies to the clipboard only when some text was recognized. The reader
                        // is opened either way.
                        if(!TextUtils.isEmpty(textLines)) {
                            ClipboardHelper.copyToClipboard(getActivity(), textLines, R.string.msg_copy_no_select);
                        }
                    }
                }
            }
        });

        // フラッシュ機能が無い場合はライトボタンを隠す
        ImageButton lightButton = (ImageButton) rootView.findViewById(R.id.btn_light);
        // The light button is hidden only when the layout has one and the device has no camera
        // flash.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && lightButton != null) {
            lightButton.setVisibility(View.GONE);
        }

        this.resultText = (TextView) rootView.findViewById(R.id.view_result_text);

        RelativeLayout resultTextArea = (RelativeLayout) rootView.findViewById(R.id.result_text_area);
        ImageView guideImageJa = (ImageView) resultTextArea.findViewById(R.id.view_result_guide_image);
        ImageView guideImageEn = (ImageView) resultTextArea.findViewById(R.id.view_result_guide_image_en);
        final Locale curLocale = Resources.getSystem().getConfiguration().locale;
        // Locale.equals compares language, country and variant. Only an exact ja_JP system locale
        // shows view_result_guide_image. Plain "ja" or any other locale shows the other image.
        if(curLocale != null && curLocale.equals(Locale.JAPAN)){
            guideImageJa.setVisibility(View.VISIBLE);
            guideImageEn.setVisibility(View.GONE);
        } else {
            guideImageJa.setVisibility(View.GONE);
            guideImageEn.setVisibility(View.VISIBLE);
        }

        final ImageButton albumMenuButton = (ImageButton) rootView.findViewById(R.id.view_album_button);

        albumMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QrExternalImageActivity activity = (QrExternalImageActivity) getActivity();
                activity.reselectImage();
            }
        });

        // 左ナビゲーションを開閉
        ImageButton mainMenuButton = (ImageButton)rootView.findViewById(R.id.btn_menu);
        if(mainMenuButton != null) {
            mainMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if(activity instanceof CommonActivity) {
                        CommonActivity ca = (CommonActivity) activity;
                        ca.toggleDrawer();
                    }
                }
            });
        }

        // 言語切替ボタン
        updateLanguageIcon(rootView);
        ImageButton langButton = (ImageButton) rootView.findViewById(R.id.btn_lang);
        langButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.getAnalytics().sendEvent(
                        getString(R.string.analytics_category_button),
                        getString(R.string.analytics_action_button_lang));

                QrExternalImageActivity activity = (QrExternalImageActivity) getActivity();
                activity.showLanguageMenu();
            }
        });

        guideMessage = (GuideMessage)rootView.findViewById(R.id.view_guide_message_recognize);
        if(guideMessage != null) {
            guideMessage.setVisibility(View.VISIBLE);
        }

        previewLayout = (RelativeLayout) rootView.findViewById(R.id.view_preview_layout);
        overlayView = (QrExternalImageOverlayView) rootView.findViewById(R.id.view_album_overlay);
        overlayView.setLayoutEditorListener(new RectTouchHandler.RectListener() {
            @Override
            public void onForwardTouch(MotionEvent motionEvent) {}

            @Override
            public void onRegionChange(RectTouchHandler.RectAction action, Rectangle clipRect){
                MyApplication app = ((MyApplication) getActivity().getApplication());
                // SELECTED events are ignored. UPDATED also restarts recognition. Any other action
                // only stores the new rectangle.
                if(action != RectTouchHandler.RectAction.SELECTED) {
                    if (action == RectTouchHandler.RectAction.UPDATED){
                        app.getAnalytics().sendEvent(
                                getString(R.string.analytics_category_recg_area),
                                getString(R.string.analytics_action_image_control));

                        app.resumeRecognize();
                    }

                    // A null rectangle keeps the previous selection.
                    if(clipRect != null){
                        selectedRect.set(clipRect);
                        overlayView.setClippingRect(clipRect);
                        overlayView.invalidate();
                    }
                }
            }
        });
        overlayView.setClippingRectResizable(true);
        overlayView.invalidate();

        MyApplication app = ((MyApplication) getActivity().getApplication());
        // Starts recognition only when it is idle, so an engine that is already running is not
        // restarted when the view is recreated.
        if (app.isRecognizeIdle()) {
            app.initRecognize();
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        Logger.info(TAG, "onDetach is called.");
        callback = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        Logger.info(TAG, "onResume is called.");
        super.onResume();

        MyApplication app = ((MyApplication) getActivity().getApplication());
        app.addResultListener(this);

        // Each onResume adds a listener, which removes itself on its first layout pass. The guard
        // below keeps the setup to a single run.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            boolean initialized = false;

            @Override
            public void onGlobalLayout(){
                QrExternalImageRecognizerFragment.this.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Setup runs only while selectedRect.left is still -1 and this listener has not
                // fired before.
                if (selectedRect.left != -1 || initialized) {
                    return;
                }

                initialized = true;

                QrExternalImageActivity activity = (QrExternalImageActivity)QrExternalImageRecognizerFragment.this.getActivity();
                // Image size on screen is the bitmap size times the display scale. For example,
                // 400x300 at scale 2 gives 800x600.
                int imageWidth = Math.round(activity.getBitmapWidth() * activity.getScale());
                int imageHeight = Math.round(activity.getBitmapHeight() * activity.getScale());
                // 90度・270度回転時は幅と高さを入れ替える
                if ((activity.getRotate() == -90) || (activity.getRotate() == -270)) {
                    imageHeight = Math.round(activity.getBitmapWidth() * activity.getScale());
                    imageWidth = Math.round(activity.getBitmapHeight() * activity.getScale());
                }

                overlayView.setPreviewInfo(imageWidth, imageHeight, activity.getRotate(), activity.getPointX(), activity.getPointY());

                ImageView iv = (ImageView)QrExternalImageRecognizerFragment.this.getView().findViewById(R.id.view_recpgnizer_image);
                Rectangle clippingRect = new Rectangle();
                ClippingRects.calcClippingRectForAlbum(activity, iv, activity.getRotate(), activity.getPointX(), activity.getPointY(), imageWidth, imageHeight, clippingRect);
                // maxRange is a separate copy, so clippingRect keeps the full allowed area for
                // setMaxRect after the initial selection is worked out.
                Rectangle maxRange = new Rectangle(clippingRect.left,clippingRect.top,clippingRect.right,clippingRect.bottom);

                ClippingRects.calcClippingRectForAlbum(activity, iv, activity.getPointX(), activity.getPointY(), imageWidth, imageHeight, maxRange);
                // The activity's crop rectangle, the stored selection and the overlay all start
                // from the same initial rectangle.
                activity.setCropRect(maxRange.left, maxRange.top, maxRange.right, maxRange.bottom);

                selectedRect.set(maxRange);
                overlayView.setClippingRect(maxRange);
                overlayView.setMaxRect(clippingRect.left, clippingRect.top, clippingRect.right, clippingRect.bottom);
                ((QrExternalImageActivity) getActivity()).recognizeRegion(selectedRect);
                TextView text = (TextView)guideMessage.findViewById(R.id.guide_message_text);
                if (text != null) {
                    text.requestFocus();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.info(TAG, "onStart is called.");

        final QrExternalImageActivity activity = (QrExternalImageActivity) getActivity();
        // Puts the image back after onStop cleared it from the ImageView.
        activity.restoreImage();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.info(TAG, "onStop is called.");

        final ImageView iv = (ImageView) getView().findViewById(R.id.view_recpgnizer_image);
        // Releases the bitmap reference while stopped. onStart restores it.
        iv.setImageBitmap(null);

        MyApplication app = ((MyApplication) getActivity().getApplication());
        app.removeResultListener(this);
    }

}
