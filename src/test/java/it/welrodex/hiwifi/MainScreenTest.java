package it.welrodex.hiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.SeekBar;

import it.welrodex.hiwifi.activities.NavigationDrawer;
import it.welrodex.hiwifi.activities.PlayerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.TransportState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Zone;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void startApp() {
        AppHost.start();
    }

    @After
    public void stopZones() throws Exception {
        AppHost.stopZones();
    }

    /** The favourites section at one of its tabs: 0 radio, 1 top, 2 on demand. */
    static ListView favourites(NavigationDrawer screen, int tab) throws Exception {
        AppHost.select(screen, "Preferiti");
        ViewPager pager = screen.findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        AppHost.idle();
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
        AppHost.waitFor("the favourites", () -> page.getView() != null);
        return page.getView().findViewById(R.id.list);
    }

    static void waitForPlayer(NavigationDrawer screen) throws Exception {
        AppHost.waitFor("the player", () -> {
            Fragment player = NavigationDrawer.fragmentManager.findFragmentById(R.id.content_frame);
            return player instanceof PlayerFragment && player.isResumed();
        });
    }

    /** Moves a seek bar as a finger does. */
    static void drag(SeekBar bar, int progress) {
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
        NavigationDrawer.database.insertTopSong("Uno", "http://radio.example/uno", "http://radio.example/uno.png");
        NavigationDrawer.database.insertTopSong("Due", "http://radio.example/due", "http://radio.example/due.png");
        favourites(screen, 1).performItemClick(null, 0, 0);
        AppHost.waitFor("the first song", () -> "http://radio.example/uno".equals(zone.transport.getUri()));
        waitForPlayer(screen);

        screen.findViewById(R.id.nextButton).performClick();
        AppHost.waitFor("the next song", () -> "http://radio.example/due".equals(zone.transport.getUri()));
        assertEquals("Due", PlayerFragment.trackTitle.getText().toString());
        screen.findViewById(R.id.prevButton).performClick();
        AppHost.waitFor("the previous song", () -> "http://radio.example/uno".equals(zone.transport.getUri()));

        screen.findViewById(R.id.playButton).performClick();
        AppHost.waitFor("pause", () -> zone.transport.getState() == TransportState.PAUSED_PLAYBACK);
        screen.findViewById(R.id.playButton).performClick();
        AppHost.waitFor("play again", () -> zone.transport.getState() == TransportState.PLAYING);
        drag(screen.findViewById(R.id.volumeBar), 70);
        AppHost.waitFor("the volume", () -> zone.renderingControl.getVolume() == 7);

        AppHost.select(screen, "Zone");
        assertTrue(screen.isFinishing());
        zoneScreen.pause().stop().destroy();
        screen = AppHost.openZone(zone);
        waitForPlayer(screen);
        assertEquals("Uno", PlayerFragment.trackTitle.getText().toString());
        assertEquals(70, ((SeekBar) screen.findViewById(R.id.volumeBar)).getProgress());

        screen.findViewById(R.id.stopButton).performClick();
        AppHost.waitFor("stop", () -> zone.transport.getState() == TransportState.STOPPED);
        assertEquals("", PlayerFragment.trackTitle.getText().toString());
    }

    @Test
    public void openingAZoneShowsItsNameAndConnectsToItsCommandChannel() throws Exception {
        Zone zone = AppHost.startZone("Bagno");
        NavigationDrawer screen = AppHost.openZone(zone);
        assertEquals("Hi-Wi-Fi Bagno", screen.getTitle().toString());
        assertTrue(PlayerFragment.trackTitle.isShown());
        NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "yhttp://radio.example/stream");
        AppHost.waitFor("the zone to play by command", () -> zone.transport.getState() == TransportState.PLAYING);
        assertEquals("http://radio.example/stream", zone.transport.getUri());
    }
}
