/*
 * Opens data files from one file-system directory and sizes each stream from its file channel.
 */
package com.mitavik.mobile.ocr4;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class DirectoryDataSource extends DataSource {
    private final String directoryPath;

    public DirectoryDataSource(String pathToDirectory) {
        if (TextUtils.isEmpty(pathToDirectory)) {
            throw new IllegalArgumentException("pathToDirectory string is empty.");
        }
        // A separator is added only when one is missing. With a slash separator, "dir" and "dir/"
        // both resolve "a.dat" to "dir/a.dat".
        if (pathToDirectory.endsWith(File.separator)) {
            directoryPath = pathToDirectory;
        } else {
            directoryPath = pathToDirectory + File.separatorChar;
        }
    }

    @Override
    public SizedInputStream getSizedInputStream(String dataFileName) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(directoryPath + dataFileName);
        return new SizedInputStream(fileInputStream, fileInputStream.getChannel().size());
    }
}
