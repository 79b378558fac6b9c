/*
 * Checked exception that carries only a display message.
 */
package com.mitavik.mobile.ocr4;

public class ProcessingException extends Exception {
	public ProcessingException(@NonNull String display) {
		super(display);
	}
}
