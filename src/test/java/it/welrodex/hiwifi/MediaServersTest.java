/*
 * Tests the media-server side of the app against a MediaServer started before each test. The
 * sources list shows it beside the phone's own server, and FileBrowserFragment browses and filters
 * its folders. Tapped files play on one zone, or on every zone in party mode. The "Coda" queue
 * plays, advances and removes entries, and covers load into the list and the player. Helpers
 * rebuild row views from adapters, read their text, and wait until the sources and the music
 * folder are ready; most tests chain sources() into browse().
 */
package it.welrodex.hiwifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.welrodex.hiwifi.activities.DeviceListFragment;
import it.welrodex.hiwifi.activities.FileBrowserFragment;
import it.welrodex.hiwifi.activities.NavigationDrawer;
import it.welrodex.hiwifi.activities.PlayerFragment;
import it.welrodex.hiwifi.adapters.MusicListAdapter;
import it.welrodex.hiwifi.listeners.MediaItemInfo;
import it.welrodex.hiwifi.services.DeviceListenerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.item.Item;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.MediaServer;
import standin.Zone;

@RunWith(RobolectricTestRunner.class)
public class MediaServersTest {

    @Before
    public void startApp() throws Exception {
        AppHost.start();
        AppHost.startMediaServer();
    }

    @After
    public void stop() throws Exception {
        AppHost.stop();
    }

