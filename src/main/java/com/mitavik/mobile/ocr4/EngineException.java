/*
 * Checked exception with no message or fields of its own.
 */
package com.mitavik.mobile.ocr4;

class EngineException extends Exception {
}
