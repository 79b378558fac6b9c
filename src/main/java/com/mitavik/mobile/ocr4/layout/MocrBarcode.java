package com.mitavik.mobile.ocr4.layout;

import java.io.Serializable;

/**
 * Class that contains information about recognized barcode in document.
 */
@SuppressWarnings("PublicField")
public final class MocrBarcode implements Serializable, Cloneable {
    // Recognised symbols    
    private MocrTextLine text = new MocrTextLine();

    // Barcode type
    private int type = 0;

    /*package*/ MocrBarcode()
    {
    }

    /**
     * Deep copy: the text line is cloned too, so editing the copy's characters leaves this barcode
     * unchanged.
     */
    public Object clone() {
        MocrBarcode newBarcodeObject = new MocrBarcode();
        newBarcodeObject.type = type;
        newBarcodeObject.text = (MocrTextLine)text.clone();
        return newBarcodeObject;
    }

    /**
     * Returns symbols of recognized barcode.
     *
     * @return symbols of recognized barcode
     */
    public MocrTextLine getText() {
        return text;
    }

    /**
     * Returns the type of recognized barcode.
     *
     * @return the type of recognized barcode
     */
    public int getType() {
        return type;
    }

    /**
     * Sets new recognized text.
     *
     * @param text - symbols of recognized barcode
     */
    public void setText(MocrTextLine text) {
        this.text = text;
    }

    /**
     * Sets new barcode type.
     *
     * @param type - the type of recognized barcode
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns a string representation of the object. In general, the
     * {@code toString}-method returns a string that
     * "textually represents" this object. This method returns recognized barcode text.
     *
     * @return a string representation of the object.
     */
    public String toString() {
        // Delegates to MocrTextLine.toString, so a line that carries word info yields the
        // multi-line "Text: ... Words info:" form rather than just the symbols.
        return text.toString();
    }
}
