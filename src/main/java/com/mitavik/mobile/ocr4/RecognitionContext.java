/*
 * Holds the single native recognition context and runs each request through it. Every public
 * recognize or extract method first marks the context BUSY and stores the callbacks. It then
 * pushes the configuration and the image to native code, loads the patterns, dictionaries and
 * keywords that request needs, and runs one native call. A finally block resets the state to
 * READY. The native call returns either a result object or a String, and a String is raised as
 * RecognitionException. Loaded native data stays cached in the maps between requests, is freed
 * once a later request no longer needs it, and is all released by destroyInstance.
 */
package com.mitavik.mobile.ocr4;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.mitavik.mobile.ocr4.OcrEngine.LanguageGroup;
import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

final class RecognitionContext {
    /**
     * Byte budget for one band of pixels in loadImage. Rows per band are this value divided by
     * width * 4, because each ARGB int pixel takes four bytes.
     */
    private static final int MAX_FINE_IMAGE_CHUNK_SIZE = 1024 * 1024; //1MiB
    /**
     * Volatile, so the unlocked first check in createInstance and destroyInstance sees either null
     * or a fully constructed instance.
     */
    private static volatile RecognitionContext _instance = null;
    private static final Object _instanceLock = new Object();
    /**
     * Guarded by _contextStateLock. READY and BUSY alternate around each request, and DESTROYED is
     * final because no method leaves it.
     */
    private ContextState _contextState = ContextState.READY;
    private final Object _contextStateLock = new Object();
    /**
     * Replaced at the start of every request by prepareRecognitionData. The forwarding methods
     * below report through whichever callback the latest request stored.
     */
    private RecognitionManager.RecognitionCallback _callbackObject;
    private DefaultRecognitionManager.TextCallback _timersListener;
    /**
     * Set by loadConfiguration and read afterwards by loadImage, loadPatterns and both loaders, so
     * the configuration must be loaded before any of them runs.
     */
    private RecognitionParams _configuration;
    /**
     * Pattern data per language group, kept across requests so that a group needed again is not
     * reloaded. loadPatterns adds and frees entries, and destroy frees them all.
     */
    private final Map<LanguageGroup, DataArray> _patternsData = new EnumMap<LanguageGroup, DataArray>(LanguageGroup.class);
    /**
     * Dictionary and keyword data per language, maintained by the two DataArrayLoader instances
     * below with the same keep, free and load rule.
     */
    private final Map<Language, DataArray> _dictionariesData = new EnumMap<Language, DataArray>(Language.class);
    private final Map<Language, DataArray> _keywordsData = new EnumMap<Language, DataArray>(Language.class);
    /**
     * Unlike the group patterns, user pattern data is freed and reloaded on every loadPatterns
     * call.
     */
    private DataArray _userPatternsData = null;


    /**
     * Dictionaries are keyed by simple languages. Composite languages are replaced by their
     * expansion, and only languages with a custom name get a data array.
     */
    private final DataArrayLoader dictionariesDataLoader = new DataArrayLoader(){
        @Override
        public Set<Language> resolveDependencies(Set<Language> languages) {
            // Works on a copy while iterating the original set, so the caller's set is untouched
            // and the removals and additions do not disturb the loop. For example, a set holding
            // one composite and one simple language ends up holding the simple one plus every
            // language the composite expands to.
            Set<Language> resolved = EnumSet.copyOf(languages);
            for (Language language : languages){
                if (language.isComposite()){
                    resolved.remove(language);
                    for (Language simple : Language.expandLanguages(language)){
                        resolved.add(simple);
                    }
                }
            }
            return resolved;
        }

        @Override
        public boolean shouldLoad(Language language) {
            return language.hasCustomName();
        }
        @Override
        public boolean setNativeData(long[] pointers) {
            return nativeSetDictionaries(pointers);
        }
        @Override
        public DataArray createDataArray(Language language) throws IOException {
            return OcrEngine.getInstance().loadDictionary(language);
        }
    };

