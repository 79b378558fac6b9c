package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Class that contains information about a text line.
 * Contains an array characters. Each character is an instance of {@link com.mitavik.mobile.ocr4.layout.MocrCharacter} class
 * that contains information about character and special attributes.
 * <p>
 * Contains an array of words, each of which possesses the word information (word position, number of matching word variants, word attributes)
 * </p>
 *
 *
 * @see MocrTextBlock#getTextLines()
 * @see MocrCharacter
 * @see MocrWordInfo
 */

@SuppressWarnings("PublicField")
public final class MocrTextLine implements Serializable, Cloneable
{
    private String text = null;
    // Array of recognized text line characters
    private ArrayList<MocrCharacter> characters = new ArrayList<MocrCharacter> ();
    /**
     * Word info is separate from the characters: it never changes getText, only the toString
     * format.
     */
    private ArrayList<MocrWordInfo> wordsInfo = new ArrayList<MocrWordInfo> ();
    // Rect is not Serializable: writeObject and readObject carry its four edges instead.
    private transient Rect rect = new Rect();
    private int baseLine = 0;

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(new int[] {rect.left, rect.top, rect.right, rect.bottom});
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int[] edges = (int[]) in.readObject();
        rect = new Rect(edges[0], edges[1], edges[2], edges[3]);
    }

    /*package*/ MocrTextLine ()
    {
    }

    /*package*/ void addCharacter (MocrCharacter character)
    {
        characters.add (character);
        // Clears the cached text built from the characters.
        text = null;
    }

    /*package*/ void addWordInfo (MocrWordInfo wordInfo) {
        // No cache reset is needed because getText reads only the characters.
        wordsInfo.add( wordInfo );
    }

    /**
     * Deep copy of characters, word infos and the rect; baseLine is copied by value and the text
     * cache is rebuilt on demand.
     */
    public Object clone()
    {
        MocrTextLine NewTextLineObject = new MocrTextLine ();
        NewTextLineObject.characters.ensureCapacity(characters.size());
        for (MocrCharacter ch : this.characters) {
            NewTextLineObject.addCharacter ((MocrCharacter)ch.clone());
        }

        NewTextLineObject.wordsInfo.ensureCapacity(wordsInfo.size());
        for (MocrWordInfo wordInfo : this.wordsInfo) {
            NewTextLineObject.addWordInfo ((MocrWordInfo)wordInfo.clone());
        }

        NewTextLineObject.rect = new Rect(this.rect);
        NewTextLineObject.baseLine = this.baseLine;
        return NewTextLineObject;
    }

    /**
     * Returns the array of characters. Each character is an instance of {@link com.mitavik.mobile.ocr4.layout.MocrCharacter} class
     * that contains information about character and special attributes.
     * <p>See the description of {@link MocrCharacter} to view supported character attributes.</p>
     * @see MocrCharacter
     * @return the array of characters.
     */
    public Collection<MocrCharacter> getCharacters ()
    {
        return characters;
    }

    /**
     * Returns the text line bounding rectangle.
     * @return the text line bounding rectangle
     */
    public Rect getRect () {
        return rect;
    }

    /**
     * Returns a string representation of a recognized text line.
     * The string is built from the unicodes of all characters of the line.
     *
     * @return the entire text that has been recognized from the text line.
     */
    public String getText ()
    {
        // Concatenates each character's unicode value once and caches the result; characters 'c',
        // 'a', 't' give "cat".
        if (text == null) {
            text = new String ();
            for (MocrCharacter ch : characters) {
                text += ch.getUnicode ();
            }
        }
        return text;
    }

    /**
     * Returns the array of words with information.
     * Each object of {@link MocrWordInfo} class contains information about a word.
     *
     * @return the array of words' information
     *
     * @see MocrWordInfo
     */
    public Collection<MocrWordInfo> getWordsInfo () {
        return wordsInfo;
    }

    /**
     * Sets the base line for the bottom text line boundary.
     *
     * @param baseLine the base line for the bottom text line border
     */
    /*package*/ void setBaseLine (int baseLine) {
        this.baseLine = baseLine;
    }

    /*package*/ void setRect (int left, int top, int right, int bottom) {
        this.rect = new Rect(left, top, right, bottom);
    }

    /*package*/ void setRect (Rect rect) {
        this.rect = rect;
    }

    /**
     * Returns a string representation of the object. In general, the
     * {@code ToString}-method returns a string that
     * "textually represents" this object. This method returns
     * the entire text that has been recognized
     * from the text line.
     * <p/>
     * The result should be a concise but informative representation
     * of the text line.
     *
     * @return a string representation of the text line.
     */
    public String toString ()
    {
        // Without word info this is just the text; with it the output is "Text: <text>\nWords
        // info:\n" plus one line per kept word.
        if( wordsInfo.isEmpty() )
            return getText ();
        else
        {
            StringBuilder lineInfoBuilder = new StringBuilder();
            lineInfoBuilder.append("Text: ").append(getText()).append('\n');
            lineInfoBuilder.append("Words info:\n");
            for(MocrWordInfo wordInfo : wordsInfo)
            {
                // Words with attribute bit 0x2 are skipped
                if((wordInfo.getAttributes() & 2) == 0)
                {
                    // ORIGINAL variants are written first, each preceded by a space, then the
                    // other variants in their stored order.
                    for (MocrWordVariant variant : wordInfo.getWordVariants()) {
                        if (variant.getWordVariantType() == MocrWordVariant.WordVariantType.ORIGINAL)
                            lineInfoBuilder.append(' ').append(variant.getWord());
                    }
                    for (MocrWordVariant variant : wordInfo.getWordVariants()) {
                        if (variant.getWordVariantType() != MocrWordVariant.WordVariantType.ORIGINAL) {
                            String str = null;
                            // A new WordVariantType constant needs a label here; otherwise str
                            // stays null and StringBuilder appends the text "null".
                            switch (variant.getWordVariantType()) {
                                case ORIGINAL:
                                    break;
                                case PRIMARY_FORM: str = "PF"; break;
                            }
                            // Example: original "cats" with primary form "cat" gives the line "
                            // cats PF:cat".
                            lineInfoBuilder.append(' ').append(str).append(':').append(variant.getWord());
                        }
                    }

                    lineInfoBuilder.append('\n');
                }
            }
            return lineInfoBuilder.toString();
        }
    }
}
