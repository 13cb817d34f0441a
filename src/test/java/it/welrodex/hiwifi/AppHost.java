/*
 * Test helper that boots the app under Robolectric and manages the network objects that tests talk
 * to. start() must run first: it wires the UPnP binder and DeviceListenerService, then launches
 * the splash activity. Zones and MediaServer instances share one address counter and are kept in
 * lists so that stop() can end them, along with the screens openZoneScreen built. The catalogs,
 * the video API and the UPnP service live for the whole JVM. waitFor drives the main looper while
 * network threads work, and the other helpers build on it or on idle().
 */
package it.welrodex.hiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import android.widget.ListView;

import it.welrodex.hiwifi.activities.NavigationDrawer;
import it.welrodex.hiwifi.activities.SplashScreen;
import it.welrodex.hiwifi.activities.Zones;
import it.welrodex.hiwifi.other.GlobalState;
import it.welrodex.hiwifi.services.BrowserUpnpService;
import it.welrodex.hiwifi.services.DeviceListenerService;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jupnp.model.meta.Device;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.CatalogServer;
import standin.MediaServer;
import standin.VideoApi;
import standin.Zone;

/**
 * Does the host's part that Robolectric leaves out: creates the service that GlobalState starts and
 * hands it the binder of the UPnP service it binds. Also runs stand-in zones on the same network.
 */
public final class AppHost {

    /**
     * Built once per JVM and reused, so every test binds to the same UPnP service instance.
     */
    private static BrowserUpnpService upnp;
    private static final List<Zone> zones = new ArrayList<>();
    private static final List<MediaServer> servers = new ArrayList<>();
    /**
     * Shared by startZone and startMediaServer, so a zone and a media server started in one test
     * get different addresses.
     */
    private static int zoneAddresses;
    private static CatalogServer catalogs;
    private static VideoApi videos;
    /**
     * Every screen openZoneScreen built; stop() tears down those not yet destroyed.
     */
    private static final List<ActivityController<NavigationDrawer>> screens = new ArrayList<>();

