/*
 * Turns single-finger touches on a view into resizes and taps on a clip rectangle kept in image
 * coordinates. Each event position is first multiplied by the factors from setScale. A down near
 * the corner in the touched quadrant starts a resize, and any other down arms a tap. During a
 * resize, each move rebuilds the rectangle through resizeRect around the centre captured at the
 * down, with size caps read from dimension resources, and reports UPDATING. The release reports
 * UPDATED, or CLICKED for a tap that barely moved. The resize limits and the corner test read the
 * values set by setImageSize and setClipRect.
 */
package app.ixnovan.utsushite.copy.view.selection;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.R;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.log.Logger;

public class ClipTouchHandler implements View.OnTouchListener {
    private static final String TAG = ClipTouchHandler.class.getSimpleName();
    /**
     * onTouch sends UPDATING while resizing, UPDATED when a resize ends and CLICKED for a tap.
     */
    public static enum ClipAction {
        SELECTED,
        UPDATING,
        UPDATED,
        CLICKED
    }

    /**
     * Static, so every instance shares it; when true, resizeRect raises the larger half-extent of
     * a small rectangle to minLong.
     */
    public static boolean preserveAspect = false;

    /**
     * Corner of the clip rectangle that a resize drags; each constant takes its x from left or
     * right and its y from top or bottom.
     */
    private enum ClipHandle {
        LEFT_TOP,
        RIGHT_TOP,
        LEFT_BOTTOM,
        RIGHT_BOTTOM;

        private int anchorX(Rectangle rect) {
            return (this == LEFT_TOP || this == LEFT_BOTTOM ? rect.left : rect.right);
        }

        private int anchorY(Rectangle rect) {
            return (this == LEFT_TOP || this == RIGHT_TOP ? rect.top : rect.bottom);
        }
    }

    /**
     * region is this handler's own clipRect object, which later moves keep changing, and it is
     * null for CLICKED.
     */
    public interface ClipListener {
        void onClipEvent(ClipAction event, Rectangle region,
                         int pointX, int pointY);
    }

    /**
     * Set by a down within slop of a corner and cleared by every up, outside or cancel; moves
     * resize only while it is set.
     */
    private boolean resizing = false;
    /**
     * Set by a down that missed the corner; tapX and tapY keep that down's position for the tap
     * distance test.
     */
    private boolean tapPending = false;
    private int tapX = 0, tapY = 0;
    private ClipHandle handle = null;
    /**
     * Factors that map view touch coordinates to image coordinates; onTouch multiplies each event
     * position by them.
     */
    private float scaleX = 1.0f, scaleY = 1.0f;
    private int imageWidth, imageHeight;
    private int viewWidth, viewHeight;
    /**
     * Touch position, rectangle centre and grabbed corner recorded at the down; moves add the
     * finger's offset from downX, downY to the corner and keep the centre fixed.
     */
    private int downX, downY;
    private int anchorCenterX, anchorCenterY;
    private int anchorX, anchorY;

    /**
     * Grab radius in image units; a down is on a corner when its squared distance to that corner
     * is below slop squared.
     */
    private final int slop;
    private ClipListener listener = null;
    private Rectangle clipRect = new Rectangle();
    private ScaleGestureDetector scaleDetector;

    public ClipTouchHandler(int slop) {
        this.slop = slop;
    }

    /**
     * Picks the corner in the quadrant of (x, y) around (cx, cy); the comparisons are strict, so a
     * point on a centre line goes to the left or top corner.
     */
    private ClipHandle getHandle(int cx, int cy, int x, int y) {
        return x > cx ?
                (y > cy ? ClipHandle.RIGHT_BOTTOM : ClipHandle.RIGHT_TOP)
                : (y > cy ? ClipHandle.LEFT_BOTTOM : ClipHandle.LEFT_TOP);
    }

