package it.welrodex.hiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import it.welrodex.hiwifi.services.BrowserUpnpService;
import it.welrodex.hiwifi.services.DeviceListenerService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.Zone;

/**
 * Does the host's part that Robolectric leaves out: creates the service that GlobalState starts and
 * hands it the binder of the UPnP service it binds. Also runs stand-in zones on the same network.
 */
public final class AppHost {

    private static BrowserUpnpService upnp;
    private static final List<Zone> zones = new ArrayList<>();
    private static int zoneAddresses;

    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DeviceListenerService.class.getName(), started.getComponent().getClassName());
        if (upnp == null) upnp = Robolectric.buildService(BrowserUpnpService.class).create().get();
        Intent bind = new Intent(app, BrowserUpnpService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), upnp.onBind(bind));
        Robolectric.buildService(DeviceListenerService.class, started).create().startCommand(0, 1);
        idle();
    }

    /** A stand-in zone on the next zone address of scripts/netns, none used twice. */
    public static Zone startZone(String name) throws Exception {
        Zone zone = new Zone(name, "10.99.0." + (11 + zoneAddresses++ % 20));
        zones.add(zone);
        return zone;
    }

    public static void stopZones() throws Exception {
        for (Zone zone : zones) zone.stop();
        zones.clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the main looper and the network run until the condition holds, 20 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what + " " + DeviceListenerService.renderers + " registry " + DeviceListenerService.upnpService.getRegistry().getRemoteDevices());
    }
}
