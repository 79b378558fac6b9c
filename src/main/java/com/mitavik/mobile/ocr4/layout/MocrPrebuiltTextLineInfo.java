package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Class that contains information about a prebuilt text line.
 *
 * Contains the text line bounding rectangle and the rectangles of its words.
 *
 * @see MocrPrebuiltTextBlockInfo#getPrebuiltTextLinesInfo()
 */

@SuppressWarnings("PublicField")
public final class MocrPrebuiltTextLineInfo implements Serializable, Cloneable
{
    private ArrayList<Rect> wordRects = new ArrayList<Rect >();
    private Rect rect = new Rect();

    /*package*/ MocrPrebuiltTextLineInfo ()
    {
    }

    /*package*/ void addWordRect (int left, int top, int right, int bottom) {
        this.wordRects.add (new Rect (left, top, right, bottom));
    }

    /*package*/ void addWordRect (Rect rect) {
        // Stores the given Rect by reference.
        this.wordRects.add (rect);
    }

    /*package*/ void setRect (int left, int top, int right, int bottom) {
        // Makes a new Rect rather than writing into the old one, so a Rect handed out earlier by
        // getRect keeps its old bounds.
        this.rect = new Rect (left, top, right, bottom);
    }

    /*package*/ void setRect (Rect rect) {
        this.rect = rect;
    }


    /**
     * All word rects and the line rect are copied, so the clone shares no Rect with this line.
     */
    public Object clone() {
        MocrPrebuiltTextLineInfo newPrebuiltTextLineInfoObject = new MocrPrebuiltTextLineInfo ();
        newPrebuiltTextLineInfoObject.wordRects.ensureCapacity(this.wordRects.size());
        for (Rect rect : this.wordRects) {
            newPrebuiltTextLineInfoObject.addWordRect (new Rect (rect));
        }
        newPrebuiltTextLineInfoObject.rect = new Rect (this.rect);
        return newPrebuiltTextLineInfoObject;
    }

    /**
     * Returns the bounding rectangles of the words in the text line.
     *
     * @return the word rectangles
     */
    public Collection<Rect> getWordRects () {
        return wordRects;
    }

    /**
     * Returns the text line bounding rectangle.
     *
     * @return the text line bounding rectangle
     */
    public Rect getRect () {
        return rect;
    }
}
