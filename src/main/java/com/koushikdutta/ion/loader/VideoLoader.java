/*
 * Makes thumbnail bitmaps for local video files. loadBitmap accepts only "file" uris whose
 * MediaFile type is a video; for any other uri it returns null instead of a future. On the shared
 * bitmap-load executor it grabs one frame, either through ThumbnailUtils or through
 * createVideoThumbnail, and shrinks the frame when it is far larger than requested. It then
 * completes the future with a BitmapInfo that carries the MediaFile mime type and the frame's
 * original size.
 */
package com.koushikdutta.ion.loader;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ResponseServedFrom;
import com.koushikdutta.ion.bitmap.BitmapInfo;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public class VideoLoader extends SimpleLoader {
    /**
     * MediaMetadataRetriever is public from API level 10, hence the target; loadBitmap calls this
     * only on levels 10 and up.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public static Bitmap createVideoThumbnail(String path) throws IOException {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(path);
            // getFrameAtTime with no argument lets the retriever choose the frame; it may return
            // null, which loadBitmap treats as a failure.
            return mediaMetadataRetriever.getFrameAtTime();
        } finally {
            // release runs in finally, so the retriever is freed even when setDataSource throws.
            mediaMetadataRetriever.release();
        }
    }

    static boolean mustUseThumbnailUtils() {
        // Matches any manufacturer string that contains "samsung", whatever its case.
        return Build.MANUFACTURER.toLowerCase().contains("samsung");
    }

    @Override
    public Future<BitmapInfo> loadBitmap(Context context, Ion ion, final String key, final String uri, final int resizeWidth, final int resizeHeight, boolean animateGif) {
        // Only uris starting with "file" are handled. Anything else returns null, not a future.
        if (!uri.startsWith("file")) {
            return null;
        }
        // A null type or a type that is not a video also gives null rather than a future.
        final MediaFile.MediaFileType mediaFile = MediaFile.getFileType(uri);
        if (mediaFile == null || !MediaFile.isVideoFileType(mediaFile.fileType)) {
            return null;
        }
        final SimpleFuture<BitmapInfo> future = new SimpleFuture<>();
        Ion.getBitmapLoadExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // A future cancelled before the task runs gets no result and no error.
                if (!future.isCancelled()) {
                    try {
                        // URI.create and new File(URI) accept only an absolute, hierarchical file
                        // uri; anything else throws IllegalArgumentException, which the Exception
                        // catch turns into a failed future.
                        File file = new File(URI.create(uri));
                        Bitmap bitmap;
                        // Samsung devices and API levels below 10 use ThumbnailUtils.
                        if (mustUseThumbnailUtils() || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                            bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                        } else {
                            bitmap = createVideoThumbnail(file.getAbsolutePath());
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
                        // The mime type comes from MediaFile, not from the decoded bitmap, and
                        // size holds the unscaled dimensions even when the bitmap was shrunk.
                        BitmapInfo info = new BitmapInfo(key, mediaFile.mimeType, bitmap, size);
                        info.servedFrom = ResponseServedFrom.LOADED_FROM_CACHE;
                        future.setComplete(info);
                    } catch (OutOfMemoryError e) {
                        // OutOfMemoryError is wrapped so the failure reaches the caller through
                        // the future instead of escaping the executor thread.
                        future.setComplete(new Exception(e));
                    } catch (Exception e) {
                        future.setComplete(e);
                    }
                }
            }
        });
        return future;
    }
}
