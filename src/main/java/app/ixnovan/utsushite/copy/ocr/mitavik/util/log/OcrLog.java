/*
 * Wraps Android's Log so every message goes out under one fixed tag, with each level gated by a
 * LogSettings switch. A message first gets an optional thread-name prefix. The format method then
 * puts an optional OS thread id and the class tag in front, e.g. [1234][Foo][main ID: 1] text.
 */
package app.ixnovan.utsushite.copy.ocr.mitavik.util.log;

import android.util.Log;

/**
 * ログ出力用のラッパークラスです。
 *
 */
public final class OcrLog {

	private static final String APP_TAG = "ocr_mitavik";

	/**
	 * スレッドIDを戻します。
	 *
	 */
	private static String currentThreadId() {
		// Returns the OS-level thread id, which differs from the Java Thread id added by
		// threadInfo.
		return String.valueOf(android.os.Process.myTid());
	}

	/**
	 * メッセージの先頭にスレッドID表示のための情報を付加します。
	 *
	 */
	private static String addThreadPrefix(String msg) {
		if (LogSettings.isThreadPrefixEnabled()) {
			return threadInfo() + msg;
		}
		return msg;
	}

	/**
	 * error ログを出力します。
	 *
	 */
	public static void error(String clsTag, String msg) {
		if (!LogSettings.isErrorEnabled()) {
			return;
		}

		String fullMsg;
		// The caller stack is joined to the message before the thread prefix is added, so the
		// stack follows the text.
		if (LogSettings.isErrorStackEnabled()) {
			// スタックトレース情報を付加します。
			fullMsg = addThreadPrefix(msg + EventNames.getCallerStack());
		} else {
			fullMsg = addThreadPrefix(msg);
		}

		Log.e(APP_TAG, format(clsTag, fullMsg));
	}

	/**
	 * error ログを出力します。
	 *
	 */
	public static void error(String clsTag, String msg, Throwable throwable) {
		if (!LogSettings.isErrorEnabled()) {
			return;
		}

		// This overload passes the throwable to Log and never adds the caller stack, whatever the
		// stack setting.
		Log.e(APP_TAG, format(clsTag, addThreadPrefix(msg)), throwable);
	}

	/**
	 * スレッドに関する情報を戻します。
	 *
	 */
	private static String threadInfo() {
		StringBuilder sb = new StringBuilder();
		// When thread names are off this yields an empty string, so an enabled prefix adds
		// nothing.
		if (LogSettings.isThreadNameEnabled()) {
			sb.append("[").append(Thread.currentThread().getName())
					.append(" ID: ").append(Thread.currentThread().getId())
					.append("] ");
		}
		return sb.toString();
	}

	/**
	 * warning ログを出力します。
	 *
	 */
	public static void warn(String clsTag, String msg) {
		if (!LogSettings.isWarnEnabled()) {
			return;
		}

		String fullMsg;
		if (LogSettings.isWarnStackEnabled()) {
			// スタックトレース情報を付加します。
			fullMsg = addThreadPrefix(msg + EventNames.getCallerStack());
		} else {
			fullMsg = addThreadPrefix(msg);
		}
		Log.w(APP_TAG, format(clsTag, fullMsg));
	}

	/**
	 * info ログを出力します。
	 *
	 */
	public static void info(String clsTag, String msg) {
		if (!LogSettings.isInfoEnabled()) {
			return;
		}

		Log.i(APP_TAG, format(clsTag, addThreadPrefix(msg)));
	}

	/**
	 * デバッグ用の ログを出力します。
	 *
	 */
	public static void debug(String clsTag, String msg) {
		if (!LogSettings.isDebugEnabled()) {
			return;
		}

		Log.d(APP_TAG, format(clsTag, addThreadPrefix(msg)));
	}

	/**
	 * 詳細なデバッグ用の ログを出力します。
	 *
	 */
	public static void verbose(String clsTag, String msg) {
		if (!LogSettings.isVerboseEnabled()) {
			return;
		}

		Log.v(APP_TAG, format(clsTag, addThreadPrefix(msg)));
	}

	/**
	 * ログを整形します。
	 *
	 */
	private static String format(String clsTag, String msg) {
		StringBuilder sb = new StringBuilder();
		// The thread id bracket, when enabled, comes before the class tag and the message.
		if (LogSettings.isTidEnabled()) {
			sb.append("[").append(currentThreadId()).append("]");
		}
		sb.append("[").append(clsTag).append("]");
		sb.append(msg);
		return sb.toString();
	}

}
