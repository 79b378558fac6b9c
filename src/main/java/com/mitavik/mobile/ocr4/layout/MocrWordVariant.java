package com.mitavik.mobile.ocr4.layout;

import com.mitavik.mobile.ocr4.Language;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

/**
 * Class that contains information about a word variant.
 *
 *
 * @see MocrWordInfo#getWordVariants()
 */
@SuppressWarnings("PublicField")
public final class MocrWordVariant implements Serializable, Cloneable {
    /**
     * Enum describing the types of word variants.
     */
  public enum WordVariantType
  {
    /**
     * Original word type.
     */
    ORIGINAL,
    /**
     * Word is in primary form.
     */
    PRIMARY_FORM
  }

    private String word = "";

    // Word languages
    private EnumSet<Language> wordLanguages = EnumSet.noneOf(Language.class);

    private WordVariantType wordVariantType = WordVariantType.ORIGINAL;

    /*package*/ MocrWordVariant() {
    }

    /*package*/ void addWordLanguage(int language) {
        // The int is a declaration-order index into Language; an out-of-range value throws
        // ArrayIndexOutOfBoundsException, and adding a language twice has no effect.
        wordLanguages.add(Language.values()[language]);
    }

    public Object clone() {
        MocrWordVariant NewMocrWordVariantObject = new MocrWordVariant();
        NewMocrWordVariantObject.word = this.word;
        // The field is typed as EnumSet, so the EnumSet overload of copyOf is used, which also
        // copies an empty set.
        NewMocrWordVariantObject.wordLanguages = EnumSet.copyOf(wordLanguages);
        NewMocrWordVariantObject.wordVariantType = this.wordVariantType;

        return NewMocrWordVariantObject;
    }

    /**
     * Returns the word variant text.
     *
     * @return the word variant text
     */
    public String getWord() {
        return word;
    }

    /**
     * Returns languages for the word variant. The standard languages are provided in {@link com.mitavik.mobile.ocr4.Language} enum.
     *
     * @return the array of languages
     */
    public Set<Language> getWordLanguages() {
        return wordLanguages;
    }

    /**
     * Returns the word variant type.
     *
     * @return the word variant type
     */
    public WordVariantType getWordVariantType() {
        return wordVariantType;
    }

    /*package*/ void setWord(String word) {
        this.word = word;
    }

    /*package*/ void setWordVariantType(int variantType) {
        // 0 maps to ORIGINAL and 1 to PRIMARY_FORM; other values throw
        // ArrayIndexOutOfBoundsException.
        this.wordVariantType = WordVariantType.values()[variantType];
    }

    /**
     * Returns a string representation of the object. In general,
     * the {@code ToString}-method returns a
     * string that "textually represents" this object. The result should
     * be a concise but informative representation of the word variant.
     *
     * @return a string representation of the word variant.
     */
    public String toString() {
        return getWord();
    }
}
