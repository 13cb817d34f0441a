/*
 * Process-wide static slot for the current track's title, URI and index.
 */
package it.welrodex.hiwifi.other;

import java.net.URI;

public class CurrentTrack {

    public static String title = "";
    public static URI uri = null;
    public static int index=0;
}
