package com.mitavik.mobile.ocr4;

import com.mitavik.mobile.TypedHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** This is a singleton to load environment for text recognition and to create recognition managers.
 */
public final class OcrEngine {
	/**
	 * Extensions of resource data files.
	 */
	public static final class FileExtensions {
		private final String patternExtension;
		private final String dictionaryExtension;
		private final String keywordExtension;
		
		/**
		 * Creates OcrEngine.FileExtensions object.
		 * 
		 * @param patternExtension pattern file extension, should begin with '.'
		 * @param dictionaryExtension dictionary file extension, should begin with '.'
		 * @param keywordExtension keyword file extension, should begin with '.'
		 */
		public FileExtensions(@NoNull String patternExtension, @NoNull String dictionaryExtension, @NoNull String keywordExtension) {
			// An empty extension fails here with StringIndexOutOfBoundsException, and a null one
			// with NullPointerException, before the IllegalArgumentException check.
			if (patternExtension.charAt(0) != '.' || dictionaryExtension.charAt(0) != '.' || keywordExtension.charAt(0) != '.')
				throw new IllegalArgumentException("Extension should begin with '.'");
			this.patternExtension = patternExtension;
			this.dictionaryExtension = dictionaryExtension;
			this.keywordExtension = keywordExtension;
		}
		
		public @NoNull String getPatternExtension() {
			return this.patternExtension;
		}
		
		public @NoNull String getDictionaryExtension() {
			return this.dictionaryExtension;
		}
		
		public @NoNull String getKeywordExtension() {
			return this.keywordExtension;
		}
	}
	
	/**
	 * Defines groups of similar languages having common patterns. One pattern file is used for each group.
	 */
	public enum LanguageGroup {
		/**
		 * Patterns for European languages.
		 */
		EUROPEAN,
		
		/**
		 * Patterns for Chinese and Japanese languages.
		 */
		CJK,
		
		/**
		 * Patterns for Korean specific characters.
		 */ 
		KOREAN_SPECIFIC,
		
		/**
		 * Patterns for Korean Hanja.
		 */
		KOREAN_HANJA
	} 
	
	/**
	 * Volatile so that the unlocked reads in create(), getInstance() and release() see either null
	 * or a fully constructed engine.
	 */
	private static volatile OcrEngine instance;
	private static final Object lock = new Object();
	
	private final TypedHolder<Language> languageFlagSet = new TypedHolder<Language>() {};
	private final TypedHolder<Language> keywordFlagSet = new TypedHolder<Language>() {};
	private final FileExtensions fileExtensions;
	private final List<DataSource> dataSources;
	
	/** Loads the native OCR engine library.
	 */
	public static void loadNativeLibrary() {
		System.loadLibrary("MobileOcrEngine");
	}
	
	/**
	 * The null checks run before license.activate(), and activation runs before any field is set.
	 * If activation throws, no RecognitionContext is created and instance stays null. The list is
	 * copied, so later changes to the caller's list do not alter the lookup order.
	 */
	private OcrEngine(@NoNull List<DataSource> dataSources, @NoNull License license, @NoNull FileExtensions dataFileExtensions) throws License.LicenseException {
		if (dataSources == null)
			throw new NullPointerException("dataSources is null.");
		if (license == null)
			throw new NullPointerException("license is null.");
		if (dataFileExtensions == null)
			throw new NullPointerException("dataFilesExtensions is null.");
		license.activate();
		this.fileExtensions = dataFileExtensions;
		this.dataSources = new ArrayList<DataSource>(dataSources);
		RecognitionContext.createInstance();
	}
	
	/** Returns created in advance OcrEngine instance. Before first usage, method create(...) must be called.
	 * @return the instance, or null if create() has not been called or the instance was released.
	 */
	public static OcrEngine getInstance() {
		return instance;
	}
	
	/** Releases all resources allocated for internal OCR engine context. Frees object instance.
	 */
	public static void release() {
		// The unlocked check is a fast path. It is repeated under the lock, so two concurrent
		// calls destroy the context only once.
		if (instance == null) 
			return;
		
		synchronized (lock) {
			if (instance != null) {
				instance.releaseContext();
				instance = null;
			}
		}
	}
	