    /**
     * Keywords use the languages as given, with no expansion, and load data only for supported
     * languages.
     */
    private final DataArrayLoader keywordsDataLoader = new DataArrayLoader(){
        @Override
        public boolean shouldLoad(Language language) {
            return language.isSupported();
        }
        @Override
        public boolean setNativeData(long[] pointers) {
            return nativeSetKeywords(pointers);
        }
        @Override
        public DataArray createDataArray(Language language) throws IOException {
            return OcrEngine.getInstance().loadKeywords(language);
        }
    };

    /**
     * Double-checked creation. The native context is created first and the Java object only on
     * success, so a failed native start returns null and lets a later call try again.
     */
    public static RecognitionContext createInstance() {
        if (_instance == null) {
            synchronized (_instanceLock) {
                if (_instance == null) {
                    if (tryToInstantiateNativeContext()) { //first try to instantiate native context
                        _instance = new RecognitionContext(); //then construct object
                    }
                }
            }
        }
        return _instance;
    }

    private static native boolean tryToInstantiateNativeContext();

    private static native void destroyNativeContextInstance();

    /**
     * Marking DESTROYED first means a request in progress makes this throw before anything is
     * freed, and every later request is refused. The native context is destroyed last, after every
     * data array handed to it has been freed.
     */
    private void destroy() {
        trySetContextState(ContextState.DESTROYED);

        for (DataArray array : _patternsData.values()) {
            array.free();
        }
        _patternsData.clear();

        if (_userPatternsData != null) {
            _userPatternsData.free();
        }

        for (DataArray array : _dictionariesData.values()) {
            array.free();
        }
        _dictionariesData.clear();
        for (DataArray array : _keywordsData.values()) {
            array.free();
        }
        _keywordsData.clear();

        destroyNativeContextInstance();
    }

    /**
     * If destroy throws because a request is running, _instance stays in place and the context
     * remains usable.
     */
    public static void destroyInstance() {
        if (_instance != null) {
            synchronized (_instanceLock) {
                if (_instance != null) {
                    _instance.destroy();
                    _instance = null;
                }
            }
        }
    }

    /**
     * Returns null before createInstance succeeds and after destroyInstance.
     */
    public static RecognitionContext getInstance() {
        return _instance;
    }

    /**
     * Packs language ordinals first and keyword ids after them into one array. For example,
     * languages with ordinals 3 and 7 plus keyword 100 give [3, 7, 100].
     */
    private static int[] getRecognitionLanguagesIds(Set<Language> recognitionLanguages, IntSet recognitionKeywords) {
        int[] languagesIds = new int[recognitionLanguages.size() + recognitionKeywords.size()];
        int idx = 0;
        for (Language language : recognitionLanguages) {
            languagesIds[idx] = language.getOrdinal();
            ++idx;
        }
        for (Integer keyword : recognitionKeywords) {
            languagesIds[idx] = keyword;
            ++idx;
        }
        return languagesIds;
    }

    /**
     * Turns the native rotation ordinal into a RotationType by position, so 2 maps to UPSIDE_DOWN.
     * A value outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    void onRotationTypeDetected(int rotationTypeOrdinal){
        _callbackObject.onRotationTypeDetected(RecognitionManager.RotationType.values()[rotationTypeOrdinal]);
    }

    private void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo layout){
        _callbackObject.onPrebuiltWordsInfoReady(layout);
    }

    /**
     * Returns 0 when the callback answers true and 1 when it answers false.
     */
    private int onRecognitionProgress(int FineStage, int PercentageComplete) {
        return _callbackObject.onRecognitionProgress(FineStage, PercentageComplete) ? 0 : 1;
    }

    private boolean hasTimersListener(){
        return _timersListener != null;
    }

    /**
     * Timer words are dropped when the current request passed no timers listener.
     */
    private void onTimerResult(String nativeWordUtf16, int nativeWordLength) {
        if (hasTimersListener()){
            _timersListener.onWord(nativeWordUtf16, nativeWordLength);
        }
    }

