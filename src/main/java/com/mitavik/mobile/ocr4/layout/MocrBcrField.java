package com.mitavik.mobile.ocr4.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class that contains information about a field on a business card.
 * <p>
 * To get information about all fields on a business card, use the {@link MocrBusinessCard#getBcrFields()} method.
 * </p>
 *
 * @see MocrBusinessCard
 * @see MocrBcrFieldType
 */
@SuppressWarnings("PublicField")
public final class MocrBcrField implements Serializable, Cloneable {

    // Array of text lines
    private ArrayList<MocrTextLine> textLines = null;
    private String text = null;

    // Business card field type
    private MocrBcrFieldType type;

    // Array of business card components included in the field
    private ArrayList<MocrBcrComponent> components;

    /*package*/ MocrBcrField() {
        // Starts with no lines, no components and the first declared MocrBcrFieldType as its type.
        textLines = new ArrayList<MocrTextLine>();
        MocrBcrFieldType[] mocrBcrFieldTypes = MocrBcrFieldType.values();
        type = mocrBcrFieldTypes[0];
        components = new ArrayList<MocrBcrComponent>();
    }

    /*package*/ void addTextLine(MocrTextLine line) {
        textLines.add(line);
        // Drops the cached text so getText reflects the new line.
        text = null;
    }

    /**
     * Text lines and components are deep-cloned; the cached text stays null in the copy and is
     * rebuilt on first use.
     */
    public Object clone() {
        MocrBcrField NewBcrFieldObject = new MocrBcrField();
        Iterator<MocrTextLine> it = this.textLines.iterator();
        while (it.hasNext()) {
            NewBcrFieldObject.addTextLine((MocrTextLine) (it.next()).clone());
        }
        NewBcrFieldObject.type = this.type;
        for (MocrBcrComponent component : this.components) {
            NewBcrFieldObject.components.add((MocrBcrComponent) component.clone());
        }
        return NewBcrFieldObject;
    }

    /**
     * Returns the array of business card components.
     * Each object of {@link MocrBcrComponent} class contains information about the component and its type.
     *
     * @return the array of business card components
     * @see MocrBcrComponent
     */
    public List<MocrBcrComponent> getComponents() {
        return components;
    }

    /**
     * Returns the recognized text.
     *
     * @return text lines, linked by the "\n" character.
     */
    public String getText() {
        // Cached until the next addTextLine; each line ends with "\n", so lines "a" and "b" give
        // "a\nb\n".
        if (text == null) {
            text = new String();
            Iterator<MocrTextLine> it = textLines.iterator();
            while (it.hasNext()) {
                text += it.next().toString();
                text += "\n";
            }
        }
        return text;
    }

    /**
     * Returns an array of the field text lines.
     * Use this array to get detailed information about all text lines of the field.
     * Each object of {@link MocrTextLine} class contains information about a text line of the field.
     *
     * @return an array of the field text lines
     * @see MocrTextLine
     */
    public List<MocrTextLine> getTextLines() {
        return textLines;
    }

    /**
     * Returns the type of business card field from {@link MocrBcrFieldType} (value).
     * The description of this class is provided in {@link MocrBcrFieldType} class description.
     *
     * @return type of business card field
     */
    public MocrBcrFieldType getType() {
        return type;
    }


    /**
     * Initializes array for information stored in the component fields.
     *
     * @param componentsNumber is the number of components in the field
     */
    /*package*/ void initBcrComponentsArray(int componentsNumber) {
        // Replaces the list and discards any components already added; the count only presizes
        // capacity, so the size stays 0.
        components = new ArrayList<MocrBcrComponent>(componentsNumber);
    }

    /**
     * Adds new component for recognition of business card.
     *
     * @param componentNum is the number of component
     * @param bcrComponent is the recognized component
     */
    /*package*/ void setBcrComponent(int componentNum, MocrBcrComponent bcrComponent) {
        // Inserts rather than overwrites: componentNum must be between 0 and the current size or
        // IndexOutOfBoundsException is thrown, and later components shift right.
        components.add(componentNum, bcrComponent);
    }


    /*package*/
    void setType(int type) {
        MocrBcrFieldType[] mocrBcrFieldTypes = MocrBcrFieldType.values();
        // The index is a declaration-order position in MocrBcrFieldType; out-of-range values throw
        // ArrayIndexOutOfBoundsException.
        this.type = mocrBcrFieldTypes[type];
    }

    /**
     * Sets the type of business card field from {@link MocrBcrFieldType} (value).
     * The description of this class is provided in {@link MocrBcrFieldType} class description.
     *
     * @param type the type of business card field
     */
    /*package*/
    void setType(MocrBcrFieldType type) {
        this.type = type;
    }

    /**
     * Returns a string representation of the object. In general, the
     * {@code toString}-method returns a string that
     * "textually represents" this object. This method returns detailed information about the business card field.
     * The result should be a concise but informative representation of the business card field.
     *
     * @return a string representation of the object.
     */
    public String toString() {
        // Layout is the type name, ": ", the text with each line already ending in "\n", one more
        // "\n", then every component's string back to back; one line "x" and no components gives
        // "<TYPE>: x\n\n".
        String bcrInfo = type.name() + ": ";
        bcrInfo += getText();
        bcrInfo += "\n";
        Iterator<MocrBcrComponent> it = components.iterator();
        while (it.hasNext()) {
            MocrBcrComponent bcrComponent = it.next();
            bcrInfo += bcrComponent.toString();
        }
        return bcrInfo;
    }
}
