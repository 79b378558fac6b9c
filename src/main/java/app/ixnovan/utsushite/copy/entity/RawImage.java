package app.ixnovan.utsushite.copy.entity;

import app.ixnovan.utsushite.copy.log.Logger;

public class RawImage {

    /**
     * 画像の形式。
     */
    public enum Format {
        /** YUV。 */
        YUV
    }

    /**
     * データ。
     */
    private byte[] data;

    /**
     * auxデータ。
     */
    private byte[] auxData;

    /**
     * データ1行分のサイズ。
     */
    private int rowStride;

    /**
     * 画像の高さ。
     */
    private int height = 0;

    /**
     * 画像形式。
     */
    private Format format;

    /**
     * 元画像の中で抽出する領域。
     */
    private Rectangle region;

    /**
     * @param data        画像データ
     * @param rowStride   データ1行分のサイズ
     * @param height      画像の高さ
     * @param region      抽出する領域
     * @param format      画像形式
     */
    public RawImage(byte[] data, int rowStride, int height, Rectangle region, Format format) {
        super();
        this.format = format;
        this.rowStride = rowStride;
        this.height = height;

        this.data = data;
        this.region = region;
    }

    /**
     * @param data        画像データ
     * @param rowStride   データ1行分のサイズ
     * @param height      画像の高さ
     * @param region      抽出する領域
     * @param format      画像形式
     * @param auxData     追加データ
     */
    public RawImage(byte[] data, int rowStride, int height, Rectangle region, Format format, byte[] auxData) {
        super();
        this.format = format;
        this.rowStride = rowStride;
        this.height = height;

        this.data = data;
        this.region = region;
        this.auxData = auxData;
    }

    /**
     * 画像データからRectangle領域に該当するリサイズ後のデータを返却する。
     *
     * @param outData 出力データ
     * @param dstW    ダウンサンプリング後のSize
     * @param dstH    ダウンサンプリング後のSize
     */
    public void downsampleInto(byte[] outData, int dstW, int dstH) {
        Rectangle r = this.getRegion();
        byte[] data = this.getData();

        // Rectangleの領域の画像
        int oldH = r.getHeight();
        int oldW = r.getWidth();

        // Example: a 640x480 region into 320x240 gives steps of 2.0, so every second row and
        // column is taken. If dstW or dstH is 0, nothing is written.
        float oldStepH = ((float) oldH) / ((float) dstH);
        float oldStepW = ((float) oldW) / ((float) dstW);
        // A negative top or left is used as its absolute value.
        float currentH = Math.abs(r.top);
        float currentW = Math.abs(r.left);

        Logger.info("RecognizeImage", oldStepW + ", " + oldStepH + ", " + dstW + ", " + dstH);
        int rowStride = this.getRowStride();

        // 左上から走査していく。
        int writeIndex = 0;
        int offset = 0;
        for (int h = 0; h < dstH; h++) {
            // Rows are addressed by rowStride, not width, so padding bytes at the end of each row
            // are skipped. Fractional positions are truncated.
            offset = rowStride * (int) currentH;
            currentH += oldStepH;

            currentW = Math.abs(r.left);
            for (int w = 0; w < dstW; w++) {
                int index = offset + (int) currentW;

                currentW += oldStepW;
                outData[writeIndex] = data[index];
                writeIndex++;
            }

        }
    }

    /**
     * 画像データを返却する。
     *
     * @return 画像データ
     */
    public byte[] getData() {
        return data;
    }

    /**
     * auxデータを返却する。
     *
     * @return auxデータ
     */
    public byte[] getAuxData() {
        return auxData;
    }

    /**
     * データ1行分のバイト数を返却する。
     *
     * @return データ1行分のバイト数
     */
    public int getRowStride() {
        return rowStride;
    }

    /**
     * 画像の高さを返却する。
     *
     * @return 画像の高さ
     */
    public int getHeight() {
        return height;
    }

    public Rectangle getRegion() {
        return region;
    }
}
