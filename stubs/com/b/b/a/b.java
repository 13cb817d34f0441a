/*
 * Stand-in for the image loader whose library is not served under these names (see README):
 * a loaded image: its key, type, bitmap and size, where it came from (e) and, for a GIF, its
 * decoder (h).
 */
package com.b.b.a;

import android.graphics.Bitmap;
import android.graphics.Point;

public class b {

    public final String key;
    public final String mimeType;
    public final Bitmap bitmap;
    public final Point size;
    public int e;
    public com.b.b.f.a h;

    public b(String key, String mimeType, Bitmap bitmap, Point size) {
        this.key = key;
        this.mimeType = mimeType;
        this.bitmap = bitmap;
        this.size = size;
    }
}
