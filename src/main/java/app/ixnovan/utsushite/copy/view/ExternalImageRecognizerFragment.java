/*
 * Drives the recognition screen for an image the user picked rather than a live preview.
 * onCreateView wires the buttons and the overlay, whose region changes update selectionRect and
 * resume recognition. onResume registers this fragment with the application for RecognizeEvents
 * and, after the first layout pass, sizes the overlay from the hosting ExternalImageActivity's
 * image metrics and starts recognition of the initial selection. onEvent puts each result into the
 * text view and overlay and keeps it as lastReport. The capture button later opens the text reader
 * with that report and copies the text to the clipboard. onStop undoes the listener registration
 * and releases the shown bitmap.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
 * 画像から文字認識を実行するフラグメントクラス.<br/>
 */
public class ExternalImageRecognizerFragment extends Fragment implements RecognizeEventListener {

    /** ログタグ. */
    private static final String logTag =
            ExternalImageRecognizerFragment.class.getSimpleName();

    /** 撮影ボタン. */
    private ImageButton captureButton;

    /** 文字認識結果.  */
    private TextView resultText;

    /** プレビュー＋オーバーレイ配置用レイアウト. */
    private RelativeLayout previewLayout;

    /** 選択画像を表示するためのView. */
    private ExternalImageOverlayView albumOverlay;

    /** ClippingRect用の補正された座標. */
    private Rectangle selectionRect = new Rectangle();

    /** 前回検出した認識結果. */
    private RecognizeReport lastReport;

    /** ClipTargetのインスタンス(リスナー保持). */
    private ClipTarget callback;

    /** View Spacial Recognize  Guide. */
    private GuideMessage guideMessage;

    /** トーストメッセージ. */
    private Toast toast;

    /**
     * 現在の言語設定に合わせて言語アイコンを更新する.<br/>
     *
     * @param rootView Viewのルート
     */
    private void updateLanguageIcon(final View rootView) {
        // The icon is chosen from the language the application currently reports, so calling this
        // again after a language change refreshes it.
        ImageButton langButton = (ImageButton) rootView.findViewById(R.id.btn_lang);
        final OcrEngine.Language nowLanguage = MyApplication.getLanguage(getActivity());
        switch (nowLanguage) {
            case JAPANESE:
                langButton.setImageResource(R.drawable.sel_ic_lang_ja);
                break;
            case ENGLISH:
                langButton.setImageResource(R.drawable.sel_ic_lang_en);
                break;
            case KOREAN_HANGUL:
                langButton.setImageResource(R.drawable.sel_ic_lang_ko_hangul);
                break;
            case CHINESE_SIMPLIFIED:
                langButton.setImageResource(R.drawable.sel_ic_lang_zh_simplified);
                break;
            case CHINESE_TRADITIONAL:
                langButton.setImageResource(R.drawable.sel_ic_lang_zh_traditional);
                break;
            // Any other language leaves the button's current image unchanged and only logs a
            // warning.
            default:
                /* unknown language */
                Logger.warn(logTag, "unknown language!! " + nowLanguage);
                break;
        }
    }

