package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Class that contains information about a recognized character.
 *
 * @see MocrTextLine#getCharacters()
 */
@SuppressWarnings("PublicField")
public final class MocrCharacter implements Serializable, Cloneable {

    // Checks the attribute bit 0x10000
    public boolean hasSpecialAttribute() {
        // Only that single bit is tested; all other attribute bits are ignored.
        return (attributes & 0x10000)!=0;
    }

    public Object clone() {
        return new MocrCharacter(unicode, smallLetterHeight, rect == null ? null : new Rect(rect), attributes);
    }

    private char unicode;
    private int smallLetterHeight;
    // Rect is not Serializable: writeObject and readObject carry its four edges instead.
    private transient Rect rect;
    private int attributes;

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(rect == null ? null : new int[] {rect.left, rect.top, rect.right, rect.bottom});
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int[] edges = (int[]) in.readObject();
        rect = edges == null ? null : new Rect(edges[0], edges[1], edges[2], edges[3]);
    }

    public MocrCharacter() {
        unicode = 0;
        smallLetterHeight = 0;
        // A fresh empty Rect, so setRect(int, int, int, int) has an object to write into.
        rect = new Rect();
        attributes = 0;
    }

    public MocrCharacter(char unicode, int smallLetterHeight, Rect rect, int attributes) {
        this.unicode = unicode;
        this.smallLetterHeight = smallLetterHeight;
        // Stores the caller's Rect by reference, not a copy.
        this.rect = rect;
        this.attributes = attributes;
    }

    /**
     * Returns the character attributes.
     *
     * @return the character attributes
     */
    public int getAttributes() {
        return attributes;
    }

    /**
     * Returns the character bounding rectangle.
     *
     * @return the character bounding rectangle
     */
    public Rect getRect() {
        return rect;
    }

    /**
     * Returns the small letter height. It is used for obtaining the superscript character location information.
     *
     * @return the small letter height
     */
    public int getSmallLetterHeight() {
        return smallLetterHeight;
    }

    /**
     * Returns the character unicode.
     *
     * @return the character unicode
     */
    public char getUnicode() {
        return unicode;
    }

    /**
     * Sets the character attributes.
     * @param attributes the character attributes
     */
    public void setAttributes(int attributes) {
        this.attributes = attributes;
    }

    /**
     * Sets the character bounding rectangle.
     * @param left the left character edge
     * @param top the top character edge
     * @param right the right character edge
     * @param bottom the bottom character edge
     */
    public void setRect(int left, int top, int right, int bottom) {
        // Writes the coordinates into the existing Rect in place, so any other holder of that same
        // Rect object sees the change.
        this.rect.set(left, top, right, bottom);
    }

    /**
     * Sets the character bounding rectangle.
     * @param rect the character bounding rectangle
     */
    public void setRect(Rect rect) {
        // Replaces the reference; later in-place setRect calls then modify this given Rect.
        this.rect = rect;
    }

    /**
     * Sets the small letter height.
     * @param smallLetterHeight the small letter height
     */
    public void setSmallLetterHeight(int smallLetterHeight) {
        this.smallLetterHeight = smallLetterHeight;
    }

    /**
     * Sets the unicode of the character.
     * @param unicode unicode of the character
     */
    public void setUnicode(char unicode) {
        this.unicode = unicode;
    }
}
