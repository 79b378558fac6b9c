package app.ixnovan.utsushite.copy.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.entity.RecognizeWord;
import app.ixnovan.utsushite.copy.entity.Rectangle;

/**
 * Base overlay view that draws the clipping rectangle and recognized words.
 */
public class CommonOverlayView extends View {

    // START: BIND VISUAL COMPONENTS //
    private final static String TAG = CommonOverlayView.class.getSimpleName();

    // rectangle for drawing clipping border
    private RectF clippingRectF = new RectF();

    protected Paint outlinePaint;
    protected Paint selectLinePaint;
    protected Paint selectBorderPaint;
    protected Paint selectFillPaint;
    protected Paint selectInnerPaint;
    protected Rect clippingRect;
    /**
     * Its stroke width is overwritten by every drawRectBorder call, so the width set in initPaints
     * only holds until the first border is drawn.
     */
    protected Paint clippingBorderPaint;
    /**
     * Text size is overwritten by every drawScaledText call. Any later drawText with this paint
     * uses the last scaled size, not the dimension read in initPaints.
     */
    protected Paint textPaint;
    protected Paint gridPaint;

    protected int clippingBackgroundColor;

    /**
     * Reused for all four resize icons in drawRectIcons. Each icon takes its bounds from it right
     * before it is drawn.
     */
    private Rect scratchRect = new Rect();

    protected int clippingBorderWidth;
    private float textSize;
    /**
     * The bounds set in initPaints are replaced in drawRectIcons on every draw.
     */
    private BitmapDrawable resizeLeftDownIcon;
    private BitmapDrawable resizeLeftUpIcon;
    private BitmapDrawable resizeRightDownIcon;
    private BitmapDrawable resizeRightUpIcon;



    // END: BIND VISUAL COMPONENTS //
    
    /**
     * ctor
     */
    public CommonOverlayView(Context context) {
        super(context);
        // All three constructors call initPaints, so paints and icons exist before any subclass
        // constructor body runs.
        initPaints ();
    }

    /**
     * ctor
     */
    public CommonOverlayView(Context context, AttributeSet attrs) {
        super (context, attrs);
        initPaints ();
    }

