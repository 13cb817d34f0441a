/*
 * End-to-end tests of the zone screen. Each test starts Zone objects through AppHost and opens
 * NavigationDrawer on one of them. It then acts through the screen's views and database and waits
 * until the zone's transport or rendering control reaches the expected state. Helpers open a
 * favourites tab, wait for PlayerFragment and move seek bars. AppHost.start runs before each test
 * and AppHost.stop after it, so zones and screens do not carry over between tests.
 */
package it.welrodex.hiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;

import it.welrodex.hiwifi.activities.NavigationDrawer;
import it.welrodex.hiwifi.activities.PlayerFragment;
import it.welrodex.hiwifi.other.GlobalState;
import it.welrodex.hiwifi.services.DeviceListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.TransportState;
import org.robolectric.RobolectricTestRunner;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.stream.Collectors;

import standin.Zone;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void startApp() {
        AppHost.start();
    }

    @After
    public void stopZones() throws Exception {
        AppHost.stop();
    }

    /** The favourites section at one of its tabs: 0 radio, 1 top, 2 on demand. */
    static ListView favourites(NavigationDrawer screen, int tab) throws Exception {
        AppHost.select(screen, "Preferiti");
        ViewPager pager = screen.findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        AppHost.idle();
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
        AppHost.waitFor("the favourites", () -> page.getView() != null && page.getView().isShown());
        return page.getView().findViewById(R.id.list);
    }

    static void waitForPlayer(NavigationDrawer screen) throws Exception {
        AppHost.waitFor("the player", () -> {
            // The player counts as shown when the content frame holds a resumed PlayerFragment.
            Fragment player = NavigationDrawer.fragmentManager.findFragmentById(R.id.content_frame);
            return player instanceof PlayerFragment && player.isResumed();
        });
    }

    /** Moves a seek bar as a finger does. */
    static void drag(SeekBar bar, int progress) {
        // The listener calls follow a touch: start, a change made by the user, then stop, so code
        // that reacts in any of the three is reached.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void theplayerControlsTheZoneWalksTheFavouritesAndKeepsTheZoneState() throws Exception {
        Zone zone = AppHost.startZone("Cameretta");
        ActivityController<NavigationDrawer> zoneScreen = AppHost.openZoneScreen(zone);
        NavigationDrawer screen = zoneScreen.get();
        // Both songs go in before the favourites tab is opened, so its list holds them with "Uno"
        // at row 0.
        NavigationDrawer.database.insertTopSong("Uno", "http://radio.example/uno", "http://radio.example/uno.png");
        NavigationDrawer.database.insertTopSong("Due", "http://radio.example/due", "http://radio.example/due.png");
        // Tab 1 holds the top songs; tapping row 0 plays "Uno".
        favourites(screen, 1).performItemClick(null, 0, 0);
        AppHost.waitFor("the first song", () -> "http://radio.example/uno".equals(zone.transport.getUri()));
        waitForPlayer(screen);

        // Next moves to "Due", the song after "Uno".
        screen.findViewById(R.id.nextButton).performClick();
        AppHost.waitFor("the next song", () -> "http://radio.example/due".equals(zone.transport.getUri()));
        assertEquals("Due", PlayerFragment.trackTitle.getText().toString());
        screen.findViewById(R.id.prevButton).performClick();
        AppHost.waitFor("the previous song", () -> "http://radio.example/uno".equals(zone.transport.getUri()));
        // Gives the zone a second for any further command to arrive, so the exact list below would
        // catch an extra or repeated play.
        Thread.sleep(1000);
        // Keeps each received line that contains ":y" and takes what follows it, the URL of a play
        // command: three plays, uno, due, uno.
        assertEquals(List.of("http://radio.example/uno", "http://radio.example/due", "http://radio.example/uno"), zone.received.stream()
                .filter(line -> line.contains(":y")).map(line -> line.substring(line.indexOf(":y") + 2)).collect(Collectors.toList()));

        // The play button toggles: the first press pauses and the second resumes.
        screen.findViewById(R.id.playButton).performClick();
        AppHost.waitFor("pause", () -> zone.transport.getState() == TransportState.PAUSED_PLAYBACK);
        screen.findViewById(R.id.playButton).performClick();
        AppHost.waitFor("play again", () -> zone.transport.getState() == TransportState.PLAYING);
        drag(screen.findViewById(R.id.volumeBar), 70);
        // Progress 70 gives zone volume 7: the bar's progress is ten times the zone's volume.
        AppHost.waitFor("the volume", () -> zone.renderingControl.getVolume() == 7);

        // Picking "Zone" finishes the zone screen; the controller is then taken through pause,
        // stop and destroy by hand.
        AppHost.select(screen, "Zone");
        assertTrue(screen.isFinishing());
        zoneScreen.pause().stop().destroy();
        // The zone's own volume is set to 2 outside the app; reopening the screen must bring it
        // back to 7 and show 70 on the bar.
        zone.renderingControl.setVolume(new UnsignedIntegerFourBytes(0), "Master", new UnsignedIntegerTwoBytes(2));
        screen = AppHost.openZone(zone);
        waitForPlayer(screen);
        AppHost.waitFor("the zone's own volume again", () -> zone.renderingControl.getVolume() == 7);
        // The player still shows the last track after the screen is rebuilt.
        assertEquals("Uno", PlayerFragment.trackTitle.getText().toString());
        assertEquals(70, ((SeekBar) screen.findViewById(R.id.volumeBar)).getProgress());

        screen.findViewById(R.id.stopButton).performClick();
        AppHost.waitFor("stop", () -> zone.transport.getState() == TransportState.STOPPED);
        // Stopping also clears the track title.
        assertEquals("", PlayerFragment.trackTitle.getText().toString());
    }

    @Test
    public void favouritesListPlayAndRemoveWhatTheDatabaseHolds() throws Exception {
        Zone zone = AppHost.startZone("Terrazza");
        NavigationDrawer screen = AppHost.openZone(zone);
        // One favourite of each kind, so each tab has exactly one row.
        NavigationDrawer.database.insertRadio("Radio Uno", "http://radio.example/live", "http://radio.example/r.png");
        NavigationDrawer.database.insertTopSong("Top", "http://radio.example/top", "http://radio.example/t.png");
        NavigationDrawer.database.insertOnDemand("Concerto", "video-42", "http://radio.example/v.png");

        ListView radios = favourites(screen, 0);
        assertEquals(1, radios.getAdapter().getCount());
        radios.performItemClick(null, 0, 0);
        // The radio must end up both set as the transport URI and playing.
        AppHost.waitFor("the station by UPnP", () -> "http://radio.example/live".equals(zone.transport.getUri())
                && zone.transport.getState() == TransportState.PLAYING);
        waitForPlayer(screen);
        assertEquals("Radio Uno", PlayerFragment.trackTitle.getText().toString());

        favourites(screen, 1).performItemClick(null, 0, 0);
        AppHost.waitFor("the top song by command", () -> "http://radio.example/top".equals(zone.transport.getUri()));
        waitForPlayer(screen);

        ListView onDemand = favourites(screen, 2);
        onDemand.performItemClick(null, 0, 0);
        // An on-demand entry sends its id, here "video-42", as the URI.
        AppHost.waitFor("the video by command", () -> "video-42".equals(zone.transport.getUri()));
        waitForPlayer(screen);

        // The tab is opened again to get its list, since the player replaced the content.
        onDemand = favourites(screen, 2);
        // A long press asks for confirmation; confirm() presses OK, after which both the list and
        // the database are empty.
        onDemand.getOnItemLongClickListener().onItemLongClick(onDemand, null, 0, 0);
        AppHost.confirm();
        assertEquals(0, onDemand.getAdapter().getCount());
        assertTrue(NavigationDrawer.database.getOnDemand().isEmpty());
        // Switching to "Radio" and back checks that the favourites are rebuilt from the database
        // with the radio still there, before it too is removed.
        AppHost.select(screen, "Radio");
        radios = favourites(screen, 0);
        assertEquals(1, radios.getAdapter().getCount());
        radios.getOnItemLongClickListener().onItemLongClick(radios, null, 0, 0);
        AppHost.confirm();
        assertTrue(NavigationDrawer.database.getRadios().isEmpty());
    }

    @Test
    public void partyModePlaysOnEveryZoneAtOneVolume() throws Exception {
        Zone living = AppHost.startZone("Salotto");
        Zone kitchen = AppHost.startZone("Cucina");
        NavigationDrawer screen = AppHost.openZone(living);
        // Both zones must be known to the app before party mode is turned on.
        AppHost.waitForZones(living, kitchen);
        NavigationDrawer.database.insertRadio("Festa", "http://radio.example/party", "http://radio.example/p.png");

        AppHost.select(screen, "Party mode");
        // Party mode sets GlobalState to connected and changes the title; selecting it again below
        // reverses both.
        assertTrue(GlobalState.getConnected());
        assertEquals("AllParty Mode", screen.getTitle().toString());
        waitForPlayer(screen);
        // 40 on the bar gives volume 4 on each zone.
        drag(screen.findViewById(R.id.volumeBar), 40);
        AppHost.waitFor("the party volume on both zones", () -> living.renderingControl.getVolume() == 4 && kitchen.renderingControl.getVolume() == 4);

        // Row 0 of the radio tab is "Festa", the only radio inserted.
        favourites(screen, 0).performItemClick(null, 0, 0);
        AppHost.waitFor("the station on both zones", () -> "http://radio.example/party".equals(living.transport.getUri())
                && "http://radio.example/party".equals(kitchen.transport.getUri())
                && living.transport.getState() == TransportState.PLAYING && kitchen.transport.getState() == TransportState.PLAYING);
        waitForPlayer(screen);

        AppHost.select(screen, "Party mode");
        assertFalse(GlobalState.getConnected());
        // The title falls back to "Hi-Wi-Fi " plus the name of the opened zone.
        assertEquals("Hi-Wi-Fi Salotto", screen.getTitle().toString());
    }

    @Test
    public void aRingingCallLowersTheZoneVolume() throws Exception {
        Zone zone = AppHost.startZone("Studio");
        NavigationDrawer screen = AppHost.openZone(zone);
        // Progress 80 gives zone volume 8.
        drag(screen.findViewById(R.id.volumeBar), 80);
        AppHost.waitFor("the volume", () -> zone.renderingControl.getVolume() == 8);

        // The broadcast is sent and the looper idled before the shadow reports a ringing call.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        AppHost.idle();
        shadowOf(screen.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A ringing call drops the zone to volume 1 and the bar to 10, keeping the ten-to-one
        // ratio.
        AppHost.waitFor("the lowered volume", () -> zone.renderingControl.getVolume() == 1);
        assertEquals(10, ((SeekBar) screen.findViewById(R.id.volumeBar)).getProgress());
    }

    @Test
    public void openingAZoneShowsItsNameAndConnectsToItsCommandChannel() throws Exception {
        Zone zone = AppHost.startZone("Bagno");
        NavigationDrawer screen = AppHost.openZone(zone);
        assertEquals("Hi-Wi-Fi Bagno", screen.getTitle().toString());
        assertTrue(PlayerFragment.trackTitle.isShown());
        // A command is the app version followed by "y" and a URL; the zone plays that URL.
        NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "yhttp://radio.example/stream");
        AppHost.waitFor("the zone to play by command", () -> zone.transport.getState() == TransportState.PLAYING);
        assertEquals("http://radio.example/stream", zone.transport.getUri());
    }
}