    /**
     * Pushes each setting to native code, with languages and keywords last. Only that last step
     * reports failure, and a failure is raised as OutOfMemoryError.
     */
    private void loadConfiguration(RecognitionParams rawConfiguration) {
        _configuration = rawConfiguration;
        nativeSetImageProcessingOptions(_configuration.getOptions());
        nativeSetRecognitionMode(_configuration.getSpeedMode().ordinal());
        nativeSetBarcodeTypes(_configuration.getSizeLimit());
        nativeSetDefaultCodePage(_configuration.getCodePage().getCodePageId());
        nativeSetUnknownLetter(_configuration.getUnknownChar());
        nativeSetConfidenceLevel(_configuration.getLevel().ordinal());
        if (!nativeSetLanguages(getRecognitionLanguagesIds(_configuration.getLanguages(), _configuration.getActiveKeywords()))) {
            throw new OutOfMemoryError("Memory allocation failed in nativeSetLanguages() method.");
        }
    }

    /**
     * Copies the bitmap in bands of whole rows. For width 1000 a band is 1048576 / 4000 = 262
     * rows, so a 600-row image goes as 262, 262 and 76 rows. The buffer is reused, and native code
     * is told how many of its rows are valid.
     */
    private void loadImage(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (!initFineImage(width, height, _configuration.getThreadCount())) {
            throw new OutOfMemoryError("Memory allocation failed in initFineImage() method.");
        }
        final int pixelsPerChunk = MAX_FINE_IMAGE_CHUNK_SIZE / (width * 4);
        int[] tmpBuf = new int[width * pixelsPerChunk];
        int linesToCopy;
        int yStart = 0;
        while (yStart < height) {
            linesToCopy = Math.min(height - yStart, pixelsPerChunk);
            // The stride equals the width, so rows are packed without gaps from the start of
            // tmpBuf.
            image.getPixels(tmpBuf, 0, width, 0, yStart, width, linesToCopy);
            if (!pushFineImageChunk(linesToCopy, tmpBuf)) {
                throw new IllegalArgumentException("Illegal argument was passed to pushFineImageChunk() method.");
            }
            yStart += linesToCopy;
        }
    }

    /**
     * Flattens the rectangles into left, top, right and bottom for each one, so two rectangles
     * give eight ints in collection order.
     */
    private void setImageRegion(MocrImageRegion region){
        Collection<Rect> rects = region.getRects();
        int[] coordinates = new int[rects.size() * 4];
        int i = 0;
        for(Rect rect : rects){
            coordinates[i++] = rect.left;
            coordinates[i++] = rect.top;
            coordinates[i++] = rect.right;
            coordinates[i++] = rect.bottom;
        }
        nativeSetImageRegion(coordinates);
    }

    private void loadImage(InputStream jpegImageStream, TextZone textZone) throws ProcessingException {
        Rect bounds = textZone.getBounds();
        // A missing bounds rectangle is sent as an empty Rect whose four edges are zero.
        if (bounds == null) {
            bounds = new Rect();
        }
        try {
            // An EngineException is rethrown as a ProcessingException that carries only its
            // message.
            nativeLoadImage(jpegImageStream, bounds.left, bounds.top, bounds.right, bounds.bottom, textZone.getFlags(), _configuration.getThreadCount(), textZone.isFlagThird());
        } catch (EngineException e) {
            throw new ProcessingException(e.getMessage());
        }
    }

    private void loadKeywords() throws IOException {
        keywordsDataLoader.load(_keywordsData, _configuration.getLanguages());
    }

    private void setTimersListener(DefaultRecognitionManager.TextCallback timersListener) {
        _timersListener = timersListener;
    }

    /**
     * The configuration must be loaded before the image, because loadImage reads the thread count
     * from _configuration.
     */
    private void prepareRecognitionData(RecognitionParams settings, Bitmap image, RecognitionManager.RecognitionCallback callbackObject, DefaultRecognitionManager.TextCallback timerListener) {
        _callbackObject = callbackObject;
        loadConfiguration(settings);
        loadImage(image);
        setTimersListener(timerListener);
    }

    /**
     * Uses the same order as the Bitmap overload, since the JPEG path also reads the thread count
     * from _configuration.
     */
    private void prepareRecognitionData(RecognitionParams settings, InputStream jpegImageStream, TextZone imageBound, RecognitionManager.RecognitionCallback callbackObject, DefaultRecognitionManager.TextCallback timersListener) throws ProcessingException {
        _callbackObject = callbackObject;
        loadConfiguration(settings);
        loadImage(jpegImageStream, imageBound);
        setTimersListener(timersListener);
    }

