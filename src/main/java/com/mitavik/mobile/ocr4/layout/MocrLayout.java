package com.mitavik.mobile.ocr4.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Class that contains information about the document layout.
 * <p>
 * The recognition result is saved in the {@link MocrLayout} structure.
 * The result comprises the array of all text blocks with text lines.
 * To get information about all text blocks on document page, use the {@link #getTextBlocks()} method.
 * </p>
 *
 * @see MocrTextBlock
 */

@SuppressWarnings("PublicField")
public final class MocrLayout implements Serializable, Cloneable
{
    // Recognised text
    private String text = null;

    // Array of text blocks
    private final ArrayList<MocrTextBlock> textBlocks = new ArrayList<MocrTextBlock>();

    /**
     * Barcodes are kept apart from text blocks and never contribute to getText.
     */
    private final ArrayList<MocrBarcode> barcodes = new ArrayList<MocrBarcode>();

    /*package*/ MocrLayout ()
    {
    }

    /*package*/ void addBarcode(MocrBarcode barcode)
    {
        // The cached text is not cleared here because barcodes are not part of it.
        this.barcodes.add(barcode);
    }

    /*package*/ void addTextBlock (MocrTextBlock textBlock)
    {
        textBlocks.add (textBlock);
        text = null;
    }

    /**
     * Deep copy: blocks and barcodes are each cloned, and going through addTextBlock leaves the
     * copy's text cache empty.
     */
    public Object clone() {
        MocrLayout NewMocrLayoutObject = new MocrLayout ();
        for (MocrTextBlock textBlock : this.textBlocks) {
            NewMocrLayoutObject.addTextBlock ((MocrTextBlock) textBlock.clone());
        }
        for (MocrBarcode barcode : this.barcodes) {
            NewMocrLayoutObject.addBarcode((MocrBarcode) barcode.clone());
        }
        return NewMocrLayoutObject;
    }

    /**
     * Returns the array of barcodes.
     * Each object of {@link MocrBarcode} class contains information about a barcode.
     *
     * @return the array of barcodes
     * @see MocrBarcode
     */
    public Collection<MocrBarcode> getBarcodes()
    {
        return barcodes;
    }

    /**
     * Returns the recognized text. Use this method to get the entire text that has been recognized
     * from the document, paragraph by paragraph.
     *
     * @return text blocks absorbed and separated by the "\n" symbol.
     */
    public String getText ()
    {
        // Built once and cached until addTextBlock. A block's text already ends each line in "\n"
        // and one more is appended per block, so a block with lines "a" and "b" yields "a\nb\n\n".
        if (text == null)
        {
            text = new String ();
            for (MocrTextBlock textBlock : textBlocks)
            {
                text += textBlock.toString ();
                text += "\n";
            }
        }
        return text;
    }

    /**
     * Returns the array of text blocks.
     * Each object of {@link MocrTextBlock} class contains information about a text block.
     *
     * @return the array of text blocks
     * @see MocrTextBlock
     */
    public Collection<MocrTextBlock> getTextBlocks ()
    {
        return textBlocks;
    }

    /**
     * Returns a string representation of the object. In general, the
     * {@code toString}-method returns a string that
     * "textually represents" this object. This method returns
     * the entire text that has been recognized
     * from the document.
     * <p/>
     * The result should be a concise but informative representation
     * of the document.
     *
     * @return A string representation of the layout object.
     */
    public String toString ()
    {
        return getText ();
    }
}
