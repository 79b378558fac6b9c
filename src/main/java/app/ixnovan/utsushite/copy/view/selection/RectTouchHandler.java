/*
 * Lets one finger move or resize a selection rectangle, and passes other touches to a listener. A
 * down near the corner of bounds in its quadrant drags that corner. A down elsewhere inside bounds
 * drags the whole rectangle. A down outside bounds starts forwarding, where later moves and the up
 * go to onForwardTouch. The selection is copied from bounds at each down, changed within limit by
 * RectDirection.moveAnchor on each move, and reported as UPDATING, then UPDATED on the up. Every
 * touch is refused until setBounds has been called.
 */
package app.ixnovan.utsushite.copy.view.selection;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.report.RecognizeRegion;
import app.ixnovan.utsushite.copy.report.RecognizeReport;

public class RectTouchHandler implements View.OnTouchListener{
    private static final String TAG = RectTouchHandler.class.getSimpleName();
    /**
     * Kinds of change passed to RectListener; this class sends SELECTED, UPDATING and UPDATED.
     */
    public static enum RectAction {
        SELECTED,
        UPDATING,
        UPDATED,
        IMAGESELECTED,
        IMAGEDRAGGING,
        IMAGERELEASED
    }

    /**
     * onRegionChange receives this handler's own selection object, which later moves keep
     * changing; onForwardTouch receives touches that began outside bounds.
     */
    public interface RectListener {
        void onRegionChange(RectAction action, Rectangle rect);
        void onForwardTouch(MotionEvent event);
    }

    /**
     * What a drag moves: CENTER shifts the whole rectangle, and each corner moves its two edges.
     */
    private enum RectDirection {
        CENTER,
        LEFT_TOP,
        RIGHT_TOP,
        LEFT_BOTTOM,
        RIGHT_BOTTOM;

        private int anchorX(Rectangle rect) {
            return this == CENTER ? rect.centerX() :
                    (this == LEFT_TOP || this == LEFT_BOTTOM ? rect.left : rect.right);
        }

        private int anchorY(Rectangle rect) {
            return this == CENTER ? rect.centerY() :
                    (this == LEFT_TOP || this == RIGHT_TOP ? rect.top : rect.bottom);
        }

        /**
         * Moves the dragged part toward (x, y) while keeping rect inside limit. For CENTER, each
         * axis shifts only when the whole shifted rectangle lies strictly inside limit; otherwise
         * that axis does not move at all, so the rectangle stops short of the border. Example:
         * left 100, right 300, limit left 0 and target x 50. x is clamped to 100 and dx is -100,
         * so the new left would be 0, which is not above 0, and x stays.
         */
        private void moveAnchor(final Rectangle rect, int x, int y, Rect limit) {
            switch (this) {
                case CENTER:
                    // The lower clamp is the rectangle's own left or top edge, so one event moves
                    // the centre back by at most half the width or height.
                    x = Math.max(rect.left, Math.min(limit.right, x));
                    y = Math.max(rect.top, Math.min(limit.bottom, y));
                    int dx = x - rect.centerX();
                    int dy = y - rect.centerY();
                    if(limit.left < rect.left + dx && rect.right + dx < limit.right) {
                        rect.left += dx;
                        rect.right += dx;
                    }
                    if(limit.top < rect.top + dy && rect.bottom + dy < limit.bottom) {
                        rect.top += dy;
                        rect.bottom += dy;
                    }
                    break;
                // Each corner edge is clamped into limit and then kept at least 40 from the
                // opposite edge; the 40 rule is applied last, so it wins. Example: right 30, limit
                // left 0, x -10: left becomes min(-10, 0) = -10, past the limit.
                case LEFT_TOP:
                    rect.left = Math.min(rect.right - 40, Math.max(limit.left, x));
                    rect.top = Math.min(rect.bottom - 40, Math.max(limit.top, y));
                    break;
                case LEFT_BOTTOM:
                    rect.left = Math.min(rect.right - 40, Math.max(limit.left, x));
                    rect.bottom = Math.max(rect.top + 40, Math.min(limit.bottom, y));
                    break;
                case RIGHT_TOP:
                    rect.right = Math.max(rect.left + 40, Math.min(limit.right, x));
                    rect.top = Math.min(rect.bottom - 40, Math.max(limit.top, y));
                    break;
                case RIGHT_BOTTOM:
                    rect.right = Math.max(rect.left + 40, Math.min(limit.right, x));
                    rect.bottom = Math.max(rect.top + 40, Math.min(limit.bottom, y));
                    break;
            }
        }
    }

