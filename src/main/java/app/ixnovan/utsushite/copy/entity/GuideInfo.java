/*
 * Holds a guide's mode and its X and Y offsets as a serializable value; the constructor sets all
 * three, and the shown class has only getters for them.
 */
package app.ixnovan.utsushite.copy.entity;

import app.ixnovan.utsushite.copy.view.OverlapGuideView;

import java.io.Serializable;

public class GuideInfo implements Serializable {

    private OverlapGuideView.GuideMode mode;

    private int offsetX;

    private int offsetY;

    private Rectangle bounds = null;

    public GuideInfo(OverlapGuideView.GuideMode mode, int offsetX, int offsetY) {
        this.mode = mode;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public OverlapGuideView.GuideMode getMode() {
        return mode;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }
}
