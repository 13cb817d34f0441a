/*
 * Stand-in for the image loader whose library is not served under these names (see README):
 * bitmap decoding: a(stream, w, h) reads the bounds and picks a sample size, a(stream, options)
 * decodes.
 */
package com.b.b.a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class d {

    public BitmapFactory.Options a(InputStream input, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(input, null, options);
        int sample = 1;
        while (width > 0 && height > 0 && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return options;
    }

    public static Bitmap a(InputStream input, BitmapFactory.Options options) {
        return BitmapFactory.decodeStream(input, null, options);
    }
}
