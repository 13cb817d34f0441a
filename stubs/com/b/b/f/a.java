/*
 * Stand-in for the image loader whose library is not served under these names (see README):
 * a GIF's bytes; g() decodes its first frame.
 */
package com.b.b.f;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

public class a {

    private final ByteBuffer data;
    public Bitmap frame;

    public a(ByteBuffer data) {
        this.data = data;
    }

    public Bitmap g() {
        frame = BitmapFactory.decodeByteArray(data.array(), data.arrayOffset(), data.remaining());
        return frame;
    }
}
