/*
 * Shows a loaded image that the user can pan, pinch-zoom and crop with a selection rectangle, asks
 * the host activity to run text recognition on that selection, and hands the recognized text
 * onward. onCreateView wires the gesture detector, the overlay's touch and region callbacks and
 * the bar buttons. onResume registers the fragment as a result listener and, after the first
 * layout, computes the preview frame and initial selection before requesting recognition. onEvent
 * shows results and requests recognition again on error, on an empty report or on resume. The
 * capture button saves history and either opens the text reader or returns the text to the caller.
 * Scale, position and rotation live in the host activity and are read and written by both the zoom
 * and pan paths.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ixnovan.utsushite.copy.AppLinks;
import app.ixnovan.utsushite.copy.AppPreferences;
import app.ixnovan.utsushite.copy.ClippingRects;
import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.entity.RecognizeWord;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.handler.RecognizeEvent;
import app.ixnovan.utsushite.copy.handler.RecognizeEventListener;
import app.ixnovan.utsushite.copy.history.HistoryItem;
import app.ixnovan.utsushite.copy.history.HistoryManager;
import app.ixnovan.utsushite.copy.ocr.OcrEngine.Language;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.util.ClipboardHelper;
import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.view.selection.ClipTarget;
import app.ixnovan.utsushite.copy.view.selection.RectTouchHandler;

/**
 * 画像認識の調整を実施する Fragment です。
 */

public class ExternalImageAdjustmentFragment extends GuideFragment implements RecognizeEventListener {

	/**
	 * ログ出力用のタグ名
	 */
	private static final String TAG = ExternalImageAdjustmentFragment.class.getSimpleName();

	/**
	 * The capture button's icon is switched by onEvent between an active and a disabled drawable,
	 * depending on whether the last result produced any text.
	 */
	private ImageButton captureButton;
	private TextView resultText;
	private GuideMessage guideMessage;

	/**
	 * Kept so that a still-visible "not recognized" toast is cancelled before a new one is shown,
	 * instead of queuing several toasts.
	 */
	private Toast toast;

	/** 1つ前に画像認識した結果データ */
	private RecognizeReport report;

	/** タッチ操作のモード */
	enum TouchMode {
		/**
		 * ACTION_DOWN sets ONE_POINT and ACTION_UP sets NONE, and move events only pan the image
		 * while the mode is ONE_POINT.
		 */
		NONE, ONE_POINT, TWO_POINT
	}

	/**
	 * Starts as NONE, so move events that arrive before any ACTION_DOWN do not pan.
	 */
	private TouchMode touchMode = TouchMode.NONE;

	// Gesture Detectors
	private ScaleGestureDetector scaleDetector;

	// Layout objects
	private RelativeLayout previewLayout;
	/**
	 * Draws the preview frame, the clipping rectangle and the recognition result, and forwards raw
	 * touches and selection changes back through the listener set in onCreateView.
	 */
	private ExternalImageOverlayView overlayView;
	/**
	 * Must be assigned before setZoomListeners or setLanguageListeners runs, because both look up
	 * their buttons inside it.
	 */
	private RelativeLayout captureBar;

	/**
	 * Set in onAttach and cleared in onDetach; the zoom and pan callbacks dereference it directly,
	 * so they rely on the fragment being attached.
	 */
	private ExternalImageActivity activity;

	/**
	 * This is the same object as the activity field, cast to ClipTarget; attaching to an activity
	 * that does not implement it throws ClassCastException.
	 */
	private ClipTarget activityCallback;

	/** 選択範囲矩形 */
	private Rectangle selectedRect = new Rectangle();

	/** タッチ時の座標 */
	private PointF touchOrigin = new PointF();

	/**
	 * Created in onCreateView before the zoom click listeners that read it are attached.
	 */
	private AppPreferences preferences = null;

	/**
	 * インスタンスを作成し、返します。
	 * 
	 * @return インスタンス
	 */
	public static ExternalImageAdjustmentFragment newInstance() {
		// Creates a plain instance with no arguments bundle; all setup happens in the lifecycle
		// callbacks.
		return new ExternalImageAdjustmentFragment();
	}

