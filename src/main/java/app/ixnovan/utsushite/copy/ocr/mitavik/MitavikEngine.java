package app.ixnovan.utsushite.copy.ocr.mitavik;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;

import app.ixnovan.utsushite.copy.ocr.OcrEngine;
import app.ixnovan.utsushite.copy.ocr.OcrWord;
import app.ixnovan.utsushite.copy.ocr.Rect2;
import app.ixnovan.utsushite.copy.ocr.mitavik.util.AesDecryptor;
import app.ixnovan.utsushite.copy.ocr.mitavik.util.YuvBitmapFactory;
import app.ixnovan.utsushite.copy.ocr.mitavik.util.log.OcrLog;

import com.mitavik.mobile.ocr4.AssetDataSource;
import com.mitavik.mobile.ocr4.License;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.RecognitionException;
import com.mitavik.mobile.ocr4.RecognitionParams;
import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.ocr4.layout.MocrTextBlock;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class calls OCR Engines(Mitavik).<br>
 */
public final class MitavikEngine implements OcrEngine
{
    //
    //========== [Static] =========================================================================
    //

    /** Log tag of this class. */
    private static final String TAG = MitavikEngine.class.getSimpleName();

    /** License file name. */
    private static final String LICENSE = "uc.temp";

    /** Dictionary's file extension for Mitavik */
    private static final String DICTIONARIES_FILE_EXTENSION = ".mp3";

    /** String ground file extension for Mitavik */
    private static final String PATTERN_FILE_EXTENSION = ".mp3";

    /** Keyword file extension for Mitavik */
    private static final String KEYWORDS_FILE_EXTENSION = ".mp3";

    /** Concurrent thread's maximum count on recognition process */
    private static final int THREAD_COUNT = 1;

    /** Application id for the license (package name before ".ocr"). */
    private static final String APPLICATIION_ID =
        MitavikEngine.class.getPackage().getName().substring(0,
            MitavikEngine.class.getPackage().getName().indexOf(".ocr"));

