/*
 * Stand-in video API (a service that can't be had here), over HTTPS: search (videos, playlists or
 * channels whose title and channel hold every word asked for), playlistItems and channels, with
 * the JSON fields the app reads, on the data in videos.xml. Thumbnails are served as one picture.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import fi.iki.elonen.NanoHTTPD;

import org.w3c.dom.Element;

public class VideoApi extends NanoHTTPD {

    private final List<Element> data;
    private final byte[] image;
    private String base;

    /** Serves with the key in the PKCS12 key store that the system property standin.keystore names. */
    public VideoApi(String host, int port) throws Exception {
        super(host, port);
        try (InputStream videos = VideoApi.class.getResourceAsStream("videos.xml");
             InputStream picture = VideoApi.class.getResourceAsStream("server.png");
             InputStream keys = new FileInputStream(System.getProperty("standin.keystore"))) {
            data = CatalogServer.children(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(videos).getDocumentElement());
            image = picture.readAllBytes();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(keys, "standin".toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, "standin".toCharArray());
            makeSecure(makeSSLSocketFactory(keyStore, keyManagers), null);
        }
        start(SOCKET_READ_TIMEOUT, true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        base = "https://" + session.getHeaders().get("host");
        Map<String, String> query = session.getParms();
        String path = session.getUri();
        if (path.startsWith("/images/")) {
            return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(image), image.length);
        }
        List<String> items = new ArrayList<>();
        if (path.equals("/youtube/v3/search")) {
            // A missing type gives only videos here, where the YouTube Data API searches videos,
            // channels and playlists alike.
            String type = query.getOrDefault("type", "video");
            // MaxResults is never capped and no nextPageToken is returned, so entries past max
            // can't be reached by paging as they can in the API.
            int max = Integer.parseInt(query.getOrDefault("maxResults", "5"));
            List<String> words = Arrays.asList(query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+"));
            for (Element entry : data) {
                // An entry matches only if its lower-cased title and channel title hold every
                // word, and results keep the order of videos.xml rather than the API's relevance
                // ranking; key and part are never checked.
                if (items.size() < max && entry.getTagName().equals(type) && matches(entry, words)) {
                    items.add("{\"id\":{\"kind\":\"youtube#" + type + "\",\"" + type + "Id\":" + json(entry.getAttribute("id"))
                            + "},\"snippet\":" + snippet(entry, "") + "}");
                }
            }
        } else if (path.equals("/youtube/v3/playlistItems")) {
            Element playlist = find("playlist", query.get("playlistId"));
            if (playlist == null) return error();
            // Every video of the playlist comes back in one response, with no paging, unlike the
            // API.
            for (String id : playlist.getAttribute("videos").split(" ")) {
                items.add("{\"snippet\":" + snippet(find("video", id), ",\"resourceId\":{\"kind\":\"youtube#video\",\"videoId\":" + json(id) + "}") + "}");
            }
        } else if (path.equals("/youtube/v3/channels")) {
            Element channel = find("channel", query.get("id"));
            if (channel != null) items.add("{\"id\":" + json(channel.getAttribute("id")) + ",\"snippet\":" + snippet(channel, "") + "}");
        } else {
            return error();
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"items\":[" + String.join(",", items) + "]}");
    }

    private Response error() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", "{\"error\":{\"code\":404,\"message\":\"Not found\"}}");
    }

    private Element find(String type, String id) {
        for (Element entry : data) {
            if (entry.getTagName().equals(type) && entry.getAttribute("id").equals(id)) return entry;
        }
        return null;
    }

    private String channelTitle(Element entry) {
        Element channel = entry.getTagName().equals("channel") ? entry : find("channel", entry.getAttribute("channel"));
        return channel == null ? "" : channel.getAttribute("title");
    }

    private boolean matches(Element entry, List<String> words) {
        String text = (entry.getAttribute("title") + " " + channelTitle(entry)).toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!text.contains(word)) return false;
        }
        return true;
    }

    private String snippet(Element entry, String more) {
        String picture = json(base + "/images/" + (entry.hasAttribute("image") ? entry.getAttribute("image") : entry.getAttribute("id")) + ".png");
        return "{\"title\":" + json(entry.getAttribute("title")) + ",\"description\":" + json(entry.getAttribute("description"))
                + ",\"channelTitle\":" + json(channelTitle(entry)) + ",\"thumbnails\":{\"default\":{\"url\":" + picture
                + "},\"high\":{\"url\":" + picture + "}}" + more + "}";
    }

    private static String json(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
