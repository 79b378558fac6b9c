/*
 * Shows a picked image under a resizable clipping rectangle and runs text recognition on the
 * region inside it. The user can drag the image and pinch to zoom it, and recognition restarts
 * after each gesture. The host activity holds the image's scale, offset and rotation, and both the
 * gesture callbacks and the crop calculations read and write those values there. The fragment
 * keeps the current region in recognitionArea and mirrors it into the overlay view. onAttach must
 * run before any gesture callback, onResume registers for recognition events and onStop
 * unregisters; results arrive in onEvent, which hands them to handleRecognizedText.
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
import app.ixnovan.utsushite.copy.view.selection.RectTouchHandler.RectAction;
import app.ixnovan.utsushite.copy.view.selection.RectTouchHandler.RectListener;

/** Fragment for resize/move cropping rectangle for recognize image. */
public class QrExternalImageFragment extends GuideFragment
		implements RecognizeEventListener {
	/**
	 * Tag passed to every Logger call in this class.
	 */
	private static final String TAG = QrExternalImageFragment.class.getSimpleName();

	/**
	 * Tracks whether a one-finger drag is in progress: onForwardTouch sets ONE_POINT on
	 * ACTION_DOWN and NONE on ACTION_UP.
	 */
	enum TouchMode {
		NONE, ONE_POINT, TWO_POINT
	}

	/**
	 * Set in onAttach and cleared in onDetach; the scale and drag callbacks use it to read and
	 * update the image transform held by the host.
	 */
	private QrExternalImageActivity activity;
	private RelativeLayout previewLayout;
	private QrExternalImageOverlayView overlayView;
	private RelativeLayout captureBar;
	/**
	 * Latest report from a RECOGNIZE_SUCCESS event; a PAUSED event sets it back to null, and
	 * handleRecognizedText reads it.
	 */
	private RecognizeReport report;
	private GuideMessage guideMessage;
	/**
	 * Created in onCreateView; the zoom click listeners read it to decide whether the zoom guide
	 * still has to be shown.
	 */
	private AppPreferences preferences = null;

	// zoom controls
	private ScaleGestureDetector scaleDetector;
	/**
	 * Region to recognize, in preview coordinates; onResume seeds it from the computed clip
	 * rectangle only while its left edge is -1, so a region the user has set is kept across
	 * resumes.
	 */
	private Rectangle recognitionArea = new Rectangle();
	// touch controls
	private PointF lastTouchPoint = new PointF();
	/**
	 * Read on ACTION_UP to decide whether a drag analytics event is sent.
	 */
	private TouchMode touchMode = TouchMode.NONE;
	/**
	 * Cast from the host in onAttach, so the host must implement ClipTarget or the attach throws
	 * ClassCastException; cleared in onDetach.
	 */
	private ClipTarget callbackHost;

	/**
	 * Factory with no arguments; all state is built in onCreateView and onResume.
	 */
	public static QrExternalImageFragment newInstance() {
		return new QrExternalImageFragment();
	}
	/**
	 * Reads the current recognition language and shows the matching icon on the language button;
	 * an unknown language only logs a warning and leaves the icon unchanged.
	 */
	private void updateLanguageIcon(View view) {
		ImageButton button = (ImageButton) view.findViewById(R.id.view_language_img);
		Language language = MyApplication.getLanguage(getActivity());
		switch (language) {
		case JAPANESE:
			button.setImageResource(R.drawable.sel_ic_lang_ja);

			break;
		case ENGLISH:
			button.setImageResource(R.drawable.sel_ic_lang_en);
			break;
		case KOREAN_HANGUL:
			button.setImageResource(R.drawable.sel_ic_lang_ko_hangul);
			break;
		case CHINESE_SIMPLIFIED:
			button.setImageResource(R.drawable.sel_ic_lang_zh_simplified);
			break;
		case CHINESE_TRADITIONAL:
			button.setImageResource(R.drawable.sel_ic_lang_zh_traditional);
			break;
		default:
			Logger.warn(TAG, "unknown language!! " + language);
			break;
		}
	}
	/**
	 * With enable true, attaches click listeners to the zoom button and the contrast text in the
	 * capture bar; with false, removes them. Either view is skipped if it is missing. Both
	 * listeners open the main menu and start the zoom overlap guide until the preferences record
	 * it as shown; only the button also sends analytics. captureBar must be assigned first.
	 */
	private void setZoomListeners(boolean enable) {

		MyApplication application = (MyApplication)getActivity().getApplication();
		ImageButton button = (ImageButton)this.captureBar.findViewById(R.id.view_zoom_rotation_img);
		if(button != null) {
			if(enable) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((QrExternalImageActivity) getActivity()).showMainMenu();
						//ガイドを表示
						if (!preferences.isShownOverlapGuideImageZoomPanel()) {
							((CommonActivity) getActivity()).startOverlapGuide(
									OverlapGuideView.GuideMode.IMAGE_PANEL_ZOOM, getView().getWidth(), getView().getHeight());
						}
						application.getAnalytics().sendEvent(
								getString(R.string.analytics_category_button),
								getString(R.string.analytics_action_button_ajustment));
					}
				});
			} else {
				button.setOnClickListener(null);
			}
		}
		TextView textView = (TextView)this.captureBar.findViewById(R.id.view_zoom_contrast_text);
		if(textView != null) {
			if(enable) {
				textView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((QrExternalImageActivity) getActivity()).showMainMenu();
						//ガイドを表示
						if (!preferences.isShownOverlapGuideImageZoomPanel()) {
							((CommonActivity) getActivity()).startOverlapGuide(
									OverlapGuideView.GuideMode.IMAGE_PANEL_ZOOM, getView().getWidth(), getView().getHeight());
						}

					}
				});
			} else {
				textView.setOnClickListener(null);
			}
		}

	}

	/**
	 * Pauses recognition, then branches on the layout mode. SINGLE_LINE and OTHER_APPLICATION save
	 * the image and a history entry and open the text reader. Every other mode resets the last
	 * mode to 0, returns the text to the caller as RESULT_OK under "replace_key" and finishes the
	 * host. This method expects this.report to be non-null; onEvent only calls it in that case.
	 */
	private void handleRecognizedText() {

		MyApplication application = (MyApplication)getActivity().getApplication();
		application.pauseRecognize();

		RecognizeReport report = this.report;
		String text = report.getTextLines();
		AppLinks.LayoutMode layoutMode = ((RecognitionActivity)getActivity()).getCurrentMode();

		if(layoutMode == AppLinks.LayoutMode.SINGLE_LINE
				|| layoutMode == AppLinks.LayoutMode.OTHER_APPLICATION) {
			HistoryManager historyManager = new HistoryManager(getActivity());
			((QrExternalImageActivity)getActivity()).saveRecognizedImage(this.report);
			HistoryItem item = historyManager.saveHistory(
					this.report.getText(), 1, text, true);
			MyApplication.getLastMode(getActivity());
			QrExternalImageActivity qrActivity = (QrExternalImageActivity)getActivity();

			// The flag is cleared before the report is put into the intent, so the reader receives
			// it unflagged.
			this.report.setFlagged(false);
			Intent intent = new Intent(getActivity(), TextReaderActivity.class);

			intent.putExtra("history_id", item.getId());
			intent.putExtra("report", this.report);
			intent.putExtra("text", text);
			// Request code 112; onActivityResult here only logs the result.
			getActivity().startActivityForResult(intent, 112);
		} else {
			MyApplication.setLastMode(getActivity(), 0);
			Intent intent = new Intent();
			intent.putExtra("replace_key", text);
			Activity activity = getActivity();
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}

		// Runs after either branch, so non-empty text is copied to the clipboard whether the
		// reader was opened or the host was finished.
		if(!TextUtils.isEmpty(text)) {
			ClipboardHelper.copyToClipboard(getActivity(), text, R.string.msg_copy_no_select);
		}
	}
	/**
	 * Dispatches on status. SUCCESS stores the report and, if it is non-null, handles the text.
	 * ERROR clears the recognizing flag and restarts recognition on the same area at once. PAUSED
	 * drops the report and resets the overlay paints. RESUMED recognizes the current area again if
	 * the fragment is still attached.
	 */
	@Override
	public void onEvent(RecognizeEvent event) {
		if(event.getStatus() == RecognizeEvent.Status.RECOGNIZE_SUCCESS) {
			RecognizeReport report = event.getReport();
			this.report = report;
			if(report != null) {
				Logger.debug(TAG, "recognized");
				report.dumpWords();
				// Joins the word texts one per line, and prefixes each with its score in debug
				// mode.
				StringBuilder sb = new StringBuilder();
				for(int i=0; i<report.getWordCount(); i++) {
					RecognizeWord word = report.getWord(i);

					if(sb.length() != 0) sb.append("\n");
					if (MyApplication.isDebugMode) {
						sb.append("【スコア:" + word.getScore() + "】");
					}
					sb.append(word.getText());
				}
				report.getStatistics();
				handleRecognizedText();
			}
			// Reached even when the report is null, so the overlay always receives the latest
			// event's report.
			this.overlayView.setRecognizeReport(report);
			if(this.getActivity() != null) {
				((QrExternalImageActivity)this.getActivity()).setRecognizing(false);
			}
		} else if (event.getStatus() == RecognizeEvent.Status.RECOGNIZE_ERROR) {
			((QrExternalImageActivity) this.getActivity()).setRecognizing(false);

			// 認識処理を起動
			((QrExternalImageActivity) this.getActivity()).recognizeRegion(this.recognitionArea);
		} else if(event.getStatus() == RecognizeEvent.Status.PAUSED) {
			this.report = null;
			this.overlayView.initPaints();
		} else if(event.getStatus() == RecognizeEvent.Status.RESUMED) {
			if(this.getActivity() != null) {
				((QrExternalImageActivity)this.getActivity()).setRecognizing(false);

				// 認識処理を起動
				((QrExternalImageActivity)this.getActivity()).recognizeRegion(this.recognitionArea);
			}
		}
	}
	/**
	 * Refreshes the language icon and, when recognize is true, restarts recognition on the current
	 * area.
	 */
	public void refreshView(boolean recognize) {
		updateLanguageIcon(getView());
		if(recognize) {

			// 認識処理を起動
			((QrExternalImageActivity)this.getActivity()).recognizeRegion(this.recognitionArea);
		}
	}
	/**
	 * Recomputes the crop from the current transform and overwrites recognitionArea without the -1
	 * check that onResume uses, then shows the first-use image guide sized to this region.
	 */
	protected void setupRecognitionArea() {
		QrExternalImageActivity activity = (QrExternalImageActivity)this.getActivity();

		// Preview座標系に変換
		int bitmapWidth = Math.round(activity.getBitmapWidth() * activity.getScale());
		int bitmapHeight = Math.round(activity.getBitmapHeight() * activity.getScale());

		// For -90 and -270 the displayed width and height swap: a 1000x600 bitmap at scale 0.5
		// gives 500x300, and rotated it becomes 300 wide and 500 high.
		if(activity.getRotate() == -90 || activity.getRotate() == -270 ) {
			bitmapHeight = Math.round(activity.getBitmapWidth() * activity.getScale());
			bitmapWidth = Math.round(activity.getBitmapHeight() * activity.getScale());
		}
		this.overlayView.setPreviewInfo(
				bitmapWidth, bitmapHeight, activity.getRotate(), activity.getPointX(), activity.getPointY());

		ImageView imageView = (ImageView)this.getView().findViewById(R.id.view_recognizer_image);
		Rectangle rect = new Rectangle();
		// The first pass bounds the rectangle by the view size; the copy below is then refined a
		// second time against the scaled bitmap size.
		ClippingRects.calcClippingRectForAlbum(activity, imageView, activity.getRotate(),
				activity.getPointX(), activity.getPointY(), getView().getWidth(), getView().getHeight(), rect);
		// A copy, so the first-pass result stays untouched by the second calculation.
		Rectangle clipRect = new Rectangle(rect.left, rect.top, rect.right, rect.bottom );
		ClippingRects.calcClippingRectForAlbum(activity, imageView, activity.getPointX(), activity.getPointY(), bitmapWidth, bitmapHeight, clipRect);

		activity.setCropRect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
		this.recognitionArea.set(clipRect);
		this.overlayView.setClippingRect(clipRect);
		this.overlayView.invalidate();

		OverlapGuideView overlapGuideView = (OverlapGuideView)getActivity().findViewById(R.id.view_overlap_guide);
		overlapGuideView.setupWithClip(OverlapGuideView.GuideMode.IMAGE_FIRST, getView().getWidth(), getView().getHeight(), recognitionArea, bitmapWidth, bitmapHeight);
		overlapGuideView.setListener(new OverlapGuideView.Listener() {
			@Override
			public void onAnalyticsEvent(final String category, final String action) {
				((MyApplication)getActivity().getApplication()).getAnalytics().sendEvent(category, action);
			}
		});
		overlapGuideView.setVisibility(View.VISIBLE);
		overlapGuideView.refresh();
	}
	/**
	 * Only logs; declared final so subclasses cannot override it.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.verbose(TAG, "onActivityResult is called. requestCode=" + requestCode
				+ ", resultCode=" + resultCode);
	}
	/**
	 * Casts the host to both required types, so a host of another type fails here with
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.verbose(TAG, "onAttach is called.");

		this.activity = (QrExternalImageActivity)activity;
		this.callbackHost = (ClipTarget)activity;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.verbose(TAG, "onCreateView is called. savedInstanceState=" + savedInstanceState);

		// Final because the gesture and click listeners below capture it.
		final MyApplication application = (MyApplication)getActivity().getApplication();
		application.getAnalytics().sendScreenView(getString(R.string.analytics_screen_name_qr_album));

		preferences = new AppPreferences(getActivity());

		View view = inflater.inflate(R.layout.fragment_qr_external_image_adjustment, container, false);

		// Handed to the overlay further down, which feeds it the pinch gestures.
		this.scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public void onScaleEnd(ScaleGestureDetector sgd) {
				// Recognition is resumed only when the pinch ends, not on each scale step.
				application.resumeRecognize();
				application.getAnalytics().sendEvent(
						getString(R.string.analytics_category_ajustment),
						getString(R.string.analytics_action_image_control));
			}
			/** ズーム操作 */
			@Override
			public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
				// 画像取得
				Logger.debug(TAG, "ScaleDetector onScale");
				ImageView view = (ImageView)QrExternalImageFragment.this.activity.findViewById(R.id.view_recognizer_image);
				Matrix matrix = new Matrix();


				// スケール計算
				float oldScale = QrExternalImageFragment.this.activity.getScale();

				// Example: old scale 0.5 with factor 1.2 gives 0.6; the result is then clamped to
				// between the default scale and twice the default.
				float scale = oldScale * scaleGestureDetector.getScaleFactor();
				Logger.debug(TAG, "ScaleDetector scaleFactor[ + " +  scaleGestureDetector.getScaleFactor() +"] oldScale[ + " +  oldScale +"] scale:[" + scale + "]");

				/**
				 * スケールが既定値から既定値の2倍までになるように制約
				 */
				if(QrExternalImageFragment.this.activity.getDefaultScale() > scale) {
					scale = QrExternalImageFragment.this.activity.getDefaultScale();
				}
				else if (QrExternalImageFragment.this.activity.getDefaultScale() * 2.0f < scale) {
					scale = QrExternalImageFragment.this.activity.getDefaultScale() * 2.0f;
				}
				Logger.debug(TAG, "defaultScale[" + QrExternalImageFragment.this.activity.getDefaultScale() + "] scale[" + scale +"]");

				// 比率計算
				float scaleOffsetX = QrExternalImageFragment.this.activity.getBitmapWidth() * (oldScale - scale) / 2.0f;
				float scaleOffsetY = (oldScale - scale) * QrExternalImageFragment.this.activity.getBitmapHeight() / 2.0f;
				float left = scaleOffsetX + QrExternalImageFragment.this.activity.getPointX();
				float top = scaleOffsetY + QrExternalImageFragment.this.activity.getPointY();
				float newScaledWidth = QrExternalImageFragment.this.activity.getBitmapWidth() * scale;
				float newScaledHeight = QrExternalImageFragment.this.activity.getBitmapHeight() * scale;

				// スケール適用
				matrix.postScale(scale, scale);
				// 回転移動
				matrix.postTranslate(-newScaledWidth / 2.0f, -newScaledHeight / 2.0f);
				matrix.postRotate(QrExternalImageFragment.this.activity.getRotate());

				// 中央が変わらないようにシフト
				matrix.postTranslate(newScaledWidth / 2.0f + left, newScaledHeight / 2.0f + top);

				// Stored in the host so that later drags and crop calculations use the new values.
				QrExternalImageFragment.this.activity.setScale(scale);

				QrExternalImageFragment.this.activity.setPointX(left);
				QrExternalImageFragment.this.activity.setPointY(top);
				QrExternalImageFragment.this.activity.setScaledWidth(newScaledWidth);
				QrExternalImageFragment.this.activity.setScaledHeight(newScaledHeight);
				view.setImageMatrix(matrix);
				((QrExternalImageActivity)getActivity()).updateZoomSeekBar(scale / QrExternalImageFragment.this.activity.getDefaultScale());

				Logger.debug(TAG, "onScale:scale["+scale+"]");

				return true;
			}
			/** ズーム操作 */
			@Override
			public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
				return true;
			}
		});

		// In OTHER_APPLICATION mode reselecting an image is disabled: the text is greyed and gets
		// no click listener.
		if (((QrExternalImageActivity)getActivity()).getCurrentMode() == AppLinks.LayoutMode.OTHER_APPLICATION) {
			TextView selectPhotoText = (TextView)view.findViewById(R.id.text_select_picture);
			selectPhotoText.setTextColor(ContextCompat.getColor(getActivity(), R.color.ui_bar_btn_text_disable));
		} else {
			((TextView)view.findViewById(R.id.text_select_picture)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((QrExternalImageActivity)getActivity()).reselectImage();
					}
				}
			);
		}

		// メニュー
		ImageButton btn = (ImageButton)view.findViewById(R.id.btn_menu);
		if(btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Activity activity = getActivity();
					if (activity instanceof CommonActivity) {
						((CommonActivity) activity).toggleDrawer();
					}
				}
			});
		}

		// Must be assigned before setZoomListeners, which looks its views up inside this bar.
		this.captureBar = (RelativeLayout)view.findViewById(R.id.view_ui_capture_bar);
		this.setZoomListeners(true);

		btn = (ImageButton)view.findViewById(R.id.btn_light);
		// Hides the light button on devices without a camera flash.
		if(!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && btn != null) {
			btn.setVisibility(View.GONE);
		}

		View topMenuContainer = view.findViewById(R.id.view_recognition_top_menu);
		topMenuContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QrExternalImageActivity activity = (QrExternalImageActivity)getActivity();
				activity.showModeMenu(AppLinks.InputSource.QR_PICTURE);
			}
		});

		RelativeLayout textArea = (RelativeLayout)view.findViewById(R.id.result_text_area);
		ImageView img = (ImageView)textArea.findViewById(R.id.view_result_guide_image_en);
		// Alpha on the 0 to 255 scale, so 178 is about 70 percent opaque.
		img.setAlpha(178);

		// Clicking the guide message opens the guide dialog at its current message if the host is
		// a CommonActivity; the analytics event is sent in every case.
		this.guideMessage = (GuideMessage)view.findViewById(R.id.view_guide_message);
		if(this.guideMessage != null) {
			this.guideMessage.setVisibility(View.VISIBLE);
			this.guideMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = getActivity();
					if(activity instanceof CommonActivity) {
						CommonActivity commonActivity = (CommonActivity)activity;
						commonActivity.startGuideDialog(GuideDialogActivity.GuideType.RECOGNIZER_QR_EXTENAL_IMAGE,
								guideMessage.getCurrentMessageId());
					}

					// Analytics
					application.getAnalytics().sendEvent(
							getString(R.string.analytics_category_button),
							getString(R.string.analytics_action_button_users_guide));
				}
			});
		}

		this.previewLayout = (RelativeLayout)view.findViewById(R.id.view_preview_layout);
		this.overlayView = (QrExternalImageOverlayView)view.findViewById(R.id.view_album_overlay);
		// An UPDATED action logs analytics and resumes recognition. Any action other than SELECTED
		// that comes with a non-null rectangle copies it into recognitionArea and the overlay.
		this.overlayView.setLayoutEditorListener(new RectListener() {
			@Override
			public void onRegionChange(RectAction action, Rectangle rect) {
				final MyApplication application = (MyApplication)getActivity().getApplication();
				if(action == RectAction.UPDATED) {
					application.getAnalytics().sendEvent(
							getString(R.string.analytics_category_recg_area),
							getString(R.string.analytics_action_image_control));

					application.resumeRecognize();

				}
				if(action != RectAction.SELECTED) {

					if(rect != null) {
						QrExternalImageFragment.this.recognitionArea.set(rect);
						QrExternalImageFragment.this.overlayView.setClippingRect(rect);
						QrExternalImageFragment.this.overlayView.invalidate();
					}

				}
			}

			/**
			 * 画像操作用のリスナ
			 * @param event タッチイベント
			 */
			@Override
			public void onForwardTouch(MotionEvent event) {
				// ACTION_DOWN records the start point and begins a drag, and ACTION_MOVE supplies
				// the new point. ACTION_UP ends the drag, resumes recognition and returns. Other
				// actions leave point null, so they move nothing.
				Logger.debug(TAG, "onTouchEvent point[" + event.getX() + ", " + event.getY() + "]");
				PointF point = null;
				float newX = 0.0f;
				float newY = 0.0f;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastTouchPoint.set(event.getX(), event.getY());
					touchMode = TouchMode.ONE_POINT;
					point = new PointF(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					point = new PointF(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_UP:
					if(touchMode == TouchMode.ONE_POINT) {
						application.getAnalytics().sendEvent(
								getString(R.string.analytics_category_ajustment),
								getString(R.string.analytics_action_image_move));
					}
					touchMode = TouchMode.NONE;
					application.resumeRecognize();
					return;
				}
				if(touchMode == TouchMode.ONE_POINT) {
					if (point != null) {
						ImageView view = (ImageView) activity.findViewById(R.id.view_recognizer_image);
						Matrix matrix = new Matrix();


						// The offset is measured from the last applied point, which is updated
						// after each move, so the image follows the finger step by step.
						float offsetX = point.x - lastTouchPoint.x;
						float offsetY = point.y - lastTouchPoint.y;

						float width = activity.getViewWidth();
						float height =  activity.getViewHeight();
						// The moved image centre must stay inside the view on each axis, or that
						// axis is not moved. With a width of 720, pointX 100, scaled width 600 and
						// offset 50, newX = 450 and the move is accepted; with pointX 400 it would
						// be 750, so offsetX becomes 0.
						newX = activity.getPointX() + offsetX + activity.getScaledWidth() / 2.0f;
						newY = activity.getPointY() + offsetY + activity.getScaledHeight() / 2.0f;

						// 条件に合致した場合のみ適用
						if(((0.0 <= newX) && (width >= newX))) {

						} else {
							offsetX = 0;
						}
						if((0.0 <= newY) && (height >= newY)) {
						} else {
							offsetY = 0;
						}

						// スケール適用
						matrix.postScale(activity.getScale(), activity.getScale());
						// 回転移動
						matrix.postTranslate(-activity.getScaledWidth() / 2.0f, -activity.getScaledHeight() / 2.0f);
						// Same matrix construction as in onScale, using the current scale and the
						// clamped offsets.
						matrix.postRotate(activity.getRotate());
						matrix.postTranslate(activity.getScaledWidth() / 2.0f + activity.getPointX() + offsetX,
								activity.getScaledHeight() / 2.0f + activity.getPointY() + offsetY);

						activity.setPointX(offsetX+activity.getPointX());
						activity.setPointY(offsetY+activity.getPointY());
						view.setImageMatrix(matrix);

						// 座標計算
						lastTouchPoint.set(point.x, point.y);
					}
				}
			}

		});
		// The overlay receives the detector so that pinches on it reach the onScale callback
		// above.
		this.overlayView.setScaleDetector(this.scaleDetector);
		this.overlayView.setClippingRectResizable(true);
		this.overlayView.invalidate();

		updateLanguageIcon(view);

		// 認識エンジンの初期化
		if(application.isRecognizeIdle()) {
			// The engine is initialized only while it is idle, so returning to this screen does
			// not initialize it again.
			application.initRecognize();
		}

		updateGuideVisibility(view);
		return view;
	}
	/**
	 * Clears the references set in onAttach.
	 */
	@Override
	public void onDetach() {
		Logger.verbose(TAG, "onDetach is called.");
		activity = null;
		callbackHost = null;
		super.onDetach();
	}
	/**
	 * Registers this fragment for recognition results; onStop removes it again. The layout work
	 * waits for the first layout pass because the clip calculations need the view's width and
	 * height.
	 */
	@Override
	public void onResume() {
		Logger.verbose(TAG, "onResume is called. ");
		super.onResume();



		MyApplication application = (MyApplication)getActivity().getApplication();
		application.addResultListener(this);

		// This listener removes itself and the laidOut flag limits its body to the first layout
		// pass, when the view sizes are known. Each onResume adds a new listener, so the image is
		// loaded and recognition started again after every resume.
		this.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			/** 初期化済みフラグ */
			boolean laidOut = false;

			@Override
			public void onGlobalLayout() {
				if(!this.laidOut) {
					this.laidOut = true; // 以下を１回のみ実行
					getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
					// The image is loaded first, so the bitmap size and scale read below belong to
					// the loaded image.
					QrExternalImageFragment.this.activity.loadImage();
					QrExternalImageActivity activity = (QrExternalImageActivity)getActivity();
					// Preview座標系に変換
					int bitmapWidth = Math.round(activity.getBitmapWidth() * activity.getScale());
					int bitmapHeight = Math.round(activity.getBitmapHeight() * activity.getScale());

					if(activity.getRotate() == -90 || activity.getRotate() == -270 ) {
						bitmapHeight = Math.round(activity.getBitmapWidth() * activity.getScale());
						bitmapWidth = Math.round(activity.getBitmapHeight() * activity.getScale());
					}
					QrExternalImageFragment.this.overlayView.setPreviewInfo(
							bitmapWidth, bitmapHeight, activity.getRotate(), activity.getPointX(), activity.getPointY());

					ImageView imageView = (ImageView)getView().findViewById(R.id.view_recognizer_image);
					Rectangle rect = new Rectangle();
					ClippingRects.calcClippingRectForAlbum(activity, imageView, activity.getRotate(),
							activity.getPointX(), activity.getPointY(), getView().getWidth(), getView().getHeight(), rect);
					Rectangle clipRect = new Rectangle(rect.left, rect.top, rect.right, rect.bottom );
					ClippingRects.calcClippingRectForAlbum(activity, imageView, activity.getPointX(), activity.getPointY(), bitmapWidth, bitmapHeight, clipRect);
					activity.setCropRect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);


					// Seeds the region only while its left edge is -1, so a region the user has
					// already set is kept.
					if(QrExternalImageFragment.this.recognitionArea.left == -1) {
						QrExternalImageFragment.this.recognitionArea.set(clipRect);
					}
					QrExternalImageFragment.this.overlayView.setClippingRect(recognitionArea);
					// The first-pass rectangle, bounded by the view size, limits how far the
					// clipping rectangle can be resized.
					QrExternalImageFragment.this.overlayView.setMaxRect(rect.left, rect.top, rect.right, rect.bottom);

					// 認識処理
					((QrExternalImageActivity)getActivity()).recognizeRegion(recognitionArea);

					// Gives focus to the guide text once the layout is ready.
					TextView guideText = (TextView) guideMessage.findViewById(R.id.guide_message_text);
					if(guideText != null) {
						guideText.requestFocus();
					}
				}
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.verbose(TAG, "onStart is called.");
	}

	/**
	 * Removes the result listener added in onResume, so events are not delivered while the
	 * fragment is stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Logger.info(TAG, "onStop is called.");
		((MyApplication)this.getActivity().getApplication()).removeResultListener(this);
	}

}
