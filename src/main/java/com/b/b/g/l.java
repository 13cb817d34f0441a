package com.b.b.g;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public class l extends j {
    @TargetApi(10)
    public static Bitmap a(String path) throws IOException {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(path);
            return mediaMetadataRetriever.getFrameAtTime();
        } finally {
            mediaMetadataRetriever.release();
        }
    }

    static boolean a() {
        // Matches any manufacturer string that contains "samsung", whatever its case.
        return Build.MANUFACTURER.toLowerCase().contains("samsung");
    }

    @Override
    public com.b.a.b.e<com.b.b.a.b> a(Context context, com.b.b.i ion, final String key, final String uri, final int resizeWidth, final int resizeHeight, boolean animateGif) {
        // Only uris starting with "file" are handled. Anything else returns null, not a future.
        if (!uri.startsWith("file")) {
            return null;
        }
        final g.a mediaFile = g.a(uri);
        if (mediaFile == null || !g.a(mediaFile.a)) {
            return null;
        }
        final com.b.a.b.h future = new com.b.a.b.h<>();
        com.b.b.i.a().execute(new Runnable() {
            @Override
            public void run() {
                // A future cancelled before the task runs gets no result and no error.
                if (!future.isCancelled()) {
                    try {
                        File file = new File(URI.create(uri));
                        Bitmap bitmap;
                        // Samsung devices and API levels below 10 use ThumbnailUtils. Kind 1 is
                        // MINI_KIND.
                        if (l.a() || Build.VERSION.SDK_INT < 10) {
                            bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), 1);
                        } else {
                            bitmap = l.a(file.getAbsolutePath());
                        }
                        if (bitmap == null) {
                            throw new Exception("video bitmap failed to load");
                        }
                        // size records the frame's dimensions before any scaling.
                        Point size = new Point(bitmap.getWidth(), bitmap.getHeight());
                        // Scales down only when both sides exceed twice the request, keeping the
                        // aspect ratio. For example, 1920x1080 with a 400x300 request gives
                        // min(0.208, 0.278) = 0.208, so the result is 400x225.
                        if (bitmap.getWidth() > resizeWidth * 2 && bitmap.getHeight() > resizeHeight * 2) {
                            float min = Math.min(((float) resizeWidth) / ((float) bitmap.getWidth()), ((float) resizeHeight) / ((float) bitmap.getHeight()));
                            // min is 0 when resizeWidth or resizeHeight is 0. The check skips
                            // scaling so no zero-sized bitmap is requested.
                            if (min != 0.0f) {
                                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (((float) bitmap.getWidth()) * min), (int) (min * ((float) bitmap.getHeight())), true);
                            }
                        }
                        com.b.b.a.b info = new com.b.b.a.b(key, mediaFile.b, bitmap, size);
                        info.e = 1;
                        future.b(info);
                    } catch (OutOfMemoryError e) {
                        future.a(new Exception(e));
                    } catch (Exception e) {
                        future.a(e);
                    }
                }
            }
        });
        return future;
    }
}
