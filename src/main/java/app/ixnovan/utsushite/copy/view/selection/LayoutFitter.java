/*
 * Resizes a RelativeLayout to the shape of a camera preview size and centres it in its parent. The
 * ratio comes from the size, flipped for portrait. One of the layout's current dimensions is kept
 * and the other is derived from the ratio, so the result depends on the layout having been
 * measured.
 */
package app.ixnovan.utsushite.copy.view.selection;

import android.hardware.Camera;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.log.Logger;

public class LayoutFitter {
    private final static String TAG = LayoutFitter.class.getSimpleName();
    public static void fitToAspect(RelativeLayout layout, Camera.Size size, boolean landscape) {
        if(layout == null || size == null) {
            Logger.error(TAG, "[correntViewSize] parameter invalid.");
            return;
        }
        // landscape decides whether the ratio is width/height or height/width of size.
        float viewAspect;
        if(landscape) {
            viewAspect = (float)size.width / size.height;
        } else {
            viewAspect = (float)size.height / size.width;
        }

        if(MyApplication.isDebugMode) {
            Toast.makeText(layout.getContext(),
                    String.format("Layout size(%d,%d)",
                            layout.getWidth(), layout.getHeight()),
                    Toast.LENGTH_SHORT).show();
        }

        // Before the first layout pass the dimensions are zero, so the call has no effect until
        // the layout has been measured.
        if(layout.getWidth() <= 0 || layout.getHeight() <= 0) { return; }

        // See if current dimensions are off
        int width;
        int height;
        // Example: size 1440x1080 with landscape false gives 0.75. A 1080x1920 layout is narrower
        // than that, so it becomes 1440x1920.
        if (landscape && viewAspect <= 4.0f/3 || !landscape && viewAspect >= 3.0f/4) {
            if (((float)layout.getWidth() / layout.getHeight() < viewAspect) ^ landscape) {
                if(landscape) {
                    width = layout.getWidth();
                    height = Math.round(layout.getWidth() / viewAspect);
                } else {
                    width = Math.round(viewAspect * layout.getHeight());
                    height = layout.getHeight();
                }
            } else {
                width = Math.round(viewAspect * layout.getHeight());
                height = layout.getHeight();
            }
        } else {
            if (((float)layout.getWidth() / layout.getHeight() < viewAspect) ^ landscape) {
                width = layout.getWidth();
                height = Math.round(layout.getWidth() / viewAspect);
            } else {
                width = Math.round(viewAspect * layout.getHeight());
                height = layout.getHeight();
            }
        }
        // A new params object replaces the old one, so rules and margins set earlier on the layout
        // are dropped.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.setLayoutParams(param);
    }
}