    /**
     * Regions that selectRegion searches; while it is null the search is skipped.
     */
    private RecognizeReport report;
    private boolean dragging = false;
    /**
     * True from a down outside bounds until an up, outside or multi-touch event; while set, moves
     * and the up go to onForwardTouch.
     */
    private boolean forwarding = false;
    private RectDirection direction = null;
    private float scaleX = 1.0f, scaleY = 1.0f;
    private RecognizeRegion hitRegion = null;
    /**
     * Held by reference, so changes the caller makes to this Rect are seen at the next down.
     */
    private Rect bounds;
    /**
     * Area the selection may occupy, copied in by setLimit.
     */
    private Rect limit = new Rect();
    private Rectangle selection = new Rectangle();
    private int downX, downY;
    /**
     * Anchor position at the down; each move adds the finger offset to it to get the target passed
     * to moveAnchor.
     */
    private int anchorStartX, anchorStartY;

    /**
     * Grab radius in touch units; a corner is grabbed when its squared distance to the down is
     * below slop squared.
     */
    private final int slop;
    private RectListener listener = null;
    private ScaleGestureDetector scaleDetector;

    public RectTouchHandler(int slop) {
        this.slop = slop;
    }

    /**
     * Among regions whose bounds contain the point, chooses the one with the nearest centre by
     * squared distance. On a tie the earlier region stays, and if no region contains the point
     * hitRegion becomes null. The listener gets the current selection rectangle, not the region.
     */
    private boolean selectRegion(int x, int y) {
        int dist = Integer.MAX_VALUE;
        Logger.verbose(TAG, "select is called. x=" + x + ", y=" + y);
        if (report != null) {
            RecognizeRegion selected = null;
            for (RecognizeRegion region : report.getRegions()) {
                Rectangle rect = region.getBounds();
                int dx = rect.centerX() - x;
                int dy = rect.centerY() - y;
                int d = dx * dx + dy * dy;
                if (rect.contains(x, y) && d < dist) {
                    selected = region;
                    dist = d;
                }
            }
            hitRegion = selected;
            if (listener != null) {
                listener.onRegionChange(RectAction.SELECTED, selection);
            }
        }
        return true;
    }

    /**
     * Strict comparisons send a point on either centre line to the left or top corner.
     */
    private RectDirection directionOf(int cx, int cy, int x, int y) {
        return x > cx ?
                (y > cy ? RectDirection.RIGHT_BOTTOM : RectDirection.RIGHT_TOP)
                : (y > cy ? RectDirection.LEFT_BOTTOM : RectDirection.LEFT_TOP);
    }

    public void setScale(float x, float y) {
        this.scaleX = x;
        this.scaleY = y;
    }

    public void setLimit(int l, int t, int r, int b) {
        limit.set(l, t, r, b);
    }

    public void setBounds(Rect rect) {
        this.bounds = rect;
    }

    public void setScaleDetector(ScaleGestureDetector detector) {
        this.scaleDetector = detector;
    }

