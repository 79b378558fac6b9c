package com.mitavik.mobile.ocr4;

import java.util.EnumSet;
import java.util.Set;

/**
 * getOrdinal returns ordinal(), so inserting or reordering constants changes the value for every
 * later language.
 */
public enum Language {
	
	/** Undefined language.
	 */
	Undefined,
	
	/** Afrikaans language. */
	Afrikaans,
	
	/** Albanian language. */
	Albanian,
	
	/** Basque language. */
	Basque,
	
	/** Breton language. */
	Breton,
	
	/** Bulgarian language. */
	Bulgarian("Bulgar", false),
	
	/** Byelorussian language. */
	Byelorussian,
	
	/** Catalan language. */
	Catalan,
	
	/** Chechen language. */
	Chechen,
	
	/** Crimean-Tatar language. */
	CrimeanTatar,
	
	/** Croatian language. */
	Croatian,
	
	/** Czech language. */
	Czech("Czech", true),
	
	/** Danish language. */
	Danish("Danish", true),
	
	/** Dutch language. */
	Dutch("Dutch", true),
	
	/** Flemmish language. */
	DutchBelgian("Flemmish", false),
	
	/** English language. */
	English("English", true),
	
	/** Estonian language. */
	Estonian("Eston", true),
	
	/** Fijian language. */
	Fijian,
	
	/** Finnish language. */
	Finnish("Finnish", true),
	
	/** French language. */
	French("French", true),
	
	/** German language. */
	German("German", true),
	
	/** German New Spelling language. */
	GermanNewSpelling("GermanNS", false),
	
	/** Greek language. */
	Greek("Greek", true),
	
	/** Hawaiian language. */
	Hawaiian,
	
	/** Hungarian language. */
	Hungarian,
	
	/** Icelandic language. */
	Icelandic,
	
	/** Indonesian language. */
	Indonesian("Indones", true),
	
	/** Irish language. */
	Irish,
	
	/** Italian language. */
	Italian("Italian", true),
	
	/** Kabardian language. */
	Kabardian,
	
	/** Latin language. */
	Latin,
	
	/** Latvian language. */
	Latvian,
	
	/** Lithuanian language. */
	Lithuanian,
	
	/** Macedonian language. */
	Macedonian,
	
	/** Malay language. */
	Malay,
	
	/** Maori language. */
	Maori,
	
	/** Mixed language group: English plus Russian. */
	Mixed,
	
	/** Moldavian language. */
	Moldavian,
	
	/** Mongol language. */
	Mongol,
	
	/** Norwegian language. */
	Norwegian,
	
	/** Norwegian Bokmal language. */
	NorwegianBokmal("NorwBok", true),
	
	/** Norwegian Nynorsk language. */
	NorwegianNynorsk("NorwNyn", true),
	
	/** Ossetic language. */
	Ossetic,
	
	/** Polish language. */
	Polish("Polish", true),
	
	/** Portuguese language. */
	Portuguese("Portug", true),
	
	/** Brazillian Portuguese language. */
	PortugueseBrazilian("Brazil", true),
	
	/** Provencal language. */
	Provencal,
	
	/** Rhaeto-Romanic language. */
	RhaetoRomanic,
	
	/** Romanian language. */
	Romanian,
	
	/** Russian language. */
	Russian("Russian", true),
	
	/** Samoan language. */
	Samoan,
	
	/** Serbian language. */
	Serbian,
	
	/** Slovak language. */
	Slovak,
	
	/** Slovenian language. */
	Slovenian,
	
	/** Spanish language. */
	Spanish("Spanish", true),
	
	/** Swahili language. */
	Swahili,
	
	/** Swedish language. */
	Swedish("Swedish", true),
	
	/** Tagalog language. */
	Tagalog,
	
	/** Tatar language. */
	Tatar,
	
	/** Turkish language. */
	Turkish("Turkish", true),
	
	/** Ukrainian language. */
	Ukrainian("Ukrain", true),
	
	/** Welsh language. */
	Welsh,
	
	/** Digits (special languages group). */
	Digits,
	
	/** Languages of Western Europe (special languages group). */
	WestEuropean("WestEuropean", true),
	
	/** Simplified Chinese language. */
	ChineseSimplified(true),

	/** Traditional Chinese language. */
	ChineseTraditional(true),
	
	/** Japanese language. */
	Japanese(true),
	
	/** Korean language. */
	Korean(true),
	
	/** Korean Hangul language. */
	KoreanHangul(false),
	
	/** Korean Hanja language. */
	KoreanHanja(false);
	
