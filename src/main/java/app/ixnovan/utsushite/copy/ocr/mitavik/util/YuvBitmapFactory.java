package app.ixnovan.utsushite.copy.ocr.mitavik.util;

import android.graphics.Bitmap;

import app.ixnovan.utsushite.copy.ocr.mitavik.util.log.OcrLog;

/**
 * YUV を Bitmap に convert する Util です。
 */
public class YuvBitmapFactory {

    private static final String logTag = YuvBitmapFactory.class.getSimpleName();

    /**
     * 指定した YUV image に対して、Bitmap を生成し、生成した Bitmap を戻します。
     *
     * @param yuv420sp YUV ByteArray
     * @param inWidth  image の横幅のピクセル数
     * @param inHeight image の縦幅のピクセル数
     * @param pixels   [out] 変換後の RGB 配列（nullable)
     * @return pixels と横幅が同じな bitmap
     */
    public static Bitmap createBitmapFromYuv420sp(byte[] yuv420sp,
                                                  int inWidth, int inHeight, int[] pixels) {

        // Rounds the width up to a multiple of 4, for example 1922 becomes 1924. The extra columns
        // are filled with black.
        int outWidth = inWidth;
        if (inWidth % 4 != 0) {
            outWidth = inWidth + 4 - inWidth % 4;
        }

        OcrLog.debug(logTag, "createBitmapFromYuv420sp:: used w=" + outWidth);

        // A null or too-small array is replaced by a new one. In that case the caller's array is
        // not filled and only the Bitmap carries the result.
        if (pixels == null || pixels.length < (outWidth * inHeight)) {
            pixels = new int[outWidth * inHeight];
        }

        convertYuv420spToRgb(pixels, yuv420sp, inWidth, inHeight, outWidth);

        Bitmap output = Bitmap.createBitmap(
                outWidth, inHeight, Bitmap.Config.RGB_565);

        output.setPixels(pixels, 0, outWidth, 0, 0, outWidth, inHeight);

        return output;
    }

    /**
     * YUV image の輝度 (Y) 成分だけを使い、グレースケールの RGB にコンバートする。
     * inWidth を超える列は 0 で埋める。
     *
     * @param rgb      [out] result
     * @param yuv420sp yuv byte array
     * @param inWidth  image の横幅のピクセル数
     * @param inHeight image の縦幅のピクセル数
     * @param outWidth 生成する Bitmap の横幅
     */
    private static void convertYuv420spToRgb(int rgb[], byte[] yuv420sp, int inWidth, int inHeight, int outWidth) {
        int rp = 0;
        int yp = 0;

        for (int j = 0; j < inHeight; j++) {

            for (int i = 0; i < outWidth; i++) {

                // Padding columns consume no input bytes, so yp advances by inWidth per row.
                // yuv420sp must hold at least inWidth*inHeight luma bytes, and the chroma bytes
                // after them are never read.
                if (i >= inWidth) {
                    rgb[rp++] = 0;
                    continue;
                }

                int y = (0xff & yuv420sp[yp++]) - 16;
                if (y < 0) y = 0;

                // 10-bit fixed-point luma scaling with 1192 ≈ 1.164*1024, clamped to 18 bits
                // (262143). For example, Y=235 gives 219*1192 = 261048, which is 254 after the
                // shift. Y of 16 or less gives 0.
                int y1192 = 1192 * y;
                int r = y1192;
                int g = y1192;
                int b = y1192;

                r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
                g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
                b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);


                // The shifts take bits 10 to 17 of each channel into its byte, so the three
                // channels end up equal (grey).
                rgb[rp++] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }
}
