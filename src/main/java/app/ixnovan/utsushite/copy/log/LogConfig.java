package app.ixnovan.utsushite.copy.log;

/**
 * Loggerの出力設定。
 */
public final class LogConfig {
    private static final boolean ERROR = true;
    private static final boolean ERROR_CALL_STACK = false;
    private static final boolean WARN = true;
    private static final boolean WARN_CALL_STACK = false;
    private static final boolean INFO = true;
    private static final boolean DEBUG = false;
    private static final boolean VERBOSE = false;
    private static final boolean THREAD_INFO = false;
    private static final boolean THREAD_NAME = false;
    private static final boolean THREAD_ID = false;

    private LogConfig() {
    }

    public static boolean isErrorEnabled() {
        return ERROR;
    }

    public static boolean isErrorCallStackEnabled() {
        return ERROR_CALL_STACK;
    }

    public static boolean isWarnEnabled() {
        return WARN;
    }

    public static boolean isWarnCallStackEnabled() {
        return WARN_CALL_STACK;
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

    public static boolean isThreadInfoEnabled() {
        return THREAD_INFO;
    }

    public static boolean isThreadNameEnabled() {
        return THREAD_NAME;
    }

    public static boolean isThreadIdEnabled() {
        return THREAD_ID;
    }
}
