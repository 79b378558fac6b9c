/*
 * Supplies one integer id, which RecognitionParams uses as its only custom keyword.
 */
package com.mitavik.mobile.ocr4;

public interface IdProvider {
	int getId();
}
