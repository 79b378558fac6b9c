/*
 * Static helpers that turn picked images into forms the rest of the app uses: a bitmap decoded
 * from a URI at roughly one megapixel, an NV21 byte buffer wrapped in RawImage, JPEG files in the
 * app cache directory, and a Matrix that undoes the EXIF orientation. getOrientationMatrix relies
 * on readExif, which first copies non-file URIs to a temporary cache file. Both toYuv overloads
 * trim the size to even values and then share convertToYuv. Besides the log tag there is no state;
 * each cache writer names its file from the current time to the second.
 */
package app.ixnovan.utsushite.copy.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;

import app.ixnovan.utsushite.copy.entity.RawImage;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Image Util class.
 */
public class ImageUtil {

    private static final String TAG = ImageUtil.class.getSimpleName();

    /**
     * Decodes to bitmap, downsampled to about 1 mega pixel.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri) throws FileNotFoundException {
        InputStream in = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // Decode image size only.
            in = context.getContentResolver().openInputStream(uri);
            // The first pass fills only outWidth and outHeight without allocating pixels; that
            // stream is consumed, so a fresh one is opened for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {}
            }
        }

        // Calculate downsize factor.
        int mega = 1024 * 1024;
        int pixels = options.outWidth * options.outHeight;
        int inSampleSize = 1;
        if (pixels > mega) {
            // pixels / mega is integer division, so the ratio is truncated before the root: a
            // 4000x3000 image gives 12,000,000 / 1,048,576 = 11, sqrt 3.32, rounded to 3, so each
            // side shrinks about threefold to roughly 1.3 megapixels.
            inSampleSize = Math.round((float)Math.sqrt(pixels / mega));
        }

        // Decode sampled bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // Returns null when the data cannot be decoded as an image; a missing target surfaces
            // as FileNotFoundException from openInputStream.
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Resize drawable.
     */
    public static Drawable resizeDrawable(Context context, Drawable image) {
        Drawable destImage = image;
        Resources res = context.getResources();
        // The target box is the platform launcher icon size, square, in pixels.
        int bwidth = (int) res.getDimension(android.R.dimen.app_icon_size);
        int bheight = (int) res.getDimension(android.R.dimen.app_icon_size);
        int iwidth = image.getIntrinsicWidth();
        int iheight = image.getIntrinsicHeight();

        // The method only shrinks: when the image already fits or the box size is not positive,
        // the original drawable is returned unchanged.
        if (bwidth > 0 && bheight > 0 && (bwidth < iwidth || bheight < iheight)) {
            float ratio = (float) iwidth / (float) iheight;
            // Keeps the aspect ratio: with a 48 px box and a 96x64 image, ratio 1.5 gives a 48x32
            // bitmap; square images keep the full box.
            if (iwidth > iheight) {
                bheight = (int) (bwidth / ratio);
            } else if (iheight > iwidth) {
                bwidth = (int) (bheight * ratio);
            }

            // Non-opaque drawables need an alpha channel; opaque ones use the smaller 16-bit
            // format.
            Bitmap.Config config =
                    image.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                            : Bitmap.Config.RGB_565;
            Bitmap bitmap = Bitmap.createBitmap(bwidth, bheight, config);
            Canvas canvas = new Canvas(bitmap);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
            Rect oldBounds = new Rect();
            // Bounds are saved and restored so the caller's drawable keeps its own size after
            // being drawn into the small bitmap.
            oldBounds.set(image.getBounds());
            image.setBounds(0, 0, bwidth, bheight);
            image.draw(canvas);
            image.setBounds(oldBounds);
            destImage = new BitmapDrawable(bitmap);
        }
        return destImage;
    }

    /**
     * Gets YUV image from {@link Bitmap}.
     */
    public static RawImage toYuv(Bitmap bitmap) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        // Dimensions must be even for the subsampled chroma plane.
        if ((height % 2) == 1) {
            height--;
        }
        if ((width % 2) == 1) {
            width--;
        }

