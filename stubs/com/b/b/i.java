/*
 * Stand-in for the image loader whose library is not served under these names (see README):
 * the loader itself. i.a(view).f().b(url) loads url into the view through the loaders in
 * com.b.b.g: l for video files, else k with a stream opened from the uri.
 */
package com.b.b;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class i {

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private final ImageView view;
    private final com.b.b.a.d bitmaps = new com.b.b.a.d();

    private i(ImageView view) {
        this.view = view;
    }

    public static ExecutorService a() {
        return executor;
    }

    public static i a(ImageView view) {
        return new i(view);
    }

    public com.b.b.a.d g() {
        return bitmaps;
    }

    public i f() {
        return this;
    }

    public void b(final String uri) {
        final Context context = view.getContext();
        int width = view.getWidth(), height = view.getHeight();
        com.b.a.b.e<com.b.b.a.b> future = new com.b.b.g.l().a(context, this, uri, uri, width, height, false);
        if (future == null) {
            future = new com.b.b.g.k() {
                @Override
                protected InputStream a(Context context, String uri) throws IOException {
                    return uri.startsWith("http") ? new URL(uri).openStream() : context.getContentResolver().openInputStream(Uri.parse(uri));
                }
            }.a(context, this, uri, uri, width, height, false);
        }
        final com.b.a.b.e<com.b.b.a.b> result = future;
        executor.execute(new Runnable() {
            public void run() {
                try {
                    final com.b.b.a.b info = result.get();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            view.setImageBitmap(info.bitmap);
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        });
    }
}
