/*
 * Read-only view of a media item's name, id, url, cover and DIDL object.
 */
package it.welrodex.hiwifi.listeners;

import java.net.URI;

import org.jupnp.support.model.DIDLObject;

public interface MediaItemInfo {
	/* METHODS */
	URI getCoverUri();
	String getId();
	DIDLObject getDidlObject();
	String getUrl();
	String getName();
	@Override
	String toString();
}
