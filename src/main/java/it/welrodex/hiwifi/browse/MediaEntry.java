/*
 * Holds a named media link with an optional image URI. It is either built directly as a "leaf" or
 * read from an XML element whose name, url, type and image child tags fill the fields.
 */
package it.welrodex.hiwifi.browse;

import java.net.URI;

import org.w3c.dom.Element;

public class MediaEntry {

    protected URI imageUri = null;
    protected String type;
    protected String name;
    protected String url;


    public MediaEntry(String name, String url, URI imageUri)
    {
        this.type = "leaf";
        this.name = name;
        this.url = url;
        this.imageUri = imageUri;
    }


    public MediaEntry(Element element) {
        name = getChildText(element, "name");
        url = getChildText(element, "url");
        type = getChildText(element, "type");

        String uri = getChildText(element, "image");
        // A missing image tag leaves imageUri null, while a value that URI.create cannot parse
        // throws IllegalArgumentException out of the constructor.
        if (uri != null) {
            imageUri = URI.create(uri);
        }
    }

    public String getName() {
        return name;
    }


    /**
     * Returns the trimmed text of the first descendant with this tag. A missing tag, or one with
     * no child node, ends in a NullPointerException that is turned into null, so any field may be
     * null.
     */
    protected String getChildText(Element element, String tagName) {
        try {
            return ((Element) element.getElementsByTagName(tagName).item(0)).getChildNodes().item(0).getNodeValue().trim();
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    public String getUrl() {
        return url;
    }


    public URI getImageUri() {
        return imageUri;
    }


    public String getType() {
        return type;
    }


    public String toString() {
        return name + "\n" + url + "\n" + imageUri;
    }

}
