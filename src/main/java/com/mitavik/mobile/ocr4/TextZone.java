package com.mitavik.mobile.ocr4;

import android.graphics.Rect;

/**
 * flagThird is read through isFlagThird only and is not packed by getFlags.
 */
public class TextZone {
	private boolean flagFirst;

	private boolean flagSecond;

	private boolean flagThird;

	private Rect bounds;

	public Rect getBounds() {
		return bounds;
	}

	public boolean isFlagThird() {
		return flagThird;
	}
	
	/** Packs flagFirst into bit 0x1 and flagSecond into bit 0x2. */
	int getFlags() {
		return (flagFirst ? 0x1 : 0) | (flagSecond ? 0x2 : 0);
	}
}
