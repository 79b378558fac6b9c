/*
 * Mutable settings for recognition: code page, accuracy, speed mode, languages, keywords, option
 * bits and limits. The copy constructor copies all fields and duplicates the language and keyword
 * sets, so later edits to the source do not reach the copy. The package-private getOptions and
 * getActive methods resolve what recognition actually uses. When custom keywords are enabled, the
 * language set is empty, the dictionary path becomes the custom keywords string, the keyword set
 * holds only the keywordSource id, and bit 0x100 is added to the options.
 */
package com.mitavik.mobile.ocr4;

import java.util.EnumSet;
import java.util.Set;

public final class RecognitionParams {
	/** Code page of the produced text, with its numeric identifier.
	 */
	public static enum CodePage {
		ARABIC (1256),  ARABIC_ISO (28596), BALTIC_ISO (28594), CYRILLIC (1251),  CYRILLIC_ISO (28595), CYRILLIC_KOI8 (20866),
		EASTERN_EUROPEAN (1250), EASTERN_EUROPEAN_ISO (28592), GREEK_ISO (28597), HEBREW_ISO (28598),	JAPAN_SJIS (932),
		LATIN (1252), LATIN5_ISO (28599), LATIN_ISO (28591), TURKISH_ISO (28593), US_MSDOS (437), UTF8 (65001);

		private CodePage(int id) {
			this.codePageId = id;
		}
		private final int codePageId;
		final int getCodePageId() {
			return this.codePageId;
		}
	}

	/**
	 * Set of possible recognition levels of accuracy.
	 */
	public static enum AccuracyLevel {
		LEVEL0, LEVEL1, LEVEL2, LEVEL3, LEVEL4
	}

	/**
	 *  Set of possible recognition speed modes.
	 */
	public static enum SpeedMode {
		FAST, FULL
	}
	
	private CodePage codePage;
	private AccuracyLevel level;
	private SpeedMode speedMode;
	private Set<Language> languages; 
	private IntSet keywordSet;
	private boolean customKeywordsEnabled;
	private IdProvider keywordSource;	
	private String dictionaryPath;
	private String customKeywords;
	private int options;
	private int sizeLimit;
	private char unknownChar;
	private int threadCount;
	
	public RecognitionParams() {
		threadCount = 0;
		options = 0;
		speedMode = SpeedMode.FULL;
		sizeLimit = 0xfffff;
		codePage = CodePage.UTF8;
		unknownChar = '^';
		level = AccuracyLevel.LEVEL3;
		languages = EnumSet.of(Language.English);
		dictionaryPath = null; 
		keywordSet = new IntSet();
		customKeywordsEnabled = false; 
		keywordSource = null;
		customKeywords = null;
	}
	
	public RecognitionParams(@NoNull RecognitionParams p) {
		threadCount = p.threadCount;
		options = p.options;
		speedMode = p.speedMode;
		sizeLimit = p.sizeLimit;
	    codePage = p.codePage;
	    unknownChar = p.unknownChar;
	    level = p.level; 
	    languages = EnumSet.copyOf(p.languages);
		dictionaryPath = p.dictionaryPath;
		// The clone is a separate set of immutable Integers, so the two sets change independently.
		keywordSet = (IntSet) p.keywordSet.clone();
		customKeywordsEnabled = p.customKeywordsEnabled;
		// The keywordSource reference is shared between the copies, not duplicated.
		keywordSource = p.keywordSource;
		customKeywords = p.customKeywords;
	}

	public int getThreadCount() {
		return threadCount;
	}
	
	public void setThreadCount(int threadCount) {
		// Negative counts are clamped, so -3 is stored as 0.
		this.threadCount = threadCount < 0 ? 0 : threadCount;
	}

	public void setCodePage(@NoNull CodePage defaultCodePage) {
		if (defaultCodePage == null)
			throw new NullPointerException("defaultCodePage is null.");
		this.codePage = defaultCodePage;
	}

	
	public void setLevel(@NoNull AccuracyLevel level) {
		this.level = level;
	}
	
	public void setSpeedMode(@NoNull SpeedMode speedMode) {
		this.speedMode = speedMode;
	}
	
	public void setLanguages(@NoNull Set<Language> languages) {
		if (languages == null)
			throw new NullPointerException("recognitionLanguages is null.");
		// EnumSet.copyOf throws IllegalArgumentException for an empty set that is not itself an
		// EnumSet.
		this.languages = EnumSet.copyOf(languages);
	}
	
	/** Returns the options, with bit 0x100 added when custom keywords are enabled. */
	int getOptions() {
		int result = options;
		// For example, stored options 0x3 with custom keywords enabled give 0x103.
		if (customKeywordsEnabled)
			result |= 0x100;
		return result;
	}
	
	/**  Sets recognition options. Only the bits of mask 0xef3 are kept.
	 * 
	 * @param options combination of option bits.
     */
	public void setOptions(int options) {
		// The mask leaves out 0x100, so only enabled custom keywords can set that bit. For
		// example, 0x1ff is stored as 0x0f3.
		this.options = options &
		 0x00ef3;
	}
	public @NoNull SpeedMode getSpeedMode() {
		return speedMode;
	}

	public void setSizeLimit(int sizeLimit) {
		this.sizeLimit = sizeLimit;
	}
	
	public int getSizeLimit() {
		return sizeLimit;
	}
	
	public @NoNull CodePage getCodePage() {
		return codePage;
	}

	public char getUnknownChar() {
		return unknownChar;
	}

	public @NoNull AccuracyLevel getLevel() {
		return level;
	}
	
	public @NoNull Set<Language> getLanguages() {
		// Returns a copy, so callers cannot change the stored languages through it.
		return EnumSet.copyOf(languages);
	}
	
	@NoNull Set<Language> getActiveLanguages() {
		// Unlike getLanguages, this returns the stored set itself, so the caller's changes would
		// reach this object.
		return customKeywordsEnabled ? EnumSet.noneOf(Language.class) : languages;
	}
	
	@Nullable String getActiveDictionaryPath() {
		return customKeywordsEnabled ? customKeywords : dictionaryPath;
	}
	
	@NoNull IntSet getActiveKeywords() {
		IntSet result;
		if (customKeywordsEnabled) {
			result = new IntSet();
			// keywordSource must be non-null whenever custom keywords are enabled, or this throws
			// NullPointerException.
			result.add(keywordSource.getId());
		}
		else
			result = keywordSet;
		return result;
	}
	
}
