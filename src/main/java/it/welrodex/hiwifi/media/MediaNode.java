/*
 * Wraps one entry of the media server tree, a UPnP container or an item, under a string key. The
 * constructor chosen fixes itemFlag and leaves the other object null, so callers check isItem
 * before calling the matching getter.
 */
package it.welrodex.hiwifi.media;

import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class MediaNode {
	/* VARIABLES */
	private String key;
	private Container container;
	private Item item;
	private boolean itemFlag;
	private String itemTitle;
	
	/* CONSTRUCTORS */
	public MediaNode(String key, Container container){
		this.key = key;
		this.container = container;
		
		itemTitle = null;
		itemFlag = false;
	}
	
	public MediaNode(String key, Item item, String itemTitle){
		this.key = key;
		this.item = item;
		this.itemTitle = itemTitle;
		
		itemFlag = true;
	}
	
	/* METHODS */
	public boolean isItem(){
		return itemFlag;
	}

	public Container getContainer(){
		return container;
	}

	public Item getItem(){
		return item;
	}
	
	public String getItemTitle(){
		if(itemFlag == true && itemTitle != null)
			return itemTitle;
		return null;
	}
}
