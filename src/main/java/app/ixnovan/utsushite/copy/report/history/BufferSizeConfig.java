/*
 * Holds per-language tuning for the history merger: how many past reports to keep, how many of
 * them must agree before a word is accepted, and a timeout. Every OcrEngine.Language value starts
 * at 5, 3 and 3000 ms, and each setter replaces one language's value for later reads.
 */
package app.ixnovan.utsushite.copy.report.history;

import app.ixnovan.utsushite.copy.ocr.OcrEngine;
import app.ixnovan.utsushite.copy.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class BufferSizeConfig {

    private static final String TAG = BufferSizeConfig.class.getSimpleName();

    private Map<OcrEngine.Language, Integer> bufferSizes = new HashMap<OcrEngine.Language, Integer>() {
        {
            for (OcrEngine.Language lang : OcrEngine.Language.values()) {
                put(lang, 5);
            }
        }
    };

    private Map<OcrEngine.Language, Integer> matchingSizes = new HashMap<OcrEngine.Language, Integer>() {
        {
            for (OcrEngine.Language lang : OcrEngine.Language.values()) {
                put(lang, 3);
            }
        }
    };

    private Map<OcrEngine.Language, Long> timeouts = new HashMap<OcrEngine.Language, Long>() {
        {
            for (OcrEngine.Language lang : OcrEngine.Language.values()) {
                put(lang, 3000L);
            }
        }
    };

    /**
     * Age limit in milliseconds that the merger applies to remembered words; one value for all
     * languages, read directly as a field.
     */
    public long timeoutMillis = 3000L;

    /**
     * A null mode throws NullPointerException, because only real enum values are put in the map
     * and get returns null for any other key.
     */
    public final int getBufferSize(OcrEngine.Language mode) {
        int size = bufferSizes.get(mode).intValue();
        Logger.debug(TAG, " Buffer size : " + size + " [" + mode + "]");
        return size;
    }
    public final void setBufferSize(OcrEngine.Language mode, int size) {
        bufferSizes.put( mode, size);
    }

    public final int getMatchingSize(OcrEngine.Language mode) {
        int size = matchingSizes.get(mode).intValue();
        Logger.debug(TAG, " Matching size : " + size + " [" + mode + "]");
        return size;
    }
    public final void setMatchingSize(OcrEngine.Language mode, int size) {
        matchingSizes.put( mode, size);
    }
}
