package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Class that contains information about a prebuilt text block.
 */
@SuppressWarnings("PublicField")
public final class MocrPrebuiltTextBlockInfo implements Serializable, Cloneable {
    // Array of prebuilt text lines info
    private ArrayList<MocrPrebuiltTextLineInfo> prebuiltTextLinesInfo= new ArrayList<MocrPrebuiltTextLineInfo>();
    // Array of prebuilt text block rectangle
    private ArrayList<Rect> regionRects = new ArrayList<Rect>();

    /*package*/ MocrPrebuiltTextBlockInfo () {
    }

    /*package*/ void addRegionRect (int left, int top, int right, int bottom) {
        regionRects.add(new Rect(left, top, right, bottom));
    }

    /*package*/ void addRegionRect (Rect rect) {
        // Stores the Rect by reference; later changes to it show up in getBoundingRect.
        regionRects.add(rect);
    }

    /*package*/ void addTextLine (MocrPrebuiltTextLineInfo prebuiltTextLineInfo) {
        prebuiltTextLinesInfo.add (prebuiltTextLineInfo);
    }

    /**
     * Rects are copied with new Rect(...), so the clone is independent of this block's geometry.
     */
    public Object clone() {
        MocrPrebuiltTextBlockInfo newPrebuiltTextBlockInfoObject = new MocrPrebuiltTextBlockInfo ();
        newPrebuiltTextBlockInfoObject.prebuiltTextLinesInfo.ensureCapacity(prebuiltTextLinesInfo.size());
        for (MocrPrebuiltTextLineInfo prebuiltTextLineInfo : this.prebuiltTextLinesInfo) {
            newPrebuiltTextBlockInfoObject.addTextLine ((MocrPrebuiltTextLineInfo) prebuiltTextLineInfo.clone());
        }
        newPrebuiltTextBlockInfoObject.regionRects.ensureCapacity(regionRects.size());
        for (Rect rect : this.regionRects) {
            newPrebuiltTextBlockInfoObject.addRegionRect (new Rect(rect));
        }
        return newPrebuiltTextBlockInfoObject;
    }

    /**
     * Returns the rectangle containing all rectangles from regionRects.
     * @return the rectangle containing all rectangles from regionRects.
     */
    public Rect getBoundingRect () {
        // An empty block has no bounding rect, so this throws IllegalStateException instead of
        // returning an empty one.
        if( regionRects.size() == 0 )
        {
            throw new IllegalStateException("_regionRects should have at least one rectangle.");
        }
        // Starts from a copy so union does not modify the stored first rect. Example: (0,0,10,10)
        // and (5,5,20,8) give (0,0,20,10).
        Rect boundingRect = new Rect (regionRects.get(0));
        for (int i = 1; i < regionRects.size(); i++)
            boundingRect.union( regionRects.get (i) );
        return boundingRect;
    }

    /**
     * Returns the array of text lines.
     * Each object of {@link MocrPrebuiltTextLineInfo} class contains information about a text line.
     *
     * @return the array of text lines
     * @see MocrPrebuiltTextLineInfo
     */
    public Collection<MocrPrebuiltTextLineInfo> getPrebuiltTextLinesInfo() {
        return prebuiltTextLinesInfo;
    }

    /**
     * Returns the array of rectangles of which the text block is formed.
     * @return the array of rectangles of which the text block is formed.
     */
    public Collection<Rect> getRegionRects () {
        return regionRects;
    }

}
