package com.mitavik.mobile.ocr4.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class that contains information about the business card.
 * <p>
 * The result of business card recognition is saved in the {@link MocrBusinessCard} structure.
 * It comprises the array of all document fields. To get the array of fields that include information
 * on the business card, use the {@link #getBcrFields()} method.
 * </p>
 *
 * @see MocrBcrField
 * @see MocrBcrComponent
 */

@SuppressWarnings("PublicField")
public final class MocrBusinessCard implements Serializable, Cloneable {
    // Recognised text
    private String text = null;

    // Business card fields
    private ArrayList<MocrBcrField> bcrFields = new ArrayList<MocrBcrField>();

    /*package*/
    MocrBusinessCard()
    {
    }

    /*package*/
    void addBcrField (MocrBcrField field) {
        bcrFields.add (field);
        // Invalidates the cached text; this is the only place it is cleared.
        text = null;
    }

    /**
     * Each field is deep-cloned and added through addBcrField, so the copy starts with an empty
     * text cache.
     */
    public Object clone() {
        MocrBusinessCard NewBusinessCardObject = new MocrBusinessCard();
        Iterator<MocrBcrField> it = this.bcrFields.iterator ();
        while (it.hasNext ()) {
            NewBusinessCardObject.addBcrField ((MocrBcrField)(it.next()).clone());
        }
        return NewBusinessCardObject;
    }

    /**
     * Returns the array of fields that include all information on the business card.
     * Each object of {@link MocrBcrField} class contains information about a field and its type.
     *
     * @return the array of fields that include information on the business card
     * @see MocrBcrField
     */
    public List<MocrBcrField> getBcrFields() {
        return bcrFields;
    }

    /**
     * Returns the recognized text. Use this method to get the entire text that has been recognized
     * from the business card without distribution by field.
     *
     * @return text lines, linked by the "\n" character.
     */
    public String getText () {
        // Cached after the first call. Each field's toString already ends in "\n" and another "\n"
        // is appended here, so consecutive fields are separated by a blank line.
        if(text == null ) {
            text = new String();
            Iterator<MocrBcrField> it = bcrFields.iterator();
            while (it.hasNext ()) {
                text += it.next ().toString ();
                text += "\n";
            }
        }
        return text;
    }

    /**
     * Returns a string representation of the object. In general, the
     * {@code toString}-method returns a string that
     * "textually represents" this object. The result should
     * be a concise but informative representation of the business card.
     *
     * @return a string representation of the object.
     */
    public String toString () {
        return getText ();
    }
}