	private static final Set<Language> CJK_LANGUAGES;
	private static final Set<Language> KOREAN_LANGUAGES;
	private static final Set<Language> COMPOSITE_LANGUAGES;
	private boolean hasDisplayName;
	private boolean supported;
	private String displayName;
	
	
	
	/** Sets default values
	 *  hasDisplayName == false
	 *  isSupported == false
	 *  displayName == name()
	 */
	Language() {
		// The display name equals the constant name and the language is unsupported. Such a
		// language gets neither a dictionary path nor a keyword path.
		this.hasDisplayName = false;
		this.supported = false;
		this.displayName = name();
	}
	
	/**
	 * The display name becomes the base of the data file names; for example, Estonian uses
	 * "Eston". A language like Bulgarian has a dictionary path but no keyword path, because it is
	 * unsupported.
	 */
	Language(@NonNull String displayName, boolean isSupported) {
		this.hasDisplayName = true;
		this.supported = isSupported;
		this.displayName = displayName;
	}

	/**
	 * Supported without a custom name, as with Japanese. Such a language gets a keyword path built
	 * from the constant name but no dictionary path.
	 */
	Language(boolean isSupported) {
		this.hasDisplayName = false;
		this.supported = isSupported;
		this.displayName = name();
	}
	
	static {
		// The sets are filled here because enum constructors cannot read static fields. The Korean
		// languages are also in the CJK set, so isCjk is true for them.
		CJK_LANGUAGES = EnumSet.of(Language.ChineseSimplified, Language.ChineseTraditional, Language.Japanese, Language.Korean, Language.KoreanHanja, Language.KoreanHangul);
		KOREAN_LANGUAGES = EnumSet.of(Language.Korean, Language.KoreanHanja, Language.KoreanHangul);
		// Only Mixed and Norwegian are split by expandLanguages. WestEuropean counts as composite
		// here but comes back alone from it.
		COMPOSITE_LANGUAGES = EnumSet.of(Language.Mixed, Language.Norwegian, Language.WestEuropean);
	}
	
	/** Expands a composite language: Mixed to English plus Russian, Norwegian to Norwegian Bokmal plus
	 * Norwegian Nynorsk. Any other language is returned alone.
	 * 
	 * @param language language to expand.
	 * @return Languages from the specified group. At least one element.
	 */
	public static @NoNull Language[] expandLanguages(@NoNull Language language) {
		Language[] result;
		// Every branch returns at least one element.
		switch (language) {
		case Mixed:
			result = new Language[]{Language.English, Language.Russian};
			break;
		case Norwegian:
			result = new Language[]{Language.NorwegianBokmal, Language.NorwegianNynorsk};
			break;
		default:
			result = new Language[]{language};

		}		
		return result;
	}
	
	/** Returns true for composite languages: Mixed, Norwegian and WestEuropean.
	 * @return true for composite languages, for example, for WestEuropean returns true.
	 * 
	 * @see Language#expandLanguages(Language)
	 */
	public boolean isComposite() {
		return COMPOSITE_LANGUAGES.contains(this);
	}
	
	/** Tells if this language is from the CJK family.
	 * Note that Korean has CJK family feature.
	 * @return Returns true if this language is from CJK family.
	 */
	public boolean isCjk() {
		return CJK_LANGUAGES.contains(this);
	}
	
	/** Return true for all Korean languages: Korean, KoreanHangul and KoreanHanja.
	 * @return true for Korean languages, otherwise false
	 */
	public boolean isKorean() {
		return KOREAN_LANGUAGES.contains(this);
	}	
	
	public boolean isDefined() {
		return this != Undefined;
	}
	
	/** Returns true for all Korean family languages: Korean, KoreanHangul and KoreanHanja.
	 * @return true for all Korean family languages, otherwise false
	 */
	public boolean isKoreanFamily() {
		// Same set as isKorean.
		return isKorean();
	}
	
	/** Returns true for all CJK family languages except KoreanHanja.
	 * @return true for all CJK family languages except KoreanHanja, otherwise false. 
	 */
	public boolean isCjkOnly() {
		// Korean and KoreanHangul still count, because only KoreanHanja is excluded.
		return isCjk() && this != KoreanHanja;
	}

	/** Returns true for KoreanHanja language.
	 * @return true for KoreanHanja, otherwise false.
	 */
	public boolean isKoreanHanja() {
		return this == KoreanHanja;
	}


	/**
	 * @return internal ordinal of language.
	 */
	public int getOrdinal() {
		return ordinal();
	}

	public boolean hasCustomName() {
		return hasDisplayName;
	}

	public boolean isSupported() {
		return supported;
	}
	
	public @NoNull String getDisplayName() {
		return displayName;
	}

}
