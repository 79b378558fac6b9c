package app.ixnovan.utsushite.copy.ocr.mitavik.util.log;

import app.ixnovan.utsushite.copy.log.LogConfig;

/**
 * OcrLogの出力設定。アプリ全体の設定(LogConfig)に従う。
 */
public final class LogSettings {

	private LogSettings() {
	}

	public static boolean isErrorEnabled() {
		return LogConfig.isErrorEnabled();
	}

	public static boolean isErrorStackEnabled() {
		return LogConfig.isErrorCallStackEnabled();
	}

	public static boolean isWarnEnabled() {
		return LogConfig.isWarnEnabled();
	}

	public static boolean isWarnStackEnabled() {
		return LogConfig.isWarnCallStackEnabled();
	}

	public static boolean isInfoEnabled() {
		return LogConfig.isInfoEnabled();
	}

	public static boolean isDebugEnabled() {
		return LogConfig.isDebugEnabled();
	}

	public static boolean isVerboseEnabled() {
		return LogConfig.isVerboseEnabled();
	}

	public static boolean isThreadPrefixEnabled() {
		return LogConfig.isThreadInfoEnabled();
	}

	public static boolean isThreadNameEnabled() {
		return LogConfig.isThreadNameEnabled();
	}

	public static boolean isTidEnabled() {
		return LogConfig.isThreadIdEnabled();
	}
}
