/*
 * Copies an InputStream into a file through NIO channels, creating or truncating the destination.
 * The source stream and every channel are closed when the copy ends, whether it succeeded or not,
 * so callers must not reuse the stream afterwards.
 */
package app.ixnovan.utsushite.copy.util;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

/**
 * File copier utility.
 */
public class FileCopier {

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // Ignored.
            }
        }
    }

    public static void copyStreamToFile(InputStream sourceStream, String distFilePath) throws IOException {
        ReadableByteChannel sourceChannel = null;
        FileOutputStream file = null;
        FileChannel distChannel = null;
        try {
            sourceChannel = Channels.newChannel(sourceStream);
            file = new FileOutputStream(distFilePath);
            distChannel = file.getChannel();
            // One 1 MiB heap buffer is reused for every read; flip exposes the bytes just read for
            // writing, and clear readies the buffer for the next read.
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);

            while (sourceChannel.read(buffer) != -1) {
                buffer.flip();
                distChannel.write(buffer);
                buffer.clear();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The exception is rethrown after printing, so callers still see the failure.
            throw e;
        } finally {
            closeQuietly(sourceStream);
            closeQuietly(sourceChannel);
            closeQuietly(file);
            closeQuietly(distChannel);
        }
    }
}
