/*
 * Two start-up checks under Robolectric: the splash screen's timing and database copy, and the
 * media server that the background service registers. The splash is driven with main-looper time,
 * so its delay is counted in simulated seconds. A second splash, destroyed right after setup,
 * shows that no start follows once the activity is gone.
 */
package it.welrodex.hiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import it.welrodex.hiwifi.activities.SplashScreen;
import it.welrodex.hiwifi.activities.Zones;
import it.welrodex.hiwifi.services.DeviceListenerService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashCopiesTheDatabaseAndOpensZonesAfterThreeSeconds() {
        Application app = RuntimeEnvironment.getApplication();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The database file already exists when setup returns, so the copy happens during creation
        // and before any delay.
        assertTrue(app.getDatabasePath("Hi-Wi-Fi.db").exists());
        // Two seconds in, nothing has started yet; one more second, three in all, opens Zones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Zones.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // This splash is paused, stopped and destroyed at once, and even after the full three
        // seconds it starts no activity.
        SplashScreen left = Robolectric.buildActivity(SplashScreen.class).setup().pause().stop().destroy().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(left).getNextStartedActivity());
    }

    @Test
    public void serviceRegistersThePhonesMediaServer() throws Exception {
        AppHost.start();
        // The local device must appear both in the service's servers list and among the registry's
        // local devices.
        AppHost.waitFor("the phone's server", () -> DeviceListenerService.servers.contains(DeviceListenerService.localServer.getLocalDevice()));
        assertTrue(DeviceListenerService.upnpService.getRegistry().getLocalDevices().contains(DeviceListenerService.localServer.getLocalDevice()));
    }
}
