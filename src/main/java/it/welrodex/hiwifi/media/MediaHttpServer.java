/*
 * Answers HTTP GETs for media files: the path after the leading slash is looked up as a MediaNode
 * id, and an item node's file, whose path is its item title, is streamed with the content format
 * of the item's first resource.
 */
package it.welrodex.hiwifi.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the handset's media files over HTTP: GET /<item id> answers the file of that MediaNode
 * with its resource's MIME type, 404 for an id the registry does not hold as an item.
 */
public class MediaHttpServer extends NanoHTTPD {

    /** Starts serving at once, on a daemon thread. */
    public MediaHttpServer(int port) throws IOException {
        super(port);
        start(SOCKET_READ_TIMEOUT, true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        // A request for "/101" looks up id "101"; an unknown id, a container, or an item without a
        // title falls through to the 404 below.
        MediaNode node = MediaNodeRegistry.getNode(session.getUri().substring(1));
        if (node != null && node.isItem() && node.getItemTitle() != null) {
            File file = new File(node.getItemTitle());
            try {
                String mimeType = node.getItem().getFirstResource().getProtocolInfo().getContentFormat();
                return newFixedLengthResponse(Response.Status.OK, mimeType, new FileInputStream(file), file.length());
            } catch (IOException ex) {
                // a file that can't be read is answered as missing
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }
}