    /**
     * Works out which pattern sets the active languages need and syncs _patternsData to match. It
     * then hands native code one pointer per set, with 0 for a set that is not used.
     */
    private void loadPatterns() throws IOException {
        boolean shouldLoadEuropean = false;
        boolean shouldLoadCjk = false;
        boolean shouldLoadKoreanFamily = false;
        boolean shouldLoadKoreanHanja = false;
        for (Language language : _configuration.getActiveLanguages()) {
            //если хотя бы 1 европейский язык - делаем блок европейских языков
            shouldLoadEuropean = shouldLoadEuropean | language.isDefined();
            shouldLoadCjk |= language.isCjkOnly();
            shouldLoadKoreanFamily = shouldLoadKoreanFamily | language.isKoreanFamily();
            shouldLoadKoreanHanja = shouldLoadKoreanHanja | language.isKoreanHanja();
        }
        // Any active keyword switches to user patterns, loaded from the active dictionary path.
        boolean shouldLoadUserDefinedKeywords = !_configuration.getActiveKeywords().isEmpty();

        // Dropping the previous user patterns first keeps a stale array from being passed on when
        // this request has no keywords.
        if (_userPatternsData != null) {
            _userPatternsData.free();
            _userPatternsData = null;
        }

        if (shouldLoadUserDefinedKeywords) {
            _userPatternsData = OcrEngine.getInstance().loadPatternFile(_configuration.getActiveDictionaryPath());
        }

        shouldLoadEuropean = shouldLoadEuropean & !shouldLoadUserDefinedKeywords; //грузим паттерны ентерпрайза только при распознавании стандартных языков

        // At least one base set is required. For example, only CJK-only languages and no keywords
        // leave both flags false and throw IllegalStateException. Keywords together with European
        // languages load user patterns and drop the European set.
        if (!shouldLoadEuropean && !shouldLoadUserDefinedKeywords) {
            throw new IllegalStateException("European or user patterns should be loaded.");
        }

        Map<LanguageGroup, Boolean> patternsRequirements = new EnumMap<LanguageGroup, Boolean>(LanguageGroup.class);
        patternsRequirements.put(LanguageGroup.EUROPEAN, shouldLoadEuropean);
        patternsRequirements.put(LanguageGroup.CJK, shouldLoadCjk);
        patternsRequirements.put(LanguageGroup.KOREAN_SPECIFIC, shouldLoadKoreanFamily);
        // Hanja patterns are needed only when the CJK patterns are not loaded.
        patternsRequirements.put(LanguageGroup.KOREAN_HANJA, shouldLoadKoreanHanja && !shouldLoadCjk);


        // Every LanguageGroup value needs an entry in patternsRequirements, because the Boolean is
        // unboxed. Required groups missing from the cache are loaded, and cached groups that are
        // no longer required are freed and removed.
        for (LanguageGroup group: OcrEngine.LanguageGroup.values()) {
            Boolean required = patternsRequirements.get(group);
            DataArray data = _patternsData.get(group);
            if (required && data == null) {
                _patternsData.put(group, OcrEngine.getInstance().loadPatterns(group));
            } else if (!required && data != null) {
                data.free();
                _patternsData.remove(group);
            }
        }

        // Each pointer argument uses the same condition as its requirement entry, so a non-zero
        // pointer always comes from an array that was just ensured in the cache.
        if (!nativeSetPatterns(
                shouldLoadEuropean? _patternsData.get(LanguageGroup.EUROPEAN).getPointerToNativeArray() : 0,
                shouldLoadCjk? _patternsData.get(LanguageGroup.CJK).getPointerToNativeArray() : 0,
                shouldLoadKoreanFamily? _patternsData.get(LanguageGroup.KOREAN_SPECIFIC).getPointerToNativeArray() : 0,
                shouldLoadKoreanHanja && !shouldLoadCjk? _patternsData.get(LanguageGroup.KOREAN_HANJA).getPointerToNativeArray() : 0,
                shouldLoadUserDefinedKeywords? _userPatternsData.getPointerToNativeArray() : 0)) {
            throw new OutOfMemoryError();
        }
    }

