/*
 * Small I/O helpers: reading a whole InputStream into memory, and closing a stream or a connection
 * while ignoring null and close errors.
 */
package com.xiaomi.onetrack.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class IoUtil {
    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // Reads in 4 KB chunks until read returns -1. The stream stays open for the caller to
        // close, and a stream that never ends keeps this loop running.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing left to do with a stream that is done
        }
    }

    /** Disconnects the connection. */
    public static void closeQuietly(HttpURLConnection conn) {
        if (conn != null) {
            // disconnect throws no checked exception, so unlike the Closeable overload there is
            // nothing to catch here.
            conn.disconnect();
        }
    }
}
