package it.welrodex.hiwifi.activities;

import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import it.welrodex.hiwifi.database.DatabaseHelper;
import it.welrodex.hiwifi.fragments.AlbumInfo;
import it.welrodex.hiwifi.fragments.TrackItem;
import it.welrodex.hiwifi.other.PlaybackState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;

public class NavigationDrawer extends AppCompatActivity {

    public static FragmentManager fragmentManager;
    public static DatabaseHelper database;
    public static SearchView searchView;
    public static MenuItem searchMenuItem;
    public static ArrayList<PlaybackState> zones = new ArrayList<>();

    public static String appVersion = "";
    public static String serverAddress;
    public static Socket socket;
    public static Thread socketThread;
    public static SocketListener socketListener = new SocketListener();

    public static int currentSection = -1;
    public static int subTabIndex = -1;
    public static int playlistIndexA = -1, playlistIndexB = -1, playlistIndexC = -1,
            playlistIndexD = -1, playlistIndexE = -1, playlistIndexF = -1;
    public static int queueIndex = -1;
    public static long partyVolume = 0;

    public static boolean shuffleOn, isPlaying, repeatOne, repeatOn, useSearchPrefix, inPlaylistMode,
            stopPending, videoStartedFlag, remoteControlled, searchMode, inPlayerEditor, inSecondaryList,
            inFilterMode, partyModeOn, isVisible, inSearchResults, inResultSearch;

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

    public static class SocketListener implements Runnable {
        public BufferedReader reader;

        public void run() {
        }
    }

    public static void sendCommand(String command) {
    }

    public static void saveZoneState() {
    }

    public static void loadZoneState() {
    }

    public static void updateTitleFromZone() {
    }

    public static void playNextTrack() {
    }

    public static void playSelectedTrack() {
    }

    public static String readAll(InputStream in) throws IOException {
        return null;
    }
}
