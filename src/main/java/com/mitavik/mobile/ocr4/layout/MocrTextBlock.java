package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Class that contains information about a text block.
 */
@SuppressWarnings("PublicField")
public final class MocrTextBlock implements Serializable, Cloneable {
    // Recognized text
    private String text = null;

    // Array of text lines
    private ArrayList<MocrTextLine> textLines = new ArrayList<MocrTextLine>();

    // Array of text block rectangle
    private ArrayList<Rect> regionRects = new ArrayList<Rect>();

    /*package*/ MocrTextBlock() {
    }

    /*package*/ void addRegionRect(int left, int top, int right, int bottom) {
        regionRects.add(new Rect(left, top, right, bottom));
    }

    /*package*/ void addRegionRect(Rect rect) {
        // Stores the Rect by reference, so its later changes affect getBoundingRect.
        regionRects.add(rect);
    }

    /*package*/ void addTextLine(MocrTextLine line) {
        textLines.add(line);
        // Clears the cached text; region rects do not affect it, so addRegionRect leaves the cache
        // alone.
        text = null;
    }

    /**
     * Lines are deep-cloned and rects copied; the copy's text cache starts empty because
     * addTextLine resets it.
     */
    public Object clone() {
        MocrTextBlock NewMocrTextBlockObject = new MocrTextBlock();
        NewMocrTextBlockObject.textLines.ensureCapacity(this.textLines.size());
        for (MocrTextLine line : this.textLines) {
            NewMocrTextBlockObject.addTextLine((MocrTextLine) line.clone());
        }
        NewMocrTextBlockObject.regionRects.ensureCapacity(this.regionRects.size());
        for (Rect rect : this.regionRects) {
            NewMocrTextBlockObject.addRegionRect(new Rect(rect));
        }
        return NewMocrTextBlockObject;
    }

    /**
     * Returns the rectangle containing all rectangles from regionRects.
     * @return the rectangle containing all rectangles from regionRects.
     */
    public Rect getBoundingRect () {
        // A block with no region rects has no bounds and throws IllegalStateException; getRect
        // inherits this.
        if( regionRects.size() == 0 )
        {
            throw new IllegalStateException("_regionRects should have at least one rectangle.");
        }
        // Copies the first rect so the union does not alter stored rects; (0,0,10,10) with
        // (5,5,20,8) yields (0,0,20,10).
        Rect boundingRect = new Rect (regionRects.get(0));
        for (int i = 1; i < regionRects.size(); i++)
            boundingRect.union( regionRects.get (i) );
        return boundingRect;
    }

    /** Returns the text block bounding rectangle.
     * @return the text block bounding rectangle.
     * @deprecated Returns result of {@link #getBoundingRect()}.
     * */
    @Deprecated
    public Rect getRect () {
        return getBoundingRect ();
    }

    /**
     * Returns the array of rectangles of which the text block is formed.
     * @return the array of rectangles of which the text block is formed.
     */
    public Collection<Rect> getRegionRects () {
        return regionRects;
    }

    /**
     * Returns the recognized text.
     *
     * @return the text lines, linked by the "\n" symbol.
     */
    public String getText() {
        // Cached until the next addTextLine; lines "a" and "b" give "a\nb\n", and no lines give an
        // empty string.
        if (text == null) {
            text = new String();
            for (MocrTextLine line : textLines) {
                text += line.toString();
                text += "\n";
            }
        }
        return text;
    }

    /**
     * Returns the array of text lines.
     * Each object of {@link MocrTextLine} class contains information about a text line.
     *
     * @return the array of text lines
     * @see MocrTextLine
     */
    public Collection<MocrTextLine> getTextLines() {
        return textLines;
    }

    /**
     * Returns a string representation of the object. In general, the
     * {@code toString}-method returns a string that
     * "textually represents" this object. This method returns
     * the entire text that has been recognized
     * from the text block.
     * <p/>
     * The result should be a concise but informative representation
     * of the text block.
     *
     * @return a string representation of the object.
     */
    public String toString() {
        return getText();
    }
}