    /**
     * Rebuilds rect symmetric about (cx, cy), with half-extents taken from the distance of (x, y)
     * to the centre. Each half-extent is at least minShort, a tenth of the centre's smallest
     * distance to an image edge. It is then capped by maxWidth or maxHeight, so the cap wins when
     * the two conflict. Example: image 1000x800, centre (500,400), point (520,410) and caps above
     * 40. minEdge is 400 and minShort is 40, so both half-extents become 40 and rect is 460,360 to
     * 540,440.
     */
    private void resizeRect(Rectangle rect,
                            int cx, int cy, int x, int y, int maxWidth, int maxHeight) {
        Logger.debug(TAG, String.format("resize(%3d,%3d),(%3d,%3d) image(%4d,%4d)",
                cx, cy, x, y, imageWidth, imageHeight));
        int minEdge = Math.min(Math.min(cx, imageWidth - cx),
                Math.min(cy, imageHeight - cy));
        int maxLong = (int) (minEdge * 1.0f);
        int minLong = (int) (minEdge * 0.5f);
        int maxShort = (int) (minEdge * 0.45f);
        int minShort = (int) (minEdge * 0.1f);
        Logger.debug(TAG, "minEdge=" + minEdge);
        Logger.debug(TAG, "maxLong=" + maxLong + ", minLong=" + minLong);
        Logger.debug(TAG, "maxShort=" + maxShort + ", minShort=" + minShort);
        int dx = Math.min(maxWidth, Math.max(minShort, Math.abs(cx - x)));
        int dy = Math.min(maxHeight, Math.max(minShort, Math.abs(cy - y)));
        Logger.debug(TAG, "dx=" + dx + ", dy=" + dy);
        // With preserveAspect, when both half-extents are below minLong (half of minEdge), the
        // larger one, or dy on a tie, is raised to minLong; in the example above dy becomes 200.
        if (preserveAspect && dx < minLong && dy < minLong) {
            if (dx > dy) {
                dx = minLong;
            } else {
                dy = minLong;
            }
        }
        rect.left = cx - dx;
        rect.right = cx + dx;
        rect.top = cy - dy;
        rect.bottom = cy + dy;
        // Clamping each edge into the image makes the rectangle lopsided about the centre when a
        // half-extent exceeds the room on that side.
        rect.left = Math.max(0, Math.min(imageWidth, rect.left));
        rect.right = Math.max(0, Math.min(imageWidth, rect.right));
        rect.top = Math.max(0, Math.min(imageHeight, rect.top));
        rect.bottom = Math.max(0, Math.min(imageHeight, rect.bottom));
        Logger.debug(TAG, "l=" + rect.left
                + ", t=" + rect.top
                + ", r=" + rect.right
                + ", b=" + rect.bottom);
    }

    public void setScale(float x, float y) {
        this.scaleX = x;
        this.scaleY = y;
    }

    public void setImageSize(int w, int h) {
        this.imageWidth = w;
        this.imageHeight = h;
    }

    public void setScaleDetector(ScaleGestureDetector detector) {
        this.scaleDetector = detector;
    }

    /**
     * Copies the coordinates into this handler's own rectangle, so later changes to the argument
     * do not affect it.
     */
    public void setClipRect(Rectangle rectangle) {
        this.clipRect.set(rectangle.left, rectangle.top, rectangle.right, rectangle.bottom);
    }

    public void setListener(ClipListener listener) {
        this.listener = listener;
    }

