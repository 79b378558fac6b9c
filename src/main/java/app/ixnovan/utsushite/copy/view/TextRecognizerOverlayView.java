/*
 * Draws the recognition overlay on top of a camera preview: the mask, an optional grid, the
 * clipping border and resize icons, an optional capture bar, a focus marker and the recognized
 * words. onDraw scales the canvas by screen size over preview size, so every element is drawn in
 * preview coordinates. Values in screen pixels, such as icon sizes and the capture bar width, are
 * divided by the scale to keep their size on screen. setPreviewSize and setScreen pass the two
 * sizes to a ClipTouchHandler, which also receives the clipping rectangle. It handles touches only
 * while setClippingRectResizable(true) has made it the touch listener. Both sizes start at 0 and
 * should be set before the first draw.
 */
package app.ixnovan.utsushite.copy.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;

import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.entity.Point2;
import app.ixnovan.utsushite.copy.entity.RecognizeWord;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.view.selection.ClipTouchHandler;

public class TextRecognizerOverlayView extends CommonOverlayView {
    /**
     * ロガー用のタグ
     */
    private static final String TAG = TextRecognizerOverlayView.class.getSimpleName();

    /**
     * 描画する認識結果
     */
    protected RecognizeReport recognizeReport;

    /**
     * サイズ変更用アイコンのサイズ（ピクセル）
     */
    private float resizeIconSize;

    private float resizeIconMargin;

    /**
     * 範囲選択タッチ処理
     */
    private ClipTouchHandler clipRectResizer;

    /**
     * グリッドの幅（ピクセル）
     */
    private int gridSize;

    /**
     * 一時計算用の領域情報
     */
    private final Rect tmpRect = new Rect();

    /**
     * When this is 1, drawOverlay fills a capture bar strip along the right edge.
     */
    private int recogMode;

    private Paint captureBarPaint;

    /**
     * Measured in screen pixels; drawOverlay divides it by the scale to get preview units.
     */
    private int captureBarHeight;

    private BitmapDrawable resizeIcon;

    private BitmapDrawable focusIcon;

    /**
     * Screen-pixel size of the focus marker, divided by each axis scale in drawFocusIcon.
     */
    private float focusIconSize;

    private int previewWidth = 0;

    private int previewHeight = 0;

    private int screenWidth = 0;

    private int screenHeight = 0;

    /**
     * Given in preview coordinates, because the marker is drawn on the scaled canvas.
     */
    private Point2 focusPoint = new Point2();

    /**
     * Set to true by setFocusPoint; the marker is drawn on each redraw until this is set to false.
     */
    private boolean focusIconDraw = false;

    /**
     * プログラマチックなインスタンス化
     */
    public TextRecognizerOverlayView(Context context) {
        super(context);
        initResources();
    }

    /**
     * XMLからのインスタンス化
     */
    public TextRecognizerOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    /**
     * XMLからのインスタンス化（style指定）
     */
    public TextRecognizerOverlayView(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
        initResources();
    }

    /**
     * Each word of the report is drawn with both drawWord flags false.
     */
    private void drawWords(Canvas canvas, RecognizeReport ocrResult) {
        for (RecognizeWord word : ocrResult.getWords()) {
            drawWord(canvas, word, false, false);
        }
    }

    /**
     * 枠線や描画に使用するリソースのロード
     */
    private void initResources() {
        Resources resource = getContext().getResources();
        gridSize = resource
                .getDimensionPixelSize(R.dimen.overlay_grid_size);
        resizeIconSize = resource.getDimension(
                R.dimen.overlay_resize_icon_size);
        resizeIconMargin = resource.getDimension(
                R.dimen.overlay_resize_icon_margin);
        clipRectResizer = new ClipTouchHandler(80);
        Bitmap iconRender = BitmapFactory.decodeResource(
                resource, R.drawable.ic_resize);
        resizeIcon = new BitmapDrawable(iconRender);
        resizeIcon.setBounds(0, 0, resizeIcon.getBitmap().getWidth(),
                resizeIcon.getBitmap().getHeight());

        focusIconSize = resource.getDimension(
                R.dimen.overlay_focus_icon_size);
        iconRender = BitmapFactory.decodeResource(
                resource, R.drawable.ic_focus);
        focusIcon = new BitmapDrawable(iconRender);
        focusIcon.setBounds(0, 0, focusIcon.getBitmap().getWidth(),
                focusIcon.getBitmap().getHeight());

        captureBarPaint = new Paint();
        // Alpha 0x99 (153 of 255) keeps the preview visible through the capture bar.
        captureBarPaint.setColor(Color.argb(0x99, 0xda, 0xda, 0xda));

        captureBarHeight = getResources().getDimensionPixelSize(R.dimen.ui_land_capture_bar_height);
    }

