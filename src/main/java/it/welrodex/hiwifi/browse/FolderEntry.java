/*
 * Adapts a DIDL container to MediaItemInfo for list display, as the counterpart of FileEntry. The
 * name shows the title with the child count, the id is the container's creator, the cover comes
 * from its album-art property, and getUrl returns the fixed marker "Folder".
 */
package it.welrodex.hiwifi.browse;

import java.net.URI;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;

import it.welrodex.hiwifi.listeners.MediaItemInfo;

/**
 * List entry wrapping a DIDL container.
 *
 */
public class FolderEntry implements MediaItemInfo {

    protected Container container;


    public FolderEntry(Container container) {
        this.container = container;
    }

    @Override
    public String getName() {
        // A container titled "Rock" with 12 children shows as "Rock (12)".
        return container.getTitle() + " (" + container.getChildCount() + ")";
    }

    @Override
    public String getId() {
        return container.getCreator();
    }

    @Override
    public URI getCoverUri() {
        return container.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
    }

    @Override
    public String getUrl() {
        return "Folder";
    }

    @Override
    public DIDLObject getDidlObject() {
        return getContainer();
    }

    public Container getContainer() {
        return container;
    }


    @Override
    public String toString() {
        return container.getTitle();
    }


}
