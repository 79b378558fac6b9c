/*
 * Runs OCR work on the thread of the looper this handler is bound to, choosing the action by
 * msg.arg1: open the engine, recognize a camera frame, a bitmap region or a gallery URI, pause,
 * resume, or terminate. Each recognition path fills a width×height byte buffer through
 * downsampleInto. It runs text or QR recognition according to the app-wide recognize type and
 * passes the report, or null on failure, to the FilterChain. It then posts a RecognizeEvent with
 * status, report and elapsed time to resultHandler. The state field gates capture and album
 * requests: only ACTIVE recognizes, and only an init message moves STOP to ACTIVE, so init must
 * come before capture work.
 */
package app.ixnovan.utsushite.copy.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.entity.RawImage;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.handler.RecognizeEvent.Status;
import app.ixnovan.utsushite.copy.ocr.OcrEngine.Language;
import app.ixnovan.utsushite.copy.ocr.OcrEngine.LayoutMode;
import app.ixnovan.utsushite.copy.ocr.OcrEngine.RecognizeTarget;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.report.RecognizeStatistics;
import app.ixnovan.utsushite.copy.report.filter.FilterChain;
import app.ixnovan.utsushite.copy.report.history.ReportMerger;
import app.ixnovan.utsushite.copy.util.ImageUtil;
import app.ixnovan.utsushite.copy.log.Logger;

import java.io.IOException;
import java.util.Arrays;

/**
 *	OCR認識に関する、Bitmap, URIからの認識, OCRの初期化,
 *	認識のポーズ、再開、停止をOCRスレッドで行うためのHandlerクラス
 */
public class RecognizeHandler extends Handler {
	private static final String TAG = RecognizeHandler.class.getSimpleName();

	/*
	 * indicates state of background ocr thread.
	 */
	public static enum WorkState {
		STOP, ACTIVE, PAUSE
	}

	private Context context;
	/**
	 * Volatile so that readers outside the looper thread, such as isStopped, see writes made while
	 * messages are handled.
	 */
	private volatile WorkState state;
	/**
	 * Null until openOcrEngine runs and again after terminate; every recognize method dereferences
	 * it without a check.
	 */
	private OcrEnginWrapper ocrEngine = null;
	/**
	 * Receives every RecognizeEvent this class produces.
	 */
	private Handler resultHandler;

	public RecognizeHandler(Context context, Handler resultHandler, Looper looper) {
		super(looper);
		this.context = context;
		this.resultHandler = resultHandler;
		// Starts in STOP, so capture and album requests are dropped until an init message arrives.
		this.state = WorkState.STOP;
	}