	//---------------------public methods-----------------------
	/** Creates OcrEngine instance enabling its usage.
	 * @param dataSources the list of data sources providing access to OcrEngine data files, must not be null
	 * @param license the license data, must not be null
	 * @param dataFilesExtensions OcrEngine data files extensions, must not be null
	 * 
	 * @throws License.LicenseException if the license cannot be activated
	 * @throws NullPointerException if any of input parameters is null
	 */
	public static @NoNull OcrEngine create(@NoNull List<DataSource> dataSources, @NoNull License license, @NoNull FileExtensions dataFilesExtensions) throws License.LicenseException {
		// Double-checked creation. Once an instance exists, later calls return it and ignore their
		// arguments, including a different license. If the constructor throws, instance stays null
		// and a later call can retry.
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new OcrEngine(dataSources, license, dataFilesExtensions);
				}
			}
		}
		return instance;
	}
	
	/** Returns pattern file name for specified language group.
	 * 
	 * @param languageGroup one of language groups - EUROPEAN, CJK, KOREAN_SPECIFIC, KOREAN_HANJA.
	 * @return pattern file name.
	 * 
	 * @throws IllegalArgumentException in case of undefined languageGroup argument.
	 */
	private @NoNull String getPatternPath(@NoNull LanguageGroup languageGroup) {
		// Starting from null lets the check after the switch reject a group that has no case. For
		// example, EUROPEAN with extension ".ext" gives "patterns/European.ext".
		String patternFileNamePart = null;
		switch (languageGroup) {
		case EUROPEAN:
			patternFileNamePart = "European";
			break;
		case CJK:
			patternFileNamePart = "ChineseJapanese";
			break;
		case KOREAN_SPECIFIC:
			patternFileNamePart = "KoreanSpecific";
			break;
		case KOREAN_HANJA:
			patternFileNamePart = "KoreanHanja";
			break;
		}
		if (patternFileNamePart == null)
			throw new IllegalArgumentException();
		return "patterns/" + patternFileNamePart + fileExtensions.getPatternExtension();
	}
		
	/** Returns file name of the specified language dictionary. File name is composed of language name and
	 * predefined extension.
	 * 
	 * @param language recognition language.
	 * @return the appropriate dictionary file name or null if the language has no custom name.
	 * @throws NullPointerException if the language is null.
	 */
	private String getDictionaryPath(@NoNull Language language) {
		// Only languages with a custom name get a dictionary path, built from the display name.
		// For example, Estonian gives "dictionaries/Eston" plus the dictionary extension.
		return language.hasCustomName() ? ("dictionaries/" + language.getDisplayName() + fileExtensions.getDictionaryExtension()) : null;
	}

	/** Returns file name of the specified language keywords file. File name is composed of language name and
	 * predefined extension.
	 * 
	 * @param language non composite language.
	 * @return the appropriate keywords file name or null if the language is not supported.
	 * @throws NullPointerException if the language is null.
	 */
	private String getKeywordPath(@NoNull Language language) {
		// The path depends on isSupported, not on a custom name. Bulgarian has a display name but
		// is unsupported, so it gets null here.
		return language.isSupported() ? ("keywords/" + language.getDisplayName() + fileExtensions.getKeywordExtension()) : null;
	}

	/** Releases all resources allocated for internal OCR engine context.
	 */
	private void releaseContext() {
		RecognitionContext.destroyInstance();
	}
	
	DataArray loadPatterns(@NoNull LanguageGroup languageGroup) throws IOException {
		return readFile(getPatternPath(languageGroup));
	}
	
	DataArray loadDictionary(@NoNull Language language) throws IOException {
		return readFile(getDictionaryPath(language));
	}
	
	/** Load keywords from file. 
	 * @param language non composite language to load keywords for it. 
	 * @return keywords file data
	 * @throws IOException if can't load keywords
	 */
	DataArray loadKeywords(@NoNull Language language) throws IOException {
		return readFile(getKeywordPath(language));
	}
	
	/**
	 * fileName is a bare name; the directory and extension are added here.
	 */
	DataArray loadPatternFile(@NoNull String fileName) throws IOException {
		return readFile("patterns/" + fileName + fileExtensions.getPatternExtension());
	}
	
	/** Creates RecognitionManager object with a copy of the given recognition parameters. 
	 * @return RecognitionManager object with the given recognition parameters.
	 */
	public RecognitionManager createRecognitionManager(RecognitionParams params) {
		// The params are copied, so changing them after this call does not affect the manager.
		return new DefaultRecognitionManager(new RecognitionParams(params));
	}
	
	/**
	 * The stream is closed in every case, and a failure to close is ignored. Any IOException from
	 * opening or reading is rethrown with the file name in the message.
	 */
	private DataArray readFile(@NoNull String fileName) throws IOException {
		SizedInputStream inputStream = null;
		try {
			inputStream = openStream(fileName);
			return new DataArray(inputStream);
		} catch (IOException e) {
			throw new IOException("Failed to read file <" + fileName + ">.");
		} finally {
			if (inputStream != null)
				try { inputStream.close(); } catch (IOException e) {}
		}
	}
	/**
	 * Sources are tried in list order and the first non-null stream wins. An exception from a
	 * source counts as "not found". If no source has the file, or the list is empty, an
	 * IOException is thrown.
	 */
	SizedInputStream openStream(@NoNull String fileName) throws IOException {
		SizedInputStream result = null;
		for (DataSource dataSource: dataSources) {
			try {
				result = dataSource.getSizedInputStream(fileName);
			} catch (Exception e) {}
			if (result != null)
				return result;
		}
		throw new IOException();
	}
}
