/*
 * Draws the QR screen's camera overlay. The layers are the inherited mask and clipping border, an
 * optional grid, a capture bar in recognition mode 1, corner icons, a focus icon and debug text.
 * onDraw scales the canvas by screen size over preview size, so drawing happens in preview-image
 * coordinates, and setPreviewSize and setScreen both need non-zero sizes first. With the initial
 * zeros the ratios become infinite or NaN. The inverse ratios go to a ClipTouchHandler, which
 * setClippingRectResizable installs as the touch listener to turn touches into clipping-rectangle
 * changes for its listener.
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
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.view.selection.ClipTouchHandler;

public class QrTextRecognizerOverlayView extends CommonOverlayView {

    private static final String TAG = QrTextRecognizerOverlayView.class.getSimpleName();

    private final Rect tmpClipRect = new Rect();

    /** オーバーレイ表示前の画像サイズ */
    private int previewWidth = 0;
    private int previewHeight = 0;

    /** マスク表示チェック用、画面サイズ */
    private int screenWidth = 0;
    private int screenHeight = 0;

    // オーバーレイ関連
    private int gridSize;
    private float resizeIconSize;
    private float resizeIconMargin;
    private Paint captureBarPaint;

    /** 結果キャプチャボタン表示幅 */
    private int captureBarHeight;
    private BitmapDrawable resizeIcon;
    private BitmapDrawable focusIcon;
    private ClipTouchHandler clippingRectHandler;

    /** フォーカスアイコンの座標 */
    private Point2 focusPoint = new Point2();
    /** フォーカスアイコン表示フラグ*/
    private boolean focusIconVisible = false;
    private float focusIconSize;
    protected RecognizeReport recognizeReport;

    private int recogMode;

    public QrTextRecognizerOverlayView(Context context) {
        super(context);
        initResources();
    }

    public QrTextRecognizerOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    public QrTextRecognizerOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initResources();
    }

    private void initResources() {
        // load resource here.
        Resources res = getContext().getResources();
        gridSize = res.getDimensionPixelSize(R.dimen.overlay_grid_size);
        resizeIconSize = res.getDimension(R.dimen.overlay_resize_icon_size);
        resizeIconMargin = res.getDimension(R.dimen.overlay_resize_icon_margin);
        clippingRectHandler = new ClipTouchHandler(80);

        Bitmap resizeBmp = BitmapFactory.decodeResource(res, R.drawable.ic_resize);
        resizeIcon = new BitmapDrawable(resizeBmp);
        // Initial bounds are the bitmap's pixel size.
        resizeIcon.setBounds(0, 0, resizeIcon.getBitmap().getWidth(), resizeIcon.getBitmap().getHeight());

        focusIconSize = res.getDimension(R.dimen.overlay_focus_icon_size);
        Bitmap focusBmp = BitmapFactory.decodeResource(res, R.drawable.ic_focus);
        focusIcon = new BitmapDrawable(focusBmp);
        // These bounds are replaced on every draw by drawFocusIcon.
        focusIcon.setBounds(0, 0, focusIcon.getBitmap().getWidth(), focusIcon.getBitmap().getHeight());

        // paints
        captureBarPaint = new Paint();
        // Light grey at alpha 153 of 255, about 60 percent opaque, used for the capture bar.
        captureBarPaint.setColor(Color.argb(153, 218, 218, 218));

        captureBarHeight = getResources().getDimensionPixelSize(R.dimen.ui_land_capture_bar_height);

        // CommonOverlayViewのPaint初期化
        clippingBorderPaint.setColor(res.getColor(R.color.clipping_rect_border_color_qr));
        clippingBackgroundColor = res.getColor(R.color.clipping_rect_background_color_qr);
    }


    /**
     * 処理時間を描画する
     *
     * @param canvas サーフェイス
     */
    private void drawElapsedTime(Canvas canvas) {
        if (MyApplication.isDebugMode) {
            // Drawn after canvas.scale, so the fixed position is in preview units and moves with
            // the scale.
            canvas.drawText("認識時間(ms):" + MyApplication.getElapsedTime(), 50, 80, textPaint);
        }
    }

    /**
     * オーバーレイ全体をCanvasに描画する。
     *
     * @param canvas サーフェイス
     * @param scale  画像全体表示のための縮小率
     */
    private void drawOverlayLayers(Canvas canvas, float scale) {
        super.drawMask(canvas);

        if (MyApplication.isGridMode) {
            drawGrid(canvas, scale);
        }

        // 枠だけ描画
        drawClippingBorder(canvas, scale);

        //保存ボタン表示
        if(recogMode == 1) {
            // The bar covers the full height at the canvas's right edge. Its width is
            // captureBarHeight screen pixels divided by scale; e.g. 120 px at scale 2 gives 60
            // canvas units.
            Rect clipRect = canvas.getClipBounds();
            int left = clipRect.right - (int)(captureBarHeight / scale);
            int top = 0;
            int right = clipRect.right;
            int bottom = clipRect.bottom;
            canvas.drawRect(left, top, right, bottom, captureBarPaint);
        }

        // 角に移動用とリサイズ用のアイコンを描画
        drawClippingIcons(canvas, scale, resizeIconSize / scale);
    }

    /**
     * フォーカスアイコンを描画する
     */
    private void drawFocusIcon(Canvas canvas, float scaleX, float scaleY) {
        if (focusIconVisible) {
            // Each axis is divided by its own scale, so after canvas.scale the icon appears as a
            // focusIconSize square centred on focusPoint. E.g. size 96 with scaleX 2 and scaleY
            // 1.5 gives 48 by 64 canvas units.
            float w = focusIconSize / scaleX;
            float h = focusIconSize / scaleY;
            int right = (int) (focusPoint.getX() + w / 2);
            int bottom = (int) (focusPoint.getY() + h / 2);
            int left = (int) (focusPoint.getX() - w / 2);
            int top = (int) (focusPoint.getY() - h / 2);

            focusIcon.setBounds(left, top, right, bottom);
            focusIcon.draw(canvas);
        }
    }

    /**
     * オーバーレイのグリッドを表示する。<br>
     *
     * @param canvas サーフェイス
     * @param scale  画像全体表示のための縮小率
     */
    private void drawGrid(Canvas canvas, float scale) {
        int centerX = clippingRect.centerX();
        int centerY = clippingRect.centerY();
        // Lines step out from the clipping rect's centre by gridSize/scale canvas units, with one
        // line through the centre. deltaX limits the index so candidates fall between 0 and twice
        // the centre, and candidates outside the rect are skipped. Example: centre x 300, gridSize
        // 40 and scale 2 give a step of 20 and deltaX 15, so x runs from 0 to 600 by 20.
        int deltaX = (int)(centerX / (gridSize / scale));
        int deltaY = (int)(centerY / (gridSize / scale));


        //   |-center-|
        //  left     right
        float left = clippingRect.left;
        float right = clippingRect.right;
        float top = clippingRect.top;
        float bottom = clippingRect.bottom;

        for (int i= -deltaX; i <= deltaX; i++) {
            int x = (int) (centerX + i * (gridSize / scale));
            if (x < left || right < x) {
                continue;
            }
            Logger.debug(TAG, "draw X grid : " + x);
            canvas.drawLine(x, top, x, bottom, gridPaint);
        }
        for (int i=-deltaY; i <= deltaY; i++) {
            int y = (int) (centerY + i * (gridSize / scale));
            if (y < top || bottom < y) {
                continue;
            }
            Logger.debug(TAG, "draw Y grid : " + y);
            canvas.drawLine(left, y, right, y, gridPaint);
        }
    }


    public void initPaints() {
        // Drops the stored report and requests a redraw; no Paint is recreated.
        recognizeReport = null;
        invalidate();
    }

    /**
     * 表示画像の解像度を設定する
     *
     * @param previewWidth 表示解像度
     * @param previewHeight 表示解像度
     */
    public void setPreviewSize(int previewWidth, int previewHeight) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        // The touch handler gets the same image size as the drawing code.
        clippingRectHandler.setImageSize(previewWidth, previewHeight);
    }

    @Override
    public void setClippingRect(Rectangle clipRect) {
        super.setClippingRect(clipRect);
        // The drawn rect and the touch handler's rect receive the same object.
        clippingRectHandler.setClipRect(clipRect);
    }

    /**
     * 認識した文字列が配置されているレポートを設定する
     *
     * @param recognizeReport 認識したレポート
     */
    public void setRecognizeReport(RecognizeReport recognizeReport) {
        // A redraw is requested so the new report is used at the next draw.
        this.recognizeReport = recognizeReport;
        invalidate();
    }

    /**
     * Coordinates are in preview space, because drawFocusIcon draws after canvas.scale. The icon
     * is marked visible, but no redraw is requested here.
     */
    public void setFocusPoint(int x, int y) {
        focusPoint.setLocation(x, y);
        setFocusIconDraw(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Logger.info(TAG, "onDraw()");
        Logger.warn("QR", "onDraw()");

        int canvasWidth = screenWidth;     // オーバーレイ表示後のカメラ画像サイズ
        int canvasHeight = screenHeight;
        // Screen-to-preview ratio per axis. E.g. a 1080x1920 screen over a 720x1280 preview gives
        // 1.5 on both axes. Over 960x1280 it gives 1.125 and 1.5, and scale takes the larger, 1.5,
        // for uniformly sized items.
        float scaleX = (float) canvasWidth / previewWidth;
        float scaleY = (float) canvasHeight / previewHeight;
        float scale = Math.max(scaleX, scaleY);

        // 解像度が上がった場合クリップ範囲を適合させる
        float clipScaleW = (float) previewWidth / canvasWidth;
        // The inverse ratios are given to the touch handler on every draw, so a changed screen or
        // preview size reaches it at the next draw.
        float clipScaleH = (float) previewHeight / canvasHeight;
        clippingRectHandler.setScale(clipScaleW, clipScaleH);

        // 座標策した結果をキャンバスに適用する。
        canvas.scale(scaleX, scaleY);

        // オーバーレイをCanvasに描画する。
        drawOverlayLayers(canvas, scale);

        // フォーカスエリア(照準)を描画する
        drawFocusIcon(canvas, scaleX, scaleY);

        if (MyApplication.isDebugMode) {
            // The size debug text appears only while isDebugMode is set.
            drawScaledText(canvas, String.format("スクリーンサイズ:(%4d,%4d), aspect=%.03f",
                    canvasWidth, canvasHeight, (float)canvasHeight/(float)canvasWidth), 50, 310, scale);
            drawScaledText(canvas, String.format("プレビューサイズ:(%4d,%4d), aspect=%.03f",
                    previewWidth, previewHeight, (float)previewHeight/(float)previewWidth), 50, 380, scale);
        }

        // サーフェイスに処理時間を描画する
        drawElapsedTime(canvas);
    }

    public void setClippingRectResizable(final boolean resizable) {
        if (resizable) {
            // Disabling removes any touch listener on the view, including one set elsewhere.
            setOnTouchListener(clippingRectHandler);
        } else {
            setOnTouchListener(null);
        }
    }

    public void setClippingRectResizeListener(final ClipTouchHandler.ClipListener l) {
        clippingRectHandler.setListener(l);
    }

    public void setFocusIconDraw(boolean draw) {
        focusIconVisible = draw;
    }

    public void setRecogMode(int recogMode){
        // Only value 1 draws the capture bar.
        this.recogMode = recogMode;
    }

    public void setScaleDetector(ScaleGestureDetector scaleDetector) {
        // Passed straight to the touch handler.
        this.clippingRectHandler.setScaleDetector(scaleDetector);
    }

    public void setScreen(int screenWidth, int screenHeight) {
        // This size is the canvas size onDraw scales to; the view's own measured width and height
        // are not used.
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        //画像表示範囲のスクリーンサイズを設定
        clippingRectHandler.setViewSize(screenWidth, screenHeight);
    }

}
