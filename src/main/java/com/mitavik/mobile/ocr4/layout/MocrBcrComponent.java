package com.mitavik.mobile.ocr4.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class that contains information about business card recognition component.
 *
 * @see MocrBusinessCard
 * @see MocrBcrField
 */
@SuppressWarnings("PublicField")
public final class MocrBcrComponent implements Serializable, Cloneable {

    // Array of text lines
    private ArrayList<MocrTextLine> textLines = null;

    private String text = null;

    // Component on a business card type
    private MocrBcrComponentType type;

    /**
     * Defaults to the first declared MocrBcrComponentType constant until setType is called.
     */
    public MocrBcrComponent () {
        textLines = new ArrayList<MocrTextLine> ();
        MocrBcrComponentType[] mocrBcrComponentTypes = MocrBcrComponentType.values();
        type = mocrBcrComponentTypes[0];
    }

    /*package*/ void addTextLine (MocrTextLine line) {
        textLines.add (line);
        // Clears the cached joined text so the next getText rebuilds it; this is the only method
        // that clears it.
        text = null;
    }

    /**
     * Lines are deep-cloned through addTextLine; the cached text is not copied and is rebuilt on
     * demand in the clone.
     */
    public Object clone() {
        MocrBcrComponent NewBcrComponentObject = new MocrBcrComponent ();
        Iterator<MocrTextLine> it = this.textLines.iterator();
        while (it.hasNext()) {
            NewBcrComponentObject.addTextLine ((MocrTextLine)(it.next()).clone());
        }
        NewBcrComponentObject.type = this.type;
        return NewBcrComponentObject;
    }

    /**
     * Returns the recognized text.
     *
     * @return text lines, absorbed and separated by the "\n" symbol.
     */
    public String getText() {
        // Builds and caches the text once; every line is followed by "\n", so lines "a" and "b"
        // give "a\nb\n" and no lines give an empty string.
        if(text == null ) {
            text = new String();
            Iterator<MocrTextLine> it = textLines.iterator();
            while (it.hasNext ()) {
                text += it.next ().toString ();
                text += "\n";
            }
        }
        return text;
    }

    /**
     * Returns an array of text lines of the component.
     * Each object of {@link MocrTextLine} class contains information about a text line of the component.
     * @see MocrTextLine
     * @return an array of the text lines of the field
     */
    public List <MocrTextLine> getTextLines () { return textLines; }

    /**
     * Returns the type of the component on the business card.
     * The general description of this class is provided in {@see MocrBcrComponent} class description.
     *
     * @return the type of the business card component
     */
    public MocrBcrComponentType getType () {
        return type;
    }

    /**
     * Sets the type of business card component from {@link MocrBcrComponentType} (value).
     * The general description of this class is provided in {@link MocrBusinessCard} class description.
     *
     * @param type the index of the component type
     */
    /*package*/
    void setType (int type) {
        // The index selects by declaration order; a value outside 0..values().length-1 throws
        // ArrayIndexOutOfBoundsException.
        MocrBcrComponentType[] mocrBcrComponentTypes = MocrBcrComponentType.values();
        this.type = mocrBcrComponentTypes[type];
    }

    /*package*/
    void setType (MocrBcrComponentType type) {
        this.type = type;
    }

    /**
     * Returns a string representation of the object. In general, the
     * {@code toString}-method returns a string that
     * "textually represents" this object. The result should
     * be a concise but informative representation of the component on the business card.
     *
     * @return a string representation of the object.
     */
    public String toString () {
        String bcrInfo = type.name() + ": " + getText ();
        return bcrInfo;
    }
}
