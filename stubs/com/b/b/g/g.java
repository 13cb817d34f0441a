/*
 * Stand-in for the image loader whose library is not served under these names (see README):
 * a file's media type from its name; a(type) tells a video.
 */
package com.b.b.g;

import android.webkit.MimeTypeMap;

public class g {

    private static final int VIDEO = 1;

    public static class a {
        public final int a;
        public final String b;

        a(int type, String mimeType) {
            this.a = type;
            this.b = mimeType;
        }
    }

    public static a a(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String mimeType = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return mimeType == null ? null : new a(mimeType.startsWith("video/") ? VIDEO : 0, mimeType);
    }

    public static boolean a(int type) {
        return type == VIDEO;
    }
}
