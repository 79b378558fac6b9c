/*
 * Checked exception for recognition failures, carrying only a display message.
 */
package com.mitavik.mobile.ocr4;

public class RecognitionException extends Exception {
    public RecognitionException(@NonNull String display) {
        super(display);
    }
}
