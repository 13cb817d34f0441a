package com.b.b.g;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Loads a still bitmap or, when asked, GIF bytes for a uri on the shared executor. The stream for
 * each pass comes from a(Context, String).
 */
public class k extends j {
    @Override
    public com.b.a.b.e<com.b.b.a.b> a(final Context context, final com.b.b.i ion, final String base, final String uri, final int resizeWidth, final int resizeHeight, final boolean animateGif) {
        // The future is returned at once and completed from the executor thread, so callers must
        // not expect a result on return.
        final com.b.a.b.h future = new com.b.a.b.h<>();
        com.b.b.i.a().execute(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                try {
                    // first pass only reads the bounds, the stream is then reopened for decoding
                    inputStream = k.this.a(context, uri);
                    BitmapFactory.Options options = ion.g().a(inputStream, resizeWidth, resizeHeight);
                    // The bounds stream is closed before the second open, so at most one stream is
                    // open at a time. The finally block closes the second one.
                    com.b.a.f.g.a(new Closeable[]{inputStream});
                    // size keeps the dimensions reported by the bounds pass, which can differ from
                    // those of the decoded bitmap.
                    Point size = new Point(options.outWidth, options.outHeight);
                    inputStream = k.this.a(context, uri);
                    com.b.b.a.b info;
                    // The GIF path is taken only when the caller asks for animation and the
                    // reported type is exactly "image/gif". Every other type, including a GIF
                    // without animateGif, is decoded as a single bitmap.
                    if (animateGif && TextUtils.equals("image/gif", options.outMimeType)) {
                        info = k.this.a(base, size, inputStream, options);
                    } else {
                        Bitmap bitmap = com.b.b.a.d.a(inputStream, options);
                        if (bitmap == null) {
                            throw new Exception("Bitmap failed to load");
                        }
                        info = new com.b.b.a.b(base, options.outMimeType, bitmap, size);
                    }
                    info.e = 1;
                    future.b(info);
                } catch (OutOfMemoryError e) {
                    future.b(new Exception(e), null);
                } catch (Exception e) {
                    future.a(e);
                } finally {
                    com.b.a.f.g.a(new Closeable[]{inputStream});
                }
            }
        });
        return future;
    }

    /**
     * The GIF path reads the rest of the stream fully into memory and leaves the bitmap null.
     */
    protected com.b.b.a.b a(String key, Point point, InputStream inputStream, BitmapFactory.Options options) throws IOException {
        com.b.b.a.b info = new com.b.b.a.b(key, options.outMimeType, null, point);
        info.h = new com.b.b.f.a(ByteBuffer.wrap(com.b.a.f.g.a(inputStream)));
        info.h.g();
        return info;
    }

    /**
     * Both passes in run open their stream through this method, so each call must return a new
     * stream that starts at the beginning.
     */
    protected InputStream a(Context context, String uri) throws IOException {
        return null;
    }
}