    /**
     * On Event.
     *
     * @param event 文字認識結果のイベント
     */
    @Override
    public void onEvent(final RecognizeEvent event) {
        // Only a successful recognition clears the activity's processing flag. The other statuses
        // leave it as it is.
        if (event.getStatus() == RecognizeEvent.Status.RECOGNIZE_SUCCESS) {
            RecognizeReport report = event.getReport();
            // lastReport is set even when the report is null, so a failed result also empties what
            // the capture button would use outside merge mode.
            lastReport = report;
            if (report != null) {
                Logger.debug(logTag, "recognized");
                report.dumpWords();
                // Words are joined with newlines and no trailing one: words "ab" and "cd" give
                // "ab\ncd". With isDebugMode, each line also gets a score prefix.
                StringBuilder textLines = new StringBuilder();
                for (int i = 0; i < report.getWordCount(); i++) {
                    RecognizeWord word = report.getWord(i);
                    if (textLines.length() != 0) {
                        textLines.append("\n");
                    }
                    if (MyApplication.isDebugMode) {
                        textLines.append("【スコア:" + word.getScore() + "】");
                    }
                    textLines.append(word.getText());
                }
                resultText.setText(textLines.toString());
                // The text view gets one line per recognized word, matching the newline-joined
                // text built above.
                resultText.setLines(report.getWordCount());
                // The capture icon turns active only when some word text was produced. A report
                // whose words are all empty keeps it disabled.
                if (!textLines.toString().isEmpty()) {
                    captureButton.setImageResource(R.drawable.ic_take_active);
                } else {
                    captureButton.setImageResource(R.drawable.ic_take_disble);
                }
                report.getStatistics();
            } else {
                resultText.setText("");
                resultText.setLines(1);
                captureButton.setImageResource(R.drawable.ic_take_disble);
            }
            // The overlay is handed the same report, which may be null, so its drawing stays in
            // step with the text shown.
            albumOverlay.setRecognizeReport(report);
            if (getActivity() != null) {
                ((ExternalImageActivity) getActivity()).setProcessing(false);
            }
        } else if (event.getStatus() == RecognizeEvent.Status.RECOGNIZE_ERROR) {
            // After an error, recognition of the current selectionRect is requested again at once
            // instead of waiting for the user to move the region.
            captureButton.setImageResource(R.drawable.ic_take_disble);
            ((ExternalImageActivity) getActivity()).recognizeSelectedArea(selectionRect);
        } else if (event.getStatus() == RecognizeEvent.Status.PAUSED) {
            // A pause drops the previous result everywhere: the stored report, the text, the
            // capture icon and the overlay.
            lastReport = null;
            resultText.setText("");
            captureButton.setImageResource(R.drawable.ic_take_disble);
            albumOverlay.clearRecognizeReport();
        } else if (event.getStatus() == RecognizeEvent.Status.RESUMED) {
            // On resume, recognition is restarted on the last stored selection, but only while the
            // fragment is still attached to its activity.
            if (getActivity() != null) {
                ((ExternalImageActivity) getActivity()).recognizeSelectedArea(selectionRect);
            }
        }
    }