	/**
	 * 言語設定のアイコンを設定します。
	 * 
	 * @param v View
	 */
	private void setLanguageIcon(View v) {
		// The button is looked up in the view passed in rather than in getView(), so this also
		// works from onCreateView before the fragment's view has been returned.
		ImageButton btnLanguage = (ImageButton) v.findViewById(R.id.view_language_img);
		Language lang = MyApplication.getLanguage(getActivity());
		// A language without a matching case is logged and leaves the current icon unchanged.
		switch (lang) {
		case JAPANESE:
			btnLanguage.setImageResource(R.drawable.sel_ic_lang_ja);
			break;
		case ENGLISH:
			btnLanguage.setImageResource(R.drawable.sel_ic_lang_en);
			break;
		case KOREAN_HANGUL:
			btnLanguage.setImageResource(R.drawable.sel_ic_lang_ko_hangul);
			break;
		case CHINESE_SIMPLIFIED:
			btnLanguage.setImageResource(R.drawable.sel_ic_lang_zh_simplified);
			break;
		case CHINESE_TRADITIONAL:
			btnLanguage.setImageResource(R.drawable.sel_ic_lang_zh_traditional);
			break;
		default:
			Logger.error(TAG, "unknown language!! " + lang);
			break;
		}
	}

	/**
	 * ズーム・回転ボタンのリスナを Button View に設定します。
	 * 
	 * @param listen true を指定するとリスナが設定されます
	 */
	private void setZoomListeners(boolean listen) {
		// Held in a final local so the anonymous click listeners below can send analytics through
		// it.
		final MyApplication application = (MyApplication) getActivity().getApplication();

		// Each lookup is null-checked so that a layout without that button or label is tolerated.
		ImageButton btnZoomRotation = (ImageButton) captureBar.findViewById(R.id.view_zoom_rotation_img);
		if (btnZoomRotation != null) {
			if (listen) {
				// A click opens the main menu, starts the zoom panel overlap guide only while the
				// preference says it has not been shown, and records an analytics event.
				btnZoomRotation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ExternalImageActivity) getActivity()).showMainMenu();
						if (!preferences.isShownOverlapGuideImageZoomPanel()) {
							((CommonActivity) getActivity()).startOverlapGuide(OverlapGuideView.GuideMode.IMAGE_PANEL_ZOOM,
									getView().getWidth(), getView().getHeight());
						}
						application
								.getAnalytics()
								.sendEvent(getString(R.string.analytics_category_button),
										getString(R.string.analytics_action_button_ajustment));
					}
				});
			} else {
				// Passing false removes the listener, so the button no longer reacts to clicks.
				btnZoomRotation.setOnClickListener(null);
			}
		}

		// The label repeats the button's menu and guide behaviour but sends no analytics event.
		TextView txtZoomRotation = (TextView) captureBar.findViewById(R.id.view_zoom_contrast_text);
		if (txtZoomRotation != null) {
			if (listen) {
				txtZoomRotation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ExternalImageActivity) getActivity()).showMainMenu();
						if (!preferences.isShownOverlapGuideImageZoomPanel()) {
							((CommonActivity) getActivity()).startOverlapGuide(OverlapGuideView.GuideMode.IMAGE_PANEL_ZOOM,
									getView().getWidth(), getView().getHeight());
						}
					}
				});
			} else {
				txtZoomRotation.setOnClickListener(null);
			}
		}
	}

	/**
	 * 言語設定のリスナを Button View に設定します。
	 * 
	 * @param listen true を指定するとリスナが設定されます
	 */
	private void setLanguageListeners(boolean listen) {
		final MyApplication application = (MyApplication) getActivity().getApplication();

		// Both the language button and its label send the same analytics event and then open the
		// language menu.
		ImageButton btnLanguage = (ImageButton) captureBar.findViewById(R.id.view_language_img);
		if (btnLanguage != null) {
			if (listen) {
				btnLanguage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						application
								.getAnalytics()
								.sendEvent(getString(R.string.analytics_category_button),
										getString(R.string.analytics_action_button_lang));
						((ExternalImageActivity) getActivity()).showLanguageMenu();
					}
				});
			} else {
				btnLanguage.setOnClickListener(null);
			}
		}

		TextView txtLanguage = (TextView) captureBar.findViewById(R.id.view_language_text);
		if (txtLanguage != null) {
			if (listen) {
				txtLanguage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						application
								.getAnalytics()
								.sendEvent(getString(R.string.analytics_category_button),
										getString(R.string.analytics_action_button_lang));
						((ExternalImageActivity) getActivity()).showLanguageMenu();
					}
				});
			} else {
				txtLanguage.setOnClickListener(null);
			}
		}
	}

	@Override
	public void onEvent(final RecognizeEvent event) {
		// On success the report is shown and stored; a null report counts as no result and
		// triggers another recognition of the current selection.
		if (event.getStatus() == RecognizeEvent.Status.RECOGNIZE_SUCCESS) {
			RecognizeReport report = event.getReport();
			// Stored even when null, so the capture button always acts on the latest result.
			this.report = report;
			if (report != null) {
				Logger.debug(TAG, "recognized");
				report.dumpWords();
				StringBuilder builder = new StringBuilder();
				// Word texts are joined with newlines, for example "A" and "B" become "A\nB"; in
				// debug mode each word is prefixed with its score.
				for (int i = 0; i < report.getWordCount(); i++) {
					RecognizeWord word = report.getWord(i);
					if (builder.length() != 0) {
						builder.append("\n");
					}
					if (MyApplication.isDebugMode) {
						builder.append("【スコア:" + word.getScore() + "】");
					}
					builder.append(word.getText());
				}
				resultText.setText(builder.toString());
				// One text line per recognized word, so a report with zero words sets zero lines
				// and also leaves the disabled icon below.
				resultText.setLines(report.getWordCount());

				// The icon is active only when at least one character was produced.
				if (!builder.toString().isEmpty()) {
					captureButton.setImageResource(R.drawable.ic_take_active);
				} else {
					captureButton.setImageResource(R.drawable.ic_take_disble);
				}

				report.getStatistics();

				// Events can arrive after the fragment has been detached, so the activity is
				// checked before clearing the processing flag.
				if (getActivity() != null) {
					((ExternalImageActivity) getActivity()).setProcessing(false);
				}
			} else {
				// With no report, the display is cleared and recognition of selectedRect is
				// requested again, so requests continue until a report arrives.
				resultText.setText("");
				resultText.setLines(1);
				captureButton.setImageResource(R.drawable.ic_take_disble);

				if (getActivity() != null) {
					((ExternalImageActivity) getActivity()).setProcessing(false);

					// 画像認識し直し
					((ExternalImageActivity) getActivity()).recognizeSelectedArea(selectedRect);
				}
			}
			// 結果画像をオーバレイ表示
			overlayView.setRecognizeReport(report);

		} else if (event.getStatus() == RecognizeEvent.Status.RECOGNIZE_ERROR) {
			// On error the icon is disabled and the same selection is submitted again.
			captureButton.setImageResource(R.drawable.ic_take_disble);

			// 画像認識し直し
			((ExternalImageActivity) getActivity()).recognizeSelectedArea(selectedRect);
		} else if (event.getStatus() == RecognizeEvent.Status.PAUSED) {
			// Clearing the report makes a capture tap during a pause show the "not recognized"
			// toast.
			this.report = null;
			resultText.setText("");
			captureButton.setImageResource(R.drawable.ic_take_disble);
			overlayView.clearRecognizeReport();
		} else if (event.getStatus() == RecognizeEvent.Status.RESUMED) {
			// After resuming, the processing flag is cleared and the current selection is
			// recognized again.
			captureButton.setImageResource(R.drawable.ic_take_disble);

			if (getActivity() != null) {
				((ExternalImageActivity) getActivity()).setProcessing(false);

				// 画像認識し直し
				((ExternalImageActivity) getActivity()).recognizeSelectedArea(selectedRect);
			}
		}
	}

	/**
	 * レイアウトを更新します。
	 * 
	 * @param imageLoaded 画像ファイル読み込みが済んでいるかどうかを指定します。<br>
	 *            済んでいる場合に true、まだの場合にfalse を指定します
	 */
	public void refreshLayout(boolean imageLoaded) {
		// 言語アイコン更新のみ実施
		setLanguageIcon(getView());
		// The language icon is always refreshed; recognition is requested again only once the
		// image file has been loaded.
		if (imageLoaded) {
			// 画像を認識し直し
			((ExternalImageActivity) getActivity()).recognizeSelectedArea(selectedRect);
		}
	}

	/**
	 * レイアウトをセットアップします。
	 */
	protected void layoutRecognizer() {

		// Computes the on-screen preview frame from the activity's image size, scale and rotation,
		// then derives the initial selection from it.
		ExternalImageActivity activity = (ExternalImageActivity) getActivity();

		// プレビュー枠の生成
		int right = Math.round(activity.getImageWidth() * activity.getScale());
		// For example, an 800×600 image at scale 0.5 gives 400×300; at a rotation of -90 or -270
		// the sides swap to 300×400.
		int bottom = Math.round(activity.getImageHeight() * activity.getScale());
		if ((activity.getRotate() == -90) || (activity.getRotate() == -270)) {
			bottom = Math.round(activity.getImageWidth() * activity.getScale());
			right = Math.round(activity.getImageHeight() * activity.getScale());
		}
		// The overlay receives the frame size, the rotation and the image's top-left position so
		// it can draw in screen coordinates.
		overlayView.setPreviewParams(right, bottom, activity.getRotate(), activity.getPointX(), activity.getPointY());

		// プレビューイメージの位置・サイズから枠を計算
		ImageView imageView = (ImageView) getView().findViewById(R.id.view_recognizer_image);
		Rectangle maxClip = new Rectangle();
		// This first pass bounds the clip by the fragment view's width and height and produces the
		// largest allowed rectangle.
		ClippingRects.calcClippingRectForAlbum(activity, imageView, activity.getRotate(),
				activity.getPointX(), activity.getPointY(), getView().getWidth(), getView().getHeight(), maxClip);

		// 初期選択範囲を設定
		Rectangle autoRect = new Rectangle(maxClip.left, maxClip.top, maxClip.right, maxClip.bottom);
		// This second overload narrows autoRect, seeded from maxClip, to the rendered frame size
		// computed above.
		ClippingRects.calcClippingRectForAlbum(activity, imageView, activity.getPointX(),
				activity.getPointY(), right, bottom, autoRect);
		// The selection is pushed to the activity and copied locally, because later recognition
		// requests pass selectedRect.
		activity.setSelectionRect(autoRect.left, autoRect.top, autoRect.right, autoRect.bottom);
		selectedRect.set(autoRect);

		// 選択範囲を背景に表示
		overlayView.setClippingRect(autoRect);
		overlayView.invalidate();

		OverlapGuideView overlapGuide = (OverlapGuideView) getActivity().findViewById(R.id.view_overlap_guide);
		// The first-use guide is laid out around the selection and the preview frame.
		overlapGuide.setupWithClip(OverlapGuideView.GuideMode.IMAGE_FIRST, getView().getWidth(), getView().getHeight(), selectedRect,
				right, bottom);
		// The guide's analytics events are forwarded to the application's analytics tracker.
		overlapGuide.setListener(new OverlapGuideView.Listener() {
			@Override
			public void onAnalyticsEvent(String category, String action) {
				MyApplication app = (MyApplication) getActivity().getApplication();
				app.getAnalytics().sendEvent(category, action);
			}
		});
		overlapGuide.setVisibility(View.VISIBLE);
		overlapGuide.refresh();
	}

	/**
	 * スーパークラスメソッドをオーバライドしたセットアップメソッドです。
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs the call; results are not handled here.
		super.onActivityResult(requestCode, resultCode, data);
		Logger.verbose(TAG, "onActivityResult is called. requestCode=" + requestCode
				+ ", resultCode=" + resultCode);
	}

	/**
	 * スーパークラスメソッド onAttach() をオーバライドします。<br>
	 * この Fragment が所属する Activity が取得できるので、こちらで取得します。
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.verbose(TAG, "onAttach is called.");
		// Throws ClassCastException if the host is not an ExternalImageActivity.
		this.activity = (ExternalImageActivity) activity;

		// コールバックを登録
		this.activityCallback = (ClipTarget) activity;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Logger.verbose(TAG, "onCreateView is called. savedInstanceState=" + savedInstanceState);

		final MyApplication application = (MyApplication) getActivity().getApplication();
		application.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_album));

		// Created here so the zoom click listeners attached below can read the guide flag.
		preferences = new AppPreferences(getActivity());

		// レイアウトを inflate して使用するようにします。
		final View view = inflater.inflate(R.layout.fragment_external_image_adjustment, container, false);

		// ズーム変更用ジェスチャリスナ
		scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleGestureDetector.OnScaleGestureListener() {

			// Returning true accepts the pinch so that onScale receives the following events.
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				Logger.debug(TAG, "ScaleDetector onScale");
				ImageView imgView = (ImageView) activity.findViewById(R.id.view_recognizer_image);
				Matrix matrix = new Matrix();

				// 前回からの拡大率
				float oldScale = activity.getScale();

				// 追加の拡大率
				float scaleFactor = detector.getScaleFactor();

				// トータルの拡大率
				float scale = oldScale * scaleFactor;

				Logger.debug(TAG, "ScaleDetector scaleFactor[ + " + scaleFactor + "] " + "oldScale[ + " + oldScale
						+ "] " + "scale:[" + scale + "]");
				// 指定範囲内に範囲内に収める
				if (activity.getDefaultScale() > scale) {
					// The total scale is clamped between the default scale and twice the default;
					// for example, with a default of 0.5, old 0.9 and factor 1.3, the result 1.17
					// becomes 1.0.
					scale = activity.getDefaultScale();
				} else if (activity.getDefaultScale() * 2 < scale) {
					scale = activity.getDefaultScale() * 2;
				}
				Logger.debug(TAG, "defaultScale[" + activity.getDefaultScale() + "] " + "scale[" + scale + "]");
				// 新しいポジションを設定
				float posX = activity.getPointX() + ((activity.getImageWidth() * (oldScale - scale)) / 2);
				// Shifting the position by half the size change keeps the image centre fixed: for
				// a width of 800 going from scale 0.5 to 0.6, posX drops by 40 while the
				// half-width grows from 200 to 240, so the centre stays at the old posX plus 200.
				float posY = activity.getPointY() + ((activity.getImageHeight() * (oldScale - scale)) / 2);

				// 新しいディスプレイサイズを取得
				float displayWidth = activity.getImageWidth() * scale;
				// These are the unrotated displayed dimensions; the matrix below rotates around
				// their centre.
				float displayHeight = activity.getImageHeight() * scale;

				// 画像のセンタラインが拡大・縮小ではずれるの対応
				matrix.postScale(scale, scale);
				// The order matters: scale, move the image centre to the origin, rotate around it,
				// then move the centre to posX plus half the width and posY plus half the height.
				matrix.postTranslate(-displayWidth / 2, -displayHeight / 2);
				matrix.postRotate(activity.getRotate());
				matrix.postTranslate(posX + (displayWidth / 2), posY + (displayHeight / 2));

				// The new scale, position and size are stored in the activity so that later
				// panning and zoom steps start from them.
				activity.setScale(scale);
				activity.setPointX(posX);
				activity.setPointY(posY);
				activity.setDisplayWidth(displayWidth);
				activity.setDisplayHeight(displayHeight);

				// 新しい Matrix を設定
				imgView.setImageMatrix(matrix);

				((ExternalImageActivity) getActivity()).updateZoomSeekBar(scale / activity.getDefaultScale());

				Logger.debug(TAG, "onScale" + ":scale[" + scale + "]");
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// Recognition is resumed only when the pinch ends, not on every scale step.
				application.resumeRecognize();

				application.getAnalytics().sendEvent(getString(R.string.analytics_category_ajustment),
						getString(R.string.analytics_action_image_control));
			}
		});

		TextView btnSelect = (TextView) view.findViewById(R.id.text_select_picture);
		// In OTHER_APPLICATION mode the reselect label is only greyed out and gets no click
		// listener.
		if (((ExternalImageActivity) getActivity()).getCurrentMode() == AppLinks.LayoutMode.OTHER_APPLICATION) {
			btnSelect.setTextColor(ContextCompat.getColor(getActivity(),
					R.color.ui_bar_btn_text_disable));
		} else {
			btnSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((ExternalImageActivity) getActivity()).reselectImage();
				}
			});
		}

		ImageButton btnMenu = (ImageButton) view.findViewById(R.id.btn_menu);
		if (btnMenu != null) {
			btnMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = getActivity();
					// The drawer is toggled only when the host is a CommonActivity.
					if (activity instanceof CommonActivity) {
						((CommonActivity) activity).toggleDrawer();
					}
				}
			});
		}

		// Assigned before the listener setup calls that look up buttons inside it.
		captureBar = (RelativeLayout) view.findViewById(R.id.view_ui_capture_bar);
		setZoomListeners(true);
		setLanguageListeners(true);

		captureButton = (ImageButton) view.findViewById(R.id.view_capture_button);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The report comes either from the application or from the last one delivered to
				// onEvent.
				RecognizeReport report = null;
				// In merge mode the report comes from the application instead of the last one
				// delivered to this fragment.
				if (MyApplication.isMergeMode) {
					report = application.getRecognizeReport();
				} else {
					report = ExternalImageAdjustmentFragment.this.report;
				}

				MyApplication.getLastMode(ExternalImageAdjustmentFragment.this.getActivity());

				// A missing or empty report only shows a centred toast, after cancelling any
				// previous toast.
				if (report == null || report.getWordCount() == 0) {
					if (ExternalImageAdjustmentFragment.this.toast != null) {
						ExternalImageAdjustmentFragment.this.toast.cancel();
					}
					ExternalImageAdjustmentFragment.this.toast = Toast.makeText(ExternalImageAdjustmentFragment.this.getActivity(),
							R.string.msg_not_recognized, Toast.LENGTH_SHORT);
					ExternalImageAdjustmentFragment.this.toast.setGravity(Gravity.CENTER, 0, 0);
					ExternalImageAdjustmentFragment.this.toast.show();
					return;
				}

				application.getAnalytics().sendEvent(getString(R.string.analytics_category_button),
						getString(R.string.analytics_action_button_picture));

				// Saving and hand-off happen only when the report carries an image.
				if (report != null && report.getImage() != null) {
					report.dumpWords();
					String allWords = report.getTextLines();

					HistoryManager manager = new HistoryManager(getActivity());

					ExternalImageActivity activity = (ExternalImageActivity) getActivity();
					// The result bitmap is saved through the activity before the history entry is
					// written.
					activity.saveResultBitmap(report);

					HistoryItem item = manager.saveHistory(report.getText(), 1,
							allWords, true);

					// The host is cast again, this time to RecognitionActivity, so it must also be
					// of that type.
					RecognitionActivity recognizerActivity = (RecognitionActivity) getActivity();
					AppLinks.LayoutMode sourceMode = recognizerActivity.getCurrentMode();
					// In SINGLE_LINE or OTHER_APPLICATION mode, text selection continues in
					// TextReaderActivity with request code 111; otherwise the text is returned
					// under "replace_key" and the host finishes.
					if ((sourceMode == AppLinks.LayoutMode.SINGLE_LINE || sourceMode == AppLinks.LayoutMode.OTHER_APPLICATION)) {
						// 1文選択 または 他アプリ言語選択 起動の場合はこの画面で文選択を実施します。
						report.setFlagged(false);
						Intent intent = new Intent(getActivity(), TextReaderActivity.class);
						intent.putExtra("history_id", item.getId());
						intent.putExtra("report", report);
						intent.putExtra("text", allWords);
						intent.putExtra("PARAM_KEY_FROM_REQUEST_CODE", 111);
						getActivity().startActivityForResult(intent, 111);
					} else {
						// The stored last mode is reset to 0 before the result is returned.
						MyApplication.setLastMode(ExternalImageAdjustmentFragment.this.getActivity(), 0);
						Intent intent = new Intent();
						intent.putExtra("replace_key", allWords);
						Activity hostActivity = getActivity();
						hostActivity.setResult(Activity.RESULT_OK, intent);
						hostActivity.finish();
					}

					// The clipboard copy runs after either branch, and only when the text is
					// non-empty.
					if (!TextUtils.isEmpty(allWords)) {
						ClipboardHelper.copyToClipboard(ExternalImageAdjustmentFragment.this.getActivity(), allWords, R.string.msg_copy_no_select);
					}
				}
			}
		});

		ImageButton btnLight = (ImageButton) view.findViewById(R.id.btn_light);
		// The light button is hidden on devices that report no camera flash.
		if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
				&& btnLight != null) {
			btnLight.setVisibility(View.GONE);
		}

		// The top menu opens the mode menu with the picture input source.
		view.findViewById(R.id.view_recognition_top_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ExternalImageActivity) getActivity()).showModeMenu(AppLinks.InputSource.PICTURE);
			}
		});

		resultText = (TextView) view.findViewById(R.id.view_result_text);

		// 文字認識結果領域ガイド文言背景の設定
		RelativeLayout layoutResult = (RelativeLayout) view.findViewById(R.id.result_text_area);
		ImageView guide = (ImageView) layoutResult.findViewById(R.id.view_result_guide_image_en);
		// setAlpha(int) takes a value from 0 to 255, so 178 makes the guide image about 70%
		// opaque.
		guide.setAlpha(178);

		guideMessage = (GuideMessage) view.findViewById(R.id.view_guide_message);
		if (guideMessage != null) {
			guideMessage.setVisibility(View.VISIBLE);
			// A tap opens the guide dialog at the message currently shown and records an analytics
			// event.
			guideMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = getActivity();
					if (activity instanceof CommonActivity) {
						((CommonActivity) activity).startGuideDialog(
								GuideDialogActivity.GuideType.RECOGNIZER_EXTENAL_IMAGE,
								guideMessage.getCurrentMessageId());
					}
					application.getAnalytics().sendEvent(getString(R.string.analytics_category_button),
							getString(R.string.analytics_action_button_users_guide));
				}
			});
		}

		previewLayout = (RelativeLayout) view.findViewById(R.id.view_preview_layout);
		overlayView = (ExternalImageOverlayView) view.findViewById(R.id.view_album_overlay);
		// Raw touches on the overlay pan the image, and selection changes update selectedRect.
		overlayView.setLayoutEditorListener(new RectTouchHandler.RectListener() {
			@Override
			public void onForwardTouch(MotionEvent event) {

				Logger.debug(TAG, "onTouchEvent point["
						+ event.getX()
						+ ", event.getY()]");

				PointF zoomPoint = null;

				// getAction() is compared directly, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
				// from a second finger match none of these cases.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: // first finger down only
					// Setting the origin to the same point as zoomPoint makes the first pan step a
					// zero move.
					touchOrigin.set(event.getX(), event.getY());
					touchMode = TouchMode.ONE_POINT;
					zoomPoint = new PointF(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_UP: // first finger lifted
					// A move analytics event is sent only if the gesture was a one-finger drag,
					// and recognition resumes after any lift.
					if (touchMode == TouchMode.ONE_POINT) {
						application.getAnalytics().sendEvent(getString(R.string.analytics_category_ajustment),
								getString(R.string.analytics_action_image_move));
					}
					touchMode = TouchMode.NONE;
					application.resumeRecognize();
					break;
				case MotionEvent.ACTION_MOVE:
					zoomPoint = new PointF(event.getX(), event.getY());
					break;
				}
				// Panning runs only for one-finger gestures with a current point.
				if (touchMode == TouchMode.ONE_POINT && zoomPoint != null) {
					ImageView imgView = (ImageView) activity.findViewById(R.id.view_recognizer_image);

					Matrix matrix = new Matrix();
					// The offset since the previous event, not since the gesture started.
					float posX = zoomPoint.x - touchOrigin.x;
					float posY = zoomPoint.y - touchOrigin.y;
					float viewWidth = activity.getViewWidth();
					float viewHeight = activity.getViewHeight();
					// The image centre that would result if the offset were applied.
					float centerPointX = activity.getPointX() + posX +
							activity.getDisplayWidth() / 2;
					float centerPointY = activity.getPointY() + posY +
							activity.getDisplayHeight() / 2;

					// 境界チェック
					float newPosX = posX;
					float newPosY = posY;

					// If that centre would leave the view horizontally, this event's horizontal
					// move is dropped; for example, with a view width of 1080, a centre at 1070
					// and an offset of +20, 1090 exceeds 1080, so newPosX becomes 0.
					if (centerPointX < 0 || viewWidth < centerPointX) {
						newPosX = 0;
					}

					if (centerPointY < 0 || viewHeight < centerPointY) {
						newPosY = 0;
					}

					// 画像のセンタラインが拡大・縮小ではずれるの対応
					matrix.postScale(activity.getScale(), activity.getScale());
					matrix.postTranslate(-activity.getDisplayWidth() / 2,
							-activity.getDisplayHeight() / 2);
					matrix.postRotate(activity.getRotate());
					matrix.postTranslate(activity.getDisplayWidth() /
							2 + activity.getPointX() + newPosX,
							activity.getDisplayHeight() / 2 +
									activity.getPointY() + newPosY);

					// The stored position advances only by the offsets that passed the bounds
					// check.
					activity.setPointX(activity.getPointX() + newPosX);
					activity.setPointY(activity.getPointY() + newPosY);

					imgView.setImageMatrix(matrix);
					// The origin is moved to the current point so the next event yields an
					// incremental offset.
					touchOrigin.set(zoomPoint.x, zoomPoint.y);
				}
			}

			@Override
			public void onRegionChange(RectTouchHandler.RectAction status, Rectangle rect) {
				MyApplication application = (MyApplication) getActivity().getApplication();

				// SELECTED changes are ignored; UPDATED also sends analytics and resumes
				// recognition, and every non-SELECTED change with a rectangle replaces the
				// selection.
				if (status != RectTouchHandler.RectAction.SELECTED) {
					if (status == RectTouchHandler.RectAction.UPDATED) {
						application.getAnalytics().sendEvent(getString(R.string.analytics_category_recg_area),
								getString(R.string.analytics_action_image_control));

						application.resumeRecognize();
					}
					// 選択範囲を選択エリアとして内部保持
					if (rect != null) {
						selectedRect.set(rect);

						// 選択範囲の枠を背景に表示
						overlayView.setClippingRect(rect);
						overlayView.invalidate();
					}
				}
			}

		});

		// The overlay passes pinch events to this detector, which drives onScale above.
		overlayView.setScaleDetector(scaleDetector);
		overlayView.setClippingRectResizable(true);
		overlayView.invalidate();

		// Uses the inflated view because getView() does not return it until onCreateView has
		// finished.
		setLanguageIcon(view);
		setLanguageListeners(true);

		// The recognizer is initialized only when the application reports it as idle.
		if (application.isRecognizeIdle()) {
			application.initRecognize();
		}

		updateGuideVisibility(view);
		return view;
	}

	@Override
	public void onDetach() {
		Logger.verbose(TAG, "onDetach is called.");
		// Cleared so the activity is not referenced after detach; callbacks that still use it
		// would then see null.
		activity = null;
		activityCallback = null;
		super.onDetach();
	}

	@Override
	public void onResume() {
		Logger.verbose(TAG, "onResume is called. ");

		super.onResume();

		MyApplication application = (MyApplication) getActivity().getApplication();
		// Registered here and removed in onStop, so onEvent is called only between these two
		// callbacks.
		application.addResultListener(this);

		// Deferred to the first global layout so that the view's width and height are known before
		// the frame and clip are computed.
		getView().getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					boolean laidOut = false;

					@Override
					public void onGlobalLayout() {
						// The flag guards against a further callback arriving before the listener
						// removal takes effect.
						if (laidOut)
							return;

						laidOut = true;
						getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

						// The image is reloaded before its scale, position and rotation are read
						// below.
						activity.reloadImage();

						ExternalImageActivity activity = (ExternalImageActivity) getActivity();

						// プレビュー枠の生成
						int right = Math.round(activity.getImageWidth() * activity.getScale());
						int bottom = Math.round(activity.getImageHeight() * activity.getScale());
						if ((activity.getRotate() == -90) || (activity.getRotate() == -270)) {
							bottom = Math.round(activity.getImageWidth() * activity.getScale());
							right = Math.round(activity.getImageHeight() * activity.getScale());
						}
						overlayView.setPreviewParams(right, bottom, activity.getRotate(),
								activity.getPointX(), activity.getPointY());
						// プレビューイメージの位置・サイズから枠を計算
						ImageView imageView = (ImageView) getView().findViewById(
								R.id.view_recognizer_image);
						Rectangle maxClip = new Rectangle();
						ClippingRects.calcClippingRectForAlbum(activity, imageView, activity
								.getRotate(), activity.getPointX(), activity.getPointY(), getView()
								.getWidth(), getView().getHeight(), maxClip);

						// 初期選択範囲を設定
						Rectangle autoRect = new Rectangle(maxClip.left, maxClip.top, maxClip.right,
								maxClip.bottom);
						ClippingRects.calcClippingRectForAlbum(activity, imageView, activity
								.getPointX(), activity.getPointY(), right, bottom, autoRect);
						activity.setSelectionRect(autoRect.left, autoRect.top, autoRect.right,
								autoRect.bottom);
						// An existing selection is kept; the automatic rectangle replaces it only
						// while left is -1.
						if (selectedRect.left == -1) {
							selectedRect.set(autoRect);
						}

						// 選択範囲を背景に表示
						overlayView.setClippingRect(selectedRect);

						// The maximum rectangle bounds how far the resizable selection can be
						// dragged.
						overlayView.setMaxRect(maxClip.left, maxClip.top, maxClip.right, maxClip.bottom);

						// 画像を認識
						((ExternalImageActivity) getActivity()).recognizeSelectedArea(selectedRect);

						// Focus is moved to the guide text after the first layout.
						TextView textGuide = (TextView) guideMessage.findViewById(R.id.guide_message_text);
						if (textGuide != null) {
							textGuide.requestFocus();
						}
					}
				});
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.verbose(TAG, "onStart is called.");
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.info(TAG, "onStop is called.");
		MyApplication application = (MyApplication) getActivity().getApplication();
		// Unregisters the listener added in onResume, so results are not delivered to a stopped
		// fragment.
		application.removeResultListener(this);
	}
}