    /** AES Key byte array. */
    private static final byte[] KEY = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                                       (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                                       (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                                       (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,};

    /** AES (IV) byte array. */
    private static final byte[] IV = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                                      (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                                      (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                                      (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,};

    //
    //========== [Instance] =======================================================================
    //

    /** Result of recognition object. (latest) */
    private MocrLayout mLatestMocrLayout = null;

    /** Result of score. */
    private int mScore = 0;

    /** Result of recognition object. (latest)(this field is not MocrWordCell List) */
    private List<OcrWord> mOcrWords = null;

    /** Mitavik's OCR Engine object. */
    private RecognitionManager mManager = null;

    // Conditions for managing recognize process.
    /** Language type. */
    private Language mLanguage   = null;

    /** Orientation */
    private Orientation mOrientation = null;

    /** Engine's recognize mode. */
    private LayoutMode mRecogMode = null;

    /** Recognize target type. */
    private RecognizeTarget mRecogTarget = RecognizeTarget.QR_CODE;

    /** OcrEngine's callback object. */
    private final RecognitionManager.RecognitionCallback mRecognitionCallback = new RecognitionManager.RecognitionCallback()
    {
        @Override
        public void onPrebuiltWordsInfoReady(final MocrPrebuiltLayoutInfo mocrPrebuiltLayoutInfo)
        {
            OcrLog.info(TAG, "onPrebuiltWordsInfoReady is called.");
        };

        @Override
        public boolean onRecognitionProgress(final int percentage, final int warningCode)
        {
            // Only 0, 50 and 100 percent are logged, to keep log volume down.
            if (percentage == 0 || percentage == 100 || percentage == 50)
            {
                OcrLog.info(TAG, "onRecognitionProgress is called. "
                        + "percentage=" + percentage + ", warningCode=" + warningCode);
            }
            // Always returns false, whatever the progress.
            return false;
        };

        @Override
        public void onRotationTypeDetected(RecognitionManager.RotationType rotationType)
        {
            OcrLog.info(TAG, "onRotationTypeDetected is called. "
                    + "rotationType =" + rotationType);
        };
    };

    /** Mitavik's parameter */
    private RecognitionParams.AccuracyLevel mRecognitionLevel = RecognitionParams.AccuracyLevel.LEVEL2;

    /** Mitavik's parameter */
    private RecognitionParams.SpeedMode mRecognitionMode  = RecognitionParams.SpeedMode.FAST;

    /** Mitavik's parameter */
    private int mImageProcessingOption  = 0x0;

    /** Mitavik's parameter */
    private RecognitionParams.CodePage mCodePage          = RecognitionParams.CodePage.UTF8;

    /** Mitavik's parameter for Temporary use only */
    private RecognitionParams.AccuracyLevel mTempRecognitionLevel = null;

    /** Mitavik's parameter for Temporary use only */
    private RecognitionParams.SpeedMode mTempRecognitionMode  = null;

    /** Mitavik's parameter for Temporary use only */
    private RecognitionParams.CodePage mTempCodePage          = null;

    /** Mitavik's parameter for Temporary use only */
    private int mImageProcessingTempOption  = -1;

    /** {@code true}: create RecognizeManager again. {@code false}: reuse the current one. */
    private boolean mUpdateParameter    = false;

    /**
     * Constructor
     * @param context {@link Context}
     */
    public MitavikEngine(final Context context)
    {
        try
        {
            com.mitavik.mobile.ocr4.OcrEngine.loadNativeLibrary();
            File licenseFile = new File(context.getFilesDir().getAbsoluteFile()
                + File.separator + LICENSE);
            // The decrypted license is cached in the app's files directory. Once the file exists,
            // the asset is not read again, and the existing file is used as it is.
            if (!licenseFile.exists())
            {
                OcrLog.debug(TAG, "No license file." + licenseFile.getAbsolutePath());
                AssetManager assets = context.getAssets();
                InputStream in = assets.open("uc.data");
                byte[] license = AesDecryptor.decrypt(KEY, IV, in);

                FileOutputStream fos = null;
                try
                {
                    fos = new FileOutputStream(licenseFile);
                    fos.write(license);
                    fos.flush();
                }
                catch (Exception e)
                {
                    // A write failure is only logged. The registration below still runs against
                    // whatever file exists.
                    OcrLog.error(TAG, e.getMessage(), e);
                }
                finally
                {
                    if (fos != null)
                    {
                        try
                        {
                            fos.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            } // if (!"uc.temp" .exists())

            OcrLog.verbose(TAG, "APPLICATIION_ID:" + APPLICATIION_ID);
            // This points at the same files directory the license was written to, so LICENSE names
            // that file.
            com.mitavik.mobile.ocr4.DirectoryDataSource licenseDDS = new com.mitavik.mobile.ocr4.DirectoryDataSource(
                    context.getFilesDir().getAbsolutePath());
            AssetDataSource dataSource = new AssetDataSource(context.getAssets());
            List<com.mitavik.mobile.ocr4.DataSource> dataSourceList = new ArrayList<com.mitavik.mobile.ocr4.DataSource>();
            dataSourceList.add(dataSource);
            // APPLICATIION_ID is the package name up to ".ocr", here "app.ixnovan.utsushite.copy".
            com.mitavik.mobile.ocr4.LicenseFile licenseFile2 = new com.mitavik.mobile.ocr4.LicenseFile(licenseDDS, LICENSE, APPLICATIION_ID);
            com.mitavik.mobile.ocr4.OcrEngine.FileExtensions fe = new com.mitavik.mobile.ocr4.OcrEngine.FileExtensions(DICTIONARIES_FILE_EXTENSION,
                    PATTERN_FILE_EXTENSION,
                    KEYWORDS_FILE_EXTENSION);
            com.mitavik.mobile.ocr4.OcrEngine.create(dataSourceList, licenseFile2, fe);
        }
        catch (IOException e)
        {
            OcrLog.error(TAG, e.getMessage(), e);
        }
        catch (License.LicenseException e)
        {
            OcrLog.error(TAG, e.getMessage(), e);
        }
        catch (UnsatisfiedLinkError e)
        {
            OcrLog.error(TAG, e.getMessage(), e);
        }

    }

    /**
     * This method is to make OcrWord list from MocrLayout.
     * @param layout engine's recognize result object.
     * @return ocr words.
     */
    private static List<OcrWord> makeWords(MocrLayout layout)
    {
        // set recognize result to ocrWords.
        List<OcrWord> ocrWords = new ArrayList<OcrWord>();

        // A null layout yields an empty list, never null.
        if (layout == null)
        {
            OcrLog.warn(TAG, "makeWords:: parameter invalid.");
        }
        else
        {
            // set recognized-text.
            String text = layout.getText();
            OcrLog.debug(TAG, "OcrResult: " + text);

            Collection<MocrTextBlock> mtbs = layout.getTextBlocks();
            for (MocrTextBlock textBlock : mtbs)
            {
                Collection<MocrTextLine> mtls = textBlock.getTextLines();
                for (MocrTextLine textLine : mtls)
                {
                    String s = textLine.getText();
                    // Lines with empty text produce no OcrWord, so ocrWords can hold fewer entries
                    // than the layout has lines.
                    if (TextUtils.isEmpty(s))
                    {
                        OcrLog.debug(TAG, "Skip empty word.");
                        continue;
                    }
                    OcrLog.debug(TAG, ocrWords.size() + " line :: " + s);

                    int[] scores = null; // score array is same as character array.
                    int score = 0;       // line's average score.

                    Collection<MocrCharacter> mcs = textLine.getCharacters();
                    int wcnt = 0;
                    int scoreSum = 0;
                    // scores has one slot per character, indexed in iteration order, so scores[k]
                    // belongs to the k-th character.
                    scores = new int[mcs.size()];
                    Rect2 rect = null;
                    for (MocrCharacter character : mcs)
                    {
                        Rect r = character.getRect();
                        if (character.hasSpecialAttribute())
                        {
                            OcrLog.debug(TAG, wcnt + ": uncertain : " + character.getUnicode());
                            scores[wcnt] = 50;
                            scoreSum += 50;
                        }
                        else
                        {
                            scores[wcnt] = 100;
                            scoreSum += 100;
                        }

                        // The first character seeds the rectangle and later ones are unioned in,
                        // so rect ends up as the bounding box of the whole line.
                        if (rect == null)
                        {
                            rect = new Rect2(r.left, r.top, r.right, r.bottom);
                        }
                        else
                        {
                            rect.union(r.left, r.top, r.right, r.bottom);
                        }
                        wcnt++;
                    }
                    // Each character scores 100, or 50 if uncertain, and the line score is their
                    // integer mean. For example, three certain characters and one uncertain one
                    // give 350 / 4 = 87.
                    score = scoreSum / wcnt;
                    OcrLog.verbose(TAG, ocrWords.size() + " line :: " + "Score :"
                                       + scoreSum + " / " + wcnt + " = " + score);
                    OcrWord ocrWord = new OcrWord(s, score, scores, rect);
                    ocrWords.add(ocrWord);
                } // for (MocrTextLine textLine : mtls)
            } // for (MocrTextBlock textBlock : mtbs)
        } // if (layout == null) ~ else

        return ocrWords;
    } // private static List<OcrWord> makeWords(MocrLayout layout)

    /**
     * Creates the recognition manager for prms. If that throws, bitmap is recycled here, because
     * the caller's finally that recycles it is not reached from where this is called.
     */
    private void createManager(RecognitionParams prms, Bitmap bitmap)
    {
        try
        {
            mManager = com.mitavik.mobile.ocr4.OcrEngine.getInstance().createRecognitionManager(prms);
            mManager.setRecognizerThreadsCount2(THREAD_COUNT);
        }
        catch (RuntimeException e)
        {
            bitmap.recycle();
            throw e;
        }
    }

    /***
     * This method is to clear parameters for temporary use.
     */
    public void clearParameter()
    {
        mTempRecognitionLevel = null;
        mTempRecognitionMode  = null;
        mTempCodePage         = null;
        // -1 marks "no override" for the image option, because 0 is a valid value.
        mImageProcessingTempOption  = -1;
        mUpdateParameter      = false;
    }

    @Override
    public void close()
    {
        OcrLog.info(TAG, "close is called.");
        try
        {
            // OcrEngine.release() runs before the manager is closed. Its IllegalStateException is logged so the
            // manager is still closed.
            com.mitavik.mobile.ocr4.OcrEngine.release();
        }
        catch (IllegalStateException e)
        {
            OcrLog.error(TAG, e.getMessage(), e);
        }

        if (mManager != null)
        {
            try
            {
                mManager.close();
            }
            catch (IOException e)
            {
                OcrLog.error(TAG, e.getMessage(), e);
            }
            finally
            {
                // Clearing the field makes the next recognize call build a new manager.
                mManager = null;
            }
        }
        OcrLog.info(TAG, "close is end.");
    }

    /**
     * This method is to get recognized-result's codepage.
     * @return codepage.
     */
    public String getCodePage()
    {
        // A pending override is reported until a rebuild consumes it; after that, the applied
        // value is reported.
        if (mTempCodePage == null)
        {
            return mCodePage.toString();
        }
        return mTempCodePage.toString();
    }

    /**
     * This method is to get image option.
     * @return image option.
     */
    public int getImageOption()
    {
        if (mImageProcessingTempOption == -1)
        {
            return mImageProcessingOption;
        }
        return mImageProcessingTempOption;
    }

    /**
     * This method is to get recognized-result's recognition level.
     * @return recoginition level.
     */
    public String getLevel()
    {
        if (mTempRecognitionLevel == null)
        {
            return mRecognitionLevel.toString();
        }
        return mTempRecognitionLevel.toString();
    }

    /**
     * This method is to get recognized-result's recognition mode.
     * @return recoginition mode.
     */
    public String getMode()
    {
        if (mTempRecognitionMode == null)
        {
            return mRecognitionMode.toString();
        }
        return mTempRecognitionMode.toString();
    }

    /**
     * This method is to get OCR recognized words.
     * @return OCR words.
     */
    @Override
    public List<OcrWord> getOcrWords()
    {
        return mOcrWords;
    }

    /**
     * This method is to get recognize target type.
     *
     * @return Target type.
     */
    @Override
    public RecognizeTarget getRecognizeTarget()
    {
        return mRecogTarget;
    }

    /**
     *
     * This method is to get recognized-result's string.
     * @param buf the string buffer to receive the recognized text.
     */
    @Override
    public void getResult(StringBuffer buf)
    {
        if (mLatestMocrLayout != null)
        {
            // If a code is found, return the string recognized through the code.
            if (mLatestMocrLayout.getBarcodes().size() > 0)
            {
                // The first barcode's text takes precedence over the recognized text. Text is
                // appended, so buf is never cleared here.
                buf.append(mLatestMocrLayout.getBarcodes().iterator().next().getText());
            }
            // If a code is not found, return the recognized text.
            else
            {
                buf.append(mLatestMocrLayout.getText());
            }
        }
        else
        {
            // When nothing has been recognized yet, buf is left unchanged.
            OcrLog.warn(TAG, "getResult:: Recognized result is nothing.");
        }
    }

    /**
     * This method is to get score of recognize.
     * @return score of recognize.
     */
    @Override
    public int getScore()
    {
        return mScore;
    }

    /**
     * This method is to get OCR License status.
     *
     * @return {@code true}: license has already been opened. {@code false}: not yet.
     */
    @Override
    public boolean isOpened()
    {
        final boolean opened;
        // This is the same OcrEngine.getInstance() call that recognize and recognizeQR use to create the manager.
        if (com.mitavik.mobile.ocr4.OcrEngine.getInstance() != null)
        {
            opened = true;
        }
        else
        {
            opened = false;
        }
        OcrLog.info(TAG, "isOpened ? " + opened);
        return opened;
    }

    /**
     * This method is to open OCR License.
     *
     * @param dictionary path for all of the dictionary that you want to use.
     * @return if opened, return true. if not, return false.
     */
    @Override
    public boolean open(String dictionary)
    {
        // The dictionary path is ignored; the engine counts as open once the license was accepted.
        OcrLog.info(TAG, "open is called. path=" + dictionary);
        return isOpened();
    }

    /**
     * This method is to recognize with OCR engine by Text(standard).
     *
     * @param img image as the byte array type that you want to recognize.
     * @param width image's width.
     * @param height image's height.
     * @param recogMode recognize mode
     * @return {@code true}: succeeded {@code false}: failed.
     */
    @Override
    public boolean recognize(byte[] img, int width, int height, LayoutMode recogMode)
    {
        // Japanese is the default language.
        return recognize(img, width, height, recogMode, Language.JAPANESE);
    }

    /**
     * This method is to recognize with OCR engine by Text(standard).
     *
     * @param img image as the byte array type that you want to recognize.
     * @param width image's width.
     * @param height image's height.
     * @param recogMode recognize mode
     * @param lang language that you want to recognize.
     * @return {@code true}: succeeded {@code false}: failed.
     */
    @Override
    public boolean recognize(byte[] img, int width, int height, LayoutMode recogMode,
            Language lang)
    {
        Orientation orientation = Orientation.HORIZONTAL;
        // A square image counts as vertical; for example, 640x480 is horizontal and 480x640 is
        // vertical.
        if (width <= height)
        {
            orientation = Orientation.VERTICAL;
        }
        return recognize(img, width, height, recogMode, lang, orientation);
    }

    /**
     * This method is to recognize with OCR engine by Text(standard).
     *
     * @param img image as the byte array type that you want to recognize.
     * @param width image's width.
     * @param height image's height.
     * @param recogMode recognize mode
     * @param lang language that you want to recognize.
     * @param orientation orientation that you want to recognize.
     * @return {@code true}: succeeded {@code false}: failed.
     */
    @Override
    public boolean recognize(byte[] img, int width, int height, LayoutMode recogMode,
            Language lang, Orientation orientation)
    {
        OcrLog.info(TAG, "recognize is called. w=" + width + ", h=" + height
        + ", lang=" + lang + ", mode=" + orientation + ", recogMode=" + recogMode);

        if (img == null)
        {
            OcrLog.warn(TAG, "recognize:: image buffer is null.");
            return false;
        }

        // Only negative sizes are rejected here; zero passes on to the bitmap factory.
        if (width < 0 || height < 0)
        {
            OcrLog.warn(TAG, "recognize:: width or height is invalid."
                    + " used w=" + width + ", h=" + height);
            return false;
        }

        // Without an accepted license there is no engine to build a manager from.
        if (!isOpened())
        {
            return false;
        }

        // img is read as YUV420sp data of the given width and height.
        Bitmap bitmap = YuvBitmapFactory.createBitmapFromYuv420sp(img, width, height, null);
        if (bitmap == null)
        {
            OcrLog.error(TAG, "recognize:: Could not create Bitmap.");
            return false;
        }
        boolean created = false;

        // It will be set up as appropriate option.
        OcrLog.debug(TAG, "[Mitavik param] Mode = " + mRecognitionMode
                + ", Level = " + mRecognitionLevel
                + ", CodePage = " + mCodePage
                + ", ImageProcessingOption=" + mImageProcessingOption);

        // Create RecognizeManager if this is initial state. If not, reuse manager.
        if (mManager == null
                || !lang.equals(mLanguage) // always first time...
                || !recogMode.equals(this.mRecogMode)
                || mUpdateParameter
                || mRecogTarget != RecognizeTarget.TEXT)
        {
            // The manager is rebuilt when none exists, or when the language, the layout mode or
            // the target changes, or when updateParameter was called. A change of orientation
            // alone reuses the current manager. lang and recogMode must not be null for this
            // check.
            mUpdateParameter = false;
            mOrientation = orientation;
            mLanguage = lang;
            this.mRecogMode = recogMode;
            mRecogTarget = RecognizeTarget.TEXT;

            // The old manager is closed before a new one is created. A close failure is only
            // printed, and the field is cleared either way.
            if (mManager != null)
            {
                try
                {
                    mManager.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    mManager = null;
                }
            }

            RecognitionParams prms = new RecognitionParams();

            RecognitionParams.SpeedMode speedMode;
            RecognitionParams.AccuracyLevel level;
            Set<com.mitavik.mobile.ocr4.Language> languages = new HashSet<com.mitavik.mobile.ocr4.Language>();

            // English is added alongside each Asian language. A Language not listed here leaves
            // the set empty.
            if (Language.JAPANESE.equals(lang)) {
                languages.add(com.mitavik.mobile.ocr4.Language.Japanese);
                languages.add(com.mitavik.mobile.ocr4.Language.English);

            } else if (Language.ENGLISH.equals(lang)) {
                languages.add(com.mitavik.mobile.ocr4.Language.English);

            } else if (Language.CHINESE_SIMPLIFIED.equals(lang)) {
                languages.add(com.mitavik.mobile.ocr4.Language.ChineseSimplified);
                languages.add(com.mitavik.mobile.ocr4.Language.English);

            } else if (Language.CHINESE_TRADITIONAL.equals(lang)) {
                languages.add(com.mitavik.mobile.ocr4.Language.ChineseTraditional);
                languages.add(com.mitavik.mobile.ocr4.Language.English);

            } else if (Language.KOREAN_HANGUL.equals(lang)) {
                languages.add(com.mitavik.mobile.ocr4.Language.Korean);
                languages.add(com.mitavik.mobile.ocr4.Language.KoreanHangul);
                languages.add(com.mitavik.mobile.ocr4.Language.English);

            }

            // A pending override wins. Otherwise SIMPLE layout uses FULL and every other layout
            // uses FAST.
            if (mTempRecognitionMode == null)
            {
                if (LayoutMode.SIMPLE.equals(recogMode))
                {
                    speedMode = RecognitionParams.SpeedMode.FULL;
                }
                else
                {
                    speedMode = RecognitionParams.SpeedMode.FAST;
                }
            }
            else
            {
                speedMode = mTempRecognitionMode;
            }

            mRecognitionMode = speedMode;
            // -1 means no override, since 0 is a valid option value. The default is 0, with bit
            // 0x10 added only for Japanese and the two Chinese languages.
            if (mImageProcessingTempOption == -1)
            {
                mImageProcessingOption = 0x00;

                if (Language.JAPANESE.equals(lang) ||
                    Language.CHINESE_SIMPLIFIED.equals(lang) ||
                    Language.CHINESE_TRADITIONAL.equals(lang))
                {
                    mImageProcessingOption |= 0x10;
                }
            }
            else
            {
                mImageProcessingOption = mImageProcessingTempOption;
            }
            OcrLog.debug(TAG, " Setting processing option = " + mImageProcessingOption);

            if (mTempRecognitionLevel == null)
            {
                // LEVEL3 is chosen only for English with CUSTOM layout; everything else gets
                // LEVEL2.
                if (Language.ENGLISH.equals(lang) && LayoutMode.CUSTOM.equals(recogMode))
                {
                    level = RecognitionParams.AccuracyLevel.LEVEL3;
                }
                else
                {
                    level = RecognitionParams.AccuracyLevel.LEVEL2;
                }
            }
            else
            {
                level = mTempRecognitionLevel;
            }

            mRecognitionLevel = level;
            // The code page changes only when an override is pending. Otherwise the previous value
            // persists, including one set by an earlier override.
            if (mTempCodePage != null)
            {
                mCodePage = mTempCodePage;
            }

            prms.setLanguages(languages);
            prms.setSpeedMode(speedMode);
            prms.setLevel(level);
            prms.setOptions(mImageProcessingOption);
            prms.setCodePage(mCodePage);
            prms.setSizeLimit(0);
            prms.setThreadCount(0);

            createManager(prms, bitmap);

            OcrLog.debug(TAG, "[Mitavik changed param] Mode = " + speedMode
                    + ", Level = " + level
                    + ", CodePage = " + mCodePage
                    + ", ImageProcessingOption=" + mImageProcessingOption);
            // Overrides apply to one rebuild only. Their values stay in mRecognitionMode,
            // mRecognitionLevel, mCodePage and mImageProcessingOption, so the getters keep
            // reporting what was applied.
            clearParameter();
        }

        try
        {
            // recognize
            OcrLog.info(TAG, "[IN]  RecognitionManager#recognizeText");
            // If this call or the word building throws, the previous layout or words stay in place
            // while false is returned. getResult and getOcrWords then report the earlier result.
            mLatestMocrLayout = mManager.recognizeText2(bitmap, mRecognitionCallback);
            OcrLog.info(TAG, "[OUT] RecognitionManager#recognizeText");

            // set recognize result to ocrWords.
            mOcrWords = makeWords(mLatestMocrLayout);

            OcrLog.info(TAG, "recognize is end. text=" + mLatestMocrLayout.getText());
            created = true;
        }
        catch (IllegalStateException e)
        {
            OcrLog.error(TAG, e.getMessage(), e);
        }
        catch (RecognitionException e)
        {
            OcrLog.error(TAG, e.getMessage(), e);
        }
        catch (IOException e)
        {
            OcrLog.error(TAG, e.getMessage(), e);
        }
        catch (Exception e)
        {
            OcrLog.error(TAG, e.getMessage(), e);
        }
        finally
        {
            // The bitmap is recycled on every path once created, so it must not be kept past this
            // method.
            bitmap.recycle();
        }
        return created;
    }

    /**
     * Abbeyのライブラリを利用して、QRコードを読み取ります。<br>
     *
     * @param img {@code byte}
     * @param width width of the image
     * @param height height of the image
     * @param recogMode recognize mode
     * @return {@code true} : 成功<br>
     *         {@code false}: 失敗<br>
     */
    @Override
    public boolean recognizeQR(byte[] img, int width, int height, LayoutMode recogMode)
    {
        OcrLog.info(TAG, "recognizeQR is called. w=" + width + ", h=" + height
                + ", recogMode=" + recogMode);
        if (img == null)
        {
            OcrLog.warn(TAG, "recognize:: image buffer is null.");
            return false;
        }

        if (width < 0 || height < 0)
        {
            OcrLog.warn(TAG, "recognize:: width or height is invalid."
                    + " used w=" + width + ", h=" + height);
            return false;
        }
        if (!isOpened())
        {
            return false;
        }
        Bitmap bitmap = YuvBitmapFactory.createBitmapFromYuv420sp(img, width, height, null);
        if (bitmap == null)
        {
            OcrLog.error(TAG, "recognize:: Could not create Bitmap.");
            return false;
        }

        final RecognitionParams.SpeedMode speedMode;
        OcrLog.debug(TAG, "[Mitavik param] Mode = " + mRecognitionMode
                + ", Level = " + mRecognitionLevel
                + ", CodePage = " + mCodePage
                + ", ImageProcessingOption=" + mImageProcessingOption);

        if (mManager == null
                || !recogMode.equals(this.mRecogMode)
                || this.mUpdateParameter
                || mRecogTarget != RecognizeTarget.QR_CODE)
        {
            mUpdateParameter = false;
            this.mRecogMode = recogMode;
            // Switching between text and QR recognition always rebuilds the manager, because the
            // target differs. Language plays no part in the QR check.
            mRecogTarget = RecognizeTarget.QR_CODE;

            if (this.mManager != null)
            {
                try
                {
                    this.mManager.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    mManager = null;
                }
            }

            RecognitionParams prms = new RecognitionParams();
            if (mTempRecognitionMode == null)
            {
                if (LayoutMode.SIMPLE.equals(recogMode))
                {
                    speedMode = RecognitionParams.SpeedMode.FULL;
                }
                else
                {
                    speedMode = RecognitionParams.SpeedMode.FAST;
                }
            }
            else
            {
                speedMode = mTempRecognitionMode;
            }

            mRecognitionMode = speedMode;
            if (mImageProcessingTempOption == -1)
            {
                mImageProcessingOption = 0x0;
            }
            else
            {
                mImageProcessingOption = mImageProcessingTempOption;
            }
            OcrLog.debug(TAG, " Setting processing option = " + mImageProcessingOption);

            // The level is fixed here; mTempRecognitionLevel is not read, and clearParameter below
            // discards it.
            mRecognitionLevel = RecognitionParams.AccuracyLevel.LEVEL2;
            if (mTempCodePage != null)
            {
                mCodePage = mTempCodePage;
            }

            prms.setLevel(mRecognitionLevel);
            prms.setOptions(mImageProcessingOption);
            prms.setSizeLimit(128 * 1024);
            // The engine gets JAPAN_SJIS here whatever mCodePage holds. mCodePage is only updated
            // from an override and logged.
            prms.setCodePage(RecognitionParams.CodePage.JAPAN_SJIS);
            prms.setSpeedMode(speedMode);
            prms.setThreadCount(0);

            createManager(prms, bitmap);

            OcrLog.debug(TAG, "[Mitavik changed param] Mode = " + speedMode
                    + ", Level = " + mRecognitionLevel
                    + ", CodePage = " + mCodePage
                    + ", ImageProcessingOption=" + mImageProcessingOption);
            clearParameter();
        }

        try
        {
            OcrLog.info(TAG, "[IN]  RecognitionManager#recognizeBarcodes");
            mLatestMocrLayout = mManager.extractLayout(bitmap, mRecognitionCallback);
            OcrLog.info(TAG, "[OUT] RecognitionManager#recognizeBarcodes");

            OcrLog.info(TAG, "recognize is end. Barcodes.size="
                    + mLatestMocrLayout.getBarcodes().size());

            // set recognize result to ocrWords.
            mOcrWords = new ArrayList<OcrWord>();
            // Only the first barcode is used. With none found the word list stays empty and false
            // is returned.
            if (mLatestMocrLayout.getBarcodes().size() > 0)
            {
                MocrBarcode barcode = mLatestMocrLayout.getBarcodes().iterator().next();
                OcrLog.info(TAG, "text=" + barcode.getText());
                Rect2 rect = new Rect2();
                // The word always gets score 100 and a zero-filled 100-slot score array, whatever
                // the text length, with an empty rectangle.
                mOcrWords.add(new OcrWord(mLatestMocrLayout.getBarcodes()
                        .iterator().next().getText().toString(),
                        100,
                        new int[100],
                        rect));
                // Returning here still runs the finally block, so the bitmap is recycled.
                return true;
            }
        }
        catch (IllegalStateException e)
        {
            OcrLog.error(TAG, e.getMessage(), e);
        }
        catch (RecognitionException e)
        {
            OcrLog.error(TAG, e.getMessage(), e);
        }
        catch (Exception e)
        {
            OcrLog.error(TAG, e.getMessage(), e);
        }
        finally
        {
            bitmap.recycle();
        }

        // False covers both "no barcode found" and any caught exception.
        return false;
    }

    /**
     * This method is to change OCR engine's parameter.
     *
     * @param level recogntion level
     * @param mode specifies how to weight recognition speed versus accuracy.
     * @param codePage This field specifies the desired character encoding in the output text.
     * @param imgOp image processing option.
     */
    public void updateParameter(String level, String mode, String codePage, final int imgOp)
    {
        // Each string must match a constant name of its enum exactly; an unknown name throws
        // IllegalArgumentException and null throws NullPointerException. The flag is set last, so
        // a throw part-way leaves the earlier overrides assigned but triggers no rebuild.
        mTempRecognitionLevel = RecognitionParams.AccuracyLevel.valueOf(level);
        mTempRecognitionMode  = RecognitionParams.SpeedMode.valueOf(mode);
        mTempCodePage         = RecognitionParams.CodePage.valueOf(codePage);
        mImageProcessingTempOption = imgOp;
        this.mUpdateParameter = true;
    }
}
