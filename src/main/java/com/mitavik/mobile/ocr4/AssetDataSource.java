/*
 * Serves files packaged as application assets as SizedInputStreams, reading each asset's length
 * from a file descriptor before it opens a separate stream for the data.
 */
package com.mitavik.mobile.ocr4;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.IOException;

public final class AssetDataSource extends DataSource {
    private final AssetManager _assetManager;

    public AssetDataSource(AssetManager assetManager) {
        if (assetManager == null) {
            throw new NullPointerException("assetManager is null.");
        }
        _assetManager = assetManager;
    }

    @Override
    public SizedInputStream getSizedInputStream(String filePath) throws IOException {
        // The descriptor is opened only to read the length, and it is closed on both paths,
        // including when the length is unknown.
        AssetFileDescriptor assetFileDescriptor = _assetManager.openFd(filePath);
        long size = assetFileDescriptor.getLength();
        if(size == -1) {
            try {
                throw new IOException("Unknown asset length: " + filePath + ".");
            } finally {
                assetFileDescriptor.close();
            }
        }
        assetFileDescriptor.close();
        return new SizedInputStream(_assetManager.open(filePath), size);
    }
}
