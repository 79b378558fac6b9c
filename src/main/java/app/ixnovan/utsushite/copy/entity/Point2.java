/*
 * Mutable pair of integer coordinates; the no-argument constructor starts at (0, 0), and
 * setLocation replaces both values in one call.
 */
package app.ixnovan.utsushite.copy.entity;

public class Point2 {
    private int x;
    private int y;

    public Point2() {
        this(0, 0);
    }

    public Point2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getY() {
        return y;
    }
}