    /** Starts the app's services and its launcher activity, which prepares the database. */
    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        // The first service the app asked to start must be DeviceListenerService, or the test
        // fails at once.
        assertEquals(DeviceListenerService.class.getName(), started.getComponent().getClassName());
        if (upnp == null) upnp = Robolectric.buildService(BrowserUpnpService.class).create().get();
        Intent bind = new Intent(app, BrowserUpnpService.class);
        // Registers upnp's binder for the intent the app binds with, so the app's bindService call
        // is answered with this already-created service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), upnp.onBind(bind));
        // Flags 0 and start id 1, as for the first start of a service.
        Robolectric.buildService(DeviceListenerService.class, started).create().startCommand(0, 1);
        Robolectric.buildActivity(SplashScreen.class).setup();
        idle();
    }

    /** A stand-in zone on the next zone address of scripts/netns, none used twice. */
    public static Zone startZone(String name) throws Exception {
        Zone zone = new Zone(name, "10.99.0." + (11 + zoneAddresses++ % 20));
        zones.add(zone);
        return zone;
    }

    /** The radio catalogs and the video API, once for all the tests of a JVM. */
    public static void startServices() throws Exception {
        if (catalogs == null) {
            // Created only while null, so later tests in the same JVM reuse the listeners already
            // bound to these ports.
            catalogs = new CatalogServer("127.0.0.1", 80);
            videos = new VideoApi("127.0.0.1", 443);
        }
    }

    /** The media server stand-in on the next zone address. */
    public static MediaServer startMediaServer() throws Exception {
        MediaServer server = new MediaServer("10.99.0." + (11 + zoneAddresses++ % 20));
        servers.add(server);
        return server;
    }

    /** Puts an audio file in the phone's MediaStore, as the phone holds its music. */
    public static void addAudio(String title, String artist, String album) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".wav");
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.ALBUM_ID, 1);
        values.put(MediaStore.Audio.Media.DURATION, 1000);
        // SIZE is the length of the same WAV bytes written below, so the MediaStore row and the
        // file content agree.
        values.put(MediaStore.Audio.Media.SIZE, MediaServer.wav().length);
        // The row is inserted first, and the URI it returns is where the bytes are then written.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(MediaServer.wav());
        }
    }

    /** Ends what a test opened: the zone screens, as a user leaving them, and the zones. */
    public static void stop() throws Exception {
        for (ActivityController<NavigationDrawer> screen : screens) {
            // Screens a test has already destroyed itself are skipped, so each screen is destroyed
            // only once.
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
        screens.clear();
        for (Zone zone : zones) zone.stop();
        zones.clear();
        for (MediaServer server : servers) server.stop();
        servers.clear();
    }

    /** Taps the zone in the zone list and opens the screen that the tap starts. */
    public static NavigationDrawer openZone(Zone zone) throws Exception {
        return openZoneScreen(zone).get();
    }

    public static ActivityController<NavigationDrawer> openZoneScreen(Zone zone) throws Exception {
        Zones zones = Robolectric.buildActivity(Zones.class).setup().get();
        ListView list = zones.findViewById(R.id.list);
        // A row appears when discovery starts; a user taps it once the zone is fully described.
        waitFor(zone.name, () -> {
            int row = ZonesTest.rowNames(list).indexOf(zone.name);
            return row >= 0 && ((Device<?, ?, ?>) list.getItemAtPosition(row)).isFullyHydrated();
        });
        // The row is looked up again because the index found inside the condition is not kept.
        int row = ZonesTest.rowNames(list).indexOf(zone.name);
        list.performItemClick(null, row, 0);
        // Under Robolectric the tap only records the intent it started; building NavigationDrawer
        // from that intent is what opens the screen, with the extras the tap set.
        Intent next = shadowOf(zones).getNextStartedActivity();
        ActivityController<NavigationDrawer> screen = Robolectric.buildActivity(NavigationDrawer.class, next).setup();
        screens.add(screen);
        // Returns only once the command socket is connected and DeviceListenerService holds state
        // for the selected device, so callers can send commands and read state right away.
        waitFor("the command channel and the zone's state", () -> NavigationDrawer.socket != null
                && NavigationDrawer.socket.isConnected() && DeviceListenerService.getDeviceState(GlobalState.getSelectedDevice()) != null);
        return screen;
    }

    /** Waits until the app knows each of these zones. */
    public static void waitForZones(Zone... zones) throws InterruptedException {
        waitFor("the zones", () -> {
            for (Zone zone : zones) {
                // A zone counts as known once a fully hydrated renderer with the same UDN as its
                // device is listed.
                if (DeviceListenerService.renderers.stream().noneMatch(found -> found.isFullyHydrated() && found.getIdentity().getUdn().equals(zone.device.getIdentity().getUdn()))) return false;
            }
            return true;
        });
    }

    /** Picks a drawer entry by its label. */
    public static void select(NavigationDrawer screen, String section) {
        ListView drawer = screen.findViewById(R.id.left_drawer);
        // The click position is the label's index in R.array.sections, so labels must match that
        // array exactly, for example "Party mode".
        List<String> sections = java.util.Arrays.asList(screen.getResources().getStringArray(R.array.sections));
        drawer.performItemClick(null, sections.indexOf(section), 0);
        idle();
    }

    /** Presses OK on the dialog shown last. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void idle() {
        // Advances the main looper's clock by 50 ms and runs whatever was posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the main looper and the network run until the condition holds, 20 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // This form adds no extra state to the failure message.
        waitFor(what, () -> "", condition);
    }

    public static void waitFor(String what, java.util.function.Supplier<String> state, BooleanSupplier condition) throws InterruptedException {
        // Each round runs 50 ms of looper time, checks the condition, then sleeps 50 ms of real
        // time so network threads can progress; the deadline is 20000 ms from the start.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            idle();
            // The condition is checked after idle(), so callbacks that network threads posted to
            // the main thread have already been applied.
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        // On timeout the failure names what was awaited, the caller's state text, the known
        // renderers and the registry's remote devices.
        fail("timed out waiting for " + what + " " + state.get() + " " + DeviceListenerService.renderers + " registry " + DeviceListenerService.upnpService.getRegistry().getRemoteDevices());
    }
}
