/*
 * Base for sources that open named data files as SizedInputStreams; subclasses do the opening, and
 * fileExists uses it to probe.
 */
package com.mitavik.mobile.ocr4;

import java.io.IOException;
import java.io.InputStream;

public abstract class DataSource {
    public abstract SizedInputStream getSizedInputStream(String dataFileName) throws IOException;

    public final boolean fileExists(String dataFileName){
        if (dataFileName == null){
            throw new NullPointerException("dataFileName is null.");
        }
        InputStream inputStream = null;
        try {
            // Existence is tested by opening the stream. Any exception or a null stream gives
            // false, and an opened stream is closed again with close errors ignored.
            inputStream = getSizedInputStream(dataFileName);
            return inputStream != null;
        } catch (Exception e) {
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
