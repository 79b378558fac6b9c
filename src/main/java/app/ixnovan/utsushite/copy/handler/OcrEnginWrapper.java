/*
 * Wraps an OCR engine behind the OcrEngine interface and forwards the interface calls to an engine
 * created in the constructor. The *ForMitavik methods expose engine-specific settings by casting
 * the held engine. A static field records the engine's class name for callers that hold no wrapper
 * instance.
 */
package app.ixnovan.utsushite.copy.handler;

import android.content.Context;

import app.ixnovan.utsushite.copy.ocr.OcrEngine;
import app.ixnovan.utsushite.copy.ocr.OcrWord;
import app.ixnovan.utsushite.copy.ocr.mitavik.MitavikEngine;

import java.util.List;

/**
 * The wrapped engine is always an MitavikEngine, which the casts in the *ForMitavik methods rely
 * on.
 */
public final class OcrEnginWrapper
        implements OcrEngine {
    private static final String TAG = OcrEnginWrapper.class.getSimpleName();

    /** OCRエンジン名 */
    private static String mOcrEnginName = null;

    /** OCRエンジン */
    private final OcrEngine mOcrEngine;

    private String mOpenPath = null;

    /** OCRエンジンの生成
     * @param context コンテキスト
     */
    public OcrEnginWrapper(Context context) {
        // The field is final, so one wrapper talks to the same engine from construction through
        // close.
        mOcrEngine = new MitavikEngine(context);
        
        // Each new wrapper overwrites the static name, so getOcrName reports the most recently
        // constructed engine and returns null before any wrapper exists.
        mOcrEnginName = mOcrEngine.getClass().getSimpleName();
    }

    /**
     * 現在のOCRエンジンの名前を取得する。
     * @return OCRエンジンの名前
     */
    public static final String getOcrName() {
        return mOcrEnginName;
    }

    @Override
    public void close() {
        // Only the engine is closed; the wrapper keeps the reference, so later calls still reach
        // that engine.
        mOcrEngine.close();
    }

    public String getCodePageForMitavik() {
        return ((MitavikEngine)mOcrEngine).getCodePage();
    }

    public String getLevelForMitavik() {
        return ((MitavikEngine)mOcrEngine).getLevel();
    }
    
    public String getModeForMitavik() {
        return ((MitavikEngine)mOcrEngine).getMode();
    }

    @Override
    public List<OcrWord> getOcrWords() {
        return mOcrEngine.getOcrWords();
    }

    public int getOptionForMitavik() {
        return ((MitavikEngine)mOcrEngine).getImageOption();
    }

    @Override
    public RecognizeTarget getRecognizeTarget() {
        return mOcrEngine.getRecognizeTarget();
    }

    @Override
    public void getResult(StringBuffer sb) {
        mOcrEngine.getResult(sb);
    }

    @Override
    public int getScore() {
        return mOcrEngine.getScore();
    }

    @Override
    public boolean isOpened() {
        return mOcrEngine.isOpened();
    }

    @Override
    public boolean open(String tessdata_path) {
        String path = tessdata_path;
        // Only a null argument is replaced by mOpenPath; any non-null path reaches the engine as
        // given.
        if(path==null){
            path=mOpenPath;
        }
        return mOcrEngine.open(path);
    }
    
    public boolean preapare(Context context) {
        return true;
    }

    @Override
    public boolean recognize(byte[] data, int width, int height, LayoutMode mode) {
        return mOcrEngine.recognize(data, width, height, mode);
    }

    @Override
    public boolean recognize(byte[] data, int width, int height, LayoutMode mode, Language lang) {
        return mOcrEngine.recognize(data, width, height, mode, lang);
    }
    
    @Override
    public boolean recognize(byte[] data, int width, int height, LayoutMode mode, Language lang, Orientation orientation) {
        return mOcrEngine.recognize(data, width, height, mode, lang, orientation);
    }

    @Override
    public boolean recognizeQR(byte[] data, int width, int height, LayoutMode mode) {
        return mOcrEngine.recognizeQR(data, width, height, mode);
    }

    /**
     * updateParameter receives level before mode, the reverse of this method's parameter order.
     */
    public void updateParamterForMitavik(String mode, String level, String codePage, int image) {
        ((MitavikEngine)mOcrEngine).updateParameter(level, mode, codePage, image);
    }

}
