/*
 * Adapts a DIDL item to the MediaItemInfo view used by lists. The display name is the item title
 * with up to two leading " - " segments removed, the id is the item's creator and the cover comes
 * from the album-art property. getUrl returns the fixed marker "File", where FolderEntry returns
 * "Folder".
 */
package it.welrodex.hiwifi.browse;

import java.net.URI;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.item.Item;

import it.welrodex.hiwifi.listeners.MediaItemInfo;

/**
 * List entry wrapping a DIDL item.
 *
 */
public class FileEntry implements MediaItemInfo {

    protected Item item;
    protected boolean hidden = false;
    protected boolean playing = false;


    public FileEntry(Item item) {
        this.item = item;
    }


    @Override
    public String getName() {
        // The loop cuts at most two leading segments because i advances twice per pass: i=0 cuts,
        // i=2 cuts, then i=4 ends it. For example, "A - B - C - D" becomes "C - D", and a title
        // without " - " is returned unchanged.
        String artist = item.getTitle();
        // Strip up to two leading "... - " parts from the title
        if (artist.contains(" - ")) {
            for ( int i = 0; i <= 2; i++ ) {
                if ( artist.contains(" - ") ) {
                    artist = artist.substring(artist.indexOf(" - ") + 3);
                }
                i++;
            }
        }
        return artist;
    }


    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    @Override
    public String getId() {
        return item.getCreator();
    }

    @Override
    public URI getCoverUri() {
        return item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
    }

    @Override
    public String getUrl() {
        return "File";
    }

    @Override
    public DIDLObject getDidlObject() {
        return getItem();
    }

    public Item getItem() {
        return item;
    }

    @Override
    public String toString() {
        return item.getCreator() + " - " + item.getTitle();
    }


}
