package app.ixnovan.utsushite.copy.ocr.mitavik.util.log;

/**
 * OcrLogの出力設定。
 */
public final class LogSettings {
	private static final boolean ERROR = true;
	private static final boolean ERROR_STACK = false;
	private static final boolean WARN = true;
	private static final boolean WARN_STACK = false;
	private static final boolean INFO = true;
	private static final boolean DEBUG = false;
	private static final boolean VERBOSE = false;
	private static final boolean THREAD_PREFIX = false;
	private static final boolean THREAD_NAME = false;
	private static final boolean TID = false;

	private LogSettings() {
	}

	public static boolean isErrorEnabled() {
		return ERROR;
	}

	public static boolean isErrorStackEnabled() {
		return ERROR_STACK;
	}

	public static boolean isWarnEnabled() {
		return WARN;
	}

	public static boolean isWarnStackEnabled() {
		return WARN_STACK;
	}

	public static boolean isInfoEnabled() {
		return INFO;
	}

	public static boolean isDebugEnabled() {
		return DEBUG;
	}

	public static boolean isVerboseEnabled() {
		return VERBOSE;
	}

	public static boolean isThreadPrefixEnabled() {
		return THREAD_PREFIX;
	}

	public static boolean isThreadNameEnabled() {
		return THREAD_NAME;
	}

	public static boolean isTidEnabled() {
		return TID;
	}
}
