/*
 * Stand-in for the image loader whose library is not served under these names (see README):
 * stream helpers: close quietly, read a whole stream.
 */
package com.b.a.f;

import java.io.ByteArrayOutputStream;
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
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
