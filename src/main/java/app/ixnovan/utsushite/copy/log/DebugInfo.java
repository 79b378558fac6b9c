/*
 * Static debugging helpers made of three lookup maps from integer event codes to readable names,
 * filled once when the class loads, and dumpCallStack, which Logger appends to error and warning
 * messages when call-stack output is enabled.
 */
package app.ixnovan.utsushite.copy.log;

import java.util.HashMap;

public final class DebugInfo {
    private static final String TAG = DebugInfo.class.getSimpleName();

    /**
     * Actionのイベント名。
     */
    private static final HashMap<Integer, String> actionNames = new HashMap<Integer, String>();

    static {
        actionNames.put(0,"ACTION_DOWN");
        actionNames.put(1,"ACTION_UP");
        actionNames.put(2,"ACTION_MOVE");
        actionNames.put(3,"ACTION_CANCEL");
        actionNames.put(4,"ACTION_OUTSIDE");
        actionNames.put(5,"ACTION_POINTER_DOWN");
        actionNames.put(6,"ACTION_POINTER_UP");
    }

    /**
     * キーのイベント名。
     */
    private static final HashMap<Integer, String> keyNames = new HashMap<Integer, String>();

    static {
        keyNames.put(4, "KEYCODE_BACK");
        keyNames.put(5, "KEYCODE_CALL");
        keyNames.put(27, "KEYCODE_CAMERA");
        keyNames.put(28, "KEYCODE_CLEAR");
        keyNames.put(6, "KEYCODE_ENDCALL");
        keyNames.put(3, "KEYCODE_HOME");
        keyNames.put(82, "KEYCODE_MENU");
        keyNames.put(26, "KEYCODE_POWER");
        keyNames.put(84, "KEYCODE_SEARCH");
        keyNames.put(0, "KEYCODE_UNKNOWN");
        keyNames.put(25, "KEYCODE_VOLUME_DOWN");
        keyNames.put(24, "KEYCODE_VOLUME_UP");
    }

    /**
     * ジェスチャーのイベント名。
     */
    private static final HashMap<Integer, String> gestureNames = new HashMap<Integer, String>();

    static {
        gestureNames.put(0, "ACTION_DOWN");
        gestureNames.put(2, "ACTION_MULTIPLE");
        gestureNames.put(1, "ACTION_UP");
    }

    /**
     * The constructor is private, so the class is used only through its static members.
     */
    private DebugInfo() {
    }

    /**
     * コール・スタックを出力する。
     * @return コール・スタック情報
     */
    public static String dumpCallStack() {
        // The result has one line per frame, each starting with a newline, so it can be appended
        // directly after a message.
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] calls = Thread.currentThread().getStackTrace();
        // 呼び出し元のStackTraceを表示したいため、0/1/2/3は飛ばす。
        // 4番目以降のものが呼び出し元スタックをたどったもの。
        int maxSize = Math.min(calls.length, 30);

        // The loop stops at min(length, 30), giving at most 26 frames; a stack of 10 frames yields
        // indices 4 to 9, six lines, and a stack of 4 or fewer frames yields an empty string.
        for (int index = 4; index < maxSize; index++) {
            sb.append("\n");
            if (index == 4) {
                // indentにStepのインデントは不要とする。
            } else {
                sb.append("    ");
            }
            sb.append(calls[index].toString());
        }

        return sb.toString();
    }
}
