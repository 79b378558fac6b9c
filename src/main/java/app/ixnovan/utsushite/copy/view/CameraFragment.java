/*
 * Runs the live camera screen. It shows the preview under an overlay whose clipping rectangle the
 * user can drag, turns taps into focus areas and pinches into zoom steps, and sends preview frames
 * to the application's recognizer. Recognizer events drive the recognition loop: onResume opens
 * the camera, registers this object as a result listener and starts recognition, and INIT_SUCCESS,
 * RESUMED, RECOGNIZE_SUCCESS and RECOGNIZE_ERROR each post a message that re-enables the preview
 * callback, so onPreviewFrame can turn the next frame into a RawImage request. The latest report,
 * the shared clipRect and the reused previewBuffer carry state between these callbacks, and the
 * capture button acts on whatever report is current. onPause closes the camera and unregisters the
 * listener, which ends the loop.
 */
package app.ixnovan.utsushite.copy.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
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
 * Serves as its own camera error, picture, preview, surface and autofocus callback and as the
 * recognizer's event listener, so all camera and recognition events arrive on this one object.
 */
public class CameraFragment extends GuideFragment
		implements Camera.ErrorCallback, Camera.PictureCallback,
			Camera.PreviewCallback, SurfaceHolder.Callback, AutoFocusListener,
			RecognizeEventListener {
	private final static String TAG = CameraFragment.class.getSimpleName();
	/**
	 * Created in onCreateView and read only to check whether the zoom-panel overlap guide has
	 * already been shown.
	 */
	private AppPreferences appPreferences = null;
	/**
	 * Created in onAttach and released in onDetach; it can be null, which the capture handler
	 * checks before playing.
	 */
	private MediaPlayer shutterSound = null;
	private RelativeLayout previewLayout;
	private SurfaceView surfaceView;
	private TextView resultText;
	private TextRecognizerOverlayView overlayView;
	private OverlapGuideView guideView;
	private View progressBackground;
	private ProgressBar progressBar;
	private GuideMessage guideMessage;

	private CameraController cameraManager;
	private RelativeLayout controlBar;

	private ClipTarget overlayController;

	private Toast toast;

	private ImageButton captureButton;

	/**
	 * Highest zoom step reported by the camera, read again on each resume; zoom percentages from
	 * the menu and from pinching are scaled against it.
	 */
	private int maxZoom;
	/**
	 * Exposure compensation range read in onResume; setContrastPercent maps 0 to 100 percent
	 * linearly onto it.
	 */
	private int minContrast;
	private int maxContrast;

	private ScaleGestureDetector scaleDetector;

	// Shutter flash view and its animation
	private View shutterView;
	private Animation shutterAnimation;

	/**
	 * Report from the last RECOGNIZE_SUCCESS event; it is cleared on resume and on PAUSED, so a
	 * capture tap right after either finds no result until a new one arrives.
	 */
	private RecognizeReport report;

	/**
	 * Reused between frames and reallocated only when a longer frame arrives; the same array is
	 * handed to every RawImage request.
	 */
	private byte[] previewBuffer = null;
	/**
	 * Starts at Integer.MIN_VALUE, which no real layout width or height equals, so the first
	 * layout pass always fits the preview layout.
	 */
	private int lastPreviewWidth = Integer.MIN_VALUE;
	private int lastPreviewHeight = Integer.MIN_VALUE;
	/**
	 * Clipping rectangle shared by the overlay, the guide view and every recognition request;
	 * ClippingRects fills it after layout, and the resize listener overwrites it while the user
	 * drags.
	 */
	private Rectangle clipRect = new Rectangle();

	private SurfaceHolder surfaceHolder;

	/**
	 * Paces recognition: each message posted here re-enables the preview callback on the
	 * controller it carries.
	 */
	private Handler handler = new RecognizeHandler();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Loads the shutter sound from the app's raw resource through an android.resource URI
		// built from the package name and the resource id.
		shutterSound = MediaPlayer.create(activity, Uri.parse(
				"android.resource://" + MyApplication.class.getPackage().getName() + "/" + R.raw.shutter));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		Logger.debug(TAG, "onCreateView is called.");

		// Kept in a final local so the listeners below can send analytics through it.
		final MyApplication application = (MyApplication) getActivity().getApplication();

		final View rootView = inflater.inflate(R.layout.fragment_main, container, false);

		appPreferences = new AppPreferences(getActivity());

		shutterView = rootView.findViewById(R.id.shutter_animation_view);
		shutterAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shutter_animation);
		// Keeps the flash frame on screen after the animation ends, until the end listener hides
		// the view.
		shutterAnimation.setFillAfter(true);
		shutterAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				shutterView.setVisibility(View.GONE);
			}
		});

		// SurfaceViewの作成
		surfaceView = (SurfaceView) rootView.findViewById(R.id.view_surface);
		surfaceView.setClickable(true);
		surfaceView.setSoundEffectsEnabled(false);
		// Tap-to-focus on the preview. Mode 0 ignores it. In other modes a 50 by 50 pixel box
		// around the touch is kept near the overlay's clipping rectangle and converted to the
		// camera's -1000..1000 focus coordinate space.
		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Logger.debug(TAG, "onTouch is called. v=" + v + ", event=" + event);
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if(MyApplication.getLastMode(getActivity()) == 0) {
						return false;
					}
					Logger.debug(TAG, "onTouch:: event.getX()=" + event.getX() + ", event.getY()=" + event.getY());
					Logger.debug(TAG, "onTouch:: SurfaceView.getWidth()=" + surfaceView.getWidth() + ", SurfaceView.getHeight()=" + surfaceView.getHeight());
					// Shifting by 25 pixels centres the box on the touch. A box that starts left
					// of the clipping rectangle is moved to 25 pixels before its left edge, and
					// one past its right edge is moved to 50 pixels before that edge.
					int focusX = (int) (event.getX()) - 25;
					if (focusX < overlayView.clippingRect.left) {
						focusX = overlayView.clippingRect.left - 25;
					}
					else if (focusX > overlayView.clippingRect.right) {
						focusX = overlayView.clippingRect.right - 50;
					}

					int focusY = (int) (event.getY()) - 25;
					if (focusY < overlayView.clippingRect.top) {
						focusY = overlayView.clippingRect.top - 25;
					}
					else if (focusY > overlayView.clippingRect.bottom) {
						focusY = overlayView.clippingRect.bottom - 50;
					}
					Logger.debug(TAG, "onTouch:: Org Area ::: x=" + focusX + ", y=" + focusY + ", width=" + 50 + ", height=" + 50);
					// Scales view pixels to the 2000-unit camera range and subtracts 1000. With a
					// 1080 pixel wide surface and a touch at x 540, focusX 515 becomes 953 - 1000
					// = -47, and the width of 50 becomes 92.
					focusX = (int)((focusX) * (2000f/surfaceView.getWidth())) - 1000;
					focusY = (int)((focusY) * (2000f/surfaceView.getHeight())) - 1000;
					int focusWidth = (int)(50 *(2000f/surfaceView.getWidth()));
					int focusHeight = (int)(50 *(2000f/surfaceView.getHeight()));
					Logger.debug(TAG, "onTouch:: Focus Area ::: x=" + focusX + ", y=" + focusY + ", width=" + focusWidth + ", height=" + focusHeight );
					cameraManager.startAutoFocus(focusX, focusY, focusWidth, focusHeight);
				}
				// Returning false leaves the event unconsumed, so the view's other touch handling
				// still runs.
				return false;
			}
		});

		// カメラプレビュー、撮影ボタンの作成
		captureButton = (ImageButton) rootView.findViewById(R.id.view_capture_button);
		// Installs the capture click handler; the button stays clickable with no result, and in
		// that case the handler only shows a toast.
		setCaptureEnabled(true);

		final ImageButton menuButton = (ImageButton) rootView.findViewById(R.id.btn_menu);
		if (menuButton != null) {
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity a = getActivity();
					if (a instanceof CommonActivity) {
						((CommonActivity) a).toggleDrawer();
					}

				}
			});
		}

		// The light icon follows the suspended flag, the same flag onResume passes to setTorch.
		updateLightIcon(rootView);
		final ImageButton lightButton = (ImageButton) rootView.findViewById(R.id.btn_light);
		lightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextRecognizerActivity) getActivity()).toggleLight();
			}
		});
		// Devices without a flash get no light button.
		if (!getActivity().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			lightButton.setVisibility(View.GONE);
		}

		// PreviewLayoutの設定
		previewLayout = (RelativeLayout) rootView.findViewById(R.id.view_preview_layout);
		// Fits the preview layout to the camera preview's aspect ratio whenever the layout size
		// changes; comparing against the last fitted size skips the refit on layout passes that
		// did not resize it.
		previewLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Mode 1 is treated as landscape when fitting.
						final boolean landscape =
								MyApplication.getLastMode(getActivity()) == 1;
						if (cameraManager != null) {
							Camera.Size s = cameraManager.getPreviewSize();
							if (previewLayout != null) {
								int w = previewLayout.getWidth();
								int h = previewLayout.getHeight();
								if (w != lastPreviewWidth || h != lastPreviewHeight) {
									LayoutFitter.fitToAspect(previewLayout, s, landscape);
									lastPreviewWidth = w;
									lastPreviewHeight = h;
								}
							} else {
								Logger.error(TAG, "PreviewLayout null");
							}
						}
					}
				});

		// Camera menu
		View cameraMenuView = rootView.findViewById(R.id.view_recognition_top_menu);
		cameraMenuView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity a = getActivity();
				((TextRecognizerActivity) a).showModeMenu(AppLinks.InputSource.CAMERA);
			}
		});

		// Alpha for the English result guide image
		((ImageView)
				((RelativeLayout) rootView.findViewById(R.id.result_text_area))
						.findViewById(R.id.view_result_guide_image_en))
				.setAlpha(178); // alpha = 0.7 * 255 = 178.5

		// Pinch to Zoom
		scaleDetector = new ScaleGestureDetector(this.getActivity(), new ScaleGestureDetector.OnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Converts the current zoom percentage to zoom steps, nudges the value by a fixed
				// amount depending on the gesture's scale factor, clamps it to 0..maxZoom and
				// converts back to a percentage. For example, with maxZoom 30 and selection 50:
				// 15.0 + 0.4 = 15.4, and round(15.4 * 100 / 30) = 51.
				float newVal = ((float)((TextRecognizerActivity)getActivity()).getCameraMenuSelection() * (float)maxZoom/100F);
				// A factor between 0.95 and exactly 1.0 counts as shrinking by 0.2 steps, so a
				// gesture that has not moved still lowers the zoom slightly; larger swings change
				// it by 0.3 or 0.4 steps.
				if(detector.getScaleFactor() > 1.1) {
					newVal += 0.4;
				}
				else if(detector.getScaleFactor() > 1) {
					newVal += 0.3;
				}
				else if(detector.getScaleFactor() < 0.95) {
					newVal -= 0.4;
				}
				else {
					newVal -= 0.2;
				}

				// Clamping to 0..maxZoom before converting back keeps the stored menu selection
				// within 0..100.
				if (newVal > maxZoom) {
					newVal = maxZoom;
				}
				else if(newVal < 0) {
					newVal = 0;
				}

				int value = Math.round(newVal * 100 / maxZoom);

				((TextRecognizerActivity)getActivity()).setCameraMenuSelection(value);
				setZoomPercent(value);
				return true;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Returning true lets the detector go on to deliver onScale calls for this
				// gesture.
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// Sent once per pinch gesture rather than once per scale step.
				application.getAnalytics().sendEvent(
						getString(R.string.analytics_category_pinch),
						getString(R.string.analytics_action_bar_control));
			}
		});

		// オーバーレイViewの作成
		overlayView = (TextRecognizerOverlayView) rootView.findViewById(R.id.view_overlay);
		// The user may resize the clipping rectangle, and the overlay is told the current mode so
		// it draws accordingly.
		overlayView.setClippingRectResizable(true);
		overlayView.setScaleDetector(scaleDetector);
		overlayView.setRecogMode(MyApplication.getLastMode(getActivity()));

		// Set listener that handles events as user updates the displayed
		// clipping rectangle.
		overlayView.setClippingRectResizeListener(new ClipTouchHandler.ClipListener() {
			@Override
			public void onClipEvent(ClipTouchHandler.ClipAction action, Rectangle rect, int x, int y) {
				MyApplication application = (MyApplication) getActivity().getApplication();
				if (action == ClipTouchHandler.ClipAction.CLICKED) {
					application.getAnalytics().sendEvent(getString(R.string.analytics_category_ajustment),
							getString(R.string.analytics_action_focus));
					if(cameraManager != null) {
						Logger.debug(TAG, "onTouch:: event.getX()=" + x + ", event.getY()=" + y);
						Logger.debug(TAG, "onTouch:: SurfaceView.getWidth()=" + surfaceView.getWidth() + ", SurfaceView.getHeight()=" + surfaceView.getHeight());
						int focusX = x - 25;
						int focusY = y - 25;
						Logger.debug(TAG, "onTouch:: Org Area ::: x=" + focusX + ", y=" + focusY + ", width=" + 50 + ", height=" + 50);
						focusX = (int)((focusX) * (2000f/surfaceView.getWidth())) - 1000;
						focusY = (int)((focusY) * (2000f/surfaceView.getHeight())) - 1000;
						int focusWidth = (int)(50 *(2000f/surfaceView.getWidth()));
						int focusHeight = (int)(50 *(2000f/surfaceView.getHeight()));
						Logger.debug(TAG, "onTouch:: Focus Area ::: x=" + focusX + ", y=" + focusY + ", width=" + focusWidth + ", height=" + focusHeight );
						Logger.debug(TAG, "Focus Area ::: x=" + focusX + ", y=" + focusY + ", width=" + focusWidth + ", height=" + focusHeight );
						overlayView.setFocusPoint(x, y);
						overlayView.invalidate();
						cameraManager.startAutoFocus(focusX, focusY, focusWidth, focusHeight);
					}

				} else {
					if (action == ClipTouchHandler.ClipAction.UPDATING) {
						application.pauseRecognize();
					} else if (action == ClipTouchHandler.ClipAction.UPDATED) {
						application.getAnalytics().sendEvent(getString(R.string.analytics_category_recg_area),
								getString(R.string.analytics_action_image_control));
						application.resumeRecognize();
					}
					// Copying into clipRect makes every later frame request use the user's new
					// area.
					if (rect != null) {
						clipRect.set(rect);
					}
					overlayView.setClippingRect(rect);
					overlayView.invalidate();
				}
			}
		});
		guideMessage = (GuideMessage)rootView.findViewById(R.id.view_guide_message);
		guideMessage.setVisibility(View.VISIBLE);
		// Opens the guide dialog at the message the guide banner is currently showing.
		guideMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.debug(TAG, "currentMessageId" + guideMessage.getCurrentMessageId());
				Activity a = getActivity();
				if (a instanceof CommonActivity) {
					((CommonActivity) a).startGuideDialog(GuideDialogActivity.GuideType.RECOGNIZER_CAMERA,guideMessage.getCurrentMessageId());
				}
				// タップ回数をGAへ送信
				application.getAnalytics().sendEvent(
						getString(R.string.analytics_category_button),
						getString(R.string.analytics_action_button_users_guide));
			}
		});
		resultText = (TextView) rootView.findViewById(R.id.view_result_text);
		progressBackground = rootView.findViewById(R.id.progress_background);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

		// Registers for surface events: surfaceChanged starts the preview and surfaceDestroyed
		// closes the camera.
		surfaceHolder = surfaceView.getHolder();
		if (surfaceHolder != null) {
			Logger.debug(TextRecognizerActivity.TAG, "###   surfaceHolder!=null");
			// SurfaceViewにコールバックの登録 (callback registered SurfaceView)
			surfaceHolder.addCallback(this);
			// SurfaceViewのバッファタイプをPUSHに設定する。 (setting pushed buffer type of SurfaceView.)
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		// The display orientation is computed once, here, from the screen rotation at creation
		// time, and passed to the controller.
		int orientation = getCameraOrientation();
		// Three 1280 by 720 width and height pairs are passed, and this object fills all three
		// callback slots; it is also added as an autofocus listener.
		cameraManager = new CameraController(
				1280, 720,
				1280, 720,
				1280, 720,
				this, this, this,
				false, orientation);
		cameraManager.addAutoFocusListener(this);

		// カメラコントロールの作成
		controlBar = (RelativeLayout) rootView.findViewById(R.id.view_ui_capture_bar);
		// The zoom and language controls are looked up inside the capture bar found just above.
		setZoomControlsEnabled(true);

		// 言語選択ボタンの作成
		updateLanguageIcon(rootView);
		setLanguageControlsEnabled(true);

        updateGuideVisibility(rootView);
        Logger.debug(TAG, "onCreateView is end.");
		return rootView;
	}

	/**
	 * Installs or removes the capture click handler. When the report has words, the handler plays
	 * the shutter sound and flash and then acts by layout mode. SINGLE_LINE and OTHER_APPLICATION
	 * save an image and a history entry and open TextReaderActivity. MUSHROOM saves history and
	 * returns the text to the calling activity.
	 */
	private void setCaptureEnabled(boolean enabled) {
		final MyApplication application = (MyApplication) getActivity().getApplication();
		if (enabled) { // capture button clicked
			captureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RecognizeReport report = null;
					// In merge mode the report comes from the application rather than
					// from the last RECOGNIZE_SUCCESS event.
					if (MyApplication.isMergeMode) {
						report = application.getRecognizeReport();
					} else {
						report = CameraFragment.this.report;
					}
					int functionId = MyApplication.getLastMode(getActivity());
					// A missing report, or one with zero words, produces only a toast, centred in
					// mode 0 and at the top otherwise.
					if (report == null || report.getWordCount() == 0) {
						// Cancelling the previous toast keeps repeated taps from queueing several
						// toasts.
						if (toast != null) {
							toast.cancel();
						}
						toast = Toast.makeText(getActivity(), R.string.msg_not_recognized,
								Toast.LENGTH_SHORT);
						if (MyApplication.getLastMode(getActivity()) == 0) {
							toast.setGravity(Gravity.CENTER, 0, 0);
						} else {
							toast.setGravity(Gravity.TOP, 0, 0);
						}
						toast.show();
					} else {
						AudioManager am =
								(AudioManager) getActivity().getSystemService(
										Context.AUDIO_SERVICE);
						// The shutter sound is skipped when the notification stream is muted.
						int volume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
						if (volume != 0 && shutterSound != null) {
							shutterSound.start();
						}

						// shutter flash animation begins
						shutterView.startAnimation(shutterAnimation);
						// The view is made visible after the animation starts; the animation's end
						// listener hides it again.
						shutterView.setVisibility(View.VISIBLE);

						AppLinks.LayoutMode layoutMode =
								((RecognitionActivity) getActivity()).getCurrentMode();
						if (layoutMode == AppLinks.LayoutMode.SINGLE_LINE
								|| layoutMode == AppLinks.LayoutMode.OTHER_APPLICATION) {
							report.dumpWords();
							// Mode 1 saves the report's image with history type 1 and flag false;
							// the other mode saves the report's preview with type 0 and flag true.
							if(functionId == 1) {
								application.getAnalytics().sendEvent(
										getString(R.string.analytics_category_button),
										getString(R.string.analytics_action_button_picture),
										getString(R.string.analytics_label_horizontal));
								// In mode 1 nothing is saved or opened unless the report carries
								// an image, although the sound, flash and analytics have already
								// happened.
								if (report != null && report.getImage() != null) {
									final String text = report.getTextLines();
									Intent intent = new Intent(getActivity(),
											TextReaderActivity.class);
									String textFilePath = ImageUtil.saveYuvToCache(
											getActivity(), report.getImage(),
											report.getImageWidth(), report.getImageHeight(), false);
									report.setText(textFilePath);
									report.setFlagged(false);
									HistoryManager manager = new HistoryManager(
											CameraFragment.this.getActivity());

									// The id of the new history entry goes to the reader together
									// with the report and text, and request code 99 is used for
									// the result.
									intent.putExtra("history_id",
											manager.saveHistory(textFilePath, 1, text, true).getId());
									intent.putExtra("report", report);
									intent.putExtra("text", text);
									intent.putExtra("PARAM_KEY_FROM_FUNCTION", functionId);
									intent.putExtra("PARAM_KEY_FROM_REQUEST_CODE", 90);

									getActivity().startActivityForResult(intent, 99);

									// The recognized text is copied to the clipboard only when it
									// is not empty.
									if (!TextUtils.isEmpty(text)) {
										ClipboardHelper.copyToClipboard(getActivity(), text,
												R.string.msg_copy_no_select);
									}
								}
							} else {
								application.getAnalytics().sendEvent(
										getString(R.string.analytics_category_button),
										getString(R.string.analytics_action_button_picture),
										getString(R.string.analytics_label_vertical));
								final String text = report.getTextLines();
								Intent intent = new Intent(getActivity(),
										TextReaderActivity.class);
								String textFilePath = ImageUtil.saveYuvToCache(
										getActivity(), report.getPreview(),
										report.getImageWidth(), report.getImageHeight(), true);
								report.setText(textFilePath);
								report.setFlagged(true);
								HistoryManager manager = new HistoryManager(
										CameraFragment.this.getActivity());

								intent.putExtra("history_id",
										manager.saveHistory(textFilePath, 0, text, true).getId());
								intent.putExtra("report", report);
								intent.putExtra("text", text);
								intent.putExtra("PARAM_KEY_FROM_FUNCTION", functionId);
								intent.putExtra("PARAM_KEY_FROM_REQUEST_CODE", 90);
								getActivity().startActivityForResult(intent, 99);

								if (!TextUtils.isEmpty(text)) {
									ClipboardHelper.copyToClipboard(getActivity(), text,
											R.string.msg_copy_no_select);
								}
							}


						} else if (((RecognitionActivity) getActivity()).getCurrentMode() == AppLinks.LayoutMode.MUSHROOM) {

							// Here the text comes from the on-screen result view, so in debug mode
							// it includes the score prefixes built in onEvent.
							final String text =
									String.valueOf(CameraFragment.this.resultText.getText());
							HistoryManager manager = new HistoryManager(
									CameraFragment.this.getActivity());
							if(functionId == 1) {
								String textFilePath = ImageUtil.saveYuvToCache(
										getActivity(), report.getPreview(),
										report.getImageWidth(), report.getImageHeight(), false);
								report.setFlagged(false);
								manager.saveHistory(textFilePath, 1, text, true);
							} else {
								String textFilePath = ImageUtil.saveYuvToCache(
										getActivity(), report.getPreview(),
										report.getImageWidth(), report.getImageHeight(), true);
								report.setFlagged(true);
								manager.saveHistory(textFilePath, 0, text, true);
							}
							// The mode is reset to 0 before the calling activity receives the text
							// under replace_key and this activity finishes.
							MyApplication.setLastMode(getActivity(), 0);
							Intent intentAPI = new Intent();
							intentAPI.putExtra("replace_key", text);
							Activity a = getActivity();
							a.setResult(Activity.RESULT_OK, intentAPI);

							a.finish();
							if (!TextUtils.isEmpty(text)) {
								ClipboardHelper.copyToClipboard(getActivity(), text,
										R.string.msg_copy_no_select);
							}
						}
					}
				}
			});
		} else {
			// Removing the listener makes the button inert.
			captureButton.setOnClickListener(null);
		}
	}


	/**
	 * Wires the zoom and contrast button and its label to open the camera menu. While the
	 * zoom-panel overlap guide has not yet been shown, either one also starts that guide, passing
	 * the view size and whether contrast and light are available. Only the image button sends an
	 * analytics event.
	 */
	private void setZoomControlsEnabled(boolean enabled) {
		final MyApplication application = (MyApplication) getActivity().getApplication();
		ImageButton imageButton = (ImageButton) controlBar
				.findViewById(R.id.view_zoom_contrast_img);
		if (imageButton != null) {
			if (enabled) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 非表示→表示のタイミング
						((TextRecognizerActivity) getActivity()).showCameraMenu();
						// 以後表示する場合はオーバーラップチュートリアル対象
						if (!appPreferences.isShownOverlapGuideCameraZoomPanel()) {
							// オーバーラップガイドスタート
							((CommonActivity) getActivity()).startOverlapGuide(OverlapGuideView.GuideMode.CAMERA_PANEL_ZOOM,
																				getView().getWidth(),
																				getView().getHeight(),
																				cameraManager.isExposureCompensationSupported(),
																				getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
						}

						application.getAnalytics().sendEvent(
								getString(R.string.analytics_category_button),
								getString(R.string.analytics_action_button_ajustment));
					}
				});
			} else {
				imageButton.setOnClickListener(null);
			}
		}

		TextView textView = (TextView) controlBar.findViewById(R.id.view_zoom_contrast_text);
		if (textView != null) {
			if (enabled) {
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((TextRecognizerActivity) getActivity()).showCameraMenu();
						if (!appPreferences.isShownOverlapGuideCameraZoomPanel()) {
							// オーバーラップガイドスタート
							((CommonActivity) getActivity()).startOverlapGuide(OverlapGuideView.GuideMode.CAMERA_PANEL_ZOOM,
																				getView().getWidth(),
																				getView().getHeight(),
																				cameraManager.isExposureCompensationSupported(),
																				getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
						}
					}
				});
			} else {
				textView.setOnClickListener(null);
			}
		}
	}

	/**
	 * Shows the icon for the selected OCR language; any other value is logged and the icon is left
	 * unchanged.
	 */
	private void updateLanguageIcon(View root) {
		ImageButton languageButton = (ImageButton)
				root.findViewById(R.id.view_language_img);
		OcrEngine.Language language = MyApplication.getLanguage(getActivity());
		switch (language) {
			case JAPANESE: languageButton.setImageResource(R.drawable.sel_ic_lang_ja); break;
			case ENGLISH: languageButton.setImageResource(R.drawable.sel_ic_lang_en); break;
			case KOREAN_HANGUL: languageButton.setImageResource(R.drawable.sel_ic_lang_ko_hangul); break;
			case CHINESE_SIMPLIFIED: languageButton.setImageResource(R.drawable.sel_ic_lang_zh_simplified); break;
			case CHINESE_TRADITIONAL: languageButton.setImageResource(R.drawable.sel_ic_lang_zh_traditional); break;
			default: Logger.error(TAG, "unknown language!! " + language);
		}
	}

	/**
	 * The language image and its label both open the language dialog and send the same analytics
	 * event; passing false clears both listeners.
	 */
	private void setLanguageControlsEnabled(boolean enabled) {
		final MyApplication application = (MyApplication) getActivity().getApplication();
		ImageButton imageButton = (ImageButton) controlBar
				.findViewById(R.id.view_language_img);
		if (imageButton != null) {
			if (enabled) {
				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 表示タイミングは言語選択ボタン押下時のみ
						application.getAnalytics().sendEvent(getString(R.string.analytics_category_button),
								getString(R.string.analytics_action_button_lang));
						((TextRecognizerActivity) getActivity()).showLanguageDialog();
					}
				});
			} else {
				imageButton.setOnClickListener(null);
			}
		}

		TextView textView = (TextView) controlBar.findViewById(R.id.view_language_text);
		if (textView != null) {
			if (enabled) {
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 表示タイミングは言語選択ボタン押下時のみ
						application.getAnalytics().sendEvent(getString(R.string.analytics_category_button),
								getString(R.string.analytics_action_button_lang));
						((TextRecognizerActivity) getActivity()).showLanguageDialog();
					}
				});
			} else {
				textView.setOnClickListener(null);
			}
		}
	}

	/**
	 * Static, so queued messages hold no reference to the fragment; the controller to use travels
	 * in msg.obj. Only arg1 0 is handled, and it does nothing once the controller has been closed.
	 */
	static class RecognizeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
				case 0: {
					CameraController manager = (CameraController) msg.obj;
					if (manager != null && !manager.isClosed()) {
						manager.enablePreviewCallback();
					}
				}
			}
		}
	}

	/**
	 * Posts the message that re-enables the preview callback; a delay of zero or less posts it at
	 * once. onEvent uses the delay to space frame requests about 100 ms apart.
	 */
	private void scheduleRecognition(final CameraController manager,
			long delayMilliSeconds) {
		Message msg = Message.obtain();
		msg.arg1 = 0;
		msg.obj = manager;
		if (delayMilliSeconds > 0) {
			handler.sendMessageDelayed(msg, delayMilliSeconds);
		} else {
			handler.sendMessage(msg);
		}
	}

	/**
	 * Recomputes the clipping rectangle for the current mode and view size, then shows the overlap
	 * guide on the page saved by onPause, treating page 0 as page 1. The view must already be laid
	 * out, because its width and height feed both the rectangle and the guide.
	 */
	protected void setupGuideView() {
		ClippingRects.calcClippingRect(getActivity(),
										MyApplication.getLastMode(getActivity()),
										getView().getWidth(),
										getView().getHeight(),
										cameraManager.getDisplayWidth(),
										cameraManager.getDisplayHeight(),
										clipRect);
		overlayView.setClippingRect(clipRect);
		overlayView.invalidate();

		int page = ((MyApplication) getActivity().getApplication()).getGuidePage();
		if (page == 0) {
			page = 1;
		}
		guideView = (OverlapGuideView) getActivity().findViewById(R.id.view_overlap_guide);
		guideView.setupWithPage(OverlapGuideView.GuideMode.CAMERA_FIRST, page, getView().getWidth(), getView().getHeight(), clipRect, cameraManager.getDisplayWidth(), cameraManager.getDisplayHeight());
		OverlapGuideView.Listener listener = new OverlapGuideView.Listener() {
			@Override
			public void onAnalyticsEvent(String category, String action) {
				((MyApplication) getActivity().getApplication()).getAnalytics().sendEvent(category, action);
			}
		};
		guideView.setListener(listener);
		guideView.setIsAvailableContrast(cameraManager.isExposureCompensationSupported());
		guideView.setIsAvailableLight(getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH));
		guideView.setVisibility(View.VISIBLE);
		guideView.refresh();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Reopens the camera when it is closed, attaches the preview, and waits for layout before
	 * computing the clipping rectangle. It then reads the zoom and contrast ranges, clears the
	 * previous result and re-registers with the recognizer. An idle recognizer is initialized, and
	 * its INIT_SUCCESS event starts the frame loop; otherwise the progress indicator is hidden
	 * directly.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Logger.debug(TAG, "onResume is called.");

		// Open the camera if it's not opened.
		if (cameraManager != null && cameraManager.isClosed()) {
			// If opening fails, the method returns before any listener or range is set up. Below
			// Android M an alert is shown, and dismissing it finishes the activity; on M and later
			// nothing is shown.
			try {
				cameraManager.open();
			} catch (final Exception e) {
				Logger.error(TAG, " Camera open failed!!");
				Logger.error(TAG, e.getMessage(), e);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					getActivity().findViewById(R.id.fragment_layout)
							.setVisibility(View.INVISIBLE);
					AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.setTitle(android.R.string.dialog_alert_title)
							.setMessage(R.string.dialog_msg_cannot_open_camera)
							.setPositiveButton(android.R.string.ok, null)
							.create();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							getActivity().finish();
						}
					});
					dialog.show();
				}
				return;
			}
			final View mainView = getView();
			mainView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						boolean clipCalculated = false;
						@Override
						public void onGlobalLayout() {
							// Calculate the clipping rectangle once, after the view has been laid out;
							// this listener is then done, and the next resume adds a new one.
							mainView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							// The calculation runs only while clipRect.left is -1, so a rectangle
							// that is already filled in is kept across a pause and resume.
							if (clipRect.left == -1 && !clipCalculated) {
								clipCalculated = true;
								ClippingRects.calcClippingRect(getActivity(),
										MyApplication.getLastMode(getActivity()),
										getView().getWidth(),
										getView().getHeight(),
										cameraManager.getDisplayWidth(),
										cameraManager.getDisplayHeight(),
										clipRect);
								// The overlay also receives the screen size and the preview size,
								// which go with the rectangle.
								overlayView.setScreen(getView().getWidth(),
										getView().getHeight());
								overlayView.setClippingRect(clipRect);
								overlayView.setPreviewSize(cameraManager.getDisplayWidth(),
										cameraManager.getDisplayHeight());
							}
						}
					});
				cameraManager.setPreviewDisplay(surfaceHolder);
				cameraManager.startPreview();
		}


		// These ranges are read on every resume, whether or not the camera had to be reopened.
		maxZoom = cameraManager.getMaxZoom();

		minContrast = cameraManager.getMinExposureCompensation();
		maxContrast = cameraManager.getMaxExposureCompensation();

		// With the report cleared, the capture button shows the not-recognized toast until a fresh
		// result arrives.
		report = null;
		resultText.setText("");
		overlayView.initPaints();
		overlayView.setRecogMode(MyApplication.getLastMode(getActivity()));
		final MyApplication application = (MyApplication) getActivity().getApplication();
		// Registered here and removed in onPause, so recognizer events reach this object only
		// while it is resumed.
		application.addResultListener(CameraFragment.this);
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
			// The torch follows the suspended flag, which onPause clears when the activity is
			// finishing.
			cameraManager.setTorch(MyApplication.isSuspended());
		} else {
			Logger.warn(TAG, "Not support flash.");
		}
		Logger.debug(TAG, "onResume is end.");
	}

	/**
	 * Closes the camera, stops receiving recognizer events and stores the guide's current page so
	 * setupGuideView can reopen it there; the suspended flag is cleared only when the activity
	 * itself is finishing.
	 */
	@Override
	public void onPause() {
		Logger.debug(TAG, "onPause is called.");
		if (cameraManager != null && !cameraManager.isClosed()) {
			cameraManager.close();
		}
		MyApplication application = (MyApplication) getActivity().getApplication();
		application.removeResultListener(CameraFragment.this);
		if (guideView != null) {
			application.setGuidePage(guideView.getPage());
			guideView = null;
		}
		if (getActivity().isFinishing()) {
			MyApplication.setSuspended(false);
		}
		super.onPause();
		Logger.debug(TAG, "onPause is end.");
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// The MediaPlayer is released and nulled, so a later capture tap finds no player and skips
		// the sound.
		if (shutterSound != null) {
			shutterSound.release();
		}
		shutterSound = null;

		overlayController = null;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		Logger.debug(TextRecognizerActivity.TAG, "### surfaceChanged()");
		if (holder.getSurface() == null) {
			Logger.debug(TextRecognizerActivity.TAG, "holder.getSurface() == null");
		} else {
			if (cameraManager != null && !cameraManager.isClosed()) {
				if (cameraManager.isPreviewing() && holder.isCreating()) {
					Logger.debug(TextRecognizerActivity.TAG, "###   nowPreviewing:" + cameraManager.isPreviewing());
					Logger.debug(TextRecognizerActivity.TAG, "###   isCreating:" + holder.isCreating());
					cameraManager.setPreviewDisplay(holder);
					if (overlayView != null) {
						overlayView.setFocusPoint(clipRect.centerX(), clipRect.centerY());
						overlayView.invalidate();
					}
					cameraManager.startAutoFocus(clipRect.centerX(), clipRect.centerY(), 0, 0);
				} else {
					cameraManager.findPreviewSize(width, height);
					cameraManager.findPictureSize(width, height);

					cameraManager.startPreview();
				}
			}
			else {
				Logger.debug(TextRecognizerActivity.TAG, "mCamera closed.");
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.debug(TextRecognizerActivity.TAG, "### surfaceDestroyed()");
		cameraManager.close();
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		Logger.info(TextRecognizerActivity.TAG, "onPictureTaken()");
		if (data == null || camera == null) {
			Logger.warn(TAG, "putFrameBufferSync: parameter null." + data + ", " + camera);
		} else {
			long w = cameraManager.getDisplayWidth();
			long h = cameraManager.getDisplayHeight();
			if (w * h + w * h / 2 != data.length) {
				Logger.warn(TAG, "Invalid image size. yuv=" + data.length + ", w=" + w + ", h=" + h);
			}
		}

	}

	@Override
	public void onError(int error, Camera camera) {
		// Camera errors are only logged.
		Logger.info(TextRecognizerActivity.TAG, "onError()");
	}


	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Logger.debug(TextRecognizerActivity.TAG, "onPreviewFrame()");
		if (cameraManager.isAutoFocusing()) {
			cameraManager.enablePreviewCallback();
		} else {
			final MyApplication application = (MyApplication) getActivity().getApplication();

			int orientation = cameraManager.getDisplayOrientation();
			if (previewBuffer == null || previewBuffer.length < data.length) {
				previewBuffer = new byte[data.length];
			}
			if (orientation == 0 || orientation == 180) {
				System.arraycopy(data, 0, previewBuffer, 0, data.length);
			} else {
				// Rotate the luminance plane by 90 degrees
				final int previewWidth = cameraManager.getDisplayHeight();
				final int previewHeight = cameraManager.getDisplayWidth();
				int pos = 0;
				// Each output row is a source column read from bottom to top, which is a clockwise
				// turn. For a source 2 bytes wide with 3 rows, the output begins data[4], data[2],
				// data[0], data[5]. Only the first width*height bytes are written here.
				for (int x = 0; x < previewWidth; x++) {
					for (int y = previewHeight - 1; y >= 0; y--, pos++) {
						previewBuffer[pos] = data[previewWidth * y + x];
					}
				}
			}

			float ratioWidth = (float) cameraManager.getDisplayWidth() / getView().getWidth();
			float ratioHeight = (float) cameraManager.getDisplayHeight() / getView().getHeight();
			// The clip size is divided by the display-to-view ratios and compared with a quarter
			// of the view area. With a 720 by 1280 display on a 1080 by 1920 view, both ratios are
			// 2/3, so a 600 by 300 clip becomes 900 by 450 = 405000. That is below 518400, so
			// target 0 is chosen.
			float clipArea = clipRect.getWidth() / ratioWidth * (clipRect.getHeight() / ratioHeight);
			float areaTotal = getView().getWidth() * getView().getHeight() * 0.25F;

			// ノイズフィルタ回数改善 現状は25%以上の幅高さ値
			Logger.debug(TAG, "ノイズフィルタ回数改善:rect["+clipArea+"] threshold["+areaTotal+"]");
			if(areaTotal > clipArea) {
				MyApplication.setCurrentTarget(0);
				Logger.debug(TAG, "ノイズフィルタ回数改善[0]");
			}
			else {
				MyApplication.setCurrentTarget(1);
				Logger.debug(TAG, "ノイズフィルタ回数改善[1]");
			}

			// The request carries the rotated buffer, the display size, the shared clipRect and
			// the untouched original frame.
			application.requestRecognize(new RawImage(previewBuffer, cameraManager.getDisplayWidth(), cameraManager.getDisplayHeight(), clipRect, RawImage.Format.YUV, data));
		}
	}


	@Override
	public void onAutoFocus(CameraController manager, boolean success) {
		overlayView.setFocusIconDraw(false);
		overlayView.invalidate();
	}

	public CameraController getCameraManager() {
		return cameraManager;
	}

	/**
	 * Combines camera 0's sensor orientation with the screen rotation. For a back camera with
	 * sensor 90, rotation 0 gives 90 and rotation 90 gives 0. For a front camera with sensor 270
	 * at rotation 0, the sum is 270, which is then mirrored to 90. Any exception yields 0.
	 */
	protected int getCameraOrientation() {
		int result;
		try {
			android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
			android.hardware.Camera.getCameraInfo(0, info);
			int rotation = getActivity().getWindowManager().getDefaultDisplay()
					.getRotation();
			int degrees = 0;
			switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				degrees = 0;
				break;
			}
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				result = (info.orientation + degrees) % 360;
				result = (360 - result) % 360;  // compensate the mirror
			} else {  // back-facing
				result = (info.orientation - degrees + 360) % 360;
			}
		} catch (Exception e) {
			result = 0;
			Logger.error(TAG, e.getMessage(), e);
		}
		return result;
	}

	@Override
	public void onEvent(RecognizeEvent event) {
		Logger.info(TAG, "nRecognitionStateChanged:" + event.getStatus().toString());

		if (event.getStatus() == RecognizeEvent.Status.INIT_SUCCESS) {
			progressBar.setVisibility(View.GONE);
			progressBackground.setVisibility(View.GONE);
			scheduleRecognition(cameraManager, 0);
		} else if (event.getStatus() == RecognizeEvent.Status.INIT_FAILED) {
			Toast toast = Toast.makeText(getActivity(), R.string.msg_init_error,
					Toast.LENGTH_LONG);
			toast.show();
		} else if (event.getStatus() == RecognizeEvent.Status.RECOGNIZE_SUCCESS) {
			final RecognizeReport report = event.getReport();
			CameraFragment.this.report = report;
			Logger.info(TAG, "Type.RECOGNIZE_SUCCESS");

			long delay;
			if (report != null) {
				report.dumpWords();
				// Words are joined with newlines, and in debug mode each word is prefixed by its
				// score.
				StringBuilder strBuilder = new StringBuilder();
				for (int i = 0; i < report.getWordCount(); i++) {
					RecognizeWord word = report.getWord(i);
					if (strBuilder.length() != 0) {
						strBuilder.append("\n");
					}
					// フラグが有効な時のみ、スコアもアプリ画面に表示する
					if(MyApplication.isDebugMode) {
						strBuilder.append("【スコア:" + word.getScore() + "】");
					}

					strBuilder.append(word.getText());
				}
				resultText.setText(strBuilder.toString());

				// テキストが検出されていなければキャプチャーボタンを無効表示にする
				if (!strBuilder.toString().isEmpty()) {
					captureButton.setImageResource(R.drawable.ic_take_active);
				} else {
					captureButton.setImageResource(R.drawable.ic_take_disble);
				}
				RecognizeStatistics stats = report.getStatistics();
				if (stats != null) {
					// Waits out the rest of a 100 ms period: an elapsed time of 30 gives a 70 ms
					// delay, and 150 gives 0.
					delay = Math.max(0, 100 - stats.getElapsed());
				} else {
					delay = 0;
				}
			} else {
				resultText.setText("");

				// キャプチャーボタンを無効表示にする
				captureButton.setImageResource(R.drawable.ic_take_disble);
				// Without a report, the next frame waits the full 100 ms.
				delay = 100;
			}

			// The overlay receives the report, which may be null, for drawing.
			overlayView.setRecognizeReport(report);
			scheduleRecognition(cameraManager, delay);
		} else if (event.getStatus() == RecognizeEvent.Status.RECOGNIZE_ERROR) {
			captureButton.setImageResource(R.drawable.ic_take_disble);
			scheduleRecognition(cameraManager, 100);
		} else if (event.getStatus() == RecognizeEvent.Status.PAUSED) {
			report = null; // clear result data
			resultText.setText("");

			// キャプチャーボタンを無効表示にする
			captureButton.setImageResource(R.drawable.ic_take_disble);

			overlayView.initPaints();
		} else if (event.getStatus() == RecognizeEvent.Status.RESUMED) {
			// キャプチャーボタンを無効表示にする
			captureButton.setImageResource(R.drawable.ic_take_disble);

			scheduleRecognition(cameraManager, 0);
		}
	}

    /**
     * Public so the icon can be refreshed from outside after the suspended flag changes; getView()
     * must not be null at that point.
     */
    public void refreshLightIcon() {
        updateLightIcon(getView());
    }

	private void updateLightIcon(View root) {
		ImageButton lightButton = (ImageButton) root.findViewById(R.id.btn_light);
		if (MyApplication.isSuspended()) {
			lightButton.setImageResource(R.drawable.sel_ic_light_on);
		} else {
			lightButton.setImageResource(R.drawable.sel_ic_light_off);
		}
	}

    /**
     * Public so the icon can be refreshed after the language setting changes; the view must exist.
     */
    public void refreshLanguageIcon() {
        updateLanguageIcon(getView());
    }

	/**
	 * Maps 0..100 percent linearly onto the exposure range. With min -12 and max 12, 50 percent
	 * gives round(24 * 0.5) = 12, and 12 + -12 = 0.
	 */
	public void setContrastPercent(int percent) {
		int newVal = Math.round((float) (maxContrast - minContrast) * percent / 100F);
		Logger.debug(TAG, "Change contrast. contrast=" + newVal + " min=" + minContrast + " max=" + maxContrast);
		cameraManager.setContrast(newVal + minContrast);
	}

	/**
	 * Converts a percentage to a zoom step: with maxZoom 30, 51 percent gives round(15.3) = 15.
	 */
	public void setZoomPercent(int percent) {
		int newVal = Math.round((float) maxZoom * percent / 100F);
		Logger.debug(TAG, "Change zoom. zoom=" + newVal + " max=" + maxZoom );
		cameraManager.setZoom(newVal);
	}
}
