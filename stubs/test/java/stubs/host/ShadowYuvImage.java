/*
 * Encodes NV21 frames to JPEG in Java through an RGB bitmap.
 */
package stubs.host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in (Robolectric shadow) for the host's missing part of android.graphics.YuvImage: the platform encodes a
 * YUV frame to JPEG in native code, which Robolectric lacks (compressToJpeg returns false there). This encodes an
 * NV21 frame for real: the requested rectangle is converted to RGB (BT.601) and written through Bitmap.compress as
 * a JPEG of the given quality.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

    @RealObject
    private YuvImage realYuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // YUY2 is refused here, though the platform encodes it too.
        if (realYuvImage.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        int frameWidth = realYuvImage.getWidth();
        int frameHeight = realYuvImage.getHeight();
        Rect area = new Rect(rectangle);
        // The platform throws IllegalArgumentException when the rectangle is not inside the image;
        // this stub clips it instead.
        if (!area.intersect(0, 0, frameWidth, frameHeight) || area.isEmpty()) {
            return false;
        }
        byte[] data = realYuvImage.getYuvData();
        int[] strides = realYuvImage.getStrides();
        int yStride = strides[0];
        int uvStride = strides[1];
        int uvStart = yStride * frameHeight;

        int width = area.width();
        int height = area.height();
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            int y = area.top + row;
            for (int column = 0; column < width; column++) {
                int x = area.left + column;
                int luma = data[y * yStride + x] & 0xff;
                int uvIndex = uvStart + (y / 2) * uvStride + (x / 2) * 2;
                int v = (data[uvIndex] & 0xff) - 128;
                int u = (data[uvIndex + 1] & 0xff) - 128;
                int red = clamp(luma + 1.402f * v);
                int green = clamp(luma - 0.344136f * u - 0.714136f * v);
                int blue = clamp(luma + 1.772f * u);
                pixels[row * width + column] = 0xff000000 | (red << 16) | (green << 8) | blue;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        try {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        } finally {
            bitmap.recycle();
        }
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
