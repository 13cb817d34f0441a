/*
 * Drives the zone screen through Robolectric against a zone that each test starts. It covers the
 * radio catalogs by genre and by nation, the top list, and the artist search with its four tabs.
 * The helpers switch pager tabs, wait for views to fill, and read row text straight from the
 * adapters. A long press followed by the dialog's OK adds a row to favourites, and the database is
 * then checked for it. Most tests end by waiting for the zone's transport to report PLAYING at the
 * expected URI and then for the player screen. AppHost is stopped after every test.
 */
package it.welrodex.hiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import it.welrodex.hiwifi.activities.NavigationDrawer;
import it.welrodex.hiwifi.browse.MediaEntry;
import it.welrodex.hiwifi.fragments.TrackItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.TransportState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Zone;

@RunWith(RobolectricTestRunner.class)
public class RadioAndSearchTest {

    private Zone zone;
    private NavigationDrawer screen;

    @Before
    public void openZone() throws Exception {
        // The order matters: services first, then the app, then the zone. The screen is opened on
        // the zone only once it exists.
        AppHost.startServices();
        AppHost.start();
        zone = AppHost.startZone("Mansarda");
        screen = AppHost.openZone(zone);
    }

    @After
    public void stop() throws Exception {
        AppHost.stop();
    }