    public void setViewSize(int w, int h) {
        this.viewWidth = w;
        this.viewHeight = h;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // From here on every position, including the tap test, is in image units.
        int x = (int) (event.getX() * scaleX);
        int y = (int) (event.getY() * scaleY);
        // Multi-touch events also reach the scale detector, and are still checked against the
        // single-touch actions below.
        if(event.getPointerCount() > 1) { this.scaleDetector.onTouchEvent(event); }
        Logger.info(TAG, "touch event: " + event.getAction()
                + " (" + x + "," + y + ")");
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rectangle rect = this.clipRect;
            int cx = rect.centerX();
            int cy = rect.centerY();
            // Example: clip 100,100 to 300,200 and a down at (290,195) picks RIGHT_BOTTOM at
            // (300,200). The squared distance is 125, which starts a resize when slop is 12, since
            // 12 squared is 144.
            ClipHandle handle = getHandle(cx, cy, x, y);
            int px = handle.anchorX(rect);
            int py = handle.anchorY(rect);
            int dx = px - x;
            int dy = py - y;
            int distance = dx * dx + dy * dy;
            Logger.info(TAG, "distance: " + distance + "threshold: " + slop*slop);
            if (distance < slop * slop) {
                Logger.info(TAG, "Selected: ");
                this.resizing = true;
                this.handle = handle;
                this.downX = x;
                this.downY = y;
                this.anchorCenterX = cx;
                this.anchorCenterY = cy;
                this.anchorX = px;
                this.anchorY = py;
            } else {
                this.tapPending = true;
                this.tapX = x;
                this.tapY = y;
            }
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (resizing) {
                Rectangle rect = this.clipRect;
                // Finger offset since the down; added to the corner's starting position, it gives
                // the point that resizeRect sizes the rectangle to.
                int dx = x - downX;
                int dy = y - downY;
                Resources resources = v.getResources();
                // Mode 1 caps the rectangle at the image minus four document margins. Other modes
                // cap the height at the image minus three bar heights, and the width at a fixed
                // single-line width. The resource pixel sizes are scaled into image units by
                // scaleX or scaleY, and the caps are halved because resizeRect works with
                // half-extents.
                if(MyApplication.getLastMode(v.getContext()) == 1) {
                    int topMargin = (int)(resources.getDimensionPixelSize(R.dimen.clipping_rect_document_top_margin)*scaleY);
                    int bottomMargin = (int)(resources.getDimensionPixelSize(R.dimen.clipping_rect_document_bottom_margin)*scaleY);
                    int leftMargin = (int)(resources.getDimensionPixelSize(R.dimen.clipping_rect_document_left_margin)*scaleX);
                    int rightMargin = (int)(resources.getDimensionPixelSize(R.dimen.clipping_rect_document_right_margin)*scaleX);
                    int uiHeight = imageHeight - topMargin - bottomMargin;
                    int uiWidth = imageWidth - leftMargin - rightMargin;
                    resizeRect(rect,
                            this.anchorCenterX, this.anchorCenterY,
                            this.anchorX + dx, this.anchorY + dy,
                            uiWidth / 2, uiHeight / 2);
                }
                else {
                    int totalMargin = (int)((resources.getDimensionPixelSize(R.dimen.ui_bar_height)
                            +resources.getDimensionPixelSize(R.dimen.ui_capture_bar_height)
                    +resources.getDimensionPixelSize(R.dimen.footage_single_result_box_height))*scaleY);
                    int uiHeight = imageHeight - totalMargin;
                    int uiWidth = (int)(resources.getDimensionPixelSize(R.dimen.clipping_rect_single_line_width)*scaleX);
                    resizeRect(rect,
                            this.anchorCenterX, this.anchorCenterY,
                            this.anchorX + dx, this.anchorY + dy,
                            uiWidth / 2, uiHeight / 2);
                }
                if (this.listener != null) { this.listener.onClipEvent(ClipAction.UPDATING, this.clipRect, x, y); }
            }
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_OUTSIDE
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (resizing) {
                // UPDATED also fires on cancel, so a cancelled resize keeps the last size it
                // reached.
                if (this.listener != null) { this.listener.onClipEvent(ClipAction.UPDATED, this.clipRect, x, y); }
            } else if (this.tapPending && event.getAction() != MotionEvent.ACTION_CANCEL) {
                if (this.listener != null) {
                    int distance = (this.tapX - x) * (this.tapX - x)
                            + (this.tapY - y) * (this.tapY - y);
                    // A squared distance under 20 means the finger moved less than about 4.5 image
                    // units from the down; a longer slide ends with no event.
                    if (distance < 20) {
                        this.listener.onClipEvent(ClipAction.CLICKED, null, x, y);
                    }
                }
            }
            // Both flags are reset on every up, outside or cancel event, whatever happened before.
            // A cancelled gesture is never a tap.
            this.tapPending = false;
            this.resizing = false;
            return true;
        }
        // Other actions, such as secondary pointer downs and ups, are not consumed.
        return false;
    }
}