    private void drawElapsedTime(Canvas canvas) {
        if (MyApplication.isDebugMode) {
            String mes = "認識時間(ms):"
                    + MyApplication.getElapsedTime();
            canvas.drawText(mes, 50, 80, textPaint);
        }
    }

    /**
     * The order sets the stacking: mask, grid, border, capture bar, then resize icons on top.
     */
    private void drawOverlay(Canvas canvas, float scale) {
        super.drawMask(canvas);
        if (MyApplication.isGridMode) {
            drawGrid(canvas, scale);
        }
        drawClippingBorder(canvas, scale);
        // 認識モードが 1 のときは、右端のキャプチャバー領域を塗りつぶす
        if (this.recogMode == 1) {
            Rect clipBounds = canvas.getClipBounds();

            // Example: captureBarHeight 120 px with scale 2 gives a strip 60 preview units wide at
            // the right of the clip bounds, which is 120 px on screen.
            canvas.drawRect(clipBounds.right - (int) (this.captureBarHeight / scale), 0, clipBounds.right, clipBounds.bottom, captureBarPaint);
        }

        drawClippingIcons(canvas, scale, resizeIconSize / scale);
    }

    /**
     * Example: focusIconSize 96 with xScale 2 and yScale 1.5 gives sX 48 and sY 64. A focus point
     * at (200,150) then gets bounds (176,118)-(224,182), which is 96 px square on screen.
     */
    private void drawFocusIcon(Canvas canvas, float xScale, float yScale) {
        if (this.focusIconDraw) {
            // 矩形の一辺の長さ
            float sX = this.focusIconSize / xScale;
            float sY = this.focusIconSize / yScale;

            // 四辺の座標計算
            int right = (int) (this.focusPoint.getX() + sX / 2);
            int bottom = (int) (this.focusPoint.getY() + sY / 2);
            int left = (int) (this.focusPoint.getX() - sX / 2);
            int top = (int) (this.focusPoint.getY() - sY / 2);

            focusIcon.setBounds(left, top, right, bottom);
            focusIcon.draw(canvas);
        }
    }

    /**
     * 選択範囲に対するグリッド線を描画します。
     *
     * @param canvas     キャンバス
     * @param gridWeight 表示倍率（グリッド間隔をこの値で割る）
     */
    private void drawGrid(Canvas canvas, float gridWeight) {
        // Lines are spaced gridSize/gridWeight apart, starting at the clip center and going out
        // both ways. Example: gridSize 40 and weight 2 give a spacing of 20; with center x 100,
        // the count is 5, so candidates run from 0 to 200 and only those inside the clip's left
        // and right edges are drawn.
        int clipCenterX = this.clippingRect.centerX();
        int clipCenterY = this.clippingRect.centerY();

        int countHorizontal = (int) ((float) clipCenterX / ((float) this.gridSize / gridWeight));
        int countVertical = (int) ((float) clipCenterY / ((float) this.gridSize / gridWeight));

        float clipLeft = this.clippingRect.left;
        float clipRight = this.clippingRect.right;
        float clipTop = this.clippingRect.top;
        float clipBottom = this.clippingRect.bottom;

        for (int i = -countHorizontal; i <= countHorizontal; i++) {
            int x = (int) (clipCenterX + (i * ((float) this.gridSize / gridWeight)));
            if (x < clipLeft || clipRight < x) {
                continue;
            }
            Logger.debug(TAG, "draw X grid : " + x);
            canvas.drawLine(x, clipTop, x, clipBottom,
                    this.gridPaint);

        }
        for (int i = -countVertical; i <= countVertical; i++) {
            int y = (int) (clipCenterY + (i * ((float) this.gridSize / gridWeight)));
            if (y < clipTop || clipBottom < y) {
                continue;
            }
            Logger.debug(TAG, "draw Y grid : " + y);
            canvas.drawLine(clipLeft, y, clipRight, y,
                    this.gridPaint);
        }
    }

