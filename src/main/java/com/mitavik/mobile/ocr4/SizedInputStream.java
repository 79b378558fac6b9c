/*
 * Wraps an input stream and carries a total size given by its creator, which is never checked
 * against the stream's contents.
 */
package com.mitavik.mobile.ocr4;

import java.io.FilterInputStream;
import java.io.InputStream;

public class SizedInputStream extends FilterInputStream {
	private final long size;
	public SizedInputStream(@NonNull final InputStream is, long size) {
		super(is);
		this.size = size;
	}

	public long getSize() {
		return size;
	}

}
