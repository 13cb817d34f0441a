/*
 * Decodes an image from a stream on the shared bitmap-load executor and hands the result back
 * through a future. getInputStream is called twice per load: once so the bitmap cache can fill
 * BitmapFactory.Options from the image header, and once more for the decode itself. The options
 * then decide between a still bitmap and a GifDecoder. In both cases the result is a BitmapInfo
 * marked as loaded from cache.
 */
package com.koushikdutta.ion.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.text.TextUtils;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.async.util.StreamUtility;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ResponseServedFrom;
import com.koushikdutta.ion.bitmap.BitmapInfo;
import com.koushikdutta.ion.bitmap.IonBitmapCache;
import com.koushikdutta.ion.gif.GifDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Loads a still bitmap or, when asked, GIF bytes for a uri on the shared executor. The stream for
 * each pass comes from getInputStream(Context, String).
 */
public class StreamLoader extends SimpleLoader {
    @Override
    public Future<BitmapInfo> loadBitmap(final Context context, final Ion ion, final String base, final String uri, final int resizeWidth, final int resizeHeight, final boolean animateGif) {
        // The future is returned at once and completed from the executor thread, so callers must
        // not expect a result on return.
        final SimpleFuture<BitmapInfo> future = new SimpleFuture<>();
        Ion.getBitmapLoadExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                try {
                    // first pass only reads the bounds, the stream is then reopened for decoding
                    inputStream = getInputStream(context, uri);
                    // prepareBitmapOptions consumes this first stream to report outWidth,
                    // outHeight and outMimeType and to set the decode settings for the requested
                    // size; the same options object drives both the GIF check and the decode
                    // below.
                    BitmapFactory.Options options = ion.getBitmapCache().prepareBitmapOptions(inputStream, resizeWidth, resizeHeight);
                    // The bounds stream is closed before the second open, so at most one stream is
                    // open at a time. The finally block closes the second one.
                    StreamUtility.closeQuietly(new Closeable[]{inputStream});
                    // size keeps the dimensions reported by the bounds pass, which can differ from
                    // those of the decoded bitmap.
                    Point size = new Point(options.outWidth, options.outHeight);
                    inputStream = getInputStream(context, uri);
                    BitmapInfo info;
                    // The GIF path is taken only when the caller asks for animation and the
                    // reported type is exactly "image/gif". Every other type, including a GIF
                    // without animateGif, is decoded as a single bitmap.
                    if (animateGif && TextUtils.equals("image/gif", options.outMimeType)) {
                        info = loadGif(base, size, inputStream, options);
                    } else {
                        Bitmap bitmap = IonBitmapCache.loadBitmap(inputStream, options);
                        if (bitmap == null) {
                            throw new Exception("Bitmap failed to load");
                        }
                        info = new BitmapInfo(base, options.outMimeType, bitmap, size);
                    }
                    // Every successful load is marked LOADED_FROM_CACHE, whatever stream
                    // getInputStream supplied.
                    info.servedFrom = ResponseServedFrom.LOADED_FROM_CACHE;
                    future.setComplete(info);
                } catch (OutOfMemoryError e) {
                    // An OutOfMemoryError is caught and wrapped in an Exception, so the future
                    // fails instead of the error escaping the executor's thread.
                    future.setComplete(new Exception(e), null);
                } catch (Exception e) {
                    // Every failure, including the null-bitmap case above, reaches the caller only
                    // through the future.
                    future.setComplete(e);
                } finally {
                    StreamUtility.closeQuietly(new Closeable[]{inputStream});
                }
            }
        });
        return future;
    }

    /**
     * The GIF path reads the rest of the stream fully into memory and leaves the bitmap null.
     */
    protected BitmapInfo loadGif(String key, Point point, InputStream inputStream, BitmapFactory.Options options) throws IOException {
        BitmapInfo info = new BitmapInfo(key, options.outMimeType, null, point);
        // Memory use grows with the GIF's size, because the whole remaining stream becomes one
        // byte array that the decoder wraps.
        info.gifDecoder = new GifDecoder(ByteBuffer.wrap(StreamUtility.readToEndAsArray(inputStream)));
        // nextFrame is called once before returning, so the caller gets a decoder that has already
        // been advanced by one frame.
        info.gifDecoder.nextFrame();
        return info;
    }

    /**
     * Both passes in run open their stream through this method, so each call must return a new
     * stream that starts at the beginning.
     */
    protected InputStream getInputStream(Context context, String uri) throws IOException {
        return null;
    }
}
