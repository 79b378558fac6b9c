/*
 * Wraps android.hardware.Camera for one device. open() picks a device, then chooses preview and
 * picture sizes, frame rate, scene, focus and white balance from the supported lists, and keeps
 * the result as a cached Camera.Parameters. Later setters such as setZoom, setContrast and
 * setTorch change that cached object and send it whole, so each call also sends again any earlier
 * cached change. startAutoFocus runs a one-shot focus, optionally on a touch area, and its
 * callback returns to continuous focus and then notifies the registered AutoFocusListeners. open()
 * must come first, since most methods use the device or the cache it fills; close() stops the
 * preview and releases the device.
 */
package app.ixnovan.utsushite.copy.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import app.ixnovan.utsushite.copy.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraController {

	private static final String TAG = CameraController.class.getSimpleName();

	/**
	 * Static, so every instance shares this one monitor; it guards autoFocusing, lastAutoFocusTime
	 * and the focus-mode work in the focus callback.
	 */
	private static final Object LOCK = new Object();

	private final Camera.ErrorCallback errorCallback;

	private final Camera.PreviewCallback previewCallback;

	private final Camera.PictureCallback pictureCallback;

	/**
	 * requestWidth and requestHeight only supply the ratio used to break ties between sizes whose
	 * heights are equally close to the target.
	 */
	private final int requestWidth;

	private final int requestHeight;

	private final int previewTargetWidth;

	/**
	 * Preview sizes are ranked by distance from this height; with 720, a 1280x720 size beats
	 * 1920x1080.
	 */
	private final int previewTargetHeight;

	private final int pictureTargetWidth;

	/**
	 * Picture sizes are ranked by distance from this height, in the same way as
	 * previewTargetHeight.
	 */
	private final int pictureTargetHeight;

	/**
	 * Set by startPreview and cleared by stopPreview, so a second call to either one does nothing.
	 */
	private boolean previewing;

	/**
	 * Picks the preference list in selectFocusMode: macro then fixed when true, and
	 * continuous-picture, auto and normal otherwise.
	 */
	private boolean macroMode;

	private boolean previewCallbackDisabled;

	private Camera camera;

	/**
	 * Filled by open() from the cache, which after a rejected send holds the device's own values,
	 * so these match what the device uses.
	 */
	private int previewWidth;
	private int previewHeight;
	private int pictureWidth;
	private int pictureHeight;
	/**
	 * Largest box with the preview's aspect ratio that fits inside the picture size, as computed
	 * by computeScaledSize.
	 */
	private int scaledPreviewWidth;
	private int scaledPreviewHeight;

	private boolean zoomSupported;
	private int maxZoom;

	/**
	 * Null until open(). setZoom, setContrast and setTorch read it back from the device when a
	 * send is rejected, which drops the bad value together with any other change not yet sent.
	 */
	private Camera.Parameters parameters;

	/**
	 * Starts true; open() clears it when the device reports a zero range or when the exposure step
	 * throws.
	 */
	private boolean exposureCompensationSupported = true;

	/**
	 * The buffers hold two bytes per preview pixel and are reused while large enough; close()
	 * drops the arrays.
	 */
	private int bufferIndex = 0;
	private int bufferCapacity = 0;
	private byte[][] callbackBuffers = null;

	private List<Camera.Size> supportedPreviewSizes = null;

	private Camera.Size selectedPreviewSize = null;

	private List<Camera.Size> supportedPictureSizes = null;

	private boolean mirror = false;
	private int displayOrientation = 0;

	/**
	 * Guarded by LOCK. Set by startAutoFocus; cleared by the focus callback, by close(), or when a
	 * new request comes more than 5000 ms after the last one.
	 */
	private boolean autoFocusing = false;
	private long lastAutoFocusTime = 0;

	private List<AutoFocusListener> autoFocusListeners;

	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

		// Runs when a one-shot focus started by startAutoFocus ends. Listeners are notified only
		// after the lock is released and autoFocusing is cleared, so isAutoFocusing() reads false
		// inside a listener.
		public void onAutoFocus(boolean success, Camera camera) {

			Logger.debug(TAG, "### mAutoFocusCallback");

			synchronized (LOCK) {
				Logger.debug(TAG, "### syncronized processing " +
						"@mAutoFocusCallback");
				// Return to continuous focus once the one-shot focus has finished
				Camera.Parameters params = CameraController.this.camera
							.getParameters();
				// The callback works on a fresh copy of the device parameters rather than the
				// cache, so only the focus mode changes here.
				if ((params.getSupportedFocusModes() != null) &&
						(params.getSupportedFocusModes().contains(
								Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					CameraController.this.camera.setParameters(params);
				}
				// cancelAutoFocus runs even when continuous focus is not supported, and it ends
				// the one-shot cycle before any pending mode is applied.
				CameraController.this.camera.cancelAutoFocus();
				if (CameraController.this.focusModePending) {
					// updateFocusMode sends the cached parameters, so the mode chosen by
					// selectFocusMode for macroMode replaces the one just set.
					updateFocusMode();
					focusModePending = false;
				}
				autoFocusing = false;
			}

			Logger.debug(TAG, "onAutoFocused");
			for (AutoFocusListener listener : autoFocusListeners) {
				listener.onAutoFocus(CameraController.this, success);
			}
		}
	};

	private Camera.ShutterCallback shutterCallback =
		new Camera.ShutterCallback() {
			public void onShutter() {
			}
		};

	/**
	 * When true, the next finished one-shot focus applies selectFocusMode to the cached parameters
	 * again and then clears this flag.
	 */
	private boolean focusModePending;

	/**
	 * Only stores settings; no device is touched until open().
	 */
	public CameraController(int requestWidth, int requestHeight,
			int previewTargetWidth, int previewTargetHeight,
			int pictureTargetWidth, int pictureTargetHeight,
			Camera.ErrorCallback errorCallback,
			Camera.PreviewCallback previewCallback,
			Camera.PictureCallback pictureCallback,
			boolean mirror, int displayOrientation) {

		this.errorCallback = errorCallback;
		this.previewCallback = previewCallback;
		this.pictureCallback = pictureCallback;
		this.requestWidth = requestWidth;
		this.requestHeight = requestHeight;
		this.previewTargetWidth = previewTargetWidth;
		this.previewTargetHeight = previewTargetHeight;
		this.pictureTargetWidth = pictureTargetWidth;
		this.pictureTargetHeight = pictureTargetHeight;
		previewing = false;
		macroMode = false;

		// Frame delivery stays off until enablePreviewCallback.
		previewCallbackDisabled = true;

		autoFocusListeners = new ArrayList<>();
		this.mirror = mirror;
		this.displayOrientation = displayOrientation;
	}

	/**
	 * Logs width and height for a Camera.Size and toString() for anything else.
	 */
	private static void logSelected(String name, Object selected) {
		if (selected instanceof Camera.Size) {
			Camera.Size size = (Camera.Size) selected;
			Logger.debug(TAG, name + "-selected:" +
					"(" + size.width + "," + size.height + ")");
		} else {
			Logger.debug(TAG, name + "-selected:" + selected);
		}
	}

	/**
	 * Logs every entry on one line; a null list, meaning the device does not report the feature,
	 * logs nothing.
	 */
	private static void logSupported(String name, List list) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(name + "-supported:");
		if (list != null) {
			for (Object obj : list) {
				if (obj instanceof Camera.Size) {
					Camera.Size size = (Camera.Size) obj;
					buffer.append(" (" + size.width + "," + size.height + ")");
				} else {
					buffer.append(" " + obj);
				}
			}
			Logger.debug(TAG, buffer.toString());
		}
	}

	// Picks the supported frame rate closest to 10 fps
	private boolean selectPreviewFrameRate(Camera.Parameters parameters) {
		List<Integer> fpsList = parameters.getSupportedPreviewFrameRates();
		logSupported("previewfps", fpsList);
		if (fpsList == null) return false;
		Integer selected = null;
		for (Integer fps : fpsList) {
			// The strict comparison keeps the first of two equally close rates: with 8 and 12
			// listed in that order, 8 wins. A null or empty list returns false, so open() skips
			// setParameters.
			if (selected == null || Math.abs(fps - 10)
					< Math.abs(selected - 10)) {
				selected = fps;
			}
		}
		if (selected == null) return false;
		parameters.setPreviewFrameRate(selected);
		logSelected("previewfps", selected);
		return true;
	}

	// Prefers the height closest to the target, then the aspect ratio closest to the request
	private boolean selectPreviewSize(Camera.Parameters parameters) {
		List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
		logSupported("previewsize", sizeList);
		if (sizeList == null) {
			return false;
		}
		Camera.Size selected = null;

		// aspectRatio is height over width, so a 640x480 request gives 0.75.
		double requestRatio = aspectRatio(requestWidth, requestHeight);

		Logger.debug(TAG, "### selectPreviewSize#1");
		for (Camera.Size candidate : sizeList) {
			Logger.debug(TAG, "### aspect cand:" +
					aspectRatio(candidate.width, candidate.height) + " request:" + requestRatio);
			Logger.debug(TAG, "### height " + candidate.height + ", " + Math.abs(previewTargetHeight -
					candidate.height));
			// On equal height distance, the <= test lets a later candidate with an equally close
			// ratio replace the earlier one. Example: target height 480 and request 640x480
			// (0.75): 640x480 scores 0 on ratio and 720x480 about 0.083, so 640x480 is kept in
			// either order. An empty list leaves selected null and returns false.
			if (selected == null
					|| Math.abs(previewTargetHeight - selected.height) > Math.abs(previewTargetHeight -
					candidate.height)
					|| (Math.abs(previewTargetHeight - selected.height) ==
					Math.abs(previewTargetHeight - candidate.height)
					&& Math.abs(aspectRatio(candidate.width,
					candidate.height) - requestRatio) <= Math.abs(aspectRatio(selected.width, selected.height) - requestRatio))) {
				selected = candidate;
			}
		}
		if (selected == null) {
			return false;
		}
		// Only the cached parameters change here; open() sends them to the camera.
		parameters.setPreviewSize(selected.width, selected.height);
		logSelected("previewsize", selected);
		selectedPreviewSize = selected;
		return true;
	}

	// Fits the preview aspect ratio inside the picture size
	private int[] computeScaledSize(int previewWidth, int previewHeight, int pictureWidth, int pictureHeight) {

		float previewAspectRatio = (float)previewWidth / (float)previewHeight;
		float pictureAspectRatio = (float)pictureWidth / (float)pictureHeight;

		int[] scaledSize = {pictureWidth, pictureHeight};
		Logger.debug(TAG, "previewScale " + previewAspectRatio);
		Logger.debug(TAG, "pictureScale " + pictureAspectRatio);

		// Example: preview 1280x640 (2.0) and picture 1600x1200 (about 1.333) take the second
		// branch, so height = 1600 / 2.0 = 800 and the result is 1600x800. Equal ratios keep the
		// full picture size.
		if (previewAspectRatio < pictureAspectRatio) {
			scaledSize[0] = (int)Math.ceil((previewAspectRatio * pictureHeight *2) / 2);
			scaledSize[1] = pictureHeight;
			Logger.debug(TAG, "previewScale < pictureScale");
		} else if (previewAspectRatio > pictureAspectRatio) {
			scaledSize[0] = pictureWidth;
			scaledSize[1] = (int)Math.ceil((pictureWidth / previewAspectRatio *2) / 2);
			Logger.debug(TAG, "previewScale > pictureScale");
		}
		// Each side is clamped, so the result never exceeds the picture size after rounding up.
		if (scaledSize[0] > pictureWidth) {
			scaledSize[0] = pictureWidth;
		}
		if (scaledSize[1] > pictureHeight) {
			scaledSize[1] = pictureHeight;
		}
		Logger.debug(TAG, String.format("width %d, height %d", scaledSize[0], scaledSize[1]));

		return scaledSize;
	}

	/**
	 * Returns height divided by width, e.g. 0.5625 for 1920x1080; a width of 0 gives infinity or
	 * NaN in double arithmetic.
	 */
	private static double aspectRatio(int width, int height) {
		return ((double) height) / ((double) width);
	}

	/**
	 * Ranks sizes the same way as selectPreviewSize, but against pictureTargetHeight; only the
	 * cached parameters change.
	 */
	private boolean selectPictureSize(Camera.Parameters parameters) {
		List<Camera.Size> sizeList = parameters.getSupportedPictureSizes();
		logSupported("picturewsize", sizeList);
		if (sizeList == null) {
			return false;
		}
		Camera.Size selected = null;

		double requestRatio = aspectRatio(requestWidth, requestHeight);

		for (Camera.Size candidate : sizeList) {
			Logger.debug(TAG, "### aspect cand:" +
					aspectRatio(candidate.width, candidate.height) + " request:" + requestRatio);
			Logger.debug(TAG, "### height " + candidate.height + ", " + Math.abs(pictureTargetHeight -
					candidate.height));

			if (selected == null
					|| Math.abs(pictureTargetHeight - selected.height) > Math.abs(pictureTargetHeight -
					candidate.height)
					|| (Math.abs(pictureTargetHeight - selected.height) ==
					Math.abs(pictureTargetHeight - candidate.height)
					&& Math.abs(aspectRatio(candidate.width,
					candidate.height) - requestRatio) <= Math.abs(aspectRatio(selected.width, selected.height) - requestRatio))) {
				selected = candidate;
			}
		}
		if (selected == null) {
			return false;
		}
		parameters.setPictureSize(selected.width, selected.height);
		logSelected("picturesize", selected);
		return true;
	}

	private boolean selectSceneMode(Camera.Parameters parameters) {
		List<String> sceneModes = parameters.getSupportedSceneModes();
		logSupported("scenemode", sceneModes);
		if (sceneModes != null) {
			String mode;
			// AUTO is the only preferred mode; without it the device's first listed mode is used,
			// and a null or empty list returns false.
			String[] prefers = new String[]{
					Camera.Parameters.SCENE_MODE_AUTO
			};
			for (String aPrefer : prefers) {
				mode = aPrefer;
				if (sceneModes.contains(mode)) {
					parameters.setSceneMode(mode);
					logSelected("scenemode", mode);
					return true;
				}
			}
			if (!sceneModes.isEmpty()) {
				mode = sceneModes.get(0);
				parameters.setSceneMode(mode);
				logSelected("scenemode", mode);
				return true;
			}
		}
		return false;
	}

	private boolean selectFocusMode(Camera.Parameters parameters) {
		List<String> focusModes = parameters.getSupportedFocusModes();
		logSupported("focusmode", focusModes);
		if (focusModes != null) {
			String mode;
			String[] prefers;
			if (macroMode) {
				prefers = new String[]{
						Camera.Parameters.FOCUS_MODE_MACRO,
						Camera.Parameters.FOCUS_MODE_FIXED
				};
			} else {

				prefers = new String[]{
						Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
						Camera.Parameters.FOCUS_MODE_AUTO,
						"normal"
				};
			}
			// The first preferred mode the device supports wins; if none matches, the device's
			// first listed mode is used. "normal" is matched as a raw string value.
			for (String aPrefer : prefers) {
				mode = aPrefer;
				if (focusModes.contains(mode)) {
					parameters.setFocusMode(mode);
					logSelected("focusmode", mode);
					return true;
				}
			}
			if (!focusModes.isEmpty()) {
				mode = focusModes.get(0);
				parameters.setFocusMode(mode);
				logSelected("focusmode", mode);
				return true;
			}
		}
		return false;
	}

	private boolean selectWhiteBalance(Camera.Parameters parameters) {
		List<String> whiteBalances = parameters.getSupportedWhiteBalance();
		logSupported("whitebalance", whiteBalances);
		if (whiteBalances != null) {
			String mode;
			// Prefers AUTO, falls back to the first listed value, and returns false on a null or
			// empty list.
			String[] prefers = new String[]{
					Camera.Parameters.WHITE_BALANCE_AUTO,
			};
			for (String aPrefer : prefers) {
				mode = aPrefer;
				if (whiteBalances.contains(mode)) {
					parameters.setWhiteBalance(mode);
					logSelected("whitebalance", mode);
					return true;
				}
			}
			if (!whiteBalances.isEmpty()) {
				mode = whiteBalances.get(0);
				parameters.setWhiteBalance(mode);
				logSelected("whitebalance", mode);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the cached parameters even when no focus mode was chosen, so any other cached change
	 * is applied too. Needs camera and parameters from open().
	 */
	private void updateFocusMode() {
		Logger.debug(TAG , "### updateFocusMode");

		if(!selectFocusMode(parameters)){
			Logger.warn(TAG, "### selectFocusMode failed.");
		}

		camera.setParameters(parameters);
	}

	/**
	 * Works on a fresh copy of the device parameters and never calls setParameters, so the device
	 * keeps its current preview size. Closeness is measured against previewTargetHeight; width and
	 * height only set the ratio used for ties. Requires open(), and returns null when no sizes are
	 * listed.
	 */
	public Camera.Size findPreviewSize(int width, int height) {

		Camera.Size selectedSize = null;
		Camera.Parameters localParameters = this.camera.getParameters();
		List<Camera.Size> sizeList = localParameters.getSupportedPreviewSizes();
		logSupported("previewsize", sizeList);
		if (sizeList == null) {
			return null;
		}
		Camera.Size selected = null;

		double requestRatio = aspectRatio(width, height);

		for (Camera.Size candidate : sizeList) {
			if (selected == null
					|| Math.abs(previewTargetHeight - selected.height) > Math.abs(previewTargetHeight -
					candidate.height)
					|| (Math.abs(previewTargetHeight - selected.height) ==
					Math.abs(previewTargetHeight - candidate.height)
					&& Math.abs(aspectRatio(candidate.width,
					candidate.height) - requestRatio) <= Math.abs(aspectRatio(selected.width, selected.height) - requestRatio))) {
				selected = candidate;
			}
		}
		if (selected == null) {
			return null;
		}
		localParameters.setPreviewSize(selected.width, selected.height);
		logSelected("previewsize", selected);
		selectedSize = localParameters.getPreviewSize();

		return selectedSize;
	}

	public void open() {
		Logger.debug(TAG, "### open()");

		// Camera.open() returns the first back-facing camera, or null when there is none; in that
		// case indices are tried from 0 upward, stopping at the first non-null camera.
		camera = Camera.open();
		if (camera == null) {
			int cameraCount = Camera.getNumberOfCameras();

            for (int i = 0; i < cameraCount; ++i) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
				camera = Camera.open(i);
				if (camera != null) {
					break;
				}
			}
		}
		if (camera == null) {
			throw new IllegalStateException("Cannot open Camera.");
		}

		camera.setErrorCallback(errorCallback);

		// From here on, parameters is the cache that every select step edits.
		parameters = camera.getParameters();

		// Color effects, antibanding and flash modes are only logged, not chosen.
		logSupported("coloreffect", parameters.getSupportedColorEffects());
		logSupported("antibanding", parameters.getSupportedAntibanding());
		logSupported("flashmode", parameters.getSupportedFlashModes());

		// Each setting is tried separately so that one rejected value does not skip the rest. After
		// a rejected value, parameters is read back from the camera, so it is not sent again with
		// every later setParameters call.
		try {
			if(!selectPreviewFrameRate(parameters)){
				Logger.warn(TAG, "### selectPreviewFrameRate failed.");
			}else{
				Logger.info(TAG, "### selectPreviewFrameRate success.");
				camera.setParameters(parameters);
			}
		}catch (Exception e){
			Logger.error(TAG, "FocusMode exception ", e);
			parameters = camera.getParameters();
		}

		try {

			if (!selectPreviewSize(parameters)) {
				Logger.warn(TAG, "### selectPreviewSize failed.");
			} else {
				Logger.info(TAG, "### selectPreviewSize success.");
				camera.setParameters(parameters);
			}
		}catch (Exception e){
			Logger.error(TAG, "PreviewSize exception ", e);
			parameters = camera.getParameters();
		}

		try {
			if (!selectPictureSize(parameters)) {
				Logger.warn(TAG, "### selectPictureSize failed.");
			} else {
				Logger.info(TAG, "### selectPictureSize success.");
				camera.setParameters(parameters);
			}
		}catch (Exception e){
			Logger.error(TAG, "PicutureSize exception ", e);
			parameters = camera.getParameters();
		}

		try {

			if (!selectSceneMode(parameters)) {
				Logger.warn(TAG, "### selectSceneMode failed.");
			} else {
				Logger.info(TAG, "### selectSceneMode success.");
				camera.setParameters(parameters);
			}
		}catch (Exception e){
			Logger.error(TAG, "SceneMode exception ", e);
			parameters = camera.getParameters();
		}

		try {
			if (!selectFocusMode(parameters)) {
				Logger.warn(TAG, "### selectFocusMode failed.");
			} else {
				Logger.info(TAG, "### selectFocusMode success.");
				camera.setParameters(parameters);
			}
		}catch (Exception e){
			Logger.error(TAG, "FocusMode exception ", e);
			parameters = camera.getParameters();
		}

		try {

			if (!selectWhiteBalance(parameters)) {
				Logger.warn(TAG, "### selectWhiteBalance failed.");
			} else {
				Logger.info(TAG, "### selectWhiteBalance success.");
				camera.setParameters(parameters);
			}
		}catch (Exception e){
			Logger.error(TAG, "WhiteBalance exception ", e);
			parameters = camera.getParameters();
		}

		try{
			int maxExposureCompensation = parameters.getMaxExposureCompensation();
			int minExposureCompensation = parameters.getMinExposureCompensation();
			Logger.debug(TAG, "### ExposureCompensation : min=" + minExposureCompensation + ", max=" + maxExposureCompensation);
			// A min and max both of 0 is how the device reports no exposure compensation.
			// Otherwise the raw key is set to one step above neutral. If anything throws, the
			// cached key is set back to 0 and support is marked false.
			if(minExposureCompensation == 0 && maxExposureCompensation == 0){
				Logger.debug(TAG, "### Not support exposure-compensation");
				exposureCompensationSupported = false;
			}else{
				Logger.info(TAG, "exposure-compensation BE: " + parameters.get("exposure-compensation"));
				parameters.set("exposure-compensation", 1);
				Logger.info(TAG, "exposure-compensation AF: " + parameters.get("exposure-compensation"));
				camera.setParameters(parameters);
			}
		}catch(Exception e){
			Logger.error(TAG, "exposure-compensation exception ", e);
			parameters.set("exposure-compensation", 0);
			exposureCompensationSupported = false;
		}

		Camera.Size previewSize = parameters.getPreviewSize();
		this.previewWidth = previewSize.width;
		this.previewHeight = previewSize.height;

		Camera.Size pictureSize = parameters.getPictureSize();
		this.pictureWidth = pictureSize.width;
		this.pictureHeight = pictureSize.height;

		// For example, preview 1280x640 with picture 1600x1200 stores a scaled size of 1600x800.
		int[] scaledPreviewSize = computeScaledSize(previewWidth, previewHeight, pictureWidth,
				pictureHeight);
		this.scaledPreviewWidth = scaledPreviewSize[0];
		this.scaledPreviewHeight = scaledPreviewSize[1];

		// Support is read from the raw "zoom-supported" key, and only the exact text true counts;
		// without support maxZoom is 1.
		if ("true".equals(parameters.get("zoom-supported"))) {
			this.zoomSupported = true;
			this.maxZoom = parameters.getInt("max-zoom");
		} else {
			this.zoomSupported = false;
			this.maxZoom = 1;
		}

		// getDisplayWidth and getDisplayHeight swap the preview sides for orientations other than
		// 0 and 180.
		this.camera.setDisplayOrientation(displayOrientation);

		Logger.debug(TAG, "### mPreviewWidth    : " + previewWidth);
		Logger.debug(TAG, "### mPreviewHeight   : " + previewHeight);
		Logger.debug(TAG, "### mIsZoomSupported : " + zoomSupported);
		Logger.debug(TAG, "### mMaxZoom         : " + maxZoom);
	}

	/**
	 * Sets exposure compensation in steps. The value should lie between
	 * getMinExposureCompensation() and getMaxExposureCompensation(). A rejected value is
	 * logged, and the cached parameters are read back from the camera.
	 */
	public void setContrast(int value) {
		try {
			Logger.debug(TAG, "### contrast:" + value);
			// On success the value stays in the cache and is sent again by later setters.
			parameters.setExposureCompensation(value);
			camera.setParameters(parameters);
		} catch (Exception e) {
			Logger.warn(TAG, "contrast", e);
			if (camera != null) {
				parameters = camera.getParameters();
			}
		}
	}

	/**
	 * Starts a one-shot focus after switching a fresh parameters copy to AUTO when supported. x,
	 * y, width and height are in the focus-area space of -1000 to 1000. Exceptions are logged and
	 * swallowed; if one occurs after the flag is set, autoFocusing stays true until a later focus
	 * completes, a request comes after the timeout, or close() runs.
	 */
	public void startAutoFocus(int x, int y, int width, int height) {

		Logger.debug(TAG, "### startAutoFocus. x=" + x + ", y=" + y + ", " +
				"width=" + width + ", height=" + height);

		try {
			synchronized (LOCK) {
				// A focus request older than 5 seconds is treated as finished
				final long timeDifference = SystemClock.elapsedRealtime() -
						lastAutoFocusTime;
				if (timeDifference > 5000L) {
					autoFocusing = false;
				}
				// This check runs after the timeout reset, so a stale flag is cleared even when
				// the controller is closed.
				if (camera == null || autoFocusCallback == null) {
					return;
				}
				autoFocusing = true;
				lastAutoFocusTime = SystemClock.elapsedRealtime();

				Logger.debug(TAG, "### startAutoFocus()");

				// The AUTO mode and the area go into this copy, not the cache, so a later setZoom,
				// setContrast or setTorch sends the cached focus mode again.
				Camera.Parameters pars = camera.getParameters();
				if ((pars.getSupportedFocusModes() != null) &&
						(pars.getSupportedFocusModes().contains(
								Camera.Parameters.FOCUS_MODE_AUTO))) {
					pars.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					camera.setParameters(pars);
				}

				int right = x + width;
				int bottom = y + height;
				// The area is used only when the device supports focus areas, both sides are
				// non-zero and the rectangle lies strictly inside the range. Example: x=-100,
				// y=-100, width=200, height=200 gives (-100,-100)-(100,100) with weight 1000,
				// while x=-1000 fails the strict bound and no area is set.
				if (pars.getMaxNumFocusAreas() > 0 && width != 0 && height != 0) {
					if (x > -1000 && y > -1000 && right < 1000 && bottom < 1000) {
						Logger.debug(TAG, "### setFocusArea. left=" +
								x + ", top=" + y + ", right=" + right + ", bottom=" + bottom);
						List<Camera.Area> focusAreas = new ArrayList<>();
						focusAreas.add(new Camera.Area(new Rect(x, y, right, bottom), 1000));
						pars.setFocusAreas(focusAreas);
						camera.setParameters(pars);
					}
				}

				// Any focus still running is cancelled before the new request is issued.
				camera.cancelAutoFocus();
				camera.autoFocus(autoFocusCallback);
			}
		} catch (Exception e) {
			Logger.warn(TAG, "startAutoFocus() failed.", e);
		}
	}

	/**
	 * Requires open(); an IOException is logged and the surface stays unset.
	 */
	public void setPreviewDisplay(SurfaceHolder holder) {
		Logger.debug(TAG, "### setPreviewDisplay()");
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Logger.error(TAG, "setPreviewDisplay:failed.", e);
		}
	}

	/**
	 * Duplicates are kept, so a listener added twice is notified twice; listeners run in insertion
	 * order.
	 */
	public void addAutoFocusListener(AutoFocusListener listener) {
		autoFocusListeners.add(listener);
	}

	public void setTorch(boolean onOff) {
		// The cached parameters carry the torch, since setZoom and setContrast send them again.
		Camera.Parameters params = parameters;
		if (onOff) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		} else {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
		try {
			camera.setParameters(params);
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage(), e);
			// On rejection the cache is read back from the device, which drops the torch value
			// along with any other unsent change.
			parameters = camera.getParameters();
		}
	}

	/**
	 * Ranks sizes like findPreviewSize, but over picture sizes and against pictureTargetHeight;
	 * the device setting is not changed, and open() is required first.
	 */
	public Camera.Size findPictureSize(int width, int height) {

		Camera.Size selectedSize = null;
		Camera.Parameters localParameters = this.camera.getParameters();
		List<Camera.Size> sizeList = localParameters.getSupportedPictureSizes();
		logSupported("picturesize", sizeList);
		if (sizeList == null) {
			return null;
		}
		Camera.Size selected = null;

		double requestRatio = aspectRatio(width, height);

		for (Camera.Size candidate : sizeList) {
			Logger.debug(TAG, "### aspect cand:" +
					aspectRatio(candidate.width, candidate.height) + " request:" + requestRatio);
			Logger.debug(TAG, "### height " + candidate.height + ", " + Math.abs(pictureTargetHeight -
					candidate.height));

			if (selected == null
					|| Math.abs(pictureTargetHeight - selected.height) > Math.abs(pictureTargetHeight -
					candidate.height)
					|| (Math.abs(pictureTargetHeight - selected.height) ==
					Math.abs(pictureTargetHeight - candidate.height)
					&& Math.abs(aspectRatio(candidate.width,
					candidate.height) - requestRatio) <= Math.abs(aspectRatio(selected.width, selected.height) - requestRatio))) {
				selected = candidate;
			}
		}
		if (selected == null) {
			return null;
		}
		localParameters.setPictureSize(selected.width, selected.height);
		logSelected("picture", selected);
		selectedSize = localParameters.getPictureSize();

		return selectedSize;
	}

	/**
	 * The preview is stopped, which also detaches the buffered callback, before the device is
	 * released. A second call only clears the buffers, since camera is then null.
	 */
	public void close() {

		this.previewCallbackDisabled = true;

		Logger.debug(TAG, "### close()");
		if (camera != null) {
			synchronized (LOCK) {
				autoFocusing = false;
			}
			stopPreview();
			camera.release();
			camera = null;
		}
		this.callbackBuffers = null;
	}

	/**
	 * Raw "zoom" key. The valid range is 0..getMaxZoom() when zoom is supported. A rejected value
	 * is logged, and the cached parameters are read back from the camera.
	 */
	public void setZoom(int value) {
		try {
			Logger.debug(TAG, "### zoom:" + value);
			// The raw key bypasses Parameters.setZoom, so the device alone decides whether the
			// value is accepted.
			parameters.set("zoom", value);
			camera.setParameters(parameters);
		} catch (Exception e) {
			Logger.warn(TAG, "zoom", e);
			if (camera != null) {
				parameters = camera.getParameters();
			}
		}
	}

	/**
	 * True before open() and after close().
	 */
	public boolean isClosed() {
		return camera == null;
	}

	public boolean isPreviewing() {
		return previewing;
	}

	/**
	 * Meaningful only after open(), since the field starts true.
	 */
	public boolean isExposureCompensationSupported() {
		return exposureCompensationSupported;
	}

	/**
	 * Synchronized on this instance, not on LOCK, and so it does not exclude the focus code.
	 */
	public synchronized void startPreview() {
		Logger.debug(TAG, "### startPreview()");
		if (!previewing && camera != null) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		Logger.debug(TAG, "### stopPreview()");
		// The buffered callback is detached before stopping, so enablePreviewCallback must be
		// called again after a restart to get frames.
		if (previewing && camera != null) {
			camera.setPreviewCallbackWithBuffer(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * Clears the disabled flag even when closed, but touches the device only when open. Example: a
	 * 640x480 preview needs 640*480*2 = 614400 bytes. Two arrays are allocated and reused unless
	 * the preview has grown, and each call queues only callbackBuffers[bufferIndex].
	 */
	public void enablePreviewCallback() {
		previewCallbackDisabled = false;
		if (camera != null) {
			int capacity = previewWidth * previewHeight * 2;
			if (callbackBuffers == null || bufferCapacity < capacity) {
				callbackBuffers = new byte[2][capacity];
				bufferCapacity = capacity;
			}
			camera.addCallbackBuffer(callbackBuffers[bufferIndex]);
			camera.setPreviewCallbackWithBuffer(previewCallback);
		}
	}

	/**
	 * Orientations other than 0 and 180 swap the sides: a 640x480 preview at 90 degrees reports
	 * width 480 and height 640.
	 */
	public int getDisplayWidth() {
		return (displayOrientation != 0 && displayOrientation != 180) ?
				previewHeight :
				previewWidth;
	}

	public int getDisplayHeight() {
		return (displayOrientation != 0 && displayOrientation != 180) ?
				previewWidth :
				previewHeight;
	}

	public int getDisplayOrientation() {
		return displayOrientation;
	}

	/**
	 * Requires open() first, because parameters is null until then.
	 */
	public int getMinExposureCompensation() {
		return parameters.getMinExposureCompensation();
	}

	/**
	 * Also requires open().
	 */
	public int getMaxExposureCompensation() {
		return parameters.getMaxExposureCompensation();
	}

	/**
	 * 1 when the device reports no zoom support, otherwise the raw "max-zoom" value read in
	 * open().
	 */
	public int getMaxZoom() {
		return maxZoom;
	}

	/**
	 * Read under LOCK, so it sees the latest value written by startAutoFocus, close() or the focus
	 * callback.
	 */
	public boolean isAutoFocusing() {
		synchronized (LOCK) {
			return autoFocusing;
		}
	}

	public Camera.Size getPreviewSize() {
		// Null before open(). The value reflects the cached parameters, which drop a value the
		// camera rejected.
		if (parameters == null) return null;
		return parameters.getPreviewSize();
	}
}
