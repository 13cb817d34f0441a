/*
 * Lists the tracks in NavigationDrawer.searchTracks and starts remote playback when one is tapped.
 * A tap copies the list into the play queue, stops the current device, sends a play command and
 * shows a blocking progress dialog. A 100 ms poll task then waits for
 * NavigationDrawer.videoStartedFlag and swaps the player fragment in. Meanwhile a 20 s countdown
 * gives up if playback never starts, restarts the socket listener and resets the player. A
 * non-null progressDialog marks a start in progress and blocks further taps, and a long press
 * offers to add the track to the favorites database.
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

public class TracksFragment2 extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Non-null only while a start is pending. The tap handler checks it, and the poll task and the
     * timeout clear it.
     */
    private ProgressDialog progressDialog = null;
    private String selectedName;
    /**
     * Set true while polling or counting down, and false once playback starts or the timeout
     * fires. It is static, so it is shared by every instance.
     */
    public static boolean loading=false;
    /**
     * Static and reassigned on each onCreateView, so it refers to the most recently built view. It
     * is only set when the disconnected-with-device branch runs.
     */
    public static ListView tracksListView;
    /**
     * A daemon Timer created per tap. Either the poll task cancels it once playback starts, or the
     * timeout does.
     */
    private Timer pollTimer;
    private CountDownTimer timeoutTimer;
    public static LinearLayout progressHeader;
    /**
     * Captured from GlobalState at view creation. The tap handler stops this device when not
     * connected.
     */
    protected Device<?, ?, ?> device = null;
    public static SwipeRefreshLayout swipeRefreshLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.activity_tracks, container, false);
        // The isTablet resource string decides orientation: "yes" locks landscape, and any other
        // value locks portrait.
        if(getResources().getString(R.string.isTablet).equals("yes")){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        progressHeader = (LinearLayout) rootView.findViewById(R.id.linlaHeaderProgress);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_blue_dark, android.R.color.holo_blue_light, android.R.color.transparent);
        // Pull-to-refresh stays disabled, and onRefresh does nothing.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
            }
        });
        // The list is wired only when not connected and a device is selected. Otherwise the
        // inflated layout is returned with no adapter or listeners.
        if ((!GlobalState.getConnected()) && (GlobalState.getSelectedDevice() != null)) {
            device = GlobalState.getSelectedDevice();

            tracksListView = (ListView)rootView.findViewById(R.id.videosListView);
            tracksListView.setAdapter(new FavoritesAdapter(getActivity(), NavigationDrawer.searchTracks));
            tracksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                    // A non-null dialog means an earlier tap is still waiting, so further taps are
                    // ignored until it is dismissed.
                    if(progressDialog == null) {
                        NavigationDrawer.playlistIndexA = -1;
                        NavigationDrawer.playlistIndexC = -1;
                        NavigationDrawer.playlistIndexD = -1;
                        NavigationDrawer.playlistIndexF = -1;
                        NavigationDrawer.playlistIndexE = -1;
                        NavigationDrawer.inPlaylistMode = false;
                        NavigationDrawer.useSearchPrefix = false;
                        NavigationDrawer.videoStartedFlag = false;
                        selectedName = NavigationDrawer.searchTracks.get(position).getName();
                        // The queue is rebuilt as a full, ordered copy of the search results, so
                        // playback can move past the tapped track. For example, tapping position 2
                        // of 5 queues all 5, and 2 is recorded in playlistIndexB below.
                        if (!NavigationDrawer.queueC.isEmpty()) {
                            NavigationDrawer.queueC.clear();
                        }
                        for (int i = 0; i < NavigationDrawer.searchTracks.size(); i++) {
                            NavigationDrawer.queueC.add(NavigationDrawer.searchTracks.get(i));
                        }
                        // The connection flag is read again here because it is static and may have
                        // changed since the view was built.
                        if (GlobalState.getConnected()) {
                            DeviceListenerService.stopAllDevices();
                        } else {
                            DeviceListenerService.stopDevice(device);
                        }
                        PlayerFragment.coverResId = 0;
                        PlayerFragment.currentTrackText = NavigationDrawer.searchTracks.get(position).getTitle();
                        PlayerFragment.artUri = NavigationDrawer.searchTracks.get(position).getUri();
                        PlayerFragment.trackTitle.setText(NavigationDrawer.searchTracks.get(position).getTitle());

                        // Polls every 100 ms starting at time 0 on a daemon thread, so the timer
                        // never keeps the process alive.
                        TimerTask pollTask = new StatusCheckTask();
                        pollTimer = new Timer(true);
                        pollTimer.scheduleAtFixedRate(pollTask, 0, 100);

                        // A 20000 ms limit with 1000 ms ticks: about 20 ticks each re-assert
                        // loading, then onFinish runs if the poll task has not cancelled the
                        // countdown first.
                        timeoutTimer = new CountDownTimer(20000, 1000) {
                            public void onTick(long millisUntilFinished) {
                                loading = true;
                            }

                            public void onFinish() {
                                loading = false;
                                ProgressDialog dialog = progressDialog;
                                // Acts only if the dialog is still up; once the poll task sees
                                // playback start, it clears progressDialog and cancels this
                                // countdown.
                                if (dialog != null) {
                                    if (dialog.isShowing()) {
                                        // On timeout the socket listener thread is interrupted and
                                        // replaced with a fresh one, and the start flag is cleared
                                        // before the player is reset.
                                        NavigationDrawer.socketThread.interrupt();
                                        NavigationDrawer.socketThread = null;
                                        NavigationDrawer.socketThread = new Thread(new NavigationDrawer.SocketListener());
                                        NavigationDrawer.socketThread.start();
                                        NavigationDrawer.videoStartedFlag = false;
                                        dialog.dismiss();
                                        progressDialog = null;
                                        pollTimer.cancel();
                                        pollTimer.purge();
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
                        // Not cancelable, so only the poll task or the timeout can close it.
                        progressDialog.setCancelable(false);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                        PlayerFragment.resetAfterStop();
                        NavigationDrawer.shuffleOn = false;
                        NavigationDrawer.repeatOn = false;
                        NavigationDrawer.isPlaying = true;
                        NavigationDrawer.repeatOne = false;
                        PlayerFragment.stopRequested = false;
                        PlayerFragment.playing = true;
                        NavigationDrawer.stopPending = true;
                        NavigationDrawer.saveZoneState();
                        PlayerFragment.refreshTrackInfo(NavigationDrawer.currentSection);
                        NavigationDrawer.loadZoneState();
                        // Records the tapped position as the index into queueC, which now mirrors
                        // searchTracks.
                        NavigationDrawer.playlistIndexB = position;
                        // The command is the app version, the letter y and the track name, joined
                        // with no separator.
                        NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "y" + selectedName);
                    }
                }
            });

            tracksListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id) {
                    // The fields are captured as finals so the dialog listener can read them after
                    // this handler returns. getUri must be non-null here, since toString is called
                    // on it.
                    TrackItem ti = NavigationDrawer.searchTracks.get(position);
                    final String title = ti.getTitle();
                    final String name = ti.getName();
                    final String uri = ti.getUri().toString();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(getResources().getString(R.string.aggiungi));
                    builder.setMessage(getResources().getString(R.string.aggiungo_a_preferiti) + ":\n" + NavigationDrawer.searchTracks.get(position).getTitle());
                    // The later setPositiveButton call replaces this label and listener, so the
                    // positive button shown reads "ok".
                    builder.setPositiveButton(getResources().getString(R.string.aggiungi), null);
                    builder.setNegativeButton(getResources().getString(R.string.annulla), null);
                    builder.setPositiveButton("ok", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            if ((title != null) && (name != null) && (uri != null)) {
                                // Duplicates are detected by name only. An existing name shows a
                                // toast and inserts nothing.
                                if (NavigationDrawer.database.onDemandExists(name)) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.alreadyInFavorites), Toast.LENGTH_SHORT).show();
                                } else {
                                    NavigationDrawer.database.insertOnDemand(title, name, uri);
                                    Toast.makeText(getActivity(), getResources().getString(R.string.canzone_aggiunta), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                    builder.show();
                    // Returning true consumes the long press, so no item click follows it.
                    return true;
                }
            });
        }
        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    // Polls until playback has started, then shows the player fragment.
    private class StatusCheckTask extends TimerTask {

        @Override
        public void run(){
            // Runs on the timer's background thread every 100 ms and re-asserts loading on each
            // run until playback starts.
            loading = true;
            if(NavigationDrawer.videoStartedFlag){
                // Stops further polls first, so this branch runs once per start.
                pollTimer.cancel();
                pollTimer.purge();
                // Copies the field into a local so the null check and the dismiss act on one
                // object, even if the timeout path clears the field meanwhile.
                ProgressDialog dialog = progressDialog;
                if(dialog != null){
                    dialog.dismiss();
                    progressDialog = null;
                }
                if (timeoutTimer != null){
                    timeoutTimer.cancel();
                }
                loading = false;
                // Clearing the flag keeps the next start from being seen as already done.
                NavigationDrawer.videoStartedFlag = false;
                // The fragment transaction runs on a new thread. A player fragment found under the
                // lettore tag is reused, otherwise a new one is created. Either way it replaces
                // content_frame and is added to the back stack.
                new Thread(new Runnable(){
                    @Override
                    public void run(){
                        PlayerFragment playerFragment = (PlayerFragment) NavigationDrawer.fragmentManager.findFragmentByTag(getResources().getString(R.string.lettore));
                        if(playerFragment == null){
                            playerFragment = new PlayerFragment();
                            NavigationDrawer.fragmentManager.beginTransaction()
                                    .replace(R.id.content_frame, playerFragment, getResources().getString(R.string.lettore))
                                    .addToBackStack(getResources().getString(R.string.lettore))
                                    .commit();
                        }else{
                            NavigationDrawer.fragmentManager.beginTransaction()
                                    .replace(R.id.content_frame, playerFragment, getResources().getString(R.string.lettore))
                                    .addToBackStack(getResources().getString(R.string.lettore))
                                    .commit();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * No-op, since the swipe layout is disabled in onCreateView.
     */
    @Override
    public void onRefresh() {
    }
}
