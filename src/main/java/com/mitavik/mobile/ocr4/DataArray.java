package com.mitavik.mobile.ocr4;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;

public final class DataArray {

    private static final String TAG = "DataArray";
    private final long pointerToNativeArray;
    private int size; // size of stored data

    private static byte[] readBuffer = new byte[64 * 1024]; // 64KiB

    public DataArray() {
        pointerToNativeArray = 0;
        size = 0;
    }

    public DataArray(SizedInputStream data) throws IOException {
        this();
        setData(data);
    }

    private native boolean create(int size);

    private native void pushChunk(byte[] data, int size);

    public native void free();

    public long getPointerToNativeArray() {
        return pointerToNativeArray;
    }

    /**
     * Any native array this instance already holds is freed first, so calling this again replaces
     * the data instead of adding to it.
     */
    public void setData(SizedInputStream data) throws IOException {
        if (data == null) {
            throw new NullPointerException("data is null.");
        }

        if (pointerToNativeArray != 0) {
            free();
        }

        boolean noMemory = true;
        try {
            noMemory = !create((int) data.getSize());
        } catch (Error e) {
            Log.e(TAG, e.toString());
            noMemory = true;
        }


        if (noMemory) {
            throw new OutOfMemoryError();
        }
        // The recorded size is the stream's declared size, and transfer copies exactly that many
        // bytes.
        size = (int) data.getSize();

        transfer(data);
    }

    /**
     * Copies in pieces of at most the 64KiB buffer, each piece as many bytes as its read gave. For
     * example, 150,000 bytes read in full go as 65,536, 65,536 and 18,928. A stream that ends
     * before the declared size throws EOFException.
     */
    private void transfer(SizedInputStream data) throws IOException {
        int chunkSize;
        for (int pos = 0; pos < size; pos += chunkSize) {
            chunkSize = data.read(readBuffer, 0, Math.min(readBuffer.length, size - pos));
            if (chunkSize < 0) {
                throw new EOFException();
            }
            pushChunk(readBuffer, chunkSize);
        }
    }

    public int size() {
        return size;
    }
}