    public void setListener(RectListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(this.bounds == null) {
            return false;
        }
        // Raw view coordinates; bounds, limit and the anchors are compared in these same units.
        int x = (int) event.getX();
        int y = (int) event.getY();
        Logger.info(TAG, "touch event: " + event.getAction() + ", x=" + x + ", y=" + y);
        // A multi-touch event goes only to the scale detector and clears both gesture flags, so a
        // pinch ends a drag without an UPDATED event.
        if(event.getPointerCount() > 1 && this.scaleDetector != null) {
            this.scaleDetector.onTouchEvent(event);
            this.forwarding = false;
            this.dragging = false;
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // action down: select rect.
                Logger.verbose(TAG, "onTouch:: rect : l=" + this.bounds.left + ", t=" + this.bounds.top
                        + ", r=" + this.bounds.right + ", b=" + this.bounds.bottom);
                int cx = this.bounds.centerX();
                int cy = this.bounds.centerY();
                RectDirection dir = directionOf(cx, cy, x, y);
                Logger.verbose(TAG, "onTouch:: cx=" + cx + ", cy=" + cy
                        + ", dir=" + dir);
                // The selection restarts from bounds at every down, so a previous drag carries
                // over only if the caller has updated bounds.
                this.selection.set(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom);
                int px = dir.anchorX(this.selection);
                int py = dir.anchorY(this.selection);
                Logger.verbose(TAG, "onTouch:: px=" + px + ", py=" + py);
                int dx = px - x;
                int dy = py - y;
                int dd = dx * dx + dy * dy;
                Logger.verbose(TAG, "onTouch:: dx=" + dx + ", dy=" + dy + ", dist=" + dd);
                // Example: bounds 0,0 to 200,100 and a down at (195,96) picks RIGHT_BOTTOM at
                // (200,100). The squared distance is 41, which is below 64 when slop is 8, so that
                // corner is dragged.
                if(dd < slop * slop) {
                    this.dragging = true;
                    this.direction = dir;
                    this.downX = x;
                    this.downY = y;
                    this.anchorStartX = px;
                    this.anchorStartY = py;
                } else {
                    // Away from the corner but inside bounds, the whole rectangle is dragged,
                    // anchored at its centre.
                    if(this.bounds.contains(x, y)) {
                        this.dragging = true;
                        this.direction = RectDirection.CENTER;
                        this.downX = x;
                        this.downY = y;
                        this.anchorStartX = this.direction.anchorX(this.selection);
                        this.anchorStartY = this.direction.anchorY(this.selection);
                    } else {
                        // Outside bounds the down is handed on, and the gesture stays forwarded
                        // until it ends.
                        this.forwarding = true;
                        this.listener.onForwardTouch(event);
                        return true;
                    }
                }
                if(!this.dragging) {
                    selectRegion(x, y);
                }
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // move region.
                Logger.info(TAG, "onTouch:: MotionEvent.ACTION_MOVE");
                Logger.info(TAG, "onTouch:: Selected rect: l=" + this.selection.left
                        + ", t=" + this.selection.top
                        + ", r=" + this.selection.right
                        + ", b=" + this.selection.bottom);
                // Forwarded moves return false, so this listener does not consume them.
                if(this.forwarding) {
                    this.listener.onForwardTouch(event);
                    return false;
                }
                if (this.dragging) {
                    int dx = x - this.downX;
                    int dy = y - this.downY;
                    Logger.info(TAG, "onTouch:: dx=" + dx + ", dy=" + dy);
                    if(this.direction == null) { return false; }
                    // The target is the anchor's down position plus the finger offset, so the
                    // dragged corner or centre follows the finger without jumping to it.
                    this.direction.moveAnchor(this.selection,
                            dx + this.anchorStartX,
                            dy + this.anchorStartY,
                            limit);
                    Logger.info(TAG, "onTouch:: set after rect: l=" + this.selection.left
                            + ", t=" + this.selection.top
                            + ", r=" + this.selection.right
                            + ", b=" + this.selection.bottom);
                    if (this.listener != null) {
                        this.listener.onRegionChange(RectAction.UPDATING, selection);
                    }
                } else {
                    return false;
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                if(this.forwarding) {
                    this.listener.onForwardTouch(event);
                    this.forwarding = false;
                }
                // After a forwarded up, or when nothing was being dragged, the event is not
                // consumed.
                if (!this.dragging) { return false; }
                // UPDATED carries the selection as the last move left it.
                this.listener.onRegionChange(RectAction.UPDATED, selection);
                this.dragging = false;
            }
            return true;
        }
        // Multi-touch events are always consumed.
        return true;
    }
}
