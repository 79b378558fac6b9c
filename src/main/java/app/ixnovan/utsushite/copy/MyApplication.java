package app.ixnovan.utsushite.copy;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.multidex.MultiDexApplication;

import app.ixnovan.utsushite.copy.entity.RawImage;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.handler.OcrEnginWrapper;
import app.ixnovan.utsushite.copy.handler.RecognizeEvent;
import app.ixnovan.utsushite.copy.handler.RecognizeEventListener;
import app.ixnovan.utsushite.copy.handler.RecognizeHandler;
import app.ixnovan.utsushite.copy.handler.RecognizeRequest;
import app.ixnovan.utsushite.copy.handler.ReportPair;
import app.ixnovan.utsushite.copy.ocr.OcrEngine.Language;
import app.ixnovan.utsushite.copy.ocr.OcrEngine.RecognizeTarget;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.report.filter.FilterChain;
import app.ixnovan.utsushite.copy.report.filter.FilterConfig;
import app.ixnovan.utsushite.copy.report.filter.ScoreFilter;
import app.ixnovan.utsushite.copy.report.filter.SizeFilter;
import app.ixnovan.utsushite.copy.report.filter.SymbolFilter;
import app.ixnovan.utsushite.copy.report.filter.TrimFilter;
import app.ixnovan.utsushite.copy.report.history.BaseReportMerger;
import app.ixnovan.utsushite.copy.report.history.BufferSizeConfig;
import app.ixnovan.utsushite.copy.report.history.HistoryReportMerger;
import app.ixnovan.utsushite.copy.report.history.ReportMerger;
import app.ixnovan.utsushite.copy.log.Logger;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Application-wide state lives in static fields, so every instance and caller shares one mode,
 * language, target and listener set. Recognition runs on a dedicated "recognize" HandlerThread,
 * and results come back through callbackHandler.
 */
public final class MyApplication extends MultiDexApplication {

	private static final String TAG = MyApplication.class.getSimpleName();
	public static boolean isDebugMode = false;
	public static boolean isRecognizeDirect = false;
	public static boolean isGridMode = true;

	public static boolean isMergeMode = false;

	/**
	 * -1 means preferences are not loaded yet. getLastMode loads them lazily, and resetMode puts
	 * the value back to -1 to force a reload.
	 */
	private static int currentMode = -1;
	private static int currentTarget = 1;

	private static RecognizeTarget recognizeType = RecognizeTarget.QR_CODE;

	/**
	 * Set only by forceMode. While true, savePreferences skips the mode key, so a forced mode
	 * never overwrites the stored one.
	 */
	private static boolean isModeFixed = false;
	private static Language currentLanguage = null;
	private static boolean showGuide = true;
	private static boolean isSuspended = false;
	/**
	 * Iterated by RecognizeCallbackHandler without locking. Add, remove and clear must run on that
	 * handler's thread, and not from inside onEvent, or the HashSet iterator throws
	 * ConcurrentModificationException.
	 */
	private static Set<RecognizeEventListener> resultListeners = new HashSet<>();
	private static int guidePage = 0;
	private static AppLinks.LayoutMode defaultLayout = AppLinks.LayoutMode.SINGLE_LINE;

	private AnalyticsTracker analytics;
    private RecognizeCallbackHandler callbackHandler;
    private HandlerThread recognizeThread;
    private RecognizeHandler recognizeHandler;

	private FilterChain textFilterChain;
	private FilterChain qrFilterChain;

	private FilterConfig modeOneFilterConfig;
	private FilterConfig modeTwoFilterConfig;

	private ReportMerger textResultRecorder;
	private ReportMerger qrResultRecorder;
    private ReportMerger imageResultRecorder;

    private BufferSizeConfig textTimeoutPolicy;
    private BufferSizeConfig qrTimeoutPolicy;
    private boolean isSaveEnabled = false;
    private static long lastElapsedTime;

