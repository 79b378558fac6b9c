/*
 * Copies text to the system clipboard and confirms with a short toast, or shows the caller's error
 * string instead when the text is null or empty. copyToClipboard passes Integer.MIN_VALUE as
 * gravity, which the positioned variant treats as "keep the default toast placement".
 */
package app.ixnovan.utsushite.copy.util;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.log.Logger;

/**
 * Class to help to copy text to clipboard and notify the user with a toast.
 */
public class ClipboardHelper {

    private static final String TAG = ClipboardHelper.class.getSimpleName();

    public static final void copyToClipboard(Context context, String text, int errorStringResId) {
        copyToClipboardWithPosition(context, text, errorStringResId, Integer.MIN_VALUE, 0, 0);
    }

    public static final void copyToClipboardWithPosition(Context context, String text, int errorStringResId, int gravity, float verticalMargin, float horizontalMargin) {
        Logger.info(TAG, "copyToClipboard: " + text);

        // Null and empty text both take this branch, so the clipboard keeps its previous content.
        if (TextUtils.isEmpty(text)) {
            Toast toast = Toast.makeText(context, errorStringResId, Toast.LENGTH_SHORT);
            if (gravity != Integer.MIN_VALUE) {
                toast.setGravity(gravity, 0, 0);
                // setMargin takes the horizontal margin first, so the two margin arguments are
                // passed in the reverse of their parameter order.
                toast.setMargin(horizontalMargin, verticalMargin);
            }
            toast.show();
        } else {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(text);

            Toast toast = Toast.makeText(context, R.string.msg_copy_to_clipboard, Toast.LENGTH_SHORT);
            if (gravity != Integer.MIN_VALUE) {
                toast.setGravity(gravity, 0, 0);
                toast.setMargin(horizontalMargin, verticalMargin);
            }
            toast.show();
        }
    }
}
