/*
 * Plain holder for an album's name, creator and optional cover art URI, with public fields and
 * getters.
 */
package it.welrodex.hiwifi.fragments;

import java.net.URI;

public class AlbumInfo {
    public String name;
    public String creator;
    public URI artUri = null;

    public String getName() {
        return name;
    }

    public String getCreator() {
        return creator;
    }

    public URI getArtUri() {
        return artUri;
    }

}