    /**
     * ctor
     */
    public CommonOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        initPaints ();
    }
    /**
     * Internal method to initialize paints
     */
    private void initPaints () {

        Resources r = getResources ();

        // define text size
        textSize = r.getDimension (R.dimen.overlay_text_size);

        // paint for text
        textPaint = new Paint ();
        textPaint.setTextSize (textSize);
        textPaint.setColor (r.getColor (R.color.overlay_text_color));
        outlinePaint = new Paint ();
        outlinePaint.setTextSize (textSize);
        outlinePaint.setStyle (Paint.Style.STROKE);
        outlinePaint.setStrokeWidth (2.0f);
        outlinePaint.setColor (Color.BLACK);

        // stroke paint for selected lines and borders
        selectLinePaint = new Paint ();
        selectLinePaint.setStyle (Paint.Style.STROKE);
        selectLinePaint.setStrokeWidth (r.getDimensionPixelSize (R.dimen.overlay_line_width));
        selectLinePaint.setColor (r.getColor (R.color.layout_select_line));

        // stroke paint for selected borders
        selectBorderPaint = new Paint ();
        // FILL_AND_STROKE also paints the interior, unlike selectLinePaint, which only strokes the
        // outline.
        selectBorderPaint.setStyle (Paint.Style.FILL_AND_STROKE);
        selectBorderPaint.setStrokeWidth (r.getDimensionPixelSize (R.dimen.overlay_line_width));
        selectBorderPaint.setColor (r.getColor (R.color.layout_select_line));

        // filling paint for selected boxes
        selectFillPaint = new Paint ();
        selectFillPaint.setStyle (Paint.Style.FILL);
        selectFillPaint.setColor (r.getColor (R.color.layout_select_fill));

        // inner filling paint for selected boxes
        selectInnerPaint = new Paint ();
        selectInnerPaint.setStyle (Paint.Style.FILL);
        selectInnerPaint.setColor (r.getColor (R.color.layout_select_inner));

        // border paint for clipping rectangle
        clippingBorderWidth = r.getDimensionPixelSize (R.dimen.clipping_rect_border_width);
        // Until setClippingRect is called this rect is empty at the origin. In that state the
        // bottom strip in drawMaskOutside covers the whole canvas, so everything is masked.
        clippingRect = new Rect ();
        clippingBorderPaint = new Paint ();
        clippingBorderPaint.setStyle (Paint.Style.STROKE);
        clippingBorderPaint.setStrokeWidth (clippingBorderWidth);
        clippingBorderPaint.setColor (r.getColor (R.color.clipping_rect_border_color));

        // Only the color is kept; drawMaskOutside builds its own fill paint from it on each call.
        clippingBackgroundColor = r.getColor (R.color.clipping_rect_background_color);

        // grid paint (for guide)
        gridPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
        gridPaint.setStyle (Paint.Style.STROKE);
        gridPaint.setStrokeWidth (r.getDimensionPixelSize (R.dimen.overlay_grid_line_width));

        // icon for resizing clipping rectangle
        // left down
        Bitmap resizeLeftDownBitMap = BitmapFactory.decodeResource(r, R.drawable.ic_resize_left_down);
        resizeLeftDownIcon = new BitmapDrawable (resizeLeftDownBitMap);
        // The natural bitmap size is only a default, because drawRectIcons sets iconSize-based
        // bounds before each draw.
        resizeLeftDownIcon.setBounds (
                0,
                0,
                resizeLeftDownIcon.getBitmap().getWidth(),
                resizeLeftDownIcon.getBitmap().getHeight()
        );

        // left up
        Bitmap resizeLeftUpBitMap = BitmapFactory.decodeResource(r, R.drawable.ic_resize_left_up);
        resizeLeftUpIcon = new BitmapDrawable (resizeLeftUpBitMap);
        resizeLeftUpIcon.setBounds (
                0,
                0,
                resizeLeftUpIcon.getBitmap().getWidth(),
                resizeLeftUpIcon.getBitmap().getHeight()
        );

        // right down
        Bitmap resizeRightDownBitMap = BitmapFactory.decodeResource(r, R.drawable.ic_resize_right_down);
        resizeRightDownIcon = new BitmapDrawable (resizeRightDownBitMap);
        resizeRightDownIcon.setBounds (
                0,
                0,
                resizeRightDownIcon.getBitmap().getWidth(),
                resizeRightDownIcon.getBitmap().getHeight()
        );

        // right up
        Bitmap resizeRightUpBitMap = BitmapFactory.decodeResource(r, R.drawable.ic_resize_right_up);
        resizeRightUpIcon = new BitmapDrawable (resizeRightUpBitMap);
        resizeRightUpIcon.setBounds (
                0,
                0,
                resizeRightUpIcon.getBitmap().getWidth(),
                resizeRightUpIcon.getBitmap().getHeight()
        );

    }

    // START: CLIPPING RECTANGLE RELATED METHODS //

    /**
     * Draws outside of clipping rectangle with translucent color.
     *
     * @param c canvas to draw
     */
    protected void drawMask (Canvas c) {
        drawMaskOutside(c, clippingRect);
    }

    /**
     * Draws border of clipping rectangle.
     *
     * @param c canvas to draw
     * @param scale scale of real image to view
     */
    protected void drawClippingBorder (Canvas c, float scale) {
        drawRectBorder (c, clippingRect, scale);
    }

    /**
     * Draws icons on clipping rectangle.
     *
     * @param c canvas to draw
     * @param scale scale of real image to view
     * @param iconSize icon size
     */
    protected void drawClippingIcons (Canvas c, float scale, float iconSize) {
        drawRectIcons (c, clippingRect, scale, iconSize);
    }

    /**
     * Draws outside of clipping rectangle with translucent color.
     *
     * @param c canvas to draw
     */
    protected void drawMaskOutside (Canvas c, Rect targetRect) {

        Paint p = new Paint ();
        p.setColor (clippingBackgroundColor);
        p.setStyle (Paint.Style.FILL);

        // draw outside region from top to bottom in clock wise
        c.drawRect (0, 0, c.getMaximumBitmapWidth (), targetRect.top, p);
        c.drawRect (0, targetRect.bottom, c.getMaximumBitmapWidth (), c.getMaximumBitmapHeight (), p);
        c.drawRect (0, targetRect.top, targetRect.left, targetRect.bottom, p);
        c.drawRect (targetRect.right, targetRect.top, c.getMaximumBitmapWidth (), targetRect.bottom, p);

    }

    /**
     * Draws border of rectangle.
     *
     * @param c canvas to draw
     * @param targetRect target rectangle to draw border
     * @param scale scale of real image to view, which determines border width
     */
    protected void drawRectBorder (Canvas c, Rect targetRect, float scale) {

        // draw clipping rectangle
        float bw = clippingBorderWidth / scale;  // mapping to absolute coordinate
        clippingBorderPaint.setStrokeWidth (bw);
        clippingRectF.set (targetRect);

        // The corner radius equals the stroke width, so the corners round more as scale falls.
        c.drawRoundRect (clippingRectF, bw, bw, clippingBorderPaint);

    }

    /**
     * Draws icons on rectangle.
     *
     * @param c canvas to draw
     * @param targetRect target rectangle
     * @param scale scale of real image to view
     * @param iconSize icon size, a third of which is the margin outside border
     */
    protected void drawRectIcons (Canvas c, Rect targetRect, float scale, float iconSize) {

        // With iconSize 48 the margin is 16, so each icon reaches 16 past the corner and 32 inside
        // it. The int cast truncates, so 50 also gives 16.
        int iconMargin = (int) (iconSize / 3);

        // draw left up icon
        int x = targetRect.left - iconMargin;
        int y = targetRect.top - iconMargin;
        // The top-left icon is anchored at its own top-left corner, outside the rectangle's
        // corner.
        scratchRect.set(x, y, (int)(x + iconSize), (int)(y + iconSize));

        resizeLeftUpIcon.setBounds (scratchRect);
        resizeLeftUpIcon.draw (c);

        // draw left down icon
        x = targetRect.left - iconMargin;
        y = targetRect.bottom + iconMargin;
        // Bottom icons are anchored at their lower edge: y is the bottom and the icon extends
        // upward by iconSize.
        scratchRect.set(x, (int)(y - iconSize), (int)(x + iconSize), y);

        resizeLeftDownIcon.setBounds (scratchRect);
        resizeLeftDownIcon.draw (c);

        // draw right up icon
        x = targetRect.right + iconMargin;
        y = targetRect.top - iconMargin;
        // Right icons are anchored at their right edge and extend left by iconSize.
        scratchRect.set((int)(x - iconSize), y, x, (int)(y + iconSize));

        resizeRightUpIcon.setBounds (scratchRect);
        resizeRightUpIcon.draw (c);

        // draw right down icon
        x = targetRect.right + iconMargin;
        y = targetRect.bottom + iconMargin;
        scratchRect.set((int)(x - iconSize), (int)(y - iconSize), x, y);

        resizeRightDownIcon.setBounds (scratchRect);
        resizeRightDownIcon.draw (c);

    }

    /**
     * Draws one word.
     *
     * @param canvas canvas to draw
     * @param word word to draw
     * @param drawText whether word string is also drawn
     * @param fill whether this word is filled with color
     */
    protected void drawWord (Canvas canvas, RecognizeWord word, boolean drawText, boolean fill) {

        int left, right, top, bottom;
        Rectangle r = word.getBounds ();
        left = r.left;
        right = r.right;
        top = r.top;
        bottom = r.bottom;

        if (fill) {
            canvas.drawRect (left, top, right, bottom, selectFillPaint);
        }
        canvas.drawRect (left, top, right, bottom, selectLinePaint);

        // draw text
        if (drawText) {
            // The text baseline sits on the box's top edge, so glyphs appear above the box. Scale
            // 1.0 resets textPaint to the base size.
            drawScaledText (canvas, word.getText (), left, top, 1.0f);
        }

    }

    /**
     * Draws text with scale.
     *
     * @param canvas canvas to draw
     * @param textToDraw text to draw
     * @param x x coordinate
     * @param y y coordinate
     * @param scale scale
     */
    protected void drawScaledText (Canvas canvas, String textToDraw, int x, int y, float scale) {

        // dynamically change text size
        textPaint.setTextSize (textSize / scale);
        // For example, a base size of 36 at scale 1.5 gives 24. textPaint keeps this size after
        // the call returns.
        canvas.drawText (textToDraw, x, y, textPaint);

    }

    /**
     * Sets clipping rectangle.
     *
     * @param r clipping rectangle
     */
    public void setClippingRect (Rectangle r) {
        // Only the four int edges are copied, so later changes to r do not move the clipping rect.
        clippingRect.set (r.left, r.top, r.right, r.bottom);
    }

    /**
     * Gets clipping rectangle.
     *
     * @return clipping rectangle.
     */
    protected Rect getClippingRect () {
        // Returns the live instance, so a caller that changes it changes what is drawn and what
        // the touch handler receives.
        return clippingRect;
    }

}