    /** The list of a pager's page, once it shows rows. */
    static <T extends View> T page(NavigationDrawer screen, int tab, int listId) throws Exception {
        // The pager is found inside whatever fragment currently sits in content_frame, reached
        // through NavigationDrawer's static fragmentManager.
        ViewPager pager = NavigationDrawer.fragmentManager.findFragmentById(R.id.content_frame).getView().findViewById(R.id.pager);
        // The false argument switches tabs without smooth scrolling, so the tab is selected at
        // once.
        pager.setCurrentItem(tab, false);
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
        // The page has to be created, shown, and holding the wanted view before it is returned,
        // because the pager builds pages only as it shows them.
        AppHost.waitFor("the page", () -> page.getView() != null && page.getView().isShown() && page.getView().findViewById(listId) != null);
        return page.getView().findViewById(listId);
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh through the adapter with no recycled view and read from its
            // trackBoth text. The names therefore reflect the adapter's data whether or not the
            // ListView has laid the row out.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.trackBoth)).getText().toString());
        }
        return names;
    }

    void playsAndOpensThePlayer(String uri) throws Exception {
        // The first lambda only builds text from the state, the URI and the socket. The condition
        // is the second one: the zone must be PLAYING exactly this URI.
        AppHost.waitFor(uri, () -> zone.transport.getState() + " " + zone.transport.getUri() + " " + NavigationDrawer.socket,
                () -> uri.equals(zone.transport.getUri()) && zone.transport.getState() == TransportState.PLAYING);
        MainScreenTest.waitForPlayer(screen);
    }

    /** Long press, OK in the dialog; the toast that answers. */
    static String addToFavourites(ListView list, int row) {
        // The listener is called directly with a null view and id 0, so no row view has to exist.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        AppHost.confirm();
        // Only the most recent toast is read, so the result is the answer to this long press only
        // if the press raised a toast.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens a catalog's first list, then a node in it, then plays its first station. */
    void catalog(int tab, List<String> top, String node, List<String> stations) throws Exception {
        AppHost.select(screen, "Radio");
        ListView list = page(screen, tab, R.id.list);
        // Rows are compared as a whole list, so any extra, missing or reordered row keeps the wait
        // going.
        AppHost.waitFor("the catalog", () -> names(list).equals(top));
        // The row index comes from the expected top list; for example, "Rock" is at 0 among the
        // genres and "Italia" is at 0 among the nations.
        list.performItemClick(null, top.indexOf(node), 0);
        AppHost.waitFor("the stations", () -> names(list).equals(stations));
        // The same row is added twice. The first press adds the radio, and the second is refused
        // as already a favourite.
        assertEquals("Radio aggiunta ai preferiti", addToFavourites(list, 0));
        assertEquals("Già nei preferiti", addToFavourites(list, 0));
        assertEquals(stations.get(0), ((MediaEntry) NavigationDrawer.database.getRadios().get(0)).getName());

        // Back returns from the stations to the catalog in the same ListView. The node is then
        // opened again, so the station is played after a back-and-reopen.
        screen.onBackPressed();
        AppHost.waitFor("the catalog again", () -> names(list).equals(top));
        list.performItemClick(null, top.indexOf(node), 0);
        AppHost.waitFor("the stations again", () -> names(list).equals(stations));
        list.performItemClick(null, 0, 0);
    }

    @Test
    public void genresLeadToStationsThatPlayOnTheZone() throws Exception {
        // Tab 0 holds the genres, and tab 1 in the next test holds the nations.
        catalog(0, List.of("Rock", "Jazz", "Classica"), "Rock", List.of("Rock Uno", "Rock Due"));
        playsAndOpensThePlayer("http://www.music-service.example/streams/rock-uno.mp3");
    }

    @Test
    public void nationsLeadToStationsThatPlayOnTheZone() throws Exception {
        catalog(1, List.of("Italia", "Francia"), "Italia", List.of("Radio Roma", "Radio Milano"));
        playsAndOpensThePlayer("http://www.radio-catalog.example/streams/radio-roma.mp3");
    }

    @Test
    public void topRadioPlaysByCommandAndAddsToTopFavourites() throws Exception {
        AppHost.select(screen, "Top ascolti");
        ListView list = NavigationDrawer.fragmentManager.findFragmentById(R.id.content_frame).getView().findViewById(R.id.topAscoltiListView);
        AppHost.waitFor("the top list", () -> names(list).equals(List.of("Estate - Mare", "Inverno - Neve", "Autunno - Foglie")));
        // Row 1 is "Inverno - Neve". Adding it puts it first in the top-songs favourites, and
        // tapping the same row plays its stream.
        assertEquals("Canzone aggiunta ai preferiti", addToFavourites(list, 1));
        assertEquals("Inverno - Neve", ((MediaEntry) NavigationDrawer.database.getTopSongs().get(0)).getName());
        list.performItemClick(null, 1, 0);
        playsAndOpensThePlayer("http://www.radio-service.example/streams/inverno-neve.mp3");
    }

    void search(String artist) throws Exception {
        AppHost.select(screen, "Trova artista");
        // Selecting the drawer entry must switch NavigationDrawer into search mode before a query
        // is typed.
        assertTrue(NavigationDrawer.searchMode);
        searchAgain(artist);
    }

    /** Types the artist into the search field that the screen shows, and waits for new results. */
    void searchAgain(String artist) throws Exception {
        // The fragment shown before the query is kept, so the wait needs a different
        // ResultSearchFragment and not the old results.
        Fragment before = NavigationDrawer.fragmentManager.findFragmentById(R.id.content_frame);
        AppHost.waitFor("the search field", () -> NavigationDrawer.searchMenuItem.isVisible() && NavigationDrawer.searchView.isShown());
        // The true argument submits the query as well as setting its text.
        NavigationDrawer.searchView.setQuery(artist, true);
        AppHost.waitFor("the results", () -> NavigationDrawer.fragmentManager.findFragmentById(R.id.content_frame) != before
                && NavigationDrawer.fragmentManager.findFragmentById(R.id.content_frame).getClass().getSimpleName().equals("ResultSearchFragment"));
    }

    static List<String> titles(List<TrackItem> tracks) {
        List<String> titles = new ArrayList<>();
        for (TrackItem track : tracks) titles.add(track.getTitle());
        return titles;
    }

    @Test
    public void theArtistSearchFillsItsTabsAndPlaysWhatIsTapped() throws Exception {
        search("Banda Rossa");
        // Five rows are expected on tab 0. The playlists and concerts are checked through
        // NavigationDrawer's static lists, not through their pages.
        assertEquals(5, ((ListView) page(screen, 0, R.id.videosListView)).getAdapter().getCount());
        assertEquals(2, NavigationDrawer.playlistItems.size());
        assertEquals(List.of("Banda Rossa - Live all'Arena", "Banda Rossa - Tuono (Live in Piazza)"), titles(NavigationDrawer.concertItems));
        TextView bio = page(screen, 3, R.id.biography_txt);
        assertEquals("Banda Rossa suona rock dal 1990, tra Roma e Milano.", bio.getText().toString());

        ListView tracks = page(screen, 0, R.id.videosListView);
        assertEquals("Canzone aggiunta ai preferiti", addToFavourites(tracks, 1));
        // The stored favourite from row 1 is named br-pietra, which is the same value that is
        // later played as the transport URI.
        assertEquals("br-pietra", ((TrackItem) NavigationDrawer.database.getOnDemand().get(0)).getName());
        // Row 0 plays br-tuono, and next then moves on to br-pietra, which is row 1 of the same
        // list.
        tracks.performItemClick(null, 0, 0);
        playsAndOpensThePlayer("br-tuono");
        screen.findViewById(R.id.nextButton).performClick();
        AppHost.waitFor("the next track", () -> "br-pietra".equals(zone.transport.getUri()));
    }

    @Test
    public void prevStepsBackThroughTheConcerts() throws Exception {
        // Row 1 of the concerts tab plays br-piazza, and prev then steps back to row 0, br-arena.
        search("Banda Rossa");
        ((ListView) page(screen, 2, R.id.videosListView)).performItemClick(null, 1, 0);
        playsAndOpensThePlayer("br-piazza");
        screen.findViewById(R.id.prevButton).performClick();
        AppHost.waitFor("the previous concert", () -> "br-arena".equals(zone.transport.getUri()));
    }

    @Test
    public void anAlbumListsItsCleanedTitlesAndPlaysThem() throws Exception {
        search("Banda Rossa");
        ListView albums = page(screen, 1, R.id.albumsListView);
        albums.performItemClick(null, 0, 0);
        AppHost.waitFor("the album", () -> NavigationDrawer.fragmentManager.findFragmentById(R.id.content_frame).getView() != null
                && NavigationDrawer.fragmentManager.findFragmentById(R.id.content_frame).getView().findViewById(R.id.showAlbumListView) != null
                && ((ListView) NavigationDrawer.fragmentManager.findFragmentById(R.id.content_frame).getView().findViewById(R.id.showAlbumListView)).getAdapter() != null);
        ListView album = NavigationDrawer.fragmentManager.findFragmentById(R.id.content_frame).getView().findViewById(R.id.showAlbumListView);
        // The expected titles are the cleaned ones, and the first keeps a trailing space, so the
        // comparison holds to the character.
        assertEquals(List.of("Banda Rossa - Tuono ", "Banda Rossa - Pietra"), names(album));
        album.performItemClick(null, 1, 0);
        playsAndOpensThePlayer("br-pietra");
    }

    @Test
    public void anUnknownArtistFindsNothingAndAChannelWithoutTextShowsNoBiography() throws Exception {
        search("Nessuno");
        assertEquals(0, ((ListView) page(screen, 0, R.id.videosListView)).getAdapter().getCount());
        assertTrue(NavigationDrawer.playlistItems.isEmpty() && NavigationDrawer.concertItems.isEmpty());
        // An unknown artist leaves the biography as empty text.
        assertEquals("", ((TextView) page(screen, 3, R.id.biography_txt)).getText().toString());
        // searchAgain is used because the screen is already in search mode with its field shown.
        searchAgain("Trio Tre");
        assertEquals(List.of("Trio Tre - Notte blu"), names(page(screen, 0, R.id.videosListView)));
        // Trio Tre is found but has no biography text, so a fixed message is shown instead of
        // empty text.
        assertEquals("Nessuna biografia disponibile", ((TextView) page(screen, 3, R.id.biography_txt)).getText().toString());
    }
}