        // NV21 holds one Y byte per pixel plus one V and one U byte per 2x2 block, so 640x480
        // needs 307,200 + 153,600 = 460,800 bytes.
        int length = width * height * 3 / 2;
        byte[] data = new byte[length];
        convertToYuv(data, bitmap, width, height);
        // The region of interest covers the whole trimmed frame.
        return new RawImage(data, width, height, new Rectangle(0, 0, width, height), RawImage.Format.YUV);
    }

    /**
     * Gets YUV image from {@link Bitmap} with rectangle parameter.
     */
    public static RawImage toYuv(Bitmap bitmap, Rectangle rect) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        // Dimensions must be even for the subsampled chroma plane.
        if ((height % 2) == 1) {
            height--;
        }
        if ((width % 2) == 1) {
            width--;
        }

        int length = width * height * 3 / 2;
        byte[] data = new byte[length];
        convertToYuv(data, bitmap, width, height);
        // The caller's rectangle is passed through as given, without clipping it to the trimmed
        // size.
        return new RawImage(data, width, height, rect, RawImage.Format.YUV);
    }

    /**
     * Save bitmap image to cache.
     */
    public static String saveBitmapToCache(Context context, Bitmap bitmap) {
        // Names have one-second resolution, so two saves in the same second reuse the name, and
        // the later write replaces the earlier file.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String date = simpleDateFormat.format(new Date().getTime());

        File imageFile = new File(context.getCacheDir(), date + ".jpg");
        FileOutputStream fileOutputStream = null;
        String filePath = null;

        try {
            fileOutputStream = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            // filePath is set only after compress returns, so any exception leaves null as the
            // result.
            filePath = imageFile.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {}
            }
        }

        return filePath;
    }

    /**
     * Saves YUV (orig) to cache file as jpeg format.
     *
     * @param context application context
     * @param YUV original data to be saved to the cache as jpeg format
     * @param height original height
     * @param width original width
     * @param adjustRotate if true, width and height are swapped when encoding
     */
    public static String saveYuvToCache(Context context, byte[] YUV, int height, int width, boolean adjustRotate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String date = simpleDateFormat.format(new Date().getTime());
        File imageFile = new File(context.getCacheDir(), date + ".jpg");

        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(imageFile);
            // The output file has already been created at this point, so null or empty data
            // returns null but leaves an empty file in the cache.
            if (YUV != null && YUV.length > 0) {
                YuvImage yuvImage;
                // With adjustRotate true the arguments are used as named; otherwise the value
                // passed as height becomes the JPEG width and width becomes its height, e.g.
                // height 480 and width 640 give a 480-wide, 640-tall image.
                if (adjustRotate) {
                    yuvImage = new YuvImage(YUV, ImageFormat.NV21, width, height, null);
                    yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, fileOutputStream);
                } else {
                    yuvImage = new YuvImage(YUV, ImageFormat.NV21, height, width, null);
                    yuvImage.compressToJpeg(new Rect(0, 0, height, width), 100, fileOutputStream);
                }
                // Unlike saveBitmapToCache, this returns the absolute path.
                return imageFile.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    // Ignore closing exception.
                }
            }
        }
        return null;
    }

    /**
     * Converts ARGB bitmap pixels to NV21 YUV data.
     */
    private static void convertToYuv(byte[] yuv, Bitmap argb, int width, int height) {
        // The Y plane fills the first width*height bytes, and the interleaved VU plane follows
        // from index frameSize.
        final int frameSize = width * height;

        int yIndex = 0;
        int uvIndex = frameSize;

        int R, G, B, Y, U, V;

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // Only the trimmed width and height are read, so an odd last column or row is
                // skipped.
                int pixel = argb.getPixel(i, j);

                R = Color.red(pixel);
                G = Color.green(pixel);
                B = Color.blue(pixel);

                // Well known RGB to YUV algorithm.
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                // Worked example for white (255,255,255): Y above gives ((220*255+128)>>8)+16 =
                // 235, and the U and V coefficients each sum to zero, so both come out as 128.
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // NV21 has a plane of Y and interleaved planes of VU each sampled by a factor of 2
                //    meaning for every 4 Y pixels there are 1 V and 1 U.
                yuv[yIndex++] = (byte)((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // Chroma is taken only from the top-left pixel of each 2x2 block, with V written
                // before U as NV21 requires; every value is clamped to 0..255 before the byte
                // cast.
                if (j % 2 == 0 && i % 2 == 0) {
                    yuv[uvIndex++] = (byte)((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    yuv[uvIndex++] = (byte)((U < 0) ? 0 : ((U > 255) ? 255 : U));
                }
            }
        }
    }

    /**
     * Reads Exif data.
     */
    public static ExifInterface readExif(Context context, Uri imageUri) {
        ExifInterface exif = null;
        // Non-file URIs such as content URIs are copied to a cache file first, because the
        // ExifInterface here is built from a file path.
        if (!imageUri.getScheme().equals("file")) {
            Logger.debug(TAG, "Not file scheme. Copy file and load exif info.");
            // If image uri is not file scheme, need to copy it before read exif.
            File cacheDir = context.getCacheDir();
            // The fixed name means each call writes over the same temporary file.
            File imageFile = new File(cacheDir, "tempimage");

            BufferedInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new BufferedInputStream(context.getContentResolver().openInputStream(imageUri));
                out = new FileOutputStream(imageFile);
                byte[] buffer = new byte[4096];
                int len = -1;
                while((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
                // The stream is closed before reading so that every byte is on disk when
                // ExifInterface opens the path; the later close in finally is then a repeat call.
                out.close();

                exif = new ExifInterface(imageFile.getAbsolutePath());
            } catch (IOException e) {
                Logger.warn(TAG, "Load exif failed.", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        // Ignored.
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        // Ignored.
                    }
                }
                // The file is deleted even on failure; the ExifInterface has already read its
                // attributes when it was built, so it no longer needs the file.
                imageFile.delete();
            }
        } else {
            Logger.debug(TAG, "File scheme. Load Exif info.");

            try {
                exif = new ExifInterface(imageUri.getPath());
            } catch (IOException e) {
                Logger.warn(TAG, "Load exif failed.", e);
            }
        }
        // Null when the copy or the parse failed.
        return exif;
    }

    /**
     * Get {@link Matrix} for image from {@link Uri}.
     */
    public static Matrix getOrientationMatrix(Context context, Uri imageUri) {
        Matrix matrix = new Matrix();
        ExifInterface exif = readExif(context, imageUri);

        if (exif != null) {
            // A missing tag defaults to 0, which is ORIENTATION_UNDEFINED, and leaves the identity
            // matrix, as does any value not listed below.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            switch (orientation) {
                case ExifInterface.ORIENTATION_UNDEFINED:
                    Logger.debug(TAG, "exif ORIENTATION_UNDEFINED");
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    Logger.debug(TAG, "exif ORIENTATION_NORMAL");
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    Logger.debug(TAG, "exif ORIENTATION_ROTATE_90");
                    matrix.postRotate(90.0f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    Logger.debug(TAG, "exif ORIENTATION_ROTATE_180");
                    matrix.postRotate(180.0f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    Logger.debug(TAG, "exif ORIENTATION_ROTATE_270");
                    // Rotating by -90 degrees is the same as rotating by 270.
                    matrix.postRotate(-90.0f);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    Logger.debug(TAG, "exif ORIENTATION_FLIP_HORIZONTAL");
                    matrix.postScale(-1.0f, 1.0f);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    Logger.debug(TAG, "exif ORIENTATION_FLIP_VERTICAL");
                    matrix.postScale(1.0f, -1.0f);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    Logger.debug(TAG, "exif ORIENTATION_TRANSPOSE");
                    // Order matters because post operations apply after earlier ones: this rotates
                    // first, then flips horizontally.
                    matrix.postRotate(90.0f);
                    matrix.postScale(-1.0f, 1.0f);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    Logger.debug(TAG, "exif ORIENTATION_TRANSVERSE");
                    // Transverse is the mirror of the transpose case: rotate the other way, then
                    // flip horizontally.
                    matrix.postRotate(-90.0f);
                    matrix.postScale(-1.0f, 1.0f);
                    break;
            }
        }
        // Identity when Exif could not be read.
        return matrix;
    }
}