    /**
     * Clears the recognition report and redraws, so the words disappear.
     */
    public void initPaints() {
        this.recognizeReport = null;
        invalidate();
    }

    /**
     * The handler gets the same size so touch positions map into preview coordinates.
     */
    public void setPreviewSize(int width, int height) {
        this.previewWidth = width;
        this.previewHeight = height;
        clipRectResizer.setImageSize(width, height);
    }

    /**
     * Keeps the touch handler's rectangle in step with the drawn one.
     */
    @Override
    public void setClippingRect(Rectangle rect) {
        super.setClippingRect(rect);
        clipRectResizer.setClipRect(rect);
    }

    public void setRecognizeReport(RecognizeReport ocrResult) {
        this.recognizeReport = ocrResult;
        invalidate();
    }

    /**
     * No invalidate here; the marker appears on the next redraw.
     */
    public void setFocusPoint(int x, int y) {
        this.focusPoint.setLocation(x, y);
        setFocusIconDraw(true);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        Logger.info(TAG, "onDraw()");
        int screenWidth = this.screenWidth;
        int screenHeight = this.screenHeight;
        // Example: a 1080x1920 screen over a 720x1280 preview gives xScale and yScale 1.5; the
        // larger of the two is used where one factor is needed.
        float xScale = (float) screenWidth / this.previewWidth;
        float yScale = (float) screenHeight / this.previewHeight;
        float scale = Math.max(xScale, yScale);

        // The handler gets the inverse ratios (preview over screen) to turn touch positions back
        // into preview coordinates.
        clipRectResizer.setScale((float) this.previewWidth / screenWidth,
                (float) this.previewHeight / screenHeight);

        // After this call, all drawing below uses preview coordinates.
        canvas.scale(xScale, yScale);

        drawOverlay(canvas, scale);

        drawFocusIcon(canvas, xScale, yScale);

        if (MyApplication.isDebugMode) {
            drawScaledText(canvas, String.format("スクリーンサイズ:(%4d,%4d), aspect=%.03f", screenWidth, screenHeight, ((float) screenHeight / screenWidth)),
                    50, 310, scale);
            drawScaledText(canvas, String.format("プレビューサイズ:(%4d,%4d), aspect=%.03f", this.previewWidth, this.previewHeight, ((float) this.previewHeight / this.previewWidth)),
                    50, 380, scale);
        }

        // Words are drawn after the overlay, so they appear above the mask and border.
        if (this.recognizeReport != null) {
            drawWords(canvas, this.recognizeReport);
        }

        drawElapsedTime(canvas);
    }

    /**
     * Touches reach the clip handler only while resizing is enabled; false removes the touch
     * listener.
     */
    public void setClippingRectResizable(boolean resizable) {
        if (resizable) {
            setOnTouchListener(clipRectResizer);
        } else {
            setOnTouchListener(null);
        }
    }

    public void setClippingRectResizeListener(ClipTouchHandler.ClipListener listener) {
        clipRectResizer.setListener(listener);
    }

    public void setFocusIconDraw(boolean focusIconDraw) {
        this.focusIconDraw = focusIconDraw;
    }

    public void setRecogMode(int recogMode) {
        this.recogMode = recogMode;
    }

    public void setScaleDetector(ScaleGestureDetector scaleDetector) {
        clipRectResizer.setScaleDetector(scaleDetector);
    }

    /**
     * The view size also goes to the handler for its touch calculations.
     */
    public void setScreen(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        this.clipRectResizer.setViewSize(width, height);
    }
}