    /**
     * onAttach イベント.<br/>
     *
     * @param activity アクティビティ
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        Logger.info(logTag, "onAttach is called.");
        // The cast requires the hosting activity to implement ClipTarget. Any other activity fails
        // here with a ClassCastException.
        this.callback = (ClipTarget) activity;
    }

    /**
     * onCreateViewの実装.
     *
     * @param inflater           レイアウトパーサー
     * @param container          コンテナ
     * @param savedInstanceState 保存状態
     * @return ビューのラッパー
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        Logger.info(logTag, "onCreateView is called.");

        // The application is captured as final so that the click listeners below can use it.
        final MyApplication application = (MyApplication) getActivity().getApplication();
        application.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_album_recognize));

        View rootView = inflater.inflate(R.layout.fragment_external_image_recognizer,
                container, false);

        captureButton = (ImageButton) rootView.findViewById(R.id.view_capture_button);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecognizeReport report;
                // In merge mode the application's report is used instead of the last one
                // delivered to this fragment.
                if (MyApplication.isMergeMode) {
                    report = application.getRecognizeReport();
                } else {
                    report = lastReport;
                }

                MyApplication.getLastMode(getActivity());

                // A missing report and a report with no words are treated alike, and both lead to
                // the "not recognized" toast.
                if (report != null && report.getWordCount() != 0) {
                    String orientation = getString(R.string.analytics_label_vertical);

                    application.getAnalytics().sendEvent(getString(R.string.analytics_category_button),
                            getString(R.string.analytics_action_button_picture),
                            orientation);

                    // A report must also carry its image before the reader is opened. A report
                    // with words but no image does nothing on tap.
                    if (report != null && report.getImage() != null) {
                        report.dumpWords();

                        String textLines = report.getTextLines();
                        final Intent intent = new Intent(getActivity(),
                                TextReaderActivity.class);
                        intent.putExtra("text", textLines);
                        // TextReaderActivity の結果を受け取るリクエストコード
                        getActivity().startActivityForResult(intent, 112);

                        if (!TextUtils.isEmpty(textLines)) {
                            // The clipboard copy only happens for non-empty text, although the
                            // reader activity is started either way.
                            ClipboardHelper.copyToClipboard(getActivity(), textLines, R.string.msg_copy_no_select);
                        }
                    }
                } else {
                    // The previous toast is cancelled first so repeated taps replace the message
                    // instead of queueing several of them.
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(getActivity(), R.string.msg_not_recognized, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        final ImageButton lightButton = (ImageButton) rootView.findViewById(R.id.btn_light);
        Context context = getActivity();
        PackageManager packageManager = context.getPackageManager();
        // The light button is hidden on devices that do not report a camera flash. Where it is
        // present, it is left as laid out.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                   /* フラッシュ有り */
        } else {
                   /* フラッシュ無し */
            if (lightButton != null) {
                lightButton.setVisibility(View.GONE);
            }
        }

        resultText = (TextView) rootView.findViewById(R.id.view_result_text);
        RelativeLayout resultBg = (RelativeLayout) rootView.findViewById(R.id.result_text_area);
        ImageView imgRecGuide = (ImageView) resultBg.findViewById(R.id.view_result_guide_image);
        ImageView imgRecGuideEN = (ImageView) resultBg.findViewById(R.id.view_result_guide_image_en);

        final Locale language = getResources().getSystem().getConfiguration().locale;
        // Locale.equals needs both language and country to match, so only ja_JP shows the Japanese
        // guide image. A plain "ja" locale or any other locale gets the English one.
        if (null != language && language.equals(Locale.JAPAN)) {
            imgRecGuide.setVisibility(View.VISIBLE);
            imgRecGuideEN.setVisibility(View.GONE);
        } else {
            imgRecGuide.setVisibility(View.GONE);
            imgRecGuideEN.setVisibility(View.VISIBLE);
        }

        ImageButton albumButton = (ImageButton) rootView.findViewById(R.id.view_album_button);
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ExternalImageActivity) getActivity()).reselectImage();
            }
        });

        ImageButton menuButton = (ImageButton) rootView.findViewById(R.id.btn_menu);
        if (menuButton != null) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity activity = getActivity();
                    // The drawer is toggled only when the host is a CommonActivity. Otherwise the
                    // tap is ignored.
                    if (activity instanceof CommonActivity) {
                        ((CommonActivity) activity).toggleDrawer();
                    }
                }
            });
        }
        // The language icon is set before the listener is attached, so the button shows the
        // current language from the start.
        updateLanguageIcon(rootView);
        ImageButton langButton = (ImageButton) rootView.findViewById(R.id.btn_lang);
        langButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                application.getAnalytics().sendEvent(getString(R.string.analytics_category_button),
                        getString(R.string.analytics_action_button_lang));
                ((ExternalImageActivity) getActivity()).showLanguageMenu();
            }
        });

        guideMessage = (GuideMessage) rootView.findViewById(R.id.view_guide_message_recognize);
        if (null != guideMessage) {
            guideMessage.setVisibility(View.VISIBLE);
        }


        previewLayout = (RelativeLayout) rootView.findViewById(R.id.view_preview_layout);

        albumOverlay = (ExternalImageOverlayView) rootView.findViewById(R.id.view_album_overlay);
        albumOverlay.setLayoutEditorListener(new RectTouchHandler.RectListener() {
            @Override
            public void onForwardTouch(MotionEvent event) {
            }

            @Override
            public void onRegionChange(RectTouchHandler.RectAction rectAction, Rectangle region) {
                MyApplication application = (MyApplication) getActivity().getApplication();
                // SELECTED events are ignored. UPDATED additionally logs analytics and resumes
                // recognition, and every other action still copies the new region.
                if (rectAction != RectTouchHandler.RectAction.SELECTED) {
                    if (rectAction == RectTouchHandler.RectAction.UPDATED) {
                        application.getAnalytics().sendEvent(getString(R.string.analytics_category_recg_area),
                                getString(R.string.analytics_action_image_control));
                        application.resumeRecognize();
                    }
                    if (region != null) {
                        // selectionRect is the copy that onEvent and onResume pass to
                        // recognizeSelectedArea, so it must follow every region change made on the
                        // overlay.
                        selectionRect.set(region);
                        albumOverlay.setClippingRect(region);
                        albumOverlay.invalidate();
                    }
                }
            }
        });
        // The overlay starts resizable and is redrawn, although no clipping rect is set on it
        // until the first layout pass in onResume.
        albumOverlay.setClippingRectResizable(true);
        albumOverlay.invalidate();
        // Recognition is initialized only when the application reports it idle, which avoids a
        // second initialization when the view is recreated.
        if (application.isRecognizeIdle()) {
            application.initRecognize();
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        Logger.info(logTag, "onDetach is called.");
        this.callback = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        Logger.info(logTag, "onResume is called.");
        super.onResume();
        MyApplication application = (MyApplication) getActivity().getApplication();
        // The listener added here is removed in onStop, so events reach this fragment only between
        // onResume and onStop.
        application.addResultListener(this);

        // A new layout listener is added on every resume and removes itself on its first layout
        // pass. Setup runs only then, and only while selectionRect.left is -1, meaning no selection
        // has been set yet.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean initialized = false;

            @Override
            public void onGlobalLayout() {
                // The listener removes itself before doing any work, so the setup below cannot run
                // twice even if another layout pass follows.
                getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (selectionRect.left == -1 && !initialized) {
                    initialized = true;
                    ExternalImageActivity activity = (ExternalImageActivity) getActivity();
                    int imageWidth;
                    int imageHeight;
                    // The image size on screen is the source size times the activity's scale,
                    // rounded. For example, 4000x3000 at scale 0.25 gives 1000x750.
                    imageWidth = Math.round(activity.getImageWidth() * activity.getScale());
                    imageHeight = Math.round(activity.getImageHeight() * activity.getScale());
                    // For a rotation of -90 or -270 the two sides swap, so the same image becomes
                    // 750 wide and 1000 high.
                    if (activity.getRotate() == -90 || activity.getRotate() == -270) {
                        imageHeight = Math.round(activity.getImageWidth() * activity.getScale());
                        imageWidth = Math.round(activity.getImageHeight() * activity.getScale());
                    }
                    albumOverlay.setPreviewParams(imageWidth, imageHeight, activity.getRotate(), activity.getPointX(), activity.getPointY());
                    final ImageView imageView = (ImageView) getView().findViewById(R.id.view_recpgnizer_image);
                    Rectangle paddingRect = new Rectangle();
                    ClippingRects.calcClippingRectForAlbum(activity, imageView, activity.getRotate(), activity.getPointX(), activity.getPointY(), imageWidth, imageHeight, paddingRect);
                    // The first calculation, which takes the rotation, is copied into maxRect
                    // because paddingRect is reused and overwritten by the second calculation.
                    final Rectangle maxRect = new Rectangle(paddingRect.left, paddingRect.top, paddingRect.right, paddingRect.bottom);
                    ClippingRects.calcClippingRectForAlbum(activity, imageView, activity.getPointX(), activity.getPointY(), imageWidth, imageHeight, paddingRect);
                    // The initial selection is stored in three places, the activity, selectionRect
                    // and the overlay, so that all of them agree before recognition starts.
                    activity.setSelectionRect(paddingRect.left, paddingRect.top, paddingRect.right, paddingRect.bottom);
                    selectionRect.set(paddingRect);
                    albumOverlay.setClippingRect(paddingRect);
                    // maxRect is passed to the overlay as the maximum rectangle for the resizable
                    // selection.
                    albumOverlay.setMaxRect(maxRect.left, maxRect.top, maxRect.right, maxRect.bottom);
                    // This is the first recognition request for the picked image. Later requests
                    // come from region changes and RESUMED events.
                    activity.recognizeSelectedArea(selectionRect);

                    TextView textView = (TextView) guideMessage.findViewById(R.id.guide_message_text);
                    if (null != textView) {
                        textView.requestFocus();
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.info(logTag, "onStart is called.");
        ExternalImageActivity activity = (ExternalImageActivity) getActivity();
        // The image is loaded on every start, which restores the bitmap that onStop clears.
        activity.loadImageView();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.info(logTag, "onStop is called.");
        ImageView imageView = (ImageView) getView().findViewById(R.id.view_recpgnizer_image);
        // Setting the bitmap to null drops the view's reference to the image while the fragment is
        // not visible.
        imageView.setImageBitmap(null);
        MyApplication application = (MyApplication) getActivity().getApplication();
        application.removeResultListener(this);
    }
}
