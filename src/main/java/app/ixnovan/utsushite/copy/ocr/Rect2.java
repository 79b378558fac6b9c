/*
 * Integer rectangle given by its left, top, right and bottom edges, with public mutable fields,
 * in-place set and union, and value equality.
 */
package app.ixnovan.utsushite.copy.ocr;

import java.util.Locale;

public class Rect2 {

    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect2() {
        this(0, 0, 0, 0);
    }

    public Rect2(int l, int t, int r, int b) {
        set(l, t, r, b);
    }

    public void set(int l, int t, int r, int b) {
        left = l;
        top = t;
        right = r;
        bottom = b;
    }

    /**
     * Grows this box to cover the given edges; a default (0,0,0,0) box unioned with (5,5,10,10)
     * becomes (0,0,10,10), because the origin is kept.
     */
    public void union(int l, int t, int r, int b) {
        left = Math.min(left, l);
        top = Math.min(top, t);
        right = Math.max(right, r);
        bottom = Math.max(bottom, b);

    }

    public boolean equals(Object obj) {
        if(obj instanceof Rect2) {
            Rect2 r = (Rect2) obj;
            return (left == r.left && top == r.top
                    && right == r.right && bottom == r.bottom);
        }
        return false;
    }

    public String toString() {
        return String.format(Locale.ENGLISH, "Rect(%d,%d,%d,%d)",
                left, top, right, bottom);
    }
}
