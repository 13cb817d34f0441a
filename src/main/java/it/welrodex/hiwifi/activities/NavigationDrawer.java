/*
 * Runs the zone player's activity. A drawer list swaps section fragments into content_frame, a
 * search view either filters the file browser or runs an artist search against a remote video API,
 * and a background thread reads the zone's command channel. Almost all state is static and is read
 * and written directly by the fragments, so it outlives any one activity instance. Per-zone
 * playback state is kept in zones and zonePlaylists under a key taken from the selected device, or
 * "AllParty" in party mode; onPause saves it, while onCreate and setPartyMode load it. Track
 * stepping keeps six playlist indices, and trackInUse plays the first one that is set.
 */
package it.welrodex.hiwifi.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.squareup.picasso.Picasso;

import it.welrodex.hiwifi.R;
import it.welrodex.hiwifi.browse.MediaEntry;
import it.welrodex.hiwifi.browse.PlayQueue;
import it.welrodex.hiwifi.database.DatabaseHelper;
import it.welrodex.hiwifi.fragments.AlbumInfo;
import it.welrodex.hiwifi.fragments.ResultSearchFragment;
import it.welrodex.hiwifi.fragments.TrackItem;
import it.welrodex.hiwifi.other.GlobalState;
import it.welrodex.hiwifi.other.PlaybackState;
import it.welrodex.hiwifi.services.DeviceListenerService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;

/**
 * The screen of one zone (or of every zone, in party mode): a drawer of sections shown in
 * content_frame, the search view, the command channel to the zone and the zone's saved state.
 */
public class NavigationDrawer extends AppCompatActivity {

    /** The port of a zone's command channel. */
    public static final int COMMAND_PORT = 5050;

    // Drawer positions; currentSection holds the section in use. Party mode, an action, sits at 5,
    // since refreshTrackInfo(5) means the live track, not a section.
    static final int PLAYER = 0, SOURCES = 1, QUEUE = 2, FAVOURITES = 3, RADIO = 4, PARTY_MODE = 5,
            TOP_RADIO = 6, ARTIST_SEARCH = 7, ZONES = 8;

    public static FragmentManager fragmentManager;
    public static DatabaseHelper database;
    public static SearchView searchView;
    public static MenuItem searchMenuItem;
    /** One state per zone key: title is the key, album the text shown, uri the cover. */
    public static ArrayList<PlaybackState> zones = new ArrayList<>();
    /**
     * Per zone key, an 11-entry array: the six playlist indices A to F, then shuffleOn, repeatOne,
     * inPlaylistMode, useSearchPrefix and remoteControlled as 1 or 0. saveZoneState and
     * loadZoneState must agree on this order.
     */
    private static final HashMap<String, int[]> zonePlaylists = new HashMap<>();
    /**
     * The key whose playlist indices and mode flags loadZoneState applied last; a later load for
     * the same key leaves those fields alone.
     */
    private static String loadedZone;

    public static String appVersion = "";
    public static String serverAddress;
    public static Socket socket;
    public static Thread socketThread;
    public static SocketListener socketListener = new SocketListener();

    public static int currentSection = -1;
    public static int subTabIndex = -1;
    /**
     * Each index is a position in one playlist, or -1 when that playlist is not in use; trackInUse
     * and playNextTrack read them.
     */
    public static int playlistIndexA = -1, playlistIndexB = -1, playlistIndexC = -1,
            playlistIndexD = -1, playlistIndexE = -1, playlistIndexF = -1;
    public static int queueIndex = -1;
    public static long partyVolume = 0;

    public static boolean shuffleOn, isPlaying, repeatOne, repeatOn, useSearchPrefix, inPlaylistMode,
            stopPending, videoStartedFlag, remoteControlled, searchMode, inPlayerEditor, inSecondaryList,
            inFilterMode, partyModeOn, isVisible, inSearchResults, inResultSearch;
    /**
     * Static, so the shutdown hook is registered at most once per process, even when the activity
     * is recreated.
     */
    private static boolean shutdownHookRegistered;

