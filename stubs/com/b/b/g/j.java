/*
 * Stand-in for the image loader whose library is not served under these names (see README):
 * a loader: a(context, loader, key, uri, width, height, animateGif) answers a future, or null
 * when it does not handle the uri.
 */
package com.b.b.g;

import android.content.Context;

public abstract class j {

    public abstract com.b.a.b.e<com.b.b.a.b> a(Context context, com.b.b.i ion, String key, String uri, int resizeWidth, int resizeHeight, boolean animateGif);
}
