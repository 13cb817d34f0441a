/*
 * Lists the saved on-demand favorites read from NavigationDrawer.database and plays a tapped entry
 * on the selected device. A tap resets the shared NavigationDrawer and PlayerFragment playback
 * state, sends the entry's stream URL in a command and shows a modal progress dialog. A PollTask
 * on a Timer checks NavigationDrawer.videoStartedFlag every 100 ms, and a 20 second CountDownTimer
 * limits the wait. When the flag appears, the poll opens the player fragment; if the countdown
 * runs out first, it restarts the socket listener and resets the player. A long press deletes the
 * entry by title after confirmation and reloads the list.
 */
package it.welrodex.hiwifi.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import it.welrodex.hiwifi.R;
import it.welrodex.hiwifi.adapters.FavoritesAdapter;
import it.welrodex.hiwifi.fragments.TrackItem;
import it.welrodex.hiwifi.other.GlobalState;
import it.welrodex.hiwifi.services.DeviceListenerService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.jupnp.model.meta.Device;

/**
 * Mostra il contenuto dei preferiti
 *
 *
 */

public class FavoritesFragment extends Fragment {

	/**
	 * Shared with the adapter: refreshList replaces its contents in place, so the adapter keeps
	 * pointing at the same list object.
	 */
	public static ArrayList<TrackItem> favorites = new ArrayList<TrackItem>();
	private FavoritesAdapter adapter;
	public static ListView listView = null;
	/**
	 * True while a start is awaited; PollTask and each countdown tick set it, and it is cleared
	 * when either side ends the wait.
	 */
	public static boolean loading=false;
	protected Device<?, ?, ?> device = null;
	/**
	 * pollTimer and countdownTimer belong to one playback attempt; PollTask cancels both, while
	 * the countdown's onFinish cancels pollTimer.
	 */
	private Timer pollTimer;
	private CountDownTimer countdownTimer;
	/**
	 * Non-null from a tap until the wait ends; the click handler ignores taps while it is set, so
	 * only one start can be pending at a time.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Posts the swap to the UI thread, so it can be called from any thread; clear then addAll
	 * keeps the same list object. Exceptions while posting, such as getActivity() returning null
	 * after detach, are swallowed.
	 */
	protected void refreshList(final ArrayList<TrackItem> new_favorites) {
		try {

			getActivity().runOnUiThread(new Runnable() {
				public void run() {

					FavoritesFragment.favorites.clear();

					FavoritesFragment.favorites.addAll(new_favorites);

					adapter.notifyDataSetChanged();

				}
			});
		} catch (Exception e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.list, container, false);

		// The isTablet resource string selects the orientation: landscape when it reads yes,
		// portrait otherwise.
		if (getResources().getString(R.string.isTablet).equals("yes")) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		final LinearLayout show_list = (LinearLayout) rootView.findViewById(R.id.show_list);
		show_list.setVisibility(View.VISIBLE);

		new ArrayList<TrackItem>();

		// A null result leaves the previous static contents in place.
		final ArrayList<TrackItem> fav = NavigationDrawer.database.getOnDemand();

		if (fav != null)
			refreshList(fav);

		
		// The adapter and both listeners are set up only when not connected and a device is
		// selected; otherwise the inflated list gets no adapter.
		if (!GlobalState.getConnected()) {
			if ((GlobalState.getSelectedDevice() != null)) {

				device = GlobalState.getSelectedDevice();

				adapter = new FavoritesAdapter(getActivity(), favorites);
				listView = (ListView) rootView.findViewById(R.id.list);
				listView.setAdapter(adapter);

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parentView, View selcetdItemView, int position, long id) {

						// visualizza il dialog fino alla partenza del
						// player

						if (progressDialog == null) {

							// The name field carries the stream URL sent to the device, while the
							// title is what the player shows.
							TrackItem item = favorites.get(position);
							final String currentTitle = item.getTitle();
							final String streamUrl = item.getName();
							URI artUri=item.getUri();						


							// Clears every playlist index and mode flag, so the start below is a
							// single favorite, not a playlist item.
							NavigationDrawer.playlistIndexA = -1;
							NavigationDrawer.playlistIndexB = -1;
							NavigationDrawer.playlistIndexC = -1;
							NavigationDrawer.playlistIndexD = -1;
							NavigationDrawer.playlistIndexF = -1;
							NavigationDrawer.playlistIndexE = -1;

							NavigationDrawer.inPlaylistMode = false;

							NavigationDrawer.useSearchPrefix=false;
							
							NavigationDrawer.videoStartedFlag = false;

							NavigationDrawer.shuffleOn=false;
							NavigationDrawer.repeatOn=false;
							// Stops the current device before the new stream is requested.
							if (device != null)
								DeviceListenerService.stopDevice(device);

							PlayerFragment.coverResId=0;

							PlayerFragment.currentTrackText=currentTitle;

							PlayerFragment.artUri=artUri;

							PlayerFragment.trackTitle.setText(currentTitle);

							PollTask PollTask = new PollTask();
							// Daemon timer polling from time 0 every 100 ms, so a start is noticed
							// within about 0.1 s.
							pollTimer = new Timer(true);
							pollTimer.scheduleAtFixedRate(PollTask, 0, 100);
							// A 20 s limit with 1 s ticks: about 20 onTick calls, then onFinish,
							// unless PollTask cancels it first.
							countdownTimer = new CountDownTimer(20000, 1000) {

								public void onTick(long millisUntilFinished) {
									loading = true;

								}

								public void onFinish() {
									loading = false;


									ProgressDialog dialog = progressDialog;
									// A dialog still showing means PollTask never saw the start
									// flag, so this is the timeout path.
									if ((dialog != null) && (dialog.isShowing())) {

										// Swaps in a fresh socket listener thread and clears the
										// start flag, so a late report does not count for the next
										// attempt.
										NavigationDrawer.socketThread.interrupt();
										NavigationDrawer.socketThread = null;
										NavigationDrawer.socketThread = new Thread(new NavigationDrawer.SocketListener());
										NavigationDrawer.socketThread.start();
										
										NavigationDrawer.videoStartedFlag=false;
										
										
										dialog.dismiss();
										progressDialog = null;

										pollTimer.cancel();
										pollTimer.purge();

										// stopPending is set true at tap time, so a timed-out
										// start is followed by a stop command.
										if (NavigationDrawer.stopPending) {
											NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "stop");
											NavigationDrawer.stopPending = false;
										}

										PlayerFragment.resetPending=true;
										PlayerFragment.resetAfterStop();
										PlayerFragment.trackTitle.setText("");
										PlayerFragment.albumArt.setImageResource(R.drawable.welrodex);
										
										PlayerFragment.artUri=null;
										PlayerFragment.coverResId = R.drawable.welrodex;

										NavigationDrawer.saveZoneState();
									}

									// Runs on both paths, so polling always ends once the 20 s are
									// up.
									pollTimer.cancel();
									pollTimer.purge();

								}
							};

							// Started before the dialog exists; onFinish reads progressDialog only
							// when it fires 20 s later.
							countdownTimer.start();

							progressDialog = new ProgressDialog(getActivity());

							progressDialog.setTitle("Hi-Wi-Fi");
							progressDialog.setMessage(getResources().getString(R.string.caricamento));
							progressDialog.setCancelable(false);
							progressDialog.setIndeterminate(true);
							progressDialog.show();

							// Resets the player, then marks it playing and a stop as pending
							// before saving the zone state; refreshTrackInfo updates the display
							// for the current section before the saved state is reloaded.
							PlayerFragment.resetAfterStop();
							NavigationDrawer.shuffleOn=false;
							NavigationDrawer.repeatOn=false;
							NavigationDrawer.isPlaying = true;
							NavigationDrawer.repeatOne=false;
							PlayerFragment.stopRequested=false;
							PlayerFragment.playing=true;
							NavigationDrawer.stopPending = true;
							NavigationDrawer.saveZoneState();

							PlayerFragment.refreshTrackInfo(NavigationDrawer.currentSection);
							
							NavigationDrawer.loadZoneState();
							
							// playlistIndexF is the only index left non-negative after the resets
							// above. The command joins appVersion, y and the stream URL with no
							// separator.
							NavigationDrawer.playlistIndexF = position;
							NavigationDrawer.queueIndex = -1;
							NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "y" + streamUrl);
						}
					}
				});

				listView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

						// The entry is read at press time; deletion goes by its title alone, and
						// the list is then reloaded from the database rather than edited locally.
						TrackItem item = favorites.get(position);
						final String title = item.getTitle();
						final String name = item.getName();
						final String uri = item.getUri().toString();

						AlertDialog.Builder d = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

						d.setTitle(getResources().getString(R.string.rimuovi));
						d.setMessage(getResources().getString(R.string.rimuovo_preferiti) + ":\n" + title);
						d.setPositiveButton(getResources().getString(R.string.rimuovi), null);
						d.setNegativeButton(getResources().getString(R.string.annulla), null);
						d.setPositiveButton("ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								if (title != null && name != null && uri != null) {

									final ArrayList<TrackItem> fav = new ArrayList<TrackItem>();

									NavigationDrawer.database.deleteOnDemand(title);

									final ArrayList<TrackItem> new_fav = NavigationDrawer.database.getOnDemand();

									if (new_fav != null)
										refreshList(new_fav);

									Toast.makeText(getActivity(), getResources().getString(R.string.contenuto_rimosso), Toast.LENGTH_SHORT).show();
								}
							}
						});

						d.show();

						return true;
					}
				});
			}
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads zone state on every return and picks up a newly selected device while not
		// connected; the listeners read the device field, so the next tap uses it.
		NavigationDrawer.loadZoneState();
		if (!GlobalState.getConnected()) {
			if ((GlobalState.getSelectedDevice()) != null)
				device = GlobalState.getSelectedDevice();
		}
	}

	/**
	 * Runs on the timer's thread every 100 ms. Once the start flag appears it stops polling,
	 * dismisses the dialog, cancels the countdown so its timeout path never runs, and clears the
	 * flag for the next attempt.
	 */
	private class PollTask extends TimerTask {
		@Override
		public void run() {

			loading = true;

			if (NavigationDrawer.videoStartedFlag) {

				pollTimer.cancel();
				pollTimer.purge();

				ProgressDialog dialog = progressDialog;
				if (dialog != null) {
					dialog.dismiss();
					progressDialog = null;
				}

				if (countdownTimer != null)
					countdownTimer.cancel();

				loading = false;
				NavigationDrawer.videoStartedFlag = false;

				// Shows the player from a separate thread: a fragment found by the lettore tag is
				// reused, otherwise a new one is created; both replace content_frame and go on the
				// back stack.
				new Thread(new Runnable() {

					@Override
					public void run() {

						PlayerFragment lettore = (PlayerFragment) NavigationDrawer.fragmentManager.findFragmentByTag(getResources().getString(R.string.lettore));
						
						if (lettore == null) {
							
							lettore = new PlayerFragment();
							NavigationDrawer.fragmentManager.beginTransaction().replace(R.id.content_frame, lettore,getResources().getString(R.string.lettore)).addToBackStack(getResources().getString(R.string.lettore)).commit();

						} else {

							NavigationDrawer.fragmentManager.beginTransaction().replace(R.id.content_frame, lettore,getResources().getString(R.string.lettore)).addToBackStack(getResources().getString(R.string.lettore)).commit();

						}
					}
				}).start();
			}
		}
	}
}
