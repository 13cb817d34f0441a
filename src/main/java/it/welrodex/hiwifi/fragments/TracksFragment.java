/*
 * Lists the shared NavigationDrawer.concertItems and plays a tapped entry on the selected device,
 * using a polling timer and a timeout. Setup runs only when GlobalState reports no connection and
 * a device is selected; otherwise the inflated view is returned with no bound list. A tap fills
 * NavigationDrawer.queueB from the items, sends a play command and shows a progress dialog. A 100
 * ms PlayerOpenTask then waits for NavigationDrawer.videoStartedFlag, while a 20 second
 * CountDownTimer ends the attempt if no start arrives. A long press offers to add the entry to the
 * on-demand favourites.
 */
package it.welrodex.hiwifi.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.Timer;
import java.util.TimerTask;

import org.jupnp.model.meta.Device;

public class TracksFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    protected Device<?, ?, ?> device = null;
    private String selectedVideoId;
    /**
     * Non-null while a play attempt waits. Taps are ignored until success or timeout sets it back
     * to null.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Static, so these fields hold the views from the last instance that passed the setup check.
     */
    public static ListView listView;
    public static SwipeRefreshLayout refreshLayout;
    public static LinearLayout headerProgress;

    private Timer timer;
    private CountDownTimer timeoutTimer;
    /**
     * Static flag shared across instances. It is true while polling or counting down.
     */
    public static boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_tracks, container, false);

        if (getResources().getString(R.string.isTablet).equals("yes")) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // All list wiring sits inside this check. While connected, or with no device selected, the
        // list gets no adapter or handlers.
        if (!GlobalState.getConnected() && GlobalState.getSelectedDevice() != null) {

            device = GlobalState.getSelectedDevice();

            headerProgress = (LinearLayout) rootView.findViewById(R.id.linlaHeaderProgress);

            //pull-to-refresh Gestures
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
            refreshLayout.setOnRefreshListener(TracksFragment.this);

            refreshLayout.setColorSchemeResources(
                    android.R.color.holo_blue_dark,
                    android.R.color.white,
                    android.R.color.holo_blue_dark,
                    android.R.color.white);

            refreshLayout.setEnabled(false);

            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                }
            });

            listView = (ListView) rootView.findViewById(R.id.videosListView);
            // The adapter is given the shared concertItems list itself, and the handlers below
            // index into that same list by position.
            listView.setAdapter(new FavoritesAdapter(getActivity(), NavigationDrawer.concertItems));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (progressDialog == null) {

                        // Resets every playlist index except D. Index D gets the position only
                        // after zone state is reloaded below.
                        NavigationDrawer.playlistIndexA = -1;
                        NavigationDrawer.playlistIndexB = -1;
                        NavigationDrawer.playlistIndexC = -1;
                        NavigationDrawer.playlistIndexF = -1;
                        NavigationDrawer.playlistIndexE = -1;
                        NavigationDrawer.inPlaylistMode = false;
                        NavigationDrawer.useSearchPrefix = false;
                        NavigationDrawer.videoStartedFlag = false;

                        // The item's name is the video id sent in the play command.
                        selectedVideoId = NavigationDrawer.concertItems.get(position).getName();

                        if (!NavigationDrawer.queueB.isEmpty())
                            NavigationDrawer.queueB.clear();

                        // queueB is replaced with every item of concertItems, in list order.
                        for (int y = 0; y < NavigationDrawer.concertItems.size(); y++) {
                            NavigationDrawer.queueB.add(NavigationDrawer.concertItems.get(y));
                        }

                        // The connection is checked again at tap time. When connected, every
                        // device is stopped; otherwise only the device captured during setup is
                        // stopped.
                        if (GlobalState.getConnected()) {
                            DeviceListenerService.stopAllDevices();
                        } else {
                            DeviceListenerService.stopDevice(device);
                        }

                        PlayerFragment.coverResId = 0;
                        PlayerFragment.currentTrackText = NavigationDrawer.concertItems.get(position).getTitle();
                        PlayerFragment.artUri = NavigationDrawer.concertItems.get(position).getUri();
                        PlayerFragment.trackTitle.setText(NavigationDrawer.concertItems.get(position).getTitle());

                        PlayerOpenTask timerTask = new PlayerOpenTask();
                        timer = new Timer(true);
                        // Polls every 100 ms, starting at once, on a daemon timer thread.
                        timer.scheduleAtFixedRate(timerTask, 0, 100);

                        // gives up waiting for playback after 20 seconds
                        timeoutTimer = new CountDownTimer(20000, 1000) {
                            public void onTick(long millisUntilFinished) {
                                loading = true;
                            }

                            // A timeout here sends no stop command and leaves the track display as
                            // it is. If the dialog is still showing, it restarts the socket
                            // listener, dismisses the dialog, stops polling and resets the player.
                            public void onFinish() {
                                loading = false;
                                ProgressDialog dialog = progressDialog;
                                if (dialog != null) {
                                    if (dialog.isShowing()) {
                                        NavigationDrawer.socketThread.interrupt();
                                        NavigationDrawer.socketThread = null;
                                        NavigationDrawer.socketThread = new Thread(new NavigationDrawer.SocketListener());
                                        NavigationDrawer.socketThread.start();
                                        NavigationDrawer.videoStartedFlag = false;
                                        dialog.dismiss();
                                        progressDialog = null;
                                        timer.cancel();
                                        timer.purge();
                                        PlayerFragment.resetPending = true;
                                        PlayerFragment.resetAfterStop();
                                    }
                                }
                            }
                        };
                        timeoutTimer.start();

                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setTitle("Hi-Wi-Fi");
                        progressDialog.setMessage(getResources().getString(R.string.caricamento));
                        progressDialog.setCancelable(false);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();

                        PlayerFragment.resetAfterStop();
                        NavigationDrawer.shuffleOn = false;
                        NavigationDrawer.repeatOn = false;
                        NavigationDrawer.isPlaying = true;
                        // For this list, repeat-one is turned on while shuffle and repeat stay
                        // off.
                        NavigationDrawer.repeatOne = true;
                        PlayerFragment.stopRequested = false;
                        PlayerFragment.playing = true;
                        NavigationDrawer.stopPending = true;

                        NavigationDrawer.saveZoneState();
                        PlayerFragment.refreshTrackInfo(NavigationDrawer.currentSection);
                        NavigationDrawer.loadZoneState();
                        // Set after loadZoneState, so playlistIndexD holds this tap's position
                        // when the command is sent.
                        NavigationDrawer.playlistIndexD = position;

                        // Sends the appVersion prefix, the letter y and the video id.
                        NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "y" + selectedVideoId);
                    }
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View v, int index, long arg3) {

                    String trackTitle;
                    String trackName;
                    String uri;

                    TrackItem track = NavigationDrawer.concertItems.get(index);
                    trackTitle = track.getTitle();
                    trackName = track.getName();
                    uri = track.getUri().toString();

                    final String title = trackTitle;
                    final String name = trackName;

                    final String art = uri;

                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

                    adb.setTitle(getResources().getString(R.string.aggiungi));
                    adb.setMessage(getResources().getString(R.string.aggiungo_a_preferiti) + ":\n" + NavigationDrawer.concertItems.get(index).getTitle());
                    adb.setPositiveButton(getResources().getString(R.string.aggiungi), null);
                    adb.setNegativeButton(getResources().getString(R.string.annulla), null);
                    // Tapping ok adds the entry to the on-demand favourites only if title, id and
                    // art are non-null and the id is not stored yet.
                    adb.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int n) {

                            if ((title != null) && (name != null) && (art != null)) {

                                if (!NavigationDrawer.database.onDemandExists(name)) {
                                    NavigationDrawer.database.insertOnDemand(title, name, art);
                                    Toast.makeText(getActivity(), getResources().getString(R.string.concerto_aggiunto), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.alreadyInFavorites), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });

                    adb.show();

                    // Returning true consumes the long press, so no tap fires on the same row.
                    return true;
                }
            });
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The gesture is disabled during setup, so the layout never calls this.
     */
    @Override
    public void onRefresh() {

    }

    // Polls until playback has started, then opens the player
    private class PlayerOpenTask extends TimerTask {
        /**
         * Runs every 100 ms on the timer thread until videoStartedFlag is set. It then stops
         * polling, dismisses the dialog, cancels the timeout, clears the flag and switches to the
         * player fragment.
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

                // On a new thread, finds the player fragment by the lettore tag, creates it if
                // absent, and puts it in content_frame on the back stack.
                Thread playerActThread = new Thread(new Runnable() {
                    public void run() {

                        PlayerFragment playerFragment = (PlayerFragment) NavigationDrawer.fragmentManager.findFragmentByTag(getResources().getString(R.string.lettore));

                        if (playerFragment == null) {
                            playerFragment = new PlayerFragment();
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
