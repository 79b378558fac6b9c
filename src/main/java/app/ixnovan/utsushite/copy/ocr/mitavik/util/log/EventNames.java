/*
 * Holds static lookup tables that map Android motion-event actions, key codes and key-event
 * actions to their constant names, filled once in static initializers. It also has a helper that
 * renders the current thread's stack as text for log messages.
 */
package app.ixnovan.utsushite.copy.ocr.mitavik.util.log;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;

/**
 * ユーザアクションの名前のマップと、スタック情報を戻すためのユーティリティです。
 * 
 */
public final class EventNames {

	/**
	 * Private constructor keeps this static-only class from being instantiated.
	 */
	private EventNames() {
	};

	/** ログ印字用のクラス名。 */
	private static final String logTag = EventNames.class.getSimpleName();

	/** ユーザのイベント名と、対応する文字列 のマップ。 */
	private final static HashMap<Integer, String> motionActionNames = new HashMap<Integer, String>();

	/** キーコードと、対応する文字列のマップ。 */
	private final static HashMap<Integer, String> keyCodeNames;
	static {
		motionActionNames.put(MotionEvent.ACTION_CANCEL, "ACTION_CANCEL");
		motionActionNames.put(MotionEvent.ACTION_DOWN, "ACTION_DOWN");
		motionActionNames.put(MotionEvent.ACTION_MOVE, "ACTION_MOVE");
		motionActionNames.put(MotionEvent.ACTION_OUTSIDE, "ACTION_OUTSIDE");
		motionActionNames.put(MotionEvent.ACTION_POINTER_DOWN,
				"ACTION_POINTER_DOWN");
		motionActionNames.put(MotionEvent.ACTION_POINTER_UP,
				"ACTION_POINTER_UP");
		motionActionNames.put(MotionEvent.ACTION_UP, "ACTION_UP");

		// Created inside the static block because the final field has no initializer, so it must
		// be assigned exactly once here.
		keyCodeNames = new HashMap<Integer, String>();
		keyCodeNames.put(KeyEvent.KEYCODE_BACK, "KEYCODE_BACK");
		keyCodeNames.put(KeyEvent.KEYCODE_CALL, "KEYCODE_CALL");
		keyCodeNames.put(KeyEvent.KEYCODE_CAMERA, "KEYCODE_CAMERA");

		keyCodeNames.put(KeyEvent.KEYCODE_CLEAR, "KEYCODE_CLEAR");

		keyCodeNames
				.put(KeyEvent.KEYCODE_ENDCALL, "KEYCODE_ENDCALL");
		keyCodeNames.put(KeyEvent.KEYCODE_HOME, "KEYCODE_HOME");

		keyCodeNames.put(KeyEvent.KEYCODE_MENU, "KEYCODE_MENU");
		keyCodeNames.put(KeyEvent.KEYCODE_POWER, "KEYCODE_POWER");
		keyCodeNames.put(KeyEvent.KEYCODE_SEARCH, "KEYCODE_SEARCH");
		keyCodeNames.put(KeyEvent.KEYCODE_UNKNOWN, "KEYCODE_UNKNOWN");

		keyCodeNames.put(KeyEvent.KEYCODE_VOLUME_DOWN, "KEYCODE_VOLUME_DOWN");
		keyCodeNames.put(KeyEvent.KEYCODE_VOLUME_UP, "KEYCODE_VOLUME_UP");
	}

	/** KeyEvent のアクションと、対応する文字列のマップ。 */
	private final static HashMap<Integer, String> keyEventActionNames;
	static {
		keyEventActionNames = new HashMap<Integer, String>();
		keyEventActionNames.put(KeyEvent.ACTION_DOWN, "ACTION_DOWN");
		keyEventActionNames.put(KeyEvent.ACTION_MULTIPLE, "ACTION_MULTIPLE");
		keyEventActionNames.put(KeyEvent.ACTION_UP, "ACTION_UP");
	}

	/**
	 * 実際に関数を呼び出すするスタック情報を戻します。 （スタック上のインデックス 4 から 29 まで）
	 * <p>
	 * スタック関係のデバッグ情報の情報の出力用です。
	 * </p>
	 * 
	 * @return スタック情報の文字列
	 */
	public static String getCallerStack() {
		StringBuilder sb = new StringBuilder();
		final StackTraceElement[] stack = Thread.currentThread()
				.getStackTrace();
		final int MAX_STACK = 30;

		// Caps the walk at 30 entries and at the stack's real length, so a shallow stack is never
		// read past its end.
		int maxStack = Math.min(stack.length, MAX_STACK);
		// Starts at index 4 to skip the innermost frames; with a 12-frame stack, entries 4 to 11
		// are printed, eight in all.
		for (int i = 4; i < maxStack; i++) {

			// スタックトレース情報を付加します。
			sb.append("\n");
			// Each frame goes on its own line, so the result begins with a newline; frames after
			// the first are indented four spaces.
			if (i != 4) {
				sb.append("    ");
			}
			sb.append(stack[i].toString());
		}

		return sb.toString();
	}

}
