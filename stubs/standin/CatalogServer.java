/*
 * Stand-in radio catalogs (services that can't be had here): answers the genres, locations and top
 * radio services with the <item> lists (name, url, type node or leaf, image) of the node that the
 * path names in radio.xml. A node's url leads to its children, a leaf's url is its stream; images
 * are served as one picture.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import fi.iki.elonen.NanoHTTPD;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CatalogServer extends NanoHTTPD {

    private final Element catalog;
    private final byte[] image;

    public CatalogServer(String host, int port) throws Exception {
        super(host, port);
        try (InputStream data = CatalogServer.class.getResourceAsStream("radio.xml");
             InputStream picture = CatalogServer.class.getResourceAsStream("server.png")) {
            catalog = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getDocumentElement();
            image = picture.readAllBytes();
        }
        start(SOCKET_READ_TIMEOUT, true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        if (path.startsWith("/images/")) {
            return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(image), image.length);
        }
        String base = "http://" + session.getHeaders().get("host");
        for (Element section : children(catalog)) {
            if (!path.startsWith(section.getAttribute("path"))) continue;
            Element node = section;
            for (String name : path.substring(section.getAttribute("path").length()).split("/")) {
                if (!name.isEmpty() && node != null) node = child(node, name);
            }
            if (node == null || node.getTagName().equals("leaf")) break;
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><items>");
            for (Element item : children(node)) {
                boolean leaf = item.getTagName().equals("leaf");
                String name = item.getAttribute("name");
                String url = leaf ? base + "/streams/" + item.getAttribute("stream") + ".mp3"
                        : base + path + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
                String picture = base + "/images/" + (leaf ? item.getAttribute("stream") : item.getAttribute("image")) + ".png";
                xml.append("<item><name>").append(escape(name)).append("</name><url>").append(escape(url))
                        .append("</url><type>").append(leaf ? "leaf" : "node").append("</type><image>")
                        .append(escape(picture)).append("</image></item>");
            }
            return newFixedLengthResponse(Response.Status.OK, "application/xml", xml.append("</items>").toString());
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }

    static java.util.List<Element> children(Element parent) {
        java.util.List<Element> children = new java.util.ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) children.add((Element) child);
        }
        return children;
    }

    private static Element child(Element parent, String name) {
        for (Element child : children(parent)) {
            if (child.getAttribute("name").equals(name)) return child;
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