    /**
     * Created in onCreate with no Looper argument, so it is bound to the thread that runs
     * onCreate. Messages whose arg1 is not 1 are dropped.
     */
    static class RecognizeCallbackHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            if (message.arg1 == 1) {
                RecognizeEvent event = (RecognizeEvent) message.obj;
                // -1 marks an event without a timestamp. The last known time is kept rather than
                // overwritten.
                if (event != null && event.getElapsedTime() != -1L) {
                    lastElapsedTime = event.getElapsedTime();
                }
                // Listeners are called even when event is null.
                for (RecognizeEventListener listener : resultListeners) {
                    listener.onEvent(event);
                }
            }
        }
    }

    /**
     * Reads the stored mode, default 0, only on first use or after resetMode.
     */
    public static int getLastMode(Context context) {
		if (currentMode == -1) {
			loadPreferences(context);
		}
		return currentMode;
	}

	public static void setCurrentTarget(int target) {
		MyApplication.currentTarget = target;
	}

	/**
	 * savePreferences calls currentLanguage.toString(). The language must already be set, which
	 * the loadPreferences call at the end of onCreate ensures.
	 */
	public static void setLastMode(Context context, int mode) {
		currentMode = mode;
		savePreferences(context);
	}

	public static void setLanguage(Context context, Language language) {
		currentLanguage = language;
		savePreferences(context);
	}

	public static void setRecognizeType(RecognizeTarget recognizeType) {
		MyApplication.recognizeType = recognizeType;
	}

	public static void setSuspended(boolean suspended) {
		isSuspended = suspended;
	}

	public static int getCurrentTarget() {
		return currentTarget;
	}

	/**
	 * The context is not used. The result is null until loadPreferences has run.
	 */
	public static Language getLanguage(Context context) {
		return currentLanguage;
	}

	/**
	 * The forced mode stays in memory only, because isModeFixed makes savePreferences skip the
	 * mode key.
	 */
	public static void forceMode(int mode) {
		isModeFixed = true;
		currentMode = mode;
	}

	private static void loadPreferences(Context context) {

		SharedPreferences pref = context.getSharedPreferences("app.ixnovan.utsushite.copy", MODE_PRIVATE);
		currentMode = pref.getInt(context.getString(R.string.preference_last_mode_key), 0);
		String languageString = pref.getString(context.getString(R.string.preference_last_language_key), null);

		if (languageString == null) {
			Logger.info(TAG, "Select first setting of Language.");

			// Locale.equals needs an exact match. Only ja_JP or plain ja select Japanese, so a
			// locale such as ja with another region falls back to English.
			if (Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault())) {
				languageString = Language.JAPANESE.toString();
			} else {
				languageString = Language.ENGLISH.toString();
			}
		}

		// Language.valueOf throws IllegalArgumentException if the stored string is not an exact
		// enum constant name.
		currentLanguage = Language.valueOf(languageString);
		Logger.info(TAG, "Language is " + currentLanguage);
		showGuide = pref.getBoolean(context.getString(R.string.preference_last_guide_key), true);
	}

	public static boolean isSuspended() {
		return isSuspended;
	}

	public static void resetMode() {
		isModeFixed = false;
		currentMode = -1;
	}

	private static void savePreferences(Context context) {

		SharedPreferences pref = context.getSharedPreferences("app.ixnovan.utsushite.copy", MODE_PRIVATE);

		if (pref != null) {

			SharedPreferences.Editor editor = pref.edit();

			if (editor != null) {
				if (!isModeFixed) {
					editor.putInt(context.getString(R.string.preference_last_mode_key), currentMode);
				}
				editor.putString(context.getString(R.string.preference_last_language_key), currentLanguage.toString());
				editor.putBoolean(context.getString(R.string.preference_last_guide_key), showGuide);
				// commit writes synchronously and blocks the calling thread until the write
				// finishes.
				editor.commit();
			}
		}
	}

	public static long getElapsedTime() {
        return lastElapsedTime;
    }

	public static RecognizeTarget getRecognizeType() {
		return recognizeType;
	}

	public final OcrEnginWrapper getOcrEngine() {
		return this.recognizeHandler.getOcrEngine();
	}

	public void requestRecognize(Bitmap image, Rectangle rectangle) {

		Logger.info(TAG, "requestRecognize");
		// Configuration is applied before sendMessage, so the recognize thread sees it together
		// with the request. textFilterChain and textResultRecorder are updated even when the target is
		// QR.
		textFilterChain.setConfig(getFilterConfig());
        textResultRecorder.setConfig(getTimeoutPolicy());
        textResultRecorder.setMode(getLanguage(this));

		Message message = Message.obtain();
		message.arg1 = 152;
        // Unlike the RawImage variant, this request (arg1 152) carries no result recorder.
        message.obj = new RecognizeRequest(image, rectangle, currentLanguage, isRecognizeDirect, recognizeType == RecognizeTarget.TEXT  ? textFilterChain : qrFilterChain);

        this.recognizeHandler.sendMessage(message);
	}

	public void requestRecognize(RawImage rawImage) {

		Logger.info(TAG, "requestRecognize");
		textFilterChain.setConfig(getFilterConfig());
        textResultRecorder.setConfig(getTimeoutPolicy());
        textResultRecorder.setMode(getLanguage(this));

		Message message = Message.obtain();
		message.arg1 = 150;
		message.obj = new RecognizeRequest(rawImage,
										   currentLanguage,
										   isRecognizeDirect,
		                                   recognizeType == RecognizeTarget.TEXT  ? textFilterChain : qrFilterChain,
                                           recognizeType == RecognizeTarget.TEXT  ? textResultRecorder : qrResultRecorder);

		this.recognizeHandler.sendMessage(message);
	}

	public void addResultListener(RecognizeEventListener listener) {
        resultListeners.add(listener);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		android.support.multidex.MultiDex.install(this);
	}

	public void removeResultListener(RecognizeEventListener listener) {
        resultListeners.remove(listener);
	}

	public void setSaveEnabled(boolean saveEnabled) {
		isSaveEnabled = saveEnabled;
	}

	public void setGuidePage(int guidePage) {
		MyApplication.guidePage = guidePage;
	}

	public void clearResultListeners() {
        resultListeners.clear();
	}

	public AnalyticsTracker getAnalytics() {
		return analytics;
	}

	public void initRecognize() {

		Logger.info(TAG, "initRecognize");
		// The start message (100) is sent only when the handler reports stopped, so repeated calls
		// do not queue duplicate starts.
		if (this.recognizeHandler.isStopped()) {

			Message message = Message.obtain();
			message.arg1 = 100;
	        message.obj = null;
	        this.recognizeHandler.sendMessage(message);
		}
	}

	public boolean isRecognizeIdle() {
		// Before onCreate has built the handler, recognition counts as idle.
		return (this.recognizeHandler != null) ? this.recognizeHandler.isStopped() : true;
	}

	public void pauseRecognize() {

		Logger.info(TAG, "pauseRecognize");
		Logger.error(TAG, "pauseRecognize");
		Message message = Message.obtain();
		message.arg1 = 110;
		// Pause passes no filter chain, only the recorder for the current recognizeType.
		message.obj = new ReportPair(null, recognizeType == RecognizeTarget.TEXT  ? textResultRecorder : qrResultRecorder);
		this.recognizeHandler.sendMessage(message);
	}

    public void resumeRecognize() {

        Logger.info(TAG, "resumeRecognize");
        Logger.error(TAG, "resumeRecognize");
        Message message = Message.obtain();
        message.arg1 = 111;
        message.obj = null;
        this.recognizeHandler.sendMessage(message);
    }

	public FilterConfig getFilterConfig() {
		// Mode 1 picks modeOneFilterConfig. Any other value, including the default 0, picks
		// modeTwoFilterConfig.
		return (getLastMode(this) == 1) ? this.modeOneFilterConfig : this.modeTwoFilterConfig;
	}

	public BufferSizeConfig getTimeoutPolicy() {
        // This is keyed on currentTarget, not on recognizeType. The two fields are set
        // independently, and the default target 1 selects the QR policy.
        return (getCurrentTarget() == 1) ? this.qrTimeoutPolicy : this.textTimeoutPolicy;
    }

	public RecognizeReport getRecognizeReport() {
		return ((recognizeType == RecognizeTarget.TEXT  ? textResultRecorder : qrResultRecorder).getCombinedReport());
	}

	public boolean isSaveEnabled() {
		return isSaveEnabled;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Logger.info(TAG, "onCreate");
		this.analytics = new AnalyticsTracker(this);
		this.callbackHandler = new RecognizeCallbackHandler();
		this.recognizeThread = new HandlerThread("recognize");
        // The thread must be started before getLooper, or no looper is available to
        // RecognizeHandler.
        this.recognizeThread.start();
        this.recognizeHandler = new RecognizeHandler(this, callbackHandler, this.recognizeThread.getLooper());

        // Text filter
        this.textFilterChain = new FilterChain();
        this.textFilterChain.registerFilter(new TrimFilter());
        this.textFilterChain.registerFilter(new SizeFilter());

		this.textFilterChain.registerFilter(new ScoreFilter());
		this.textFilterChain.registerFilter(new SymbolFilter());

		this.qrFilterChain = new FilterChain();
		this.modeTwoFilterConfig = new FilterConfig();
		this.modeOneFilterConfig = new FilterConfig();

		this.textResultRecorder = new HistoryReportMerger();
        this.imageResultRecorder = new BaseReportMerger();
        this.qrResultRecorder = new BaseReportMerger();

        this.textTimeoutPolicy = new BufferSizeConfig();

        // The text policy differs from the QR policy only for ENGLISH matching (2 vs 1) and for
        // both Chinese buffer sizes (5 vs 3).
        this.textTimeoutPolicy.setBufferSize(Language.JAPANESE, 3);
        this.textTimeoutPolicy.setMatchingSize(Language.JAPANESE, 1);

        this.textTimeoutPolicy.setBufferSize(Language.ENGLISH, 5);
        this.textTimeoutPolicy.setMatchingSize(Language.ENGLISH, 2);

        this.textTimeoutPolicy.setBufferSize(Language.KOREAN_HANGUL, 3);
        this.textTimeoutPolicy.setMatchingSize(Language.KOREAN_HANGUL, 1);

        this.textTimeoutPolicy.setBufferSize(Language.CHINESE_SIMPLIFIED, 5);
        this.textTimeoutPolicy.setMatchingSize(Language.CHINESE_SIMPLIFIED, 1);

        this.textTimeoutPolicy.setBufferSize(Language.CHINESE_TRADITIONAL, 5);
        this.textTimeoutPolicy.setMatchingSize(Language.CHINESE_TRADITIONAL, 1);

        this.textTimeoutPolicy.timeoutMillis = 1500L;

        this.qrTimeoutPolicy = new BufferSizeConfig();

        this.qrTimeoutPolicy.setBufferSize(Language.JAPANESE, 3);
        this.qrTimeoutPolicy.setMatchingSize(Language.JAPANESE, 1);

        this.qrTimeoutPolicy.setBufferSize(Language.ENGLISH, 5);
        this.qrTimeoutPolicy.setMatchingSize(Language.ENGLISH, 1);

        this.qrTimeoutPolicy.setBufferSize(Language.KOREAN_HANGUL, 3);
        this.qrTimeoutPolicy.setMatchingSize(Language.KOREAN_HANGUL, 1);

        this.qrTimeoutPolicy.setBufferSize(Language.CHINESE_SIMPLIFIED, 3);
        this.qrTimeoutPolicy.setMatchingSize(Language.CHINESE_SIMPLIFIED, 1);

        this.qrTimeoutPolicy.setBufferSize(Language.CHINESE_TRADITIONAL, 3);
        this.qrTimeoutPolicy.setMatchingSize(Language.CHINESE_TRADITIONAL, 1);

        this.qrTimeoutPolicy.timeoutMillis = 1500L;
        // Runs last so that currentLanguage is non-null before any later savePreferences call.
        loadPreferences(this);
	}

	@Override
	public void onTerminate() {
		// Android does not call onTerminate on production devices, so this stop message (101)
		// cannot be relied on for cleanup.
		Logger.info(TAG, "onTerminate");
		Message message = Message.obtain();
		message.arg1 = 101;
		message.obj = new ReportPair(recognizeType == RecognizeTarget.TEXT  ? textFilterChain : qrFilterChain, recognizeType == RecognizeTarget.TEXT  ? textResultRecorder : qrResultRecorder);
		this.recognizeHandler.sendMessage(message);
		this.analytics = null;
		super.onTerminate();
	}

	public int getGuidePage() {
		return guidePage;
	}
}
