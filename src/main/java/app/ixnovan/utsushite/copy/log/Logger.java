/*
 * Writes log lines through android.util.Log, always under the single GLOBAL_TAG, with the caller's
 * tag moved into the message text. Each level method checks its LogConfig switch first.
 * prefixThread may then prepend the thread name and ID, and formatMessage adds the optional OS
 * thread ID and the bracketed tag. For error and warn without a Throwable, the call stack can be
 * appended to the message before prefixing.
 */
package app.ixnovan.utsushite.copy.log;

import android.os.Process;
import android.util.Log;

/**
 * Debug用のログ出力ユーティリティ。
 */
public final class Logger {
    /**
     * 共通のTag名。
     */
    private static final String GLOBAL_TAG = "utsushite_copy";

    /** 現在のスレッドIDを文字列で返す。 */
    private static String getThreadId() {
        // Process.myTid is the OS thread ID, which differs from the Java Thread.getId that
        // buildThreadInfo prints.
        return String.valueOf(Process.myTid());
    }

    private static String prefixThread(String msg) {
        if (LogConfig.isThreadInfoEnabled()) {
            // buildThreadInfo returns an empty string when thread names are disabled, so enabling
            // thread info alone adds nothing.
            return buildThreadInfo() + msg;
        }

        return msg;
    }

    public static void error(String tag, final String msg) {
        if (LogConfig.isErrorEnabled()) {
            Log.e(GLOBAL_TAG, formatMessage(tag, (LogConfig.isErrorCallStackEnabled() ? prefixThread(msg + DebugInfo.dumpCallStack()) : prefixThread(msg))));
        }
    }

    public static void error(String tag, final String msg, Throwable throwable) {
        if (LogConfig.isErrorEnabled()) {
            // Overloads that take a Throwable never append the call stack; Log prints the
            // throwable's own trace instead.
            Log.e(GLOBAL_TAG, formatMessage(tag, prefixThread(msg)), throwable);
        }
    }

    private static String buildThreadInfo() {
        StringBuilder threadInfoBuilder = new StringBuilder();

        if (LogConfig.isThreadNameEnabled()) {
            threadInfoBuilder.append("[")
                    .append(Thread.currentThread().getName())
                    .append(" ID: ")
                    .append(Thread.currentThread().getId())
                    .append("] ");
        }

        return threadInfoBuilder.toString();
    }

    public static void warn(String tag, final String msg) {
        if (LogConfig.isWarnEnabled()) {
            Log.w(GLOBAL_TAG, formatMessage(tag, (LogConfig.isWarnCallStackEnabled() ? prefixThread(msg + DebugInfo.dumpCallStack()) : prefixThread(msg))));
        }
    }

    public static void warn(String tag, final String msg, Throwable throwable) {
        if (LogConfig.isWarnEnabled()) {
            Log.w(GLOBAL_TAG, formatMessage(tag, prefixThread(msg)), throwable);
        }
    }

    public static void info(String tag, final String msg) {
        if (LogConfig.isInfoEnabled()) {
            Log.i(GLOBAL_TAG, formatMessage(tag, prefixThread(msg)));
        }
    }

    public static void debug(String tag, final String msg) {
        if (LogConfig.isDebugEnabled()) {
            Log.d(GLOBAL_TAG, formatMessage(tag, prefixThread(msg)));
        }
    }

    public static void verbose(String tag, final String msg) {
        if (LogConfig.isVerboseEnabled()) {
            Log.v(GLOBAL_TAG, formatMessage(tag, prefixThread(msg)));
        }
    }

    private static String formatMessage(String tag, String msg) {
		/*
		 * 設定に応じてThreadIDを付加する。
		 */
        if (LogConfig.isThreadIdEnabled()) {
            // For tag Foo, message x and thread 123 this gives [123][Foo]x; without the thread ID
            // it gives [Foo]x.
            String threadId = "[" + Logger.getThreadId() + "]";
            return threadId + "[" + tag + "]" + msg;
        } else {
            return "[" + tag + "]" + msg;
        }
    }
}
