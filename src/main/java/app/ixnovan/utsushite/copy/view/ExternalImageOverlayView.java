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
import app.ixnovan.utsushite.copy.entity.RecognizeWord;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.view.selection.RectTouchHandler;

/**
 * Draw overlay on external image for text recognition.
 */
public class ExternalImageOverlayView extends CommonOverlayView{
    // START: BIND VISUAL COMPONENTS //
    private final static String TAG = TextRecognizerOverlayView.class.getSimpleName();

    /**
     * Created in initResources and installed as the touch listener. setClippingRectResizable
     * detaches and reattaches this same instance.
     */
    private RectTouchHandler touchListener;

    private boolean clippingRectResizable;
    private float resizeIconSize;
    private float resizeIconMargin;
    private int gridSize;
    private BitmapDrawable resizeIcon;

    protected RecognizeReport recognizeReport;

    /**
     * onDraw divides the view size by these values, so setPreviewParams must run before the first
     * draw.
     */
    private int previewWidth;
    private int previewHeight;
    private float previewLeft;
    private float previewTop;
    private float previewScale;

    // END: BIND VISUAL COMPONENTS //

    /**
     * ctor
     */
    public ExternalImageOverlayView(Context context) {
        super (context);
        previewWidth = 0;
        previewHeight = 0;
        previewLeft = 0.0f;
        previewTop = 0.0f;
        previewScale = 0.0f;
        initResources ();
    }

    /**
     * ctor
     */
    public ExternalImageOverlayView(Context context, AttributeSet attrs) {
        super (context, attrs);
        initResources ();
    }