    /** The text of each row of a list, as its adapter shows it. */
    static List<View> rows(ListView list) {
        // getView with a null convert view builds fresh row views outside the list, so their
        // buttons can be clicked without the list being laid out.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    static List<String> texts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            TextView text = row.findViewById(textId);
            // A row shows either the separate text view or, when that is hidden, R.id.trackBoth;
            // whichever is visible is read.
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : ((TextView) row.findViewById(R.id.trackBoth)).getText().toString());
        }
        return texts;
    }

    static ListView shown(NavigationDrawer screen) {
        // The list of whatever fragment is currently in the content frame.
        return NavigationDrawer.fragmentManager.findFragmentById(R.id.content_frame).getView().findViewById(R.id.list);
    }

    /** Opens the zone, then the sources, and waits for both servers, the stand-in as found now. */
    static ListView sources(Zone zone) throws Exception {
        NavigationDrawer screen = AppHost.openZone(zone);
        AppHost.select(screen, "Sorgenti");
        AppHost.waitFor("the sources", () -> {
            // The server is looked up by its UDN in the registry of DeviceListenerService.
            Device<?, ?, ?> server = DeviceListenerService.upnpService.getRegistry().getDevice(new UDN("stand-in-media-server"), true);
            // Ready only when the sources fragment is shown, DeviceListenerService.servers holds
            // that same device object, and the row named MediaServer.NAME maps to it, so a tap
            // reaches the current device.
            return NavigationDrawer.fragmentManager.findFragmentById(R.id.content_frame) instanceof DeviceListFragment
                    && server != null && DeviceListenerService.servers.stream().anyMatch(found -> found == server)
                    && ((Adapter) shown(screen).getAdapter()).getItem(texts(shown(screen), R.id.zoneName).indexOf(MediaServer.NAME)) == server;
        });
        return shown(screen);
    }

    /** Taps the stand-in server in the sources and waits for its music folder. */
    static ListView browse(ListView sources) throws Exception {
        sources.performItemClick(null, texts(sources, R.id.zoneName).indexOf(MediaServer.NAME), 0);
        // The music folder holds three entries: Intro, Rock and Jazz.
        AppHost.waitFor("the music folder", () -> NavigationDrawer.fragmentManager.findFragmentById(R.id.content_frame) instanceof FileBrowserFragment
                && FileBrowserFragment.adapter.getCount() == 3);
        return (ListView) NavigationDrawer.fragmentManager.findFragmentById(R.id.content_frame).getView().findViewById(R.id.list);
    }

    @Test
    public void theSourcesListBothServersWithTheirIcons() throws Exception {
        ListView sources = sources(AppHost.startZone("Ingresso"));
        List<View> rows = rows(sources);
        List<String> names = texts(sources, R.id.zoneName);
        // The phone's own server is found by its friendly name and shows the local_device
        // drawable.
        ImageView phone = rows.get(names.indexOf(DeviceListenerService.localServer.getLocalDevice().getDetails().getFriendlyName())).findViewById(R.id.listImage);
        assertEquals(R.drawable.local_device, shadowOf(phone.getDrawable()).getCreatedFromResId());
        ImageView remote = rows.get(names.indexOf(MediaServer.NAME)).findViewById(R.id.listImage);
        AppHost.waitFor("the server's icon", () -> {
            // the loader fetches an image when it is first drawn, as on a screen
            remote.draw(new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
            // Each poll draws the view into a 48×48 bitmap; the wait ends when the drawable's
            // intrinsic width is 48.
            return remote.getDrawable().getIntrinsicWidth() == 48;
        });
    }

    @Test
    public void browsingOpensFoldersGoesBackUpAndFilters() throws Exception {
        ListView music = browse(sources(AppHost.startZone("Portico")));
        NavigationDrawer screen = (NavigationDrawer) music.getContext();
        assertEquals(List.of("Intro", "Rock", "Jazz"), texts(music, R.id.trackTitle));
        // Row 1 is the Rock folder; tapping it lists its two tracks.
        music.performItemClick(null, 1, 0);
        AppHost.waitFor("the rock folder", () -> texts(music, R.id.trackTitle).equals(List.of("Tuono", "Pietra")));

        // "zq" matches nothing, the empty query restores the whole folder, and "tuo" matches
        // "Tuono" whatever the case.
        NavigationDrawer.searchView.setQuery("zq", false);
        AppHost.waitFor("no match", () -> texts(music, R.id.trackTitle).isEmpty());
        NavigationDrawer.searchView.setQuery("", false);
        AppHost.waitFor("the filter erased", () -> texts(music, R.id.trackTitle).equals(List.of("Tuono", "Pietra")));
        NavigationDrawer.searchView.setQuery("tuo", false);
        AppHost.waitFor("the filter", () -> texts(music, R.id.trackTitle).equals(List.of("Tuono")));

        // Back goes up one folder, then from the music folder back to the sources.
        screen.onBackPressed();
        AppHost.waitFor("the music folder again", () -> texts(music, R.id.trackTitle).equals(List.of("Intro", "Rock", "Jazz")));
        screen.onBackPressed();
        AppHost.waitFor("the sources", () -> NavigationDrawer.fragmentManager.findFragmentById(R.id.content_frame) instanceof DeviceListFragment);
    }

    @Test
    public void aTappedFilePlaysOnTheZoneAndInPartyModeOnEveryZone() throws Exception {
        Zone hall = AppHost.startZone("Atrio");
        ListView music = browse(sources(hall));
        NavigationDrawer screen = (NavigationDrawer) music.getContext();
        music.performItemClick(null, 0, 0);
        AppHost.waitFor("the file on the zone", () -> hall.transport.getState() == TransportState.PLAYING
                && hall.transport.getUri().endsWith("/101"));
        MainScreenTest.waitForPlayer(screen);
        // The title shows the artist, then " - ", then the track title.
        assertEquals("Banda Uno - Intro", PlayerFragment.trackTitle.getText().toString());

        Zone garden = AppHost.startZone("Giardino");
        // The second zone must be known before party mode is turned on.
        AppHost.waitForZones(hall, garden);
        AppHost.select(screen, "Party mode");
        AppHost.select(screen, "Sorgenti");
        // Two rows: the phone's own server and the MediaServer.
        AppHost.waitFor("the sources", () -> shown(screen).getAdapter().getCount() == 2);
        ListView partyMusic = browse(shown(screen));
        partyMusic.performItemClick(null, 0, 0);
        // The state text puts both transport states and the renderers into the failure message.
        AppHost.waitFor("the file on both zones", () -> garden.transport.getState() + " " + hall.transport.getState() + " " + DeviceListenerService.renderers, () -> garden.transport.getState() == TransportState.PLAYING
                && garden.transport.getUri().endsWith("/101") && hall.transport.getState() == TransportState.PLAYING);
    }

    @Test
    public void theQueueAddsListsPlaysWalksAdvancesAndRemoves() throws Exception {
        Zone zone = AppHost.startZone("Veranda");
        ListView music = browse(sources(zone));
        NavigationDrawer screen = (NavigationDrawer) music.getContext();
        // The arrow on the first row adds Intro to the queue, while clicking a folder row opens
        // that folder.
        rows(music).get(0).findViewById(R.id.arrow).performClick();
        music.performItemClick(null, 1, 0);
        AppHost.waitFor("the rock folder", () -> texts(music, R.id.trackTitle).equals(List.of("Tuono", "Pietra")));
        // Adds both Rock tracks; the latest toast confirms the add.
        for (View row : rows(music)) row.findViewById(R.id.arrow).performClick();
        assertEquals("Aggiunto alla playlist", ShadowToast.getTextOfLatestToast());

        AppHost.select(screen, "Coda");
        ListView queue = shown(screen);
        // The queue keeps the order in which entries were added.
        assertEquals(List.of("Intro", "Tuono", "Pietra"), texts(queue, R.id.trackTitle));
        queue.performItemClick(null, 0, 0);
        AppHost.waitFor("the first entry", () -> zone.transport.getState() == TransportState.PLAYING && zone.transport.getUri().endsWith("/101"));
        MainScreenTest.waitForPlayer(screen);
        screen.findViewById(R.id.nextButton).performClick();
        // /111 is Tuono, the entry after Intro.
        AppHost.waitFor("the next entry", () -> zone.transport.getState() == TransportState.PLAYING && zone.transport.getUri().endsWith("/111"));
        screen.findViewById(R.id.prevButton).performClick();
        AppHost.waitFor("the previous entry", () -> zone.transport.getState() == TransportState.PLAYING && zone.transport.getUri().endsWith("/101"));
        Thread.sleep(2500);
        // Stopping the zone from its own side acts as the end of the track; the app must then
        // start the next entry, /111.
        zone.transport.stop();
        AppHost.waitFor("the queue going on after the track ends", () -> zone.transport.getState() == TransportState.PLAYING
                && zone.transport.getUri().endsWith("/111"));

        AppHost.select(screen, "Coda");
        ListView edited = shown(screen);
        // In the queue the arrow removes its row, so tapping it on row 0 drops Intro.
        rows(edited).get(0).findViewById(R.id.arrow).performClick();
        assertEquals(List.of("Tuono", "Pietra"), texts(edited, R.id.trackTitle));
    }

    @Test
    public void inPartyModeAQueueTapPlaysAfterThePlayingEntryIsRemoved() throws Exception {
        Zone zone = AppHost.startZone("Mansarda");
        // sources() opens the zone and returns a list whose context is the NavigationDrawer.
        NavigationDrawer screen = (NavigationDrawer) sources(zone).getContext();
        AppHost.select(screen, "Party mode");
        AppHost.select(screen, "Sorgenti");
        ListView music = browse(shown(screen));
        rows(music).get(0).findViewById(R.id.arrow).performClick();
        music.performItemClick(null, 1, 0);
        AppHost.waitFor("the rock folder", () -> texts(music, R.id.trackTitle).equals(List.of("Tuono", "Pietra")));
        // After Rock is opened, row 0 is Tuono, so the queue becomes Intro, Tuono.
        rows(music).get(0).findViewById(R.id.arrow).performClick();

        AppHost.select(screen, "Coda");
        // Tapping queue row 1 plays Tuono, /111.
        shown(screen).performItemClick(null, 1, 0);
        AppHost.waitFor("the second entry", () -> zone.transport.getState() == TransportState.PLAYING && zone.transport.getUri().endsWith("/111"));
        // "Coda" is selected again so that shown() returns a list built from the current queue.
        AppHost.select(screen, "Coda");
        // Removes the playing entry, Tuono.
        rows(shown(screen)).get(1).findViewById(R.id.arrow).performClick();
        AppHost.select(screen, "Coda");
        assertEquals(List.of("Intro"), texts(shown(screen), R.id.trackTitle));
        shown(screen).performItemClick(null, 0, 0);
        // Tapping the remaining entry must still play, Intro at /101.
        AppHost.waitFor("the first entry", () -> zone.transport.getState() == TransportState.PLAYING && zone.transport.getUri().endsWith("/101"));
    }

    /** Shows the stand-in server's cover (an orange square). */
    static boolean showsCover(ImageView view) {
        // False until a bitmap drawable is set.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Only the centre pixel is compared with the cover's colour.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == Color.rgb(230, 150, 20);
    }

    @Test
    public void coversLoadIntoTheListAndThePlayer() throws Exception {
        ListView music = browse(sources(AppHost.startZone("Cantina")));
        // getChildCount() > 0 waits until the list has laid out rows; these are the list's own
        // children, unlike the rows from rows().
        AppHost.waitFor("the row's cover", () -> music.getChildCount() > 0 && showsCover(music.getChildAt(0).findViewById(R.id.listImage)));
        music.performItemClick(null, 0, 0);
        MainScreenTest.waitForPlayer((NavigationDrawer) music.getContext());
        // The player's album art must get the same cover after the tap.
        AppHost.waitFor("the player's cover", () -> showsCover(PlayerFragment.albumArt));
    }

    @Test
    public void theFilterMatchesNameOrArtistWhateverTheCase() throws Exception {
        List<MediaItemInfo> items = new ArrayList<>(List.of(PlayQueueTest.entry("Tuono", "Banda Due"), PlayQueueTest.entry("Notte", "Trio")));
        MusicListAdapter adapter = new MusicListAdapter(Robolectric.buildActivity(Activity.class).get(), items, false, true);
        // Filtering runs asynchronously, so results are waited for; "band" matches the artist
        // "Banda Due" in another case and keeps Tuono, and "Trio" then keeps Notte.
        adapter.getFilter().filter("band");
        AppHost.waitFor("the artist's match", () -> adapter.getCount() == 1 && ((MediaItemInfo) adapter.getItem(0)).getName().equals("Tuono"));
        adapter.getFilter().filter("Trio");
        AppHost.waitFor("a match in capitals", () -> adapter.getCount() == 1 && ((MediaItemInfo) adapter.getItem(0)).getName().equals("Notte"));
    }
}