	/**
	 * 画像を認識エンジンに認識させ、レポートのコールバックに伝える。
	 */
	private void recognizeBitmap(Bitmap bitmap, Rectangle rect,
			Language option, boolean isClipEnabled,
			FilterChain resultCallback, ReportMerger merger) {
		// Only the rect area is converted and recognized; a 640×480 rect gives a 307200-byte
		// buffer.
		try {
			RawImage image = ImageUtil.toYuv(bitmap, rect);

			// Timing starts after the YUV conversion, so costTime covers downsampling, recognition
			// and filtering only.
			long startTime = System.currentTimeMillis();
			RecognizeReport report = null;
			int h = rect.getHeight();
			int w = rect.getWidth();
			byte[] data = new byte[w * h];
			Logger.debug(TAG,
					String.format(
							"recognize %d x %d", w, h));
			LayoutMode mode = LayoutMode.CUSTOM;

			image.downsampleInto(data, w, h);
			boolean res;
			if (MyApplication.getRecognizeType() == RecognizeTarget.TEXT) {
				res = ocrEngine.recognize(data, w, h, mode, option);
			} else {
				res = ocrEngine.recognizeQR(data, w, h, mode);
			}
			if (res) {
				report = RecognizeReport.fromOcrResult(image, ocrEngine);
				Logger.info(TAG, "recognize[clip] success: " + report);
			} else {
				Logger.info(TAG, "recognize[clip] failed");
			}
			// The filter chain is called even when recognition failed, receiving null.
			resultCallback.doFilter(report);

			long endTime = System.currentTimeMillis();
			long costTime = endTime - startTime;
			if (report == null) {
				postMessage(Status.RECOGNIZE_ERROR, null, costTime);
			} else {
				postMessage(Status.RECOGNIZE_SUCCESS, report, costTime);
			}
		} finally {
			// Only immutable bitmaps are recycled here; mutable ones are left to the caller.
			if (bitmap != null && !bitmap.isMutable()) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * ギャラリーから与えられたURIから画像を読み込む。 画像をOCRエンジンに認識させ、レポートのコールバックに伝える。
	 */
	private void recognizeUri(Uri uri, Language option, boolean isClipEnabled,
			FilterChain resultCallback) {
		Bitmap bitmap = null;
		Bitmap rotateBitmap = null;

		try {
			// A null result means the data could not be decoded; the caller gets INVALID_IMAGE
			// with no timing.
			bitmap = ImageUtil.decodeSampledBitmap(context, uri);
			if (bitmap == null) {
				Logger.warn(TAG, "Bitmap decode failed. " + uri);
				postMessage(Status.RECOGNIZE_URI_INVALID_IMAGE, null, -1);
				return;
			}
			// check Exif info and rotate bitmap.
			Matrix matrix = ImageUtil.getOrientationMatrix(context, uri);
			float[] v = new float[9];
			matrix.getValues(v);
			Logger.debug(TAG, "exif matrix" + Arrays.toString(v));
			// Applies the EXIF orientation. Bitmap.createBitmap may return the source itself when
			// the matrix is identity, so rotateBitmap and bitmap can be the same object.
			rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			RawImage image = ImageUtil.toYuv(rotateBitmap);

			RecognizeReport report = null;
			// The region spans the whole rotated image, so the full picture is recognized rather
			// than a clip.
			Rectangle r = image.getRegion();
			long startTime = System.currentTimeMillis();

			int h = r.getHeight();
			int w = r.getWidth();
			byte[] data = new byte[w * h];
			Logger.debug(TAG,
					String.format("recognize %d x %d", w, h));
			LayoutMode mode = LayoutMode.CUSTOM;

			image.downsampleInto(data, w, h);
			boolean res;
			if (MyApplication.getRecognizeType() == RecognizeTarget.TEXT) {
				res = ocrEngine.recognize(data, w, h, mode, option);
			} else {
				res = ocrEngine.recognizeQR(data, w, h, mode);
			}
			if (res) {
				report = RecognizeReport.fromOcrResult(image, ocrEngine);
				Logger.info(TAG, "recognize[clip] success: " + report);
			} else {
				Logger.info(TAG, "recognize[clip] failed");
			}
			resultCallback.doFilter(report);

			long endTime = System.currentTimeMillis();
			long costTime = endTime - startTime;
			if (report == null) {
				postMessage(Status.RECOGNIZE_URI_ERROR, null, costTime);
			} else {
				postMessage(Status.RECOGNIZE_URI_SUCCESS, report, costTime);
			}
		} catch (IOException e) {
			Logger.warn(TAG, "Uri image read failed. " + uri, e);
			// Read errors are reported the same way as an undecodable image, with -1 as the time.
			postMessage(Status.RECOGNIZE_URI_INVALID_IMAGE, null, -1);
		} finally {

			// 回転後と読み込み時のBitmapの解放。
			if (rotateBitmap != null && !rotateBitmap.isMutable()) {
				rotateBitmap.recycle();
			}
			if (bitmap != null && !bitmap.isMutable()) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * 読み取り画像を認識エンジンに認識させ、レポートのコールバックに伝える。
	 */
	private void recognizeCapture(RawImage image, Language option,
			boolean isClipEnabled, FilterChain resultCallback,
			ReportMerger merger) {
		Rectangle r = image.getRegion();
		long startTime = System.currentTimeMillis();
		RecognizeReport report = null;
		int h = r.getHeight();
		int w = r.getWidth();
		// The buffer size follows the frame's region, not the full camera frame.
		byte[] data = new byte[w * h];
		LayoutMode mode;
		// Capture alone chooses the layout mode from the last saved mode (0 means SIMPLE). The
		// bitmap and URI paths always use CUSTOM.
		if(MyApplication.getLastMode(context) == 0) {
			mode = LayoutMode.SIMPLE;
		} else {
			mode = LayoutMode.CUSTOM;
		}
		image.downsampleInto(data, w, h);
		boolean res;
		if (MyApplication.getRecognizeType() == RecognizeTarget.TEXT) {
			res = ocrEngine.recognize(data, w, h, mode, option);
		} else {
			res = ocrEngine.recognizeQR(data, w, h, mode);
		}
		if (res) {
			report = RecognizeReport.fromOcrResult(image, ocrEngine);
			Logger.info(TAG, "recognize[clip] success: " + report);
		} else {
			Logger.info(TAG, "recognize[clip] failed");
		}
		resultCallback.doFilter(report);

		long endTime = System.currentTimeMillis();
		long costTime = endTime - startTime;
		if (report == null) {
			postMessage(Status.RECOGNIZE_ERROR, null, costTime);
		} else {
			RecognizeStatistics cs = new RecognizeStatistics(startTime, endTime);
			// Only successful frames reach the merger, and the event carries the merged report
			// rather than this frame's report. The merger must be non-null here.
			merger.merge(cs, report);
			RecognizeReport mergedReport = merger.getMerged();
			postMessage(Status.RECOGNIZE_SUCCESS, mergedReport, costTime);
		}
	}

	/**
	 * 時間情報なしで状態を通知する
	 */
	private void postResult(Status status, RecognizeReport resultLayout) {
		// -1 marks events that carry no timing, such as init and pause notices.
		postMessage(status, resultLayout, -1);
	}

	/**
	 * 認識結果を、認識ステータス(e.g. 成功時, 失敗時)に応じて状態を通知する
	 * 通知先はあらかじめ設定されたHandler。
	 */
	private void postMessage(Status status, RecognizeReport resultLayout,
			long costTime) {
		Message msgRet = Message.obtain();
		// arg1 is always 1; receivers tell events apart by the RecognizeEvent status.
		msgRet.arg1 = 1;
		msgRet.obj = new RecognizeEvent(status, resultLayout, costTime);
		resultHandler.sendMessage(msgRet);
	}

	/**
	 * OCRを初期化し、結果の状態をpostする
	 */
	private boolean initOcr() {
		// Posts INIT_SUCCESS or INIT_FAILED and also returns the outcome, although handleMessage
		// ignores the return value.
		boolean ret = false;
		if (openOcrEngine()) {
			postResult(Status.INIT_SUCCESS, null);
			ret = true;
		} else {
			postResult(Status.INIT_FAILED, null);
		}
		return ret;
	}

	/**
	 * An already opened engine is reused with no event posted. Otherwise a new wrapper is stored
	 * first and then prepared and opened. Any exception counts as failure, and a wrapper that is
	 * not opened is replaced on the next call.
	 */
	private boolean openOcrEngine() {
		boolean ret = true;
		if (ocrEngine == null || !ocrEngine.isOpened()) {
			Logger.info(TAG, "Start InitResourceThread");
			ocrEngine = new OcrEnginWrapper(context);
			try {
				if (!ocrEngine.preapare(context)) {
					ret = false;
				} else if (ocrEngine.open(null)) {
					Logger.info(TAG, "InitResourceThread: ocr init success.");
				} else {
					Logger.info(TAG, "InitResourceThread: ocr init failed..");
					ret = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error(TAG, "InitFailed", e);
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * OCRオペレーション外からオペレーションを利用する場合に使う
	 */
	public final OcrEnginWrapper getOcrEngine() {
		// Returns null before the engine is opened and after terminate.
		return ocrEngine;
	}

	/**
	 * ステータス確認
	 */
	public boolean isStopped() {
		return state == WorkState.STOP;
	}

	/**
	 * メッセージの種類に応じて認識、初期化、停止、ポーズ、再開を実行
	 */
	@Override
	public void handleMessage(Message msg) {
		// Codes are compared in a fixed order: 150 capture, 152 album, 151 URI, 100 init, 101
		// terminate, 110 pause, 111 resume. Any other arg1 is ignored.
		if (msg.arg1 == 150) { // MSG_RECOGNIZE_EXEC
			Logger.info(TAG, "MSG_RECOGNIZE_EXEC");
			if (state == WorkState.PAUSE) {
				Logger.info(TAG, "requestRecognizeOcr PAUSE");
				postResult(Status.PAUSED, null);
			} else if (state == WorkState.STOP) {
				// In STOP the request is dropped and no event is posted.
				Logger.info(TAG, "requestRecognizeOcr STOP");
			} else {
				RecognizeRequest req = (RecognizeRequest) msg.obj;
				recognizeCapture(req.getImage(), req.getOption(),
						req.isClipEnabled(), req.getResultCallback(),
						req.getMerger());
			}
		} else if (msg.arg1 == 152) { // MSG_RECOGNIZE_FROM_ALBUM_EXEC
			Logger.info(TAG, "MSG_RECOGNIZE_FROM_ALBUM_EXEC");
			if (state == WorkState.PAUSE) {
				Logger.info(TAG, "requestRecognizeOcr PAUSE");
				postResult(Status.PAUSED, null);
			} else if (state == WorkState.STOP) {
				Logger.info(TAG, "requestRecognizeOcr STOP");
			} else {
				RecognizeRequest req = (RecognizeRequest) msg.obj;
				// Album requests carry no merger, so null is passed for it.
				recognizeBitmap(req.getBitmap(), req.getArea(), req.getOption(),
						req.isClipEnabled(), req.getResultCallback(), null);
				if(req.getBitmap() != null){
					req.getBitmap().recycle();
				}
			}
		} else if (msg.arg1 == 151) { // MSG_RECOGNIZE_FROM_URI_EXEC
			Logger.info(TAG, "SG_RECOGNIZE_FROM_URI_EXEC");
			// URI recognition ignores the current state and opens the engine on demand; if that
			// fails, INIT_FAILED is posted and nothing else is done. It moves ACTIVE to PAUSE, so
			// later capture frames get PAUSED until a resume arrives.
			if (!openOcrEngine()) {
				postResult(Status.INIT_FAILED, null);
				return;
			}
			if (state == WorkState.ACTIVE) {
				state = WorkState.PAUSE;
			}
			RecognizeRequest req = (RecognizeRequest) msg.obj;
			recognizeUri(req.getUri(), req.getOption(), req.isClipEnabled(),
					req.getResultCallback());
		} else if (msg.arg1 == 100) { // MSG_RECOGNIZE_INIT
			Logger.info(TAG, "MSG_RECOGNIZE_INIT");

			initOcr();
			// STOP becomes ACTIVE whatever initOcr returned; PAUSE is kept.
			if (state == WorkState.STOP) {
				state = WorkState.ACTIVE;
			} else if (state == WorkState.PAUSE) {
				state = WorkState.PAUSE;
			}
		} else if (msg.arg1 == 101) { // MSG_RECOGNIZE_TERMINATE
			Logger.info(TAG, "MSG_RECOGNIZE_TERMINATE");
			if (ocrEngine != null && ocrEngine.isOpened()) {
				ocrEngine.close();
				ocrEngine = null;
			}
			// msg.obj must be a ReportPair; either of its members may be null and is then skipped.
			ReportPair pair = (ReportPair) msg.obj;
			FilterChain word = pair.getWordReport();
			ReportMerger layout = pair.getLayoutReport();
			if (word != null) {
				word.clearFilters();
			}
			if (layout != null) {
				layout.reset();
			}
			// Quitting the looper ends message handling on this thread. The state is still set to
			// STOP afterward, so isStopped turns true.
			getLooper().quit();
			state = WorkState.STOP;
		} else if (msg.arg1 == 110) { // pause
			// Pause also resets the merger, so merged results start fresh after a resume. PAUSED
			// is posted even when the state was STOP.
			if (state == WorkState.ACTIVE) {
				state = WorkState.PAUSE;
			}
			ReportPair pair = (ReportPair) msg.obj;
			ReportMerger layout = pair.getLayoutReport();
			if (layout != null) {
				layout.reset();
			}
			postResult(Status.PAUSED, null);
		} else if (msg.arg1 == 111) { // resume
			if (state == WorkState.PAUSE) {
				state = WorkState.ACTIVE;
			}
			// RESUMED is posted whatever the previous state was.
			postResult(Status.RESUMED, null);
		}
	}
}
