package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collection;

public class MocrImageRegion {

    private ArrayList<Rect> rects;

    /**
     * Returns the rectangles that specify an area of the image.
     * @return the rectangles that specify an area of the image. Rectangles are usually overlapped.
     */
    public Collection<Rect> getRects() {
        // Returns the internal list itself, so changes made through it affect this region.
        return rects;
    }
}
