/*
 * Declares the recognition operations offered to callers, which are released through Closeable.
 * Also declares the callback that reports progress, detected rotation and prebuilt word
 * information.
 */
package com.mitavik.mobile.ocr4;

import android.graphics.Bitmap;

import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;

import java.io.Closeable;
import java.io.IOException;

public interface RecognitionManager extends Closeable {
    MocrLayout extractLayout(Bitmap image, RecognitionCallback recognitionCallback) throws RecognitionException;

    MocrLayout recognizeText2(Bitmap image, RecognitionCallback recognitionCallback) throws RecognitionException, IOException;

    void setRecognizerThreadsCount2(int count);

    interface RecognitionCallback {
        boolean onRecognitionProgress(int stage, int percentage);
        void onRotationTypeDetected(RotationType rotationType);
        void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo prebuiltLayoutInfo);
    }

    /**
     * RecognitionContext picks a constant by indexing values() with a native ordinal, so the
     * declaration order here must match the native numbering.
     */
    enum RotationType {
        NO_ROTATION,
        CLOCKWISE,
        UPSIDE_DOWN,
        COUNTERCLOCKWISE
    }
}
