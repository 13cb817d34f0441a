/*
 * Stand-in remote media server (another machine's, not rebuilt): a UPnP MediaServer on an address
 * of its own. Its ContentDirectory holds a root "0" whose child "1" is the music folder, with two
 * sub-folders and a few tracks; its own HTTP server serves each track as a small WAV file and the
 * covers as an image.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

import org.jupnp.UpnpService;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.util.MimeType;

public class MediaServer {

    public static final String NAME = "Archivio musicale";
    public final LocalDevice device;
    private final UpnpService upnp;
    private final NanoHTTPD http;
    private final Map<String, DIDLObject> objects = new HashMap<>();

    public MediaServer(String address) throws Exception {
        byte[] cover;
        try (InputStream in = MediaServer.class.getResourceAsStream("server.png")) {
            cover = in.readAllBytes();
        }
        http = new NanoHTTPD(address, 0) {
            @Override
            public Response serve(IHTTPSession session) {
                String id = session.getUri().substring(1);
                if (id.equals("cover.png")) return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(cover), cover.length);
                if (!(objects.get(id) instanceof Item)) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
                byte[] wav = wav();
                return newFixedLengthResponse(Response.Status.OK, "audio/wav", new ByteArrayInputStream(wav), wav.length);
            }
        };
        http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        String base = "http://" + address + ":" + http.getListeningPort() + "/";

        Container root = container("0", null, "Root");
        Container music = container("1", root, "Musica");
        Container rock = container("11", music, "Rock");
        Container jazz = container("12", music, "Jazz");
        track("101", music, "Intro", "Banda Uno", base);
        track("111", rock, "Tuono", "Banda Due", base);
        track("112", rock, "Pietra", "Banda Due", base);
        track("121", jazz, "Notte blu", "Trio Tre", base);

        LocalService<Directory> service = new AnnotationLocalServiceBinder().read(Directory.class);
        service.setManager(new DefaultServiceManager<Directory>(service, Directory.class) {
            @Override
            protected Directory createServiceInstance() {
                return new Directory();
            }
        });
        // The device carries only the ContentDirectory; a standard MediaServer also has a
        // ConnectionManager service, which this one lacks.
        device = new LocalDevice(new DeviceIdentity(new UDN("stand-in-media-server")),
                new UDADeviceType("MediaServer", 1),
                new DeviceDetails(NAME, new ManufacturerDetails("Example Storage"), new ModelDetails("Archivio", "Media server", "1")),
                Zone.icon("server.png"), service);
        upnp = Zone.startUpnp(address);
        upnp.getRegistry().addDevice(device);
    }

    public void stop() {
        upnp.shutdown();
        http.stop();
    }

    private Container container(String id, Container parent, String title) {
        Container container = new Container(id, parent == null ? "-1" : parent.getId(), title, NAME, new DIDLObject.Class("object.container"), 0);
        if (parent != null) {
            parent.addContainer(container);
            parent.setChildCount(parent.getChildCount() + 1);
        }
        objects.put(id, container);
        return container;
    }

    private void track(String id, Container parent, String title, String artist, String base) {
        Res res = new Res(new MimeType("audio", "wav"), (long) wav().length, base + id);
        // A track loose in the music folder has no album.
        MusicTrack track = new MusicTrack(id, parent.getId(), title, artist, parent.getId().equals("1") ? null : parent.getTitle(), new PersonWithRole(artist, "Performer"), res);
        track.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(base + "cover.png")));
        parent.addItem(track);
        parent.setChildCount(parent.getChildCount() + 1);
        objects.put(id, track);
    }

    /** Browse: an object itself for METADATA, a folder's folders then its tracks for DIRECT_CHILDREN. */
    public class Directory extends AbstractContentDirectoryService {
        @Override
        public BrowseResult browse(String objectId, BrowseFlag browseFlag, String filter, long firstResult,
                                   long maxResults, SortCriterion[] orderBy) throws ContentDirectoryException {
            // Filter, orderBy, firstResult and maxResults are all ignored: every child comes back
            // in one answer, with equal returned and total counts, where a standard
            // ContentDirectory returns only the slice asked for from StartingIndex.
            DIDLObject object = objects.get(objectId);
            if (object == null) throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
            DIDLContent didl = new DIDLContent();
            if (browseFlag == BrowseFlag.METADATA) {
                didl.addObject(object);
            } else if (object instanceof Container) {
                for (Container child : ((Container) object).getContainers()) didl.addContainer(child);
                for (Item child : ((Container) object).getItems()) didl.addItem(child);
            }
            try {
                return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), didl.getCount());
            } catch (Exception ex) {
                throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
            }
        }
    }

    /** One second of silence as an 8 kHz, 8-bit mono WAV file. */
    public static byte[] wav() {
        int samples = 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples, 4);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, 8000, 4);
        writeInt(out, 8000, 4);
        writeInt(out, 1, 2);
        writeInt(out, 8, 2);
        writeAscii(out, "data");
        writeInt(out, samples, 4);
        for (int i = 0; i < samples; i++) out.write(0x80);
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        for (char c : text.toCharArray()) out.write(c);
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i));
    }
}
