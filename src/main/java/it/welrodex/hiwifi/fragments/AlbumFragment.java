/*
 * Fetches a YouTube playlist in a background task, lists its videos, and plays a tapped video on
 * the selected device. The AsyncTask clears the shared tracks list, downloads the playlist JSON
 * and turns each item into a TrackItem. Its onPostExecute then binds the list and the tap and
 * long-press handlers. A tap copies the list into NavigationDrawer.trackQueueA, sends a play
 * command and shows a blocking progress dialog. A 100 ms TimerTask then waits for
 * NavigationDrawer.videoStartedFlag, while a 20 second CountDownTimer ends the attempt if the flag
 * never comes. The fields progressDialog, timer and timeoutTimer are shared by these callbacks,
 * and a non-null progressDialog marks an attempt in progress.
 */
package it.welrodex.hiwifi.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import it.welrodex.hiwifi.R;
import it.welrodex.hiwifi.activities.NavigationDrawer;
import it.welrodex.hiwifi.activities.PlayerFragment;
import it.welrodex.hiwifi.adapters.FavoritesAdapter;
import it.welrodex.hiwifi.other.GlobalState;
import it.welrodex.hiwifi.services.DeviceListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.jupnp.model.meta.Device;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static, so it holds the view of whichever instance last ran onCreateView; onPostExecute
     * finds the list view through it.
     */
    private static View rootView;
    private Device<?, ?, ?> device = null;
    /**
     * Non-null only while a play attempt waits. The tap handler ignores taps until success or
     * timeout sets it back to null.
     */
    private ProgressDialog progressDialog = null;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout headerProgress;
    /**
     * Filled by the background task and read by position in the tap and long-press handlers, so
     * each list index matches its row position.
     */
    private ArrayList<TrackItem> tracks = new ArrayList<>();

    /**
     * Polling timer for the current play attempt. It is replaced on each tap and cancelled on
     * success or timeout.
     */
    private Timer timer;
    private CountDownTimer timeoutTimer;
    /**
     * Static and shared by all instances. Each poll and each countdown tick sets it true; it goes
     * false once playback starts or the countdown ends.
     */
    public static boolean loading = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_show_album, container, false);

        // The isTablet resource is resolved per device configuration. A value of "yes" locks
        // landscape, and any other value locks portrait.
        if (getResources().getString(R.string.isTablet).equals("yes")) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        device = GlobalState.getSelectedDevice();

        if (device != null) {
            // Zone names are stored in the ZoneNames preferences, keyed by the device UDN string.
            // A device with no stored name shows "Hi-Wi-Fi client".
            String zoneName = DeviceListenerService.appContext.getSharedPreferences("ZoneNames", Context.MODE_PRIVATE).getString(device.getIdentity().getUdn().toString(), "Hi-Wi-Fi client");
            getActivity().setTitle(zoneName);
        }

        //pull-to-refresh Gestures
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(AlbumFragment.this);

        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_dark,
                android.R.color.white,
                android.R.color.holo_blue_dark,
                android.R.color.white);

        // Pull-to-refresh stays disabled, so the gesture never reaches onRefresh. The layout is
        // used only to show the refreshing state.
        refreshLayout.setEnabled(false);

        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
            }
        });

        headerProgress = (LinearLayout) rootView.findViewById(R.id.linlaHeaderProgress);

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            /** Set when the playlist could not be had. */
            private boolean failed;

            @Override
            protected void onPreExecute() {

                // Clearing here, on the UI thread before doInBackground starts, lets the loop
                // below fill the list from index 0.
                tracks.clear();

                refreshLayout.setRefreshing(true);

                // The list container stays hidden and the header spinner stays visible until
                // onPostExecute reverses both.
                refreshLayout.setVisibility(View.GONE);

                headerProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    // The playlist id is read from NavigationDrawer.lastError and concatenated
                    // into the request URL.
                    String albumid = NavigationDrawer.lastError;

                    // Only one request is made, with maxResults=50, so the list holds at most 50
                    // entries.
                    URL url = new URL("https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&maxResults=50&playlistId=" + albumid + "&key=YOUR_YOUTUBE_API_KEY");

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("User-Agent", "");
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.connect();

                    // The stream closes and the connection ends, whether or not the read succeeds.
                    String json;
                    try (InputStream inputStream = conn.getInputStream()) {
                        json = NavigationDrawer.readAll(inputStream);
                    } finally {
                        conn.disconnect();
                    }

                    // A JSONException is caught here without setting failed. No toast appears, and
                    // any items parsed before the bad one stay in the list.
                    try {
                        final JSONObject rootObject = new JSONObject(json);

                        // The items array is looked up again on each pass. An empty array leaves
                        // the list empty.
                        for (int i = 0; i < rootObject.getJSONArray("items").length(); i++) {

                            JSONObject snippet = rootObject.getJSONArray("items").getJSONObject(i).getJSONObject("snippet");
                            String videoid = snippet.getJSONObject("resourceId").getString("videoId");
                            // Each non-greedy pattern drops one bracketed group plus one following
                            // space. For example, "Song (Live) [HD]" becomes "Song [HD]" and then
                            // "Song ".
                            String videoTitle = snippet.getString("title").replaceAll("\\(.*?\\) ?", "").replaceAll("\\[.*?\\] ?", "");

                            TrackItem songItem = new TrackItem();
                            // The name field carries the video id. Both the play command and the
                            // favourites check use it.
                            songItem.name = videoid;
                            songItem.title = videoTitle;
                            // Every track gets the same NavigationDrawer.albumUri, which is later
                            // used as the art URI for the player and for favourites.
                            songItem.uri = NavigationDrawer.albumUri;

                            // The list starts empty and i rises by one each pass, so inserting at
                            // i appends the items in playlist order.
                            tracks.add(i, songItem);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e1) {
                    // On a network failure the list stays empty, and onPostExecute still shows it,
                    // says so and restores the views.
                    failed = true;
                    e1.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // failed is set only on an IOException. The list below is still bound, and in that
                // case it is empty.
                if (failed) Toast.makeText(getActivity(), R.string.elenco_non_disponibile, Toast.LENGTH_LONG).show();

                final ListView listView = (ListView) rootView.findViewById(R.id.showAlbumListView);
                // The adapter and listeners are bound only after the fetch, so rows exist only
                // from this point on.
                listView.setAdapter(new FavoritesAdapter(getActivity(), tracks));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Blocks a second play attempt while the dialog from the first is still
                        // up.
                        if (progressDialog == null) {

                            TrackItem track = tracks.get(position);

                            // Sets album playback state: index C takes the chosen position, and
                            // the other playlist indices are reset to -1.
                            NavigationDrawer.inPlaylistMode = false;
                            NavigationDrawer.useSearchPrefix = true;
                            NavigationDrawer.playlistIndexA = -1;
                            NavigationDrawer.playlistIndexB = -1;
                            NavigationDrawer.playlistIndexD = -1;
                            NavigationDrawer.playlistIndexF = -1;
                            NavigationDrawer.playlistIndexE = -1;
                            NavigationDrawer.playlistIndexC = position;
                            // Cleared before polling starts, so only a start signal that arrives
                            // after this tap can end the wait.
                            NavigationDrawer.videoStartedFlag = false;

                            // The queue is replaced with every album track, in list order.
                            if (!NavigationDrawer.trackQueueA.isEmpty())
                                NavigationDrawer.trackQueueA.clear();
                            for (int y = 0; y < tracks.size(); y++) {
                                NavigationDrawer.trackQueueA.add(tracks.get(y));
                            }

                            // Only the selected device is stopped before the new video is
                            // requested.
                            if (device != null)
                                DeviceListenerService.stopDevice(device);

                            PlayerFragment.artUri = track.getUri();
                            PlayerFragment.currentTrackText = track.getTitle();
                            PlayerFragment.coverResId = 0;
                            PlayerFragment.trackTitle.setText(track.getTitle());

                            // Polls every 100 ms, starting at once, on the daemon thread that
                            // Timer(true) creates.
                            AlbumPlayerOpenTask timerTask = new AlbumPlayerOpenTask();
                            timer = new Timer(true);
                            timer.scheduleAtFixedRate(timerTask, 0, 100);

                            // gives up waiting for playback after 20 seconds
                            timeoutTimer = new CountDownTimer(20000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    loading = true;
                                }

                                // Timeout path. The cleanup runs only if the dialog is still
                                // showing, meaning no poll has seen the start signal. It replaces
                                // the socket listener thread, clears the waiting state, sends any
                                // pending stop and resets the player display to the default cover.
                                public void onFinish() {
                                    loading = false;
                                    ProgressDialog dialog = progressDialog;
                                    if (dialog != null) {
                                        if (dialog.isShowing()) {
                                            // Interrupts the running listener and starts a fresh
                                            // SocketListener thread in its place.
                                            NavigationDrawer.socketThread.interrupt();
                                            NavigationDrawer.socketThread = null;
                                            NavigationDrawer.socketThread = new Thread(new NavigationDrawer.SocketListener());
                                            NavigationDrawer.socketThread.start();
                                            NavigationDrawer.videoStartedFlag = false;
                                            dialog.dismiss();
                                            progressDialog = null;
                                            timer.cancel();
                                            timer.purge();

                                            // The tap set stopPending to true, so a timed-out
                                            // attempt sends one stop command and then clears the
                                            // flag.
                                            if (NavigationDrawer.stopPending) {
                                                NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "stop");
                                                NavigationDrawer.stopPending = false;
                                            }

                                            PlayerFragment.resetPending = true;
                                            PlayerFragment.resetAfterStop();

                                            PlayerFragment.trackTitle.setText("");
                                            PlayerFragment.albumArt.setImageResource(R.drawable.welrodex);
                                            PlayerFragment.artUri = null;
                                            PlayerFragment.coverResId = R.drawable.welrodex;

                                            NavigationDrawer.saveZoneState();
                                        }
                                    }
                                    // The timer is cancelled again outside the showing check, so
                                    // polling stops even when the dialog was already gone.
                                    timer.cancel();
                                    timer.purge();
                                }
                            };
                            timeoutTimer.start();

                            // The dialog is not cancelable, so the back key cannot dismiss it;
                            // only success or timeout clears it.
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setTitle("Hi-Wi-Fi");
                            progressDialog.setMessage(getResources().getString(R.string.caricamento));
                            progressDialog.setCancelable(false);
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();

                            PlayerFragment.resetAfterStop();
                            NavigationDrawer.shuffleOn = false;
                            NavigationDrawer.repeatOn = false;
                            // Play modes are reset before the command is sent: shuffle, repeat and
                            // repeat-one go off, and the playing flags go on.
                            NavigationDrawer.isPlaying = true;
                            NavigationDrawer.repeatOne = false;
                            PlayerFragment.stopRequested = false;
                            PlayerFragment.playing = true;
                            NavigationDrawer.stopPending = true;

                            NavigationDrawer.saveZoneState();
                            PlayerFragment.refreshTrackInfo(NavigationDrawer.currentSection);
                            NavigationDrawer.loadZoneState();

                            NavigationDrawer.queueIndex = -1;

                            // The command is the appVersion prefix, the letter y and the video id.
                            // For id abc123, it is the prefix followed by "yabc123".
                            NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "y" + track.name);
                        }
                    }
                });
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0, View v, int index, long arg3) {

                        String trackTitle;
                        String trackName;
                        String uri;

                        // Rows are looked up by index in tracks, the same list the adapter shows.
                        TrackItem track = tracks.get(index);
                        trackTitle = track.getTitle();
                        trackName = track.getName();
                        uri = track.getUri().toString();

                        final String title = trackTitle;
                        final String name = trackName;

                        final String art = uri;

                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

                        adb.setTitle(getResources().getString(R.string.aggiungi));
                        adb.setMessage(getResources().getString(R.string.aggiungo_a_preferiti) + ":\n" + tracks.get(index).getTitle());
                        adb.setPositiveButton(getResources().getString(R.string.aggiungi), null);
                        adb.setNegativeButton(getResources().getString(R.string.annulla), null);
                        // Tapping ok adds the video only when title, id and art are all non-null
                        // and the id is not already among the on-demand favourites.
                        adb.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int n) {
                                if ((title != null) && (name != null) && (art != null)) {

                                    if (!NavigationDrawer.database.onDemandExists(name)) {
                                        NavigationDrawer.database.insertOnDemand(title, name, art);
                                        Toast.makeText(getActivity(), getResources().getString(R.string.canzone_aggiunta), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.alreadyInFavorites), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });

                        adb.show();

                        // Returning true consumes the long press, so the row's tap handler does
                        // not also start playback.
                        return true;
                    }
                });

                // Reverses the view changes made in onPreExecute, whether or not the fetch
                // succeeded.
                refreshLayout.setRefreshing(false);

                headerProgress.setVisibility(View.GONE);

                refreshLayout.setVisibility(View.VISIBLE);
            }
        };
        task.execute();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clears the search-results and search-mode flags, undoing what onResume set.
        NavigationDrawer.inSearchResults = false;
        NavigationDrawer.searchMode = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Marks the app as showing search results while this fragment is in front.
        NavigationDrawer.inSearchResults = true;

        // The title is refreshed here as well, so a device chosen while this fragment was paused
        // shows its zone name.
        if (GlobalState.getSelectedDevice() != null) {

            device = GlobalState.getSelectedDevice();

            // Get device UDN
            String zoneName = DeviceListenerService.appContext.getSharedPreferences("ZoneNames", Context.MODE_PRIVATE).getString(device.getIdentity().getUdn().toString(), "Hi-Wi-Fi client");
            getActivity().setTitle(zoneName);
        }

        // When the search view exists, its menu item is hidden and the soft keyboard is closed.
        if (NavigationDrawer.searchView != null) {
            NavigationDrawer.searchMenuItem.setVisible(false);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(NavigationDrawer.searchView.getWindowToken(), 0);
        }
    }

    @Override
    public void onRefresh() {

    }

    // Polls until playback has started, then opens the player
    private class AlbumPlayerOpenTask extends TimerTask {
        /**
         * Runs on the timer thread every 100 ms. Once videoStartedFlag is set, it stops polling,
         * dismisses the dialog, cancels the timeout and clears the flag, so a later onFinish finds
         * no dialog to clean up.
         */
        @Override
        public void run() {

            loading = true;

            if (NavigationDrawer.videoStartedFlag) {
                timer.cancel();
                timer.purge();
                ProgressDialog dialog = progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                    progressDialog = null;
                }
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }

                loading = false;
                NavigationDrawer.videoStartedFlag = false;

                // Switches fragments on a new thread. It looks up the player by the lettore tag
                // and creates a new one if none exists.
                Thread playerActThread = new Thread(new Runnable() {
                    public void run() {

                        PlayerFragment playerFragment = (PlayerFragment) NavigationDrawer.fragmentManager.findFragmentByTag(getResources().getString(R.string.lettore));

                        if (playerFragment == null) {
                            playerFragment = new PlayerFragment();
                            // Both branches replace content_frame with the player and add the
                            // transaction to the back stack under the same tag.
                            NavigationDrawer.fragmentManager.beginTransaction().replace(R.id.content_frame, playerFragment, getResources().getString(R.string.lettore)).addToBackStack(getResources().getString(R.string.lettore)).commit();
                        } else {
                            NavigationDrawer.fragmentManager.beginTransaction().replace(R.id.content_frame, playerFragment, getResources().getString(R.string.lettore)).addToBackStack(getResources().getString(R.string.lettore)).commit();
                        }
                    }
                });
                playerActThread.start();
            }
        }
    }
}
