/*
 * Checks the phone's own media server from the outside, as a separate jUPnP client sees it. The
 * client finds the server by search, browses its ContentDirectory, and then fetches a track's file
 * over plain HTTP. Before each test, one audio entry is added and the app is started. The client
 * is built once, kept in a static field across the class's tests, and shut down after the class.
 * browse turns the asynchronous Browse callback into a return value, either the DIDL content or
 * the UPnP error code, so each test can assert on whichever one it expects.
 */
package it.welrodex.hiwifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import it.welrodex.hiwifi.services.DeviceListenerService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.STAllHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.item.Item;
import org.robolectric.RobolectricTestRunner;

import standin.MediaServer;

/** The phone's library as another machine on the network sees it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneServerTest {

    private static UpnpService client;

    @Before
    public void startApp() throws Exception {
        AppHost.addAudio("Canzone", "Cantante", "Disco");
        AppHost.start();
        // The null check makes the later tests reuse the client that the first test started,
        // rather than starting a second one.
        if (client == null) {
            client = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
            client.startup();
        }
    }

    @AfterClass
    public static void stopClient() {
        client.shutdown();
    }

    /** Browses the phone's server from the client; the answer, or the error it got. */
    static Object browse(String id) throws Exception {
        // A search for all devices goes out before every browse, so that the phone's server
        // answers and enters the client's registry.
        client.getControlPoint().search(new STAllHeader());
        // The server is looked up by the UDN of the app's own local device, and the true argument
        // limits the lookup to root devices.
        AppHost.waitFor("the phone's server", () -> client.getRegistry().getDevice(DeviceListenerService.localServer.getLocalDevice().getIdentity().getUdn(), true) != null);
        Device<?, ?, ?> phone = client.getRegistry().getDevice(DeviceListenerService.localServer.getLocalDevice().getIdentity().getUdn(), true);
        // This is filled from the callback thread, and null means there is no answer yet. Both
        // branches below therefore store a non-null value.
        AtomicReference<Object> answer = new AtomicReference<>();
        client.getControlPoint().execute(new Browse(phone.findService(new UDAServiceType("ContentDirectory")), id, BrowseFlag.DIRECT_CHILDREN) {
            @Override
            public void received(ActionInvocation invocation, DIDLContent didl) {
                answer.set(didl);
            }

            @Override
            public void updateStatus(Status status) {
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                // Only the error code is kept. A refused browse therefore returns an Integer, such
                // as 701 in the second test, instead of DIDL content.
                answer.set(invocation.getFailure().getErrorCode());
            }
        });
        AppHost.waitFor("the browse answer", () -> answer.get() != null);
        return answer.get();
    }

    static HttpURLConnection get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Asking for the response code sends the request, so callers get a connection that is
        // already answered. A 404 is only reported here; reading the body of a 404 would throw.
        connection.getResponseCode();
        return connection;
    }

    @Test
    public void theLibraryIsBrowsedAndItsFilesServed() throws Exception {
        DIDLContent music = (DIDLContent) browse("1");
        assertEquals(1, music.getItems().size());
        Item track = music.getItems().get(0);
        assertEquals("Canzone", track.getTitle());
        assertEquals("Cantante", track.getCreator());
        // The resource value is the URL that the server publishes for the track's file.
        HttpURLConnection file = get(track.getFirstResource().getValue());
        assertEquals(200, file.getResponseCode());
        assertEquals("audio/x-wav", file.getContentType());
        // The bytes must match MediaServer.wav() exactly, so the file has to arrive unchanged.
        assertArrayEquals(MediaServer.wav(), file.getInputStream().readAllBytes());
    }

    @Test
    public void anUnknownObjectOrFileIsRefused() throws Exception {
        assertEquals(701, browse("missing"));
        // The address is read from the app's local server, so these requests go straight to its
        // HTTP side without UPnP.
        String base = "http://" + DeviceListenerService.localServer.getServerAddress() + "/";
        assertEquals(404, get(base + "audio-item-999").getResponseCode());
        // An object id that names no item gets no file either, just like the unknown item above.
        assertEquals(404, get(base + "1").getResponseCode());
    }
}
