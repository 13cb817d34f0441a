/*
 * Stand-in for the image loader whose library is not served under these names (see README):
 * stream helpers: close quietly, read a whole stream.
 */
package com.b.a.f;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class g {

    public static void a(Closeable[] closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static byte[] a(InputStream input) throws IOException {
        return input.readAllBytes();
    }
}