    /**
     * Barcode extraction needs only the configuration and the image, so no patterns or
     * dictionaries are loaded. BUSY is set outside the try, so a refused request does not reset a
     * state it never owned.
     */
    public MocrLayout extractBarcodes(RecognitionParams settings, Bitmap image, RecognitionManager.RecognitionCallback callbackObject, DefaultRecognitionManager.TextCallback timersListener) throws RecognitionException {
        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(settings, image, callbackObject, timersListener);
            Object result = nativeExtractBarcodesOnImage();
            // Native code reports failure by returning a String, which becomes the
            // RecognitionException message; any other result is the layout.
            if (result.getClass() == String.class){
                throw new RecognitionException(result.toString());
            } else {
                return (MocrLayout)result;
            }
        } finally {
            // Runs on success and on every exception, returning the context to READY for the next
            // request.
            resetContextState();
        }
    }

    /**
     * Same flow as the Bitmap overload, except that the image comes from the JPEG stream limited
     * by the text zone.
     */
    public MocrLayout extractBarcodes(RecognitionParams settings, InputStream jpegImageStream, TextZone imageBound, RecognitionManager.RecognitionCallback callbackObject, DefaultRecognitionManager.TextCallback timersListener) throws ProcessingException, RecognitionException {
        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(settings, jpegImageStream, imageBound, callbackObject, timersListener);
            Object result =  nativeExtractBarcodesOnImage();
            if (result.getClass() == String.class){
                throw new RecognitionException(result.toString());
            } else {
                return (MocrLayout)result;
            }
        } finally {
            resetContextState();
        }
    }

    /**
     * Single-barcode recognition follows the extraction flow and returns the native result cast to
     * MocrBarcode.
     */
    public MocrBarcode recognizeBarcode(RecognitionParams settings, Bitmap image, RecognitionManager.RecognitionCallback callbackObject, DefaultRecognitionManager.TextCallback timersListener) throws RecognitionException {
        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(settings, image, callbackObject, timersListener);
            Object result =  nativeRecognizeBarcodeOnImage();
            if (result.getClass() == String.class){
                throw new RecognitionException(result.toString());
            } else {
                return (MocrBarcode)result;
            }
        } finally {
            resetContextState();
        }
    }

    public MocrBarcode recognizeBarcode(RecognitionParams settings, InputStream jpegImageStream, TextZone imageBound, RecognitionManager.RecognitionCallback callbackObject, DefaultRecognitionManager.TextCallback timersListener) throws ProcessingException, RecognitionException {
        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(settings, jpegImageStream, imageBound, callbackObject, timersListener);
            Object result = nativeRecognizeBarcodeOnImage();
            if (result.getClass() == String.class){
                throw new RecognitionException(result.toString());
            } else {
                return (MocrBarcode)result;
            }
        } finally {
            resetContextState();
        }
    }

    /**
     * Business cards are the only requests that load keywords, after patterns and dictionaries.
     * All three loads run after the configuration, which decides what they load.
     */
    public MocrBusinessCard recognizeBusinessCard(RecognitionParams settings, Bitmap image, RecognitionManager.RecognitionCallback callbackObject, DefaultRecognitionManager.TextCallback timersListener) throws RecognitionException, IOException {
        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(settings, image, callbackObject, timersListener);
            loadPatterns();
            loadDictionaries();
            loadKeywords();
            Object result = nativeRecognizeBusinessCardOnImage();
            if (result.getClass() == String.class){
                throw new RecognitionException(result.toString());
            } else {
                return (MocrBusinessCard)result;
            }
        } finally {
            resetContextState();
        }
    }

    public MocrBusinessCard recognizeBusinessCard(RecognitionParams settings, InputStream jpegImageStream, TextZone imageBound, RecognitionManager.RecognitionCallback callbackObject, DefaultRecognitionManager.TextCallback timersListener) throws ProcessingException, RecognitionException, IOException {
        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(settings, jpegImageStream, imageBound, callbackObject, timersListener);
            loadPatterns();
            loadDictionaries();
            loadKeywords();
            Object result = nativeRecognizeBusinessCardOnImage();
            if (result.getClass() == String.class){
                throw new RecognitionException(result.toString());
            } else {
                return (MocrBusinessCard)result;
            }
        } finally {
            resetContextState();
        }
    }

    /**
     * Text recognition loads patterns and then dictionaries before the native call. If a loader
     * fails, the exception leaves the try and the state is still reset.
     */
    public MocrLayout recognizeText(RecognitionParams settings, Bitmap image, RecognitionManager.RecognitionCallback callbackObject, DefaultRecognitionManager.TextCallback timersListener) throws RecognitionException, IOException {
        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(settings, image, callbackObject, timersListener);
            loadPatterns();
            loadDictionaries();
            Object result = nativeRecognizeTextOnImage();
            if (result.getClass() == String.class){
                throw new RecognitionException(result.toString());
            } else {
                return (MocrLayout)result;
            }
        } finally {
            resetContextState();
        }
    }

    /**
     * The region is sent right after the image and before the data loads, and the region variant
     * of the native call is used.
     */
    public MocrLayout recognizeText(RecognitionParams settings, Bitmap image, MocrImageRegion region, RecognitionManager.RecognitionCallback callbackObject, DefaultRecognitionManager.TextCallback timersListener) throws RecognitionException, IOException {
        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(settings, image, callbackObject, timersListener);
            setImageRegion(region);
            loadPatterns();
            loadDictionaries();
            Object result = nativeRecognizeTextOnImageRegion();
            if (result.getClass() == String.class){
                throw new RecognitionException(result.toString());
            } else {
                return (MocrLayout)result;
            }
        } finally {
            resetContextState();
        }
    }

    public MocrLayout recognizeText(RecognitionParams settings, InputStream jpegImageStream, TextZone imageBound, RecognitionManager.RecognitionCallback callbackObject, DefaultRecognitionManager.TextCallback timersListener) throws ProcessingException, RecognitionException, IOException {
        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(settings, jpegImageStream, imageBound, callbackObject, timersListener);
            loadPatterns();
            loadDictionaries();
            Object result = nativeRecognizeTextOnImage();
            if (result.getClass() == String.class){
                throw new RecognitionException(result.toString());
            } else {
                return (MocrLayout)result;
            }
        } finally {
            resetContextState();
        }
    }

    /**
     * Works like the region overload of recognizeText, but also sends block attributes before
     * loading data and uses its own native call.
     */
    public MocrLayout recognizeTextRegion(RecognitionParams settings, Bitmap image, MocrImageRegion imageRegion, int regionAttributes, RecognitionManager.RecognitionCallback callbackObject, DefaultRecognitionManager.TextCallback timersListener) throws RecognitionException, IOException {
        trySetContextState(ContextState.BUSY);
        try {
            prepareRecognitionData(settings, image, callbackObject, timersListener);
            setImageRegion(imageRegion);
            nativeSetBlockAttributes(regionAttributes);
            loadPatterns();
            loadDictionaries();
            Object result = nativeRecognizeTextRegion();
            if (result.getClass() == String.class){
                throw new RecognitionException(result.toString());
            } else {
                return (MocrLayout)result;
            }
        } finally {
            resetContextState();
        }
    }

    private void loadDictionaries() throws IOException {
        dictionariesDataLoader.load(_dictionariesData, _configuration.getLanguages());
    }

    private native Object nativeRecognizeTextOnImage();

    private native Object nativeRecognizeTextOnImageRegion();

    private native Object nativeRecognizeTextRegion();

    private native Object nativeRecognizeBarcodeOnImage();

    private native Object nativeRecognizeBusinessCardOnImage();

    private native Object nativeExtractBarcodesOnImage();

    private native void nativeLoadImage(InputStream jpegImageStream, int left, int top, int right, int bottom, int imageFlags, int recognitionThreadsCount, boolean isFlagThirdSelected) throws EngineException;

    private native void nativeSetUnknownLetter(char c);

    private native void nativeSetConfidenceLevel(int level);

    private native void nativeSetDefaultCodePage(int cp);

    private native void nativeSetRecognitionMode(int mode);

    private native void nativeSetImageProcessingOptions(int enabledImageProcessingFeatures);

    private native void nativeSetImageRegion(int[] coordinates);

    private native boolean nativeSetLanguages(int[] languagesIds);

    private native boolean nativeSetPatterns(long enterPatternsPtr, long cjkPatternsPtr, long koreanSpecificPatternsPtr, long koreanHanjaPatternsPtr, long userDefinedPatterns);

    private native boolean nativeSetDictionaries(long[] dictionariesPtrs);

    private native boolean nativeSetKeywords(long[] keywordsPtrs);

    private native void nativeSetBarcodeTypes(int sizeLimit);

    private native void nativeSetBlockAttributes(int attributes);

    private native boolean initFineImage(int width, int height, int threadCount);

    private native boolean pushFineImageChunk(int linesToCopy, int[] buffer);

    /**
     * Goes straight to native code without checking the context state, so it is not refused while
     * a request is running.
     */
    public void setRecognizerThreadsCount(int count){
        nativeSetRecognizerThreadsCount(count);
    }

    private native void nativeSetRecognizerThreadsCount(int count);
    // region Threads Sync
    void trySetContextState(ContextState target) {
        synchronized (_contextStateLock) {
            switch (_contextState) {
                case DESTROYED:
                    throw new IllegalStateException("Engine is destroyed.");
                case BUSY:
                    throw new IllegalStateException("Recognition in progress.");
                default:
                    _contextState = target;
            }
        }
    }

    /**
     * Any state other than DESTROYED becomes READY; calling this after destroy throws.
     */
    void resetContextState() {
        synchronized (_contextStateLock) {
            if(_contextState == ContextState.DESTROYED){
                throw new IllegalStateException("RecognitionContext is already destroyed.");
            }
            _contextState = ContextState.READY;
        }
    }

    /**
     * Shared keep, free and load routine for per-language data. Subclasses choose which languages
     * to expand, which to load, how to load one and how to pass the pointers to native code.
     */
    private abstract static class DataArrayLoader{

        public Set<Language> resolveDependencies(Set<Language> languages){
            return languages;
        }
        public abstract boolean shouldLoad(Language language);
        public abstract boolean setNativeData(long[] pointers);
        public abstract DataArray createDataArray(Language language) throws IOException;

        final void load(Map<Language, DataArray> dataArrays, Set<Language> languages) throws IOException {
            Set<Language> toLoad = EnumSet.copyOf(resolveDependencies(languages));
            //skip already loaded languages and free unused data arrays
            for(Language language : dataArrays.keySet()) {
                // Removing through the map while iterating its keySet is allowed because EnumMap
                // views never throw ConcurrentModificationException. Arrays already loaded are
                // kept and dropped from toLoad, and arrays for languages no longer requested are
                // freed.
                if (toLoad.contains(language)) {
                    toLoad.remove(language);
                } else {
                    dataArrays.remove(language).free();
                }
            }
            //load all that needed
            for (Language language : toLoad) {
                // Languages that fail shouldLoad get no entry, so the pointer array can be shorter
                // than the language set. If createDataArray throws, the arrays loaded before it
                // stay in the map.
                if (shouldLoad(language)) {
                    dataArrays.put(language, this.createDataArray(language));
                }
            }
            //build data array
            long[] pointers = new long[dataArrays.size()];
            int i = 0;
            // Pointers follow the map's key order, which for an EnumMap is declaration order. For
            // example, with languages declared A, B, C, cached A and B, and a request for B and C,
            // A is freed, B is kept, C is loaded, and pointers go out for B then C.
            for (DataArray dataArray : dataArrays.values()){
                pointers[i] = dataArray.getPointerToNativeArray();
                i++;
            }

            // A false result from native code is raised as OutOfMemoryError, after the map has
            // already been updated.
            if (!setNativeData(pointers)){
                throw new OutOfMemoryError();
            }
        }
    }

    private enum ContextState {
        READY,
        BUSY,
        DESTROYED
    }
    // endregion
}
