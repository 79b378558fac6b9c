/*
 * Draws the QR clipping frame over a preview and lets the user resize it by touch. The frame
 * consists of the inherited mask, an optional grid centred on the clipping rectangle, the border
 * and the resize icons. A RectTouchHandler is attached at construction. After every onDraw it
 * receives the current view-to-preview scale and the clipping rectangle, so touch handling follows
 * the last drawn frame. setPreviewInfo has to supply the preview size before the first draw.
 */
package app.ixnovan.utsushite.copy.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;

import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.view.selection.RectTouchHandler;

public class QrExternalImageOverlayView extends CommonOverlayView {
    private static final String LOG_TAG = TextRecognizerOverlayView.class.getSimpleName();
    protected RecognizeReport recognizeReport;

    private BitmapDrawable resizeIcon;
    private RectTouchHandler resizeTouchListener;
    private float resizeIconSize;
    private float resizeIconMargin;
    private int gridSize;
    private boolean clippingRectResizable;

    private int previewWidth = 0;
    private int previewHeight = 0;
    private float originX = 0.0f;
    private float originY = 0.0f;
    private float scale = 0.0f;

    public QrExternalImageOverlayView(Context context) {
        super(context);
        initView();
    }

    public QrExternalImageOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public QrExternalImageOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        Resources r = getContext().getResources();
        gridSize = r.getDimensionPixelSize(R.dimen.overlay_grid_size);
        resizeIconSize = r.getDimension(R.dimen.overlay_resize_icon_size);
        resizeIconMargin = r.getDimension(R.dimen.overlay_resize_icon_margin);
        // The resize handler is attached from construction, so resizing is active even though
        // clippingRectResizable starts false; setClippingRectResizable can detach it later.
        resizeTouchListener = new RectTouchHandler(80);
        setOnTouchListener(resizeTouchListener);

        Bitmap bm = BitmapFactory.decodeResource(r, R.drawable.ic_resize);
        resizeIcon = new BitmapDrawable(bm);
        // Bounds use the bitmap's own pixel size; drawClippingIcons receives resizeIconSize
        // separately for placement.
        resizeIcon.setBounds(0, 0, resizeIcon.getBitmap().getWidth(), resizeIcon.getBitmap().getHeight());

        // These colours overwrite paint and background values inherited from CommonOverlayView,
        // giving the QR frame its own look.
        clippingBorderPaint.setColor(r.getColor(R.color.clipping_rect_border_color_qr));
        clippingBackgroundColor = r.getColor(R.color.clipping_rect_background_color_qr);
    }

    /**
     * DEBUG: 文字認識にかかった時間を表示する。
     *
     * @param c 描画先
     */
    private void drawRecognitionTime(Canvas c) {
        if (MyApplication.isDebugMode) {
            c.drawText("認識時間(ms):" + MyApplication.getElapsedTime(), 50, 80, textPaint);
        }
    }

    private void drawContent(Canvas c, float scale) {
        super.drawMask(c);

        // 格子を表示
        if (MyApplication.isGridMode) {
            drawGrid(c, scale);
        }

        drawClippingBorder(c, scale);
        drawClippingIcons(c, scale, resizeIconSize);
    }

    private void drawGrid(Canvas c, float scale) {
        int cx = clippingRect.centerX();
        int cy = clippingRect.centerY();
        // The line count is derived from gridSize/scale, while the spacing below is the full
        // gridSize. Lines outside the rectangle are then skipped. Example: cx = 300, gridSize =
        // 40, scale = 2 gives xCount = 15. Candidates run from -300 to 900 in steps of 40, and
        // only those between left and right are drawn.
        int xCount = (int) (cx / (gridSize / scale));
        int yCount = (int) (cy / (gridSize / scale));
        float left = clippingRect.left;
        float right = clippingRect.right;
        float top = clippingRect.top;
        float bottom = clippingRect.bottom;
        for (int i = -xCount; i <= xCount; i++) {
            int x = cx + gridSize * i;
            if (x < left || right < x) {
                continue;
            }
            Logger.info(LOG_TAG, "draw X grid : " + x);
            c.drawLine(x, top, x, bottom, gridPaint);
        }
        for (int i = -yCount; i <= yCount; i++) {
            int y = cy + gridSize * i;
            if (y < top || bottom < y) {
                continue;
            }
            Logger.info(LOG_TAG, "draw Y grid : " + y);
            c.drawLine(left, y, right, y, gridPaint);

        }
    }

    public void initPaints() {
        recognizeReport = null;
        this.invalidate();
    }

    public void setPreviewInfo(int width, int height, float originX, float originY, float scale) {
        previewWidth = width;
        previewHeight = height;
        this.originX = originX;
        this.originY = originY;
        this.scale = scale;
    }

    @Override
    public void setClippingRect(Rectangle rect) {
        super.setClippingRect(rect);
    }


    public void setRecognizeReport(RecognizeReport result) {
        recognizeReport = result;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Logger.info(LOG_TAG, "onDraw()");
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // Needs nonzero preview sizes from setPreviewInfo; with the default 0 the float divisions
        // yield Infinity or NaN instead of throwing.
        float xScale = (float) viewWidth / previewWidth;
        float yScale = (float) viewHeight / previewHeight;
        // The larger ratio is the cover-fit factor. Example: a 1080x1920 view over a 720x1280
        // preview gives 1.5 both ways. This local value, not the scale stored by setPreviewInfo,
        // is what drawing uses.
        float scale = Math.max(xScale, yScale);

        drawContent(canvas, scale);

        // デバッグ情報を表示
        if (MyApplication.isDebugMode) {
            float aspect = (float) viewHeight / viewWidth;
            drawScaledText(canvas, String.format("スクリーンサイズ:(%4d,%4d), aspect=%.03f", viewWidth, viewHeight, aspect), 50, 110, scale);

            aspect = (float) previewHeight / previewWidth;
            drawScaledText(canvas, String.format("プレビューサイズ:(%4d,%4d), aspect=%.03f", previewWidth, previewHeight, aspect), 50, 140, scale);
        }
        drawRecognitionTime(canvas);
        // The handler gets the separate x and y ratios rather than the combined maximum, plus the
        // rectangle just drawn.
        resizeTouchListener.setScale(xScale, yScale);
        resizeTouchListener.setBounds(clippingRect);
    }

    public void setClippingRectResizable(boolean resizable) {
        clippingRectResizable = resizable;
        if (resizable) {
            setOnTouchListener(resizeTouchListener);
        } else {
            // Passing null removes touch handling entirely, so the frame cannot be resized until
            // true is set again.
            setOnTouchListener(null);
        }
    }

    public void setLayoutEditorListener(RectTouchHandler.RectListener listener) {
        resizeTouchListener.setListener(listener);
    }

    public void setMaxRect(int l, int t, int r, int b) {
        // Delegates the resize limits to the touch handler; the view itself does not clamp the
        // rectangle.
        resizeTouchListener.setLimit(l, t, r, b);
    }

    /**
     * ピンチイン/アウトの検出器を設定する。
     *
     * @param scaleGestureDetector 検出器
     */
    public void setScaleDetector(ScaleGestureDetector scaleGestureDetector) {
        resizeTouchListener.setScaleDetector(scaleGestureDetector);
    }
}
