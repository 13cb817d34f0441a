/*
 * Holds one track's title, name and URI. The name is what the play command and the favorites check
 * use, while the title is what is shown.
 */
package it.welrodex.hiwifi.fragments;

import java.net.URI;

public class TrackItem {
    public String title;
    public String name;
    public URI uri = null;

    public TrackItem(){}

    public TrackItem(String t, String n, URI u){
        title = t;
        name = n;
        uri = u;
    }

    public String getName() { return name; }
    public String getTitle() { return title; }
    public URI getUri() { return uri; }

}
