/*
 * Declares the contract for an OCR backend. A caller opens it with a path, then passes a raw image
 * buffer with its width and height to recognize either text or QR codes. Afterwards it reads the
 * score, the recognized text and the per-word results.
 */
package app.ixnovan.utsushite.copy.ocr;

import java.util.List;

public interface OcrEngine {

    public enum LayoutMode { SIMPLE, CUSTOM }
    public enum RecognizeTarget { TEXT, QR_CODE }
    public enum Language {
        JAPANESE, ENGLISH, CHINESE_SIMPLIFIED, CHINESE_TRADITIONAL, KOREAN_HANGUL }
    public enum Orientation { HORIZONTAL, VERTICAL }

    public void close();
    public boolean recognize(byte[] buffer, int width, int height,
                             LayoutMode mode);
    public boolean recognize(byte[] buffer, int width, int height,
                             LayoutMode mode, Language lang);
    public boolean recognize(byte[] buffer, int width, int height,
                             LayoutMode mode, Language lang,
                             Orientation o);
    public boolean recognizeQR(byte[] buffer, int width, int height,
                               LayoutMode mode);

    public int getScore();
    /**
     * Writes the recognized text into a StringBuffer supplied by the caller instead of returning a
     * String.
     */
    public void getResult(StringBuffer sb);
    public List<OcrWord> getOcrWords();

    public RecognizeTarget getRecognizeTarget();

    public boolean open(String path);
    public boolean isOpened();

}