    /**
     * ctor
     */
    public ExternalImageOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        initResources ();
    }

    /**
     * Draw bounding boxes of words in the report.
     *
     * @param c canvas to draw
     * @param report report
     */
    private void drawRecognizeWords(Canvas c, RecognizeReport report) {

        // Only boxes are drawn here, with no text labels.
        for (RecognizeWord word : report.getWords()) {
            drawWord(c, word, false, false);
        }

    }

    /**
     * Internal method to initialize resources and the touch handler.
     */
    private void initResources () {

        Resources r = getContext ().getResources ();

        gridSize = r.getDimensionPixelSize (R.dimen.overlay_grid_size);

        // define buttons size and margin
        resizeIconSize = r.getDimension (R.dimen.overlay_resize_icon_size);
        resizeIconMargin = r.getDimension (R.dimen.overlay_resize_icon_margin);

        // create touch event listener for editing clipping rect
        touchListener = new RectTouchHandler (80);
        // Editing is enabled from construction; setClippingRectResizable(false) removes the
        // listener.
        setOnTouchListener (touchListener);

        // create resize drawable
        Bitmap resizeBitmap = BitmapFactory.decodeResource (r, R.drawable.ic_resize);
        resizeIcon = new BitmapDrawable (resizeBitmap);
        resizeIcon.setBounds (
                0,
                0,
                resizeIcon.getBitmap().getWidth(),
                resizeIcon.getBitmap().getHeight()
        );

    }

    /**
     * Draw Processing Time
     * @param c canvas to draw
     */
    private void drawProcessingTime(Canvas c) {
        // nothing to draw when guides are disabled
        if (!MyApplication.isDebugMode) {
            return;
        }
        String msg = "認識時間(ms):" +
                MyApplication.getElapsedTime();
        c.drawText(msg, 50, 80, textPaint);
    }

    /**
     * Draw clipping rectangle and its resize icons.
     *
     * @param c canvas to draw
     * @param scale scale of real image to preview
     */
    private void drawOverlays(Canvas c, float scale) {

        // Order matters: the mask goes first, then the grid, border and icons, so the translucent
        // mask never covers them.
        super.drawMask(c);
        // The grid guide is shown only on the first run.
        if (MyApplication.isGridMode) {
            drawGrid(c, scale);
        }
        drawClippingBorder(c, scale);
        drawClippingIcons(c, scale, resizeIconSize);
    }

    /**
     * Draw grid lines in the clipping rect.
     *
     * @param c canvas to draw
     * @param scale scale of real image to preview
     */
    private void drawGrid(Canvas c, float scale) {

        int centerX = clippingRect.centerX ();
        int centerY = clippingRect.centerY ();

        // This counts steps from the origin to the center, using gridSize/scale as the step. For
        // example, centerX 300, gridSize 40 and scale 2 give 15. The loops step by gridSize and
        // skip lines outside the rect, so only lines within left..right are drawn.
        int numCellsX = (int) (centerX / ((float) gridSize / scale));
        int numCellsY = (int) (centerY / ((float) gridSize / scale));

        float left = clippingRect.left;
        float right = clippingRect.right;
        float top = clippingRect.top;
        float bottom = clippingRect.bottom;

        // draw grid from center outwards, inside the clipping rect
        for (int i = -numCellsX; i <= numCellsX; i++) {
            // draw x grid
            int x = centerX + gridSize * i;
            // A line exactly on an edge is kept.
            if (x < left || right < x) {
                continue;
            } else {
                Logger.info(TAG, "draw X grid : " + x);
                c.drawLine (x, top, x, bottom, gridPaint);
            }
        }

        for (int i = -numCellsY; i <= numCellsY; i++) {
            // draw y grid
            int y = centerY + gridSize * i;
            if (y < top || bottom < y) {
                continue;
            } else {
                Logger.info(TAG, "draw Y grid : " + y);
                c.drawLine (left, y, right, y, gridPaint);
            }
        }
    }

    /**
     * Clears the recognize report and redraws.
     */
    public void clearRecognizeReport() {
        // After this, onDraw skips the word boxes until a new report is set.
        recognizeReport = null;
        this.invalidate();
    }

    /**
     * Setter for preview parameters.
     * @param previewWidth preview width
     * @param previewHeight preview height
     * @param previewLeft preview left
     * @param previewTop preview top
     * @param previewScale preview scale
     */
    public void setPreviewParams(int previewWidth, int previewHeight,
                                 float previewLeft, float previewTop,
                                 float previewScale) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.previewLeft = previewLeft;
        this.previewTop = previewTop;
        // Values are only stored and no redraw is requested, so they take effect at the next
        // onDraw.
        this.previewScale = previewScale;

    }

    @Override
    public void setClippingRect(Rectangle r) {
        super.setClippingRect(r);
    }

    /**
     * Setter for recognize report.
     * @param report report to set
     */
    public void setRecognizeReport(RecognizeReport report) {
        this.recognizeReport = report;
        this.invalidate();
    }

    /**
     * Draw overlays.
     */
    @Override
    protected void onDraw(Canvas c) {
        super.onDraw (c);

        Logger.info(TAG, "onDraw()");

        // 右が正のX座標、下が正のY座標。左上を原点。

        int pw = getWidth();
        int ph = getHeight();

        // View横幅を実画像横幅に変換するためのスケール。
        float s1 = (float) pw / previewWidth;

        // View縦幅を実画像縦幅に変換するためのスケール。
        float s2 = (float) ph / previewHeight;

        // View座標系を実画像座標系に変換するためのスケール。
        float s = Math.max(s1, s2);

        // draw overlays on canvas
        drawOverlays(c, s);

        // show screen and preview sizes when guides are enabled
        if (MyApplication.isDebugMode) {
            // These calls leave textPaint at textSize / s, and drawProcessingTime then draws with
            // that size.
            drawScaledText(c, String.format("スクリーンサイズ:(%4d,%4d), aspect=%.03f",
                            pw, ph, (float) ph / pw),
                    50, 110, s);
            drawScaledText(c, String.format("プレビューサイズ:(%4d,%4d), aspect=%.03f",
                            previewWidth, previewHeight, (float) previewHeight / previewWidth),
                    50, 140, s);
        }

        // 処理時間を表示
        drawProcessingTime(c);

        // View座標系を実画像座標系に変換するためのスケール。
        touchListener.setScale(s1, s2);
        touchListener.setBounds(clippingRect);

        // Word boxes are drawn last, above the mask and border.
        if (recognizeReport != null) {
            drawRecognizeWords(c, recognizeReport);
        }

    }

    /**
     * Set resizable / non-resizable clipping rectangle.
     *
     * @param resizable resizable if true
     */
    public void setClippingRectResizable (boolean resizable) {
        // The flag is only stored. Swapping the touch listener below is what actually enables or
        // blocks editing.
        clippingRectResizable = resizable;

        if (resizable) {
            setOnTouchListener (touchListener);
        } else {
            setOnTouchListener (null);
        }
    }

    /**
     * Set listener for clipping rectangle editor.
     *
     * @param listener listener to set
     */
    public void setLayoutEditorListener (RectTouchHandler.RectListener listener) {
        touchListener.setListener (listener);
    }

    /**
     * Sets upper limit of clipping rect.
     *
     * @param left left coordinate
     * @param top top coordinate
     * @param right right coordinate
     * @param bottom bottom coordinate
     */
    public void setMaxRect (int left, int top, int right, int bottom) {
        touchListener.setLimit (left, top, right, bottom);
    }

    /**
     * Set scale detector to edit clipping rect.
     *
     * @param d detector to use
     */
    public void setScaleDetector (ScaleGestureDetector d) {
        touchListener.setScaleDetector (d);
    }
}
