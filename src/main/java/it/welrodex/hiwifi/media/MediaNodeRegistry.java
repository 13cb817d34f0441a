/*
 * Process-wide lookup of media server nodes by key, held in static fields shared by every caller.
 * The root container, id "0" with parent "-1", is built and stored under key "0" when the class
 * loads, so it exists before any other node is added. getNode returns null for an unknown key.
 */
package it.welrodex.hiwifi.media;

import java.util.HashMap;

import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;

public class MediaNodeRegistry {
	/* VARIABLES */
	private static HashMap<String, MediaNode> nodes = new HashMap<String, MediaNode>();  
	private static MediaNode rootNode;
	
	/* STATIC CONTRUCTOR */
	static{
		// Static initializers run in textual order, so nodes is already created when
		// createRootNode puts the root into it.
		rootNode = createRootNode();
	}

	/* METHODS */
	protected static MediaNode createRootNode() {
		Container root = new Container();
		root.setId("0");
		root.setParentID("-1");
		root.setTitle("Hi-Wi-Fi Media Server Root Directory");
		root.setCreator("Hi-Wi-Fi Media Server");
		root.setRestricted(true);
		root.setSearchable(true);
		root.setWriteStatus(WriteStatus.NOT_WRITABLE);
		root.setChildCount(0);

		MediaNode mediaNode = new MediaNode("0", root);
		nodes.put("0", mediaNode);

		return mediaNode;
	}
	
	public static MediaNode getNode(String mediaNodeKey) {
		if(nodes.containsKey(mediaNodeKey) == true){
			return nodes.get(mediaNodeKey);
		}
		return null;
	}
	
	public static void putNode(String key, MediaNode node){
		// Overwrites any node already under the key; replacing "0" changes the map entry but not
		// what getRootNode returns.
		nodes.put(key, node);
	}
	
	public static MediaNode getRootNode(){
		return rootNode;
	}
	
	public static boolean containsNode(String mediaNodeKey){
		return nodes.containsKey(mediaNodeKey);
	}
}
