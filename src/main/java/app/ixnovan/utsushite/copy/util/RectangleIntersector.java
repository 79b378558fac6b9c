package app.ixnovan.utsushite.copy.util;

import app.ixnovan.utsushite.copy.entity.Rectangle;

/**
 * Utility class to intersect rectangles.
 */
public class RectangleIntersector {

    /**
     * Returns the intersection of the given rectangles, or null if they do not overlap.
     */
    public static Rectangle intersect(Rectangle rect1, Rectangle rect2) {
        int left = Math.max(rect1.left, rect2.left);
        int top = Math.max(rect1.top, rect2.top);
        int right = Math.min(rect1.right, rect2.right);
        int bottom = Math.min(rect1.bottom, rect2.bottom);

        Rectangle result = null;
        // Overlap must be strictly positive, so edges that only touch give null. Example:
        // (0,0,10,10) and (5,5,20,20) give (5,5,10,10).
        if ((right - left) > 0 && (bottom - top) > 0) {
            result = new Rectangle();
            result.set(left, top, right, bottom);
        }

        return result;
    }
}