    public static ArrayList<TrackItem> searchTracks = new ArrayList<>();
    public static ArrayList<TrackItem> concertItems = new ArrayList<>();
    public static ArrayList<AlbumInfo> playlistItems = new ArrayList<>();
    public static ArrayList<TrackItem> trackQueueA = new ArrayList<>();
    public static ArrayList<TrackItem> queueA = new ArrayList<>();
    public static ArrayList<TrackItem> queueB = new ArrayList<>();
    public static ArrayList<TrackItem> queueC = new ArrayList<>();
    public static String nextQuery;
    public static String lastError;
    public static String lastRequest;
    public static URI albumUri;
    public static String artistImageUrl = "";
    public static String channelBio = "";

    /**
     * The live activity, used by static code such as updateTitleFromZone; it is null before the
     * first onCreate and after that instance is destroyed.
     */
    private static NavigationDrawer instance;
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so that updateTitleFromZone, called later in onCreate, finds an activity to
        // title.
        instance = this;
        setContentView(R.layout.navigation_drawer);
        fragmentManager = getSupportFragmentManager();
        try {
            // The version name plus ":" becomes the prefix of every track command; if the lookup
            // fails, appVersion keeps its earlier value, "" at first.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + ":";
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        database = new DatabaseHelper(this);
        database.openDatabase();
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit is acted on and reported as handled only in searchMode; otherwise the
                // view handles it itself.
                if (searchMode) searchArtist(query);
                return searchMode;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // While in filter mode, each change of text refilters the file browser's adapter
                // at once.
                if (inFilterMode && FileBrowserFragment.adapter != null) FileBrowserFragment.adapter.getFilter().filter(text);
                return inFilterMode;
            }
        });

        Device<?, ?, ?> zone = GlobalState.getSelectedDevice();
        // The host of the device's descriptor URL is the command channel's host; a device that is
        // not a RemoteDevice leaves serverAddress null.
        serverAddress = zone instanceof RemoteDevice ? ((RemoteDevice) zone).getIdentity().getDescriptorURL().getHost() : null;
        socketListener = new SocketListener();
        // Each creation starts a new listener thread; SocketListener.run closes the socket of the
        // previous one.
        socketThread = new Thread(socketListener);
        socketThread.start();
        // Registration is tried only while the UPnP service exists, so a later onCreate tries
        // again if it was missing.
        if (!shutdownHookRegistered && DeviceListenerService.upnpService != null) {
            DeviceListenerService.registerShutdownHook();
            shutdownHookRegistered = true;
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.sections)));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                // The clicked position is used directly as a section constant, so the order of
                // R.array.sections must match PLAYER through ZONES.
                selectSection(position);
            }
        });
        // The artist search's field is there, ready to type in, each time that section is shown.
        fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager manager, Fragment fragment) {
                if (fragment instanceof SearchArtistFragment && searchMenuItem != null) searchMenuItem.setVisible(true);
            }
        }, false);
        updateTitleFromZone();
        // The zone state is loaded before the first section is shown, so the player starts with
        // the zone's saved values.
        loadZoneState();
        // Only on a fresh start; after recreation the fragment manager restores the fragment that
        // was shown.
        if (savedInstanceState == null) selectSection(PLAYER);
    }

    /** Leaving the zone keeps its state, the volume dragged last too. */
    @Override
    protected void onPause() {
        super.onPause();
        saveZoneState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
    }

    /** Shows the section at a drawer position; party mode and zones are actions. */
    void selectSection(int position) {
        Fragment fragment;
        String tag = null;
        switch (position) {
            case PLAYER: fragment = new PlayerFragment(); tag = getString(R.string.lettore); break;
            case SOURCES: fragment = new DeviceListFragment(); break;
            case QUEUE: fragment = new ItemListFragment(); break;
            case FAVOURITES: fragment = new RadioPagerFragment(); tag = "favourites"; break;
            case RADIO: fragment = new GenrePagerFragment(); tag = "radio"; break;
            case TOP_RADIO: fragment = new TopRadioFragment(); break;
            case ARTIST_SEARCH: fragment = new SearchArtistFragment(); break;
            // Party mode toggles on the connected flag; actions return before currentSection is
            // changed.
            case PARTY_MODE: setPartyMode(!GlobalState.getConnected()); return;
            // Ends this activity, going back to the screen that opened it.
            case ZONES: finish(); return;
            default: return;
        }
        currentSection = position;
        // Only these two tagged screens are removed first; sections with a null tag pile up on the
        // back stack.
        if (position == FAVOURITES || position == RADIO) leaveBackStack(tag);
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, tag).addToBackStack(tag).commit();
    }

    /**
     * A tabbed screen holds the one instance of each of its tabs, so the old screen of its kind
     * leaves the back stack, with what was opened after it, before a new one is shown.
     */
    private static void leaveBackStack(String tag) {
        // If no entry has this tag, nothing is popped. The pop and the commit that follows are
        // both queued on the manager and run in that order.
        fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** The artist search: its videos, playlists, live videos and channel, then the results' tabs. */
    void searchArtist(final String artist) {
        // Clearing focus closes the keyboard before the results arrive.
        searchView.clearFocus();
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... none) {
                try {
                    String query = "search?part=snippet&maxResults=50&q=" + URLEncoder.encode(artist, "UTF-8");
                    JSONArray channels = videoApi(query + "&type=channel");
                    // Details are fetched only for the first matching channel; when no channel
                    // matches, an empty array takes their place.
                    JSONArray channel = channels.length() == 0 ? new JSONArray()
                            : videoApi("channels?part=snippet&id=" + channels.getJSONObject(0).getJSONObject("id").getString("channelId"));
                    // Result layout read by onPostExecute: 0 videos, 1 playlists, 2 videos for the
                    // artist plus " live", 3 channel details.
                    return new Object[]{videoApi(query + "&type=video"), videoApi(query + "&type=playlist"),
                            videoApi(query + URLEncoder.encode(" live", "UTF-8") + "&type=video"), channel};
                } catch (IOException | JSONException e) {
                    // Any network or parse failure gives four empty arrays, so onPostExecute still
                    // runs and shows an empty results screen.
                    return new Object[]{new JSONArray(), new JSONArray(), new JSONArray(), new JSONArray()};
                }
            }

            @Override
            protected void onPostExecute(Object[] found) {
                try {
                    // This runs on the UI thread and replaces the contents of the shared static
                    // lists.
                    videos((JSONArray) found[0], searchTracks);
                    videos((JSONArray) found[2], concertItems);
                    JSONArray albums = (JSONArray) found[1];
                    playlistItems.clear();
                    for (int i = 0; i < albums.length(); i++) {
                        AlbumInfo album = new AlbumInfo();
                        // For a playlist, name holds its id and creator holds its title.
                        album.name = albums.getJSONObject(i).getJSONObject("id").getString("playlistId");
                        album.creator = albums.getJSONObject(i).getJSONObject("snippet").getString("title");
                        album.artUri = thumbnail(albums.getJSONObject(i).getJSONObject("snippet"), "default");
                        playlistItems.add(album);
                    }
                    JSONArray channel = (JSONArray) found[3];
                    // optString gives "" when the channel has no description.
                    channelBio = channel.length() == 0 ? "" : channel.getJSONObject(0).getJSONObject("snippet").optString("description");
                    artistImageUrl = channel.length() == 0 ? "" : thumbnail(channel.getJSONObject(0).getJSONObject("snippet"), "high").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String tag = getString(R.string.trova_artista);
                // The previous results screen leaves the back stack, so only one is ever on it.
                leaveBackStack(tag);
                fragmentManager.beginTransaction().replace(R.id.content_frame, new ResultSearchFragment(), tag).addToBackStack(tag).commit();
            }
        }.execute();
    }

    /** The items of a video API answer, asked as AlbumFragment asks. */
    private static JSONArray videoApi(String request) throws IOException, JSONException {
        // request must already contain "?", since the key is appended with "&".
        URL url = new URL("https://www.googleapis.com/youtube/v3/" + request + "&key=YOUR_YOUTUBE_API_KEY");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("User-Agent", "");
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        String json;
        // The stream closes through try-with-resources and the connection is released in finally.
        // For an HTTP error status, getInputStream throws IOException.
        try (InputStream inputStream = conn.getInputStream()) {
            json = readAll(inputStream);
        } finally {
            conn.disconnect();
        }
        // Only the top-level "items" array is returned; if it is missing, a JSONException is
        // thrown.
        return new JSONObject(json).getJSONArray("items");
    }

    /** Each video as a TrackItem: its title, its id as name, its thumbnail. */
    private static void videos(JSONArray items, ArrayList<TrackItem> into) throws JSONException {
        // Cleared first, so the list holds only this answer's entries.
        into.clear();
        for (int i = 0; i < items.length(); i++) {
            JSONObject snippet = items.getJSONObject(i).getJSONObject("snippet");
            into.add(new TrackItem(snippet.getString("title"), items.getJSONObject(i).getJSONObject("id").getString("videoId"), thumbnail(snippet, "default")));
        }
    }

    private static URI thumbnail(JSONObject snippet, String size) throws JSONException {
        // Reads snippet.thumbnails.<size>.url, with size such as "default" or "high".
        return URI.create(snippet.getJSONObject("thumbnails").getJSONObject(size).getString("url"));
    }

    /** Party mode plays the "AllParty" queue on every zone at one volume; off returns to the zone. */
    void setPartyMode(boolean on) {
        if (on) {
            // The save must come before setConnected(true), because zoneKey depends on that flag:
            // the zone is saved under its device UDN, and loadZoneState then reads the "AllParty"
            // state.
            saveZoneState();
            GlobalState.setConnected(true);
            partyModeOn = true;
            // The party group is created once and reused afterwards.
            if (!DeviceListenerService.partyGroups.containsKey("AllParty")) {
                DeviceListenerService.partyGroups.put("AllParty", new PlayQueue());
            }
            loadZoneState();
            // partyVolume now holds the volume loaded from the "AllParty" state.
            DeviceListenerService.setVolume(partyVolume);
        } else {
            PlayerFragment.resetPlayer();
            // Once the flag is cleared, zoneKey returns the device UDN again, so the load brings
            // back that zone's state.
            GlobalState.setConnected(false);
            partyModeOn = false;
            loadZoneState();
        }
        updateTitleFromZone();
        selectSection(PLAYER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        searchMenuItem = menu.add(R.string.filtra);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchMenuItem.setActionView(searchView);
        // The item shows only while filtering or searching at the time the menu is built.
        searchMenuItem.setVisible(inFilterMode || searchMode);
        return true;
    }

    @Override
    public void onBackPressed() {
        Fragment shown = fragmentManager.findFragmentById(R.id.content_frame);
        // In the file browser, a false return from navigateUp consumes the press; only true lets
        // it fall through to the checks below.
        if (shown instanceof FileBrowserFragment && !FileBrowserFragment.navigateUp()) return;
        // In the genre tab's editor, Back reloads the genre list instead of leaving the screen.
        if (shown instanceof GenrePagerFragment && subTabIndex == 0 && inPlayerEditor) {
            RadioGenreFragment.loadGenres();
            return;
        }
        // In the second tab's secondary list, Back reloads the locations instead of leaving.
        if (shown instanceof GenrePagerFragment && subTabIndex == 1 && inSecondaryList) {
            LocationFragment.loadLocations();
            return;
        }
        super.onBackPressed();
    }

    /** Connects to the zone's command channel and reads its lines; "started" means playing. */
    public static class SocketListener implements Runnable {
        public BufferedReader reader;

        public void run() {
            // Each running listener replaces the shared field, so it always refers to the latest
            // listener.
            socketListener = this;
            try {
                // Closing the previous socket makes the older listener's blocked readLine throw,
                // which ends that thread through the catch.
                if (socket != null) socket.close();
                socket = new Socket(serverAddress, COMMAND_PORT);
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                for (String line; reader != null && (line = reader.readLine()) != null; ) {
                    // Only the exact line "started" has an effect; every other line is ignored.
                    if (line.equals("started")) {
                        remoteControlled = true;
                        videoStartedFlag = true;
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // no channel: commands are dropped until a fragment starts a new listener
            }
        }
    }

    /** Writes one command line to the zone, off the UI thread. */
    public static void sendCommand(final String command) {
        // The socket is captured at call time, so a reconnect afterwards does not redirect this
        // command.
        final Socket channel = socket;
        if (channel == null) return;
        // Each command gets its own thread, so two commands sent in quick succession are not
        // ordered relative to each other.
        new Thread(new Runnable() {
            public void run() {
                try {
                    channel.getOutputStream().write((command + "\n").getBytes("UTF-8"));
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    private static String zoneKey() {
        // In party mode, every zone shares the one "AllParty" key.
        if (GlobalState.getConnected()) return "AllParty";
        Device<?, ?, ?> zone = GlobalState.getSelectedDevice();
        return zone == null ? null : zone.getIdentity().getUdn().toString();
    }

    private static PlaybackState zoneState(String key) {
        for (PlaybackState zone : zones) {
            // Zones are matched by title, which holds the key; the first match wins, and null
            // means the key has no state yet.
            if (zone.getTitle().equals(key)) return zone;
        }
        return null;
    }

    /** Keeps what the player shows and uses under the zone's key. */
    public static void saveZoneState() {
        String key = zoneKey();
        if (key == null) return;
        PlaybackState zone = zoneState(key);
        if (zone == null) {
            zone = new PlaybackState();
            zone.setTitle(key);
            zones.add(zone);
        }
        zone.setAlbum(PlayerFragment.currentTrackText);
        zone.setUri(PlayerFragment.artUri);
        zone.setCoverResId(PlayerFragment.coverResId);
        // position stores partyVolume truncated to int, enabled stores stopPending and looping
        // stores repeatOn; loadZoneState reads the same fields back.
        zone.setPosition((int) partyVolume);
        zone.setPlaying(isPlaying);
        zone.setEnabled(stopPending);
        zone.setLooping(repeatOn);
        // A new array replaces the key's previous one on every save.
        zonePlaylists.put(key, new int[]{playlistIndexA, playlistIndexB, playlistIndexC, playlistIndexD,
                playlistIndexE, playlistIndexF, shuffleOn ? 1 : 0, repeatOne ? 1 : 0, inPlaylistMode ? 1 : 0,
                useSearchPrefix ? 1 : 0, remoteControlled ? 1 : 0});
    }

    /**
     * Restores what the zone's player shows; a zone seen for the first time starts empty. Its
     * playlist and play modes come back only when the zone changes, since the screens set those
     * after they save.
     */
    public static void loadZoneState() {
        String key = zoneKey();
        PlaybackState zone = key == null ? null : zoneState(key);
        int[] playlists = zone == null ? null : zonePlaylists.get(key);
        // A missing state or a missing array both fall back to an empty state and the defaults:
        // every index -1 and every flag off.
        if (zone == null || playlists == null) {
            zone = new PlaybackState();
            playlists = new int[]{-1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0};
        }
        PlayerFragment.currentTrackText = zone.getAlbum();
        PlayerFragment.artUri = zone.getUri();
        PlayerFragment.coverResId = zone.getCoverResId();
        partyVolume = zone.getPosition();
        isPlaying = zone.getPlaying();
        stopPending = zone.getEnabled();
        repeatOn = zone.getLooping();
        // Example: going from a zone to "AllParty" applies the "AllParty" indices. A second load
        // for "AllParty", such as the one in playSelectedTrack, keeps whatever indices the screens
        // have set since.
        if (key != null && !key.equals(loadedZone)) {
            loadedZone = key;
            playlistIndexA = playlists[0];
            playlistIndexB = playlists[1];
            playlistIndexC = playlists[2];
            playlistIndexD = playlists[3];
            playlistIndexE = playlists[4];
            playlistIndexF = playlists[5];
            shuffleOn = playlists[6] == 1;
            repeatOne = playlists[7] == 1;
            inPlaylistMode = playlists[8] == 1;
            useSearchPrefix = playlists[9] == 1;
            remoteControlled = playlists[10] == 1;
        }
        // Views are touched only while the player fragment's views exist.
        if (PlayerFragment.trackTitle != null) PlayerFragment.trackTitle.setText(PlayerFragment.currentTrackText);
        if (PlayerFragment.albumArt != null) {
            // A saved cover uri is loaded with Picasso; otherwise the saved resource is shown, or
            // the default drawable when that resource is 0.
            if (PlayerFragment.artUri != null) Picasso.with(PlayerFragment.albumArt.getContext()).load(PlayerFragment.artUri.toString()).into(PlayerFragment.albumArt);
            else PlayerFragment.albumArt.setImageResource(PlayerFragment.coverResId != 0 ? PlayerFragment.coverResId : R.drawable.welrodex);
        }
    }

    /** The zone's stored name, else its friendly name; "AllParty Mode" in party mode. */
    public static void updateTitleFromZone() {
        Device<?, ?, ?> zone = GlobalState.getSelectedDevice();
        // Both an activity and a selected device are required, even in party mode.
        if (instance == null || zone == null) return;
        if (GlobalState.getConnected()) {
            instance.setTitle("AllParty Mode");
        } else {
            // A name stored under the device UDN in the "ZoneNames" preferences wins over the
            // device's friendly name.
            instance.setTitle(instance.getSharedPreferences("ZoneNames", Context.MODE_PRIVATE)
                    .getString(zone.getIdentity().getUdn().toString(), zone.getDetails().getFriendlyName()));
        }
    }

    private static int next(int index, int size) {
        // next(2, 5) gives 3 and next(4, 5) wraps to 0. With repeatOne set, next(2, 5) stays 2,
        // and -1 always stays -1.
        if (index == -1 || repeatOne) return index;
        return index < size - 1 ? index + 1 : 0;
    }

    /** Moves the playlist in use one entry forward, wrapping to the first, and plays it by command. */
    public static void playNextTrack() {
        queueIndex = -1;
        // Every index in use moves forward, each wrapping at the size of its own list.
        if (playlistIndexA != -1) playlistIndexA = next(playlistIndexA, TopRadioFragment.parsedItems.size());
        if (playlistIndexB != -1) playlistIndexB = next(playlistIndexB, searchTracks.size());
        if (playlistIndexC != -1) playlistIndexC = next(playlistIndexC, trackQueueA.size());
        if (playlistIndexD != -1) playlistIndexD = next(playlistIndexD, queueB.size());
        if (playlistIndexE != -1) playlistIndexE = next(playlistIndexE, FavoritesFragment2.favorites.size());
        if (playlistIndexF != -1) playlistIndexF = next(playlistIndexF, FavoritesFragment.favorites.size());
        TrackItem track = trackInUse();
        // The command is appVersion, then "y", then the entry's name; for radio entries the name
        // is the station url.
        if (track != null) sendCommand(appVersion + "y" + track.getName());
    }

    /** The entry of the playlist in use: its title, its command id as name, its cover. */
    private static TrackItem trackInUse() {
        // Priority order: A, then E, both converted from a MediaEntry into a TrackItem with the
        // url as its name; after them come B, C, D and F.
        MediaEntry radio = playlistIndexA != -1 ? TopRadioFragment.parsedItems.get(playlistIndexA)
                : playlistIndexE != -1 ? FavoritesFragment2.favorites.get(playlistIndexE) : null;
        if (radio != null) return new TrackItem(radio.getName(), radio.getUrl(), radio.getImageUri());
        return playlistIndexB != -1 ? searchTracks.get(playlistIndexB)
                : playlistIndexC != -1 ? trackQueueA.get(playlistIndexC)
                : playlistIndexD != -1 ? queueB.get(playlistIndexD)
                : playlistIndexF != -1 ? FavoritesFragment.favorites.get(playlistIndexF) : null;
    }

    /** Shows the title and cover of the entry in use and keeps the zone state; sends nothing. */
    public static void playSelectedTrack() {
        TrackItem track = trackInUse();
        if (track == null) return;
        videoStartedFlag = false;
        stopPending = true;
        PlayerFragment.currentTrackText = track.getTitle();
        PlayerFragment.artUri = track.getUri();
        PlayerFragment.coverResId = 0;
        // Saving and then loading pushes the new title and cover into the player views; the key is
        // unchanged, so the indices stay as they are.
        saveZoneState();
        loadZoneState();
    }

    /** The whole stream as UTF-8 text. */
    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in 8 KiB chunks and stops when read returns 0 or -1.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
