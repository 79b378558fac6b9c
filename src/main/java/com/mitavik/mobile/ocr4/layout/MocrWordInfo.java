package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Class that contains information about a word. Use {@link #getWordVariants()} to access information about other possible arrangements correspondent to the word at hand.
 * Also you can use this class to access information about word attributes and word position.
 *
 *
 * @see MocrTextLine#getWordsInfo()
 */
@SuppressWarnings("PublicField")
public final class MocrWordInfo implements Serializable, Cloneable
{
    private ArrayList<MocrWordVariant> wordVariants = new ArrayList<MocrWordVariant>();
    /**
     * Attribute bit 0x2 makes MocrTextLine.toString leave this word out of its word listing.
     */
    private int attributes = 0;
    // Rect is not Serializable: writeObject and readObject carry its four edges instead.
    private transient Rect rect = new Rect();
    private int smallLetterHeight = 0;

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(new int[] {rect.left, rect.top, rect.right, rect.bottom});
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int[] edges = (int[]) in.readObject();
        rect = new Rect(edges[0], edges[1], edges[2], edges[3]);
    }

    /**
     * Word information attributes.
     */
    public static final class Attributes
    {
    }
    /*package*/ MocrWordInfo () { }

    
    /*package*/ void addWordVariant(MocrWordVariant wordVariant) {
      // Variants keep insertion order, which MocrTextLine.toString follows within each group.
      this.wordVariants.add(wordVariant);
    }

    /**
     * Variants are cloned and the rect copied, so the clone shares no mutable state with this
     * word.
     */
    public Object clone() {
        MocrWordInfo NewMocrWordInfoObject = new MocrWordInfo ();
        NewMocrWordInfoObject.wordVariants.ensureCapacity(wordVariants.size());
        for (MocrWordVariant wordVariant : this.wordVariants) {
              NewMocrWordInfoObject.addWordVariant ((MocrWordVariant) wordVariant.clone());
        }
        NewMocrWordInfoObject.attributes = this.attributes;
        NewMocrWordInfoObject.rect = new Rect(this.rect);
        NewMocrWordInfoObject.smallLetterHeight = this.smallLetterHeight;
        return NewMocrWordInfoObject;
    }
    /**
     * Returns word attributes.
     * @return
     * word attributes
     */
    public int getAttributes() {
        return attributes;
    }

    /**
     * Returns the word bounding rectangle.
     * @return the word bounding rectangle
     */
    public Rect getRect() {
        return rect;
    }

    /**
     * Returns a small letter height in the word. It is used for obtaining superscripts position information.
     * @return the small letter height.
     */
    public int getSmallLetterHeight() {
        return smallLetterHeight;
    }

    /**
     * Returns the collection of word variants with their information.
     * @return the collection of word variants with their information
     */
    public Collection<MocrWordVariant> getWordVariants() {
        return wordVariants;
    }

    /*package*/ void setAttributes(int attributes) {
        this.attributes = attributes;
    }

    /*package*/ void setRect(int left, int top, int right, int bottom) {
        // Always allocates a new Rect, so a Rect previously returned by getRect keeps its old
        // bounds.
        this.rect = new Rect(left, top, right, bottom);
    }

    /*package*/ void setSmallLetterHeight(int headSmallLetterHeight) {
        this.smallLetterHeight = headSmallLetterHeight;
    }
}
