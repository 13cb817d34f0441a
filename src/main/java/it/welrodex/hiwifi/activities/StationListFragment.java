/*
 * Lists the radio stations stored in the database and plays the one the user taps. With
 * GlobalState connected, every renderer gets the stream; otherwise only the selected device does.
 * A tap stops current playback, sets the stream URI and shows a progress dialog the user cannot
 * cancel. It also starts a 100 ms poll on a background timer and a 10 s countdown. The poll waits
 * for a non-PLAYING state followed by PLAYING, then ends the wait and opens the player. If the
 * countdown finishes first, it stops playback and resets the player. A long press removes a
 * station after the user confirms.
 */
package it.welrodex.hiwifi.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import it.welrodex.hiwifi.R;
import it.welrodex.hiwifi.adapters.ItemAdapter;
import it.welrodex.hiwifi.browse.MediaEntry;
import it.welrodex.hiwifi.other.GlobalState;
import it.welrodex.hiwifi.other.PlaybackState;
import it.welrodex.hiwifi.services.DeviceListenerService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.jupnp.model.meta.Device;

public class StationListFragment extends Fragment {

	/**
	 * Built over the items list, so refilling that list and notifying the adapter is how the rows
	 * change.
	 */
	private ItemAdapter adapter;

	private ArrayList<MediaEntry> items = new ArrayList<MediaEntry>();
	/**
	 * Read by the poll when not connected. It is refreshed from GlobalState in onResume.
	 */
	private Device<?, ?, ?> device = null;
	private CountDownTimer timeoutTimer;
	private Timer pollTimer;
	private CountDownTimer retryTimer = null;
	private ProgressDialog progressDialog = null;
	/**
	 * The poll sets this on any reading other than PLAYING. A later PLAYING reading counts as the
	 * new station only when this is already true, so a renderer still playing the previous stream
	 * does not end the wait. The poll thread and the UI thread both write it.
	 */
	private boolean stopped = false;
	/**
	 * Static, so it can be read without a reference to this fragment. It is true from the first
	 * countdown tick until the countdown ends or the poll succeeds.
	 */
	public static boolean waiting = false;

	/**
	 * Returns true for an empty list, which is why every caller also checks that the size is above
	 * zero. For example, ["STOPPED", "PLAYING"] checked against "STOPPED" gives false.
	 */
	private boolean allEqualTo(ArrayList<String> states, String value) {
		boolean result = true;
		for (String s : states) {
			if (!s.equals(value)) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Runs on the daemon Timer thread every 100 ms. In connected mode it reads the states of all
	 * renderers; otherwise it reads the state of the device field. When the device is null and the
	 * app is not connected, a run does nothing and the wait lasts until the timeout.
	 */
	private class PlaybackPollTask extends TimerTask {

		@Override
		public void run() {
			if (GlobalState.getConnected()) {
				ArrayList<String> states = DeviceListenerService.getPlaybackStates();
				// For example, ["STOPPED", "STOPPED"] sets stopped. ["PLAYING", "STOPPED"] matches
				// no uniform case, falls to the final else and also sets stopped. Only an
				// all-PLAYING reading with stopped already set ends the wait.
				if (states.size() > 0 && allEqualTo(states, "STOPPED")) {
					stopped = true;
				} else if (states.size() > 0 && allEqualTo(states, "TRANSITIONING")) {
					stopped = true;
				} else if (states.size() > 0 && allEqualTo(states, "PLAYING")) {
					if (stopped) {
						// A TimerTask may cancel its own Timer; purge then drops the cancelled
						// tasks from the queue.
						pollTimer.cancel();
						pollTimer.purge();

						// The field is read once, so the null check and the dismiss act on the
						// same dialog.
						ProgressDialog dialog = progressDialog;
						if (dialog != null) {
							dialog.dismiss();
							progressDialog = null;
						}

						if (timeoutTimer != null)
							timeoutTimer.cancel();
						
						stopped = false;

						waiting = false;
						NavigationDrawer.isPlaying = false;
						NavigationDrawer.shuffleOn = false;
						NavigationDrawer.repeatOn = false;
						NavigationDrawer.repeatOne = false;
						PlayerFragment.transitioning = false;
						PlayerFragment.coverResId = 0;
						// The replace runs on a new thread. commitAllowingStateLoss lets the
						// commit go ahead even when the activity has already saved its state.
						new Thread(new Runnable() {
							public void run() {
								PlayerFragment pf = (PlayerFragment) NavigationDrawer.fragmentManager
										.findFragmentByTag(getResources().getString(R.string.lettore));
								if (pf == null) {
									pf = new PlayerFragment();
									FragmentTransaction ft = NavigationDrawer.fragmentManager.beginTransaction();
									ft.replace(R.id.content_frame, pf, getResources().getString(R.string.lettore));
									ft.addToBackStack(getResources().getString(R.string.lettore));
									ft.commitAllowingStateLoss();
								} else {
									FragmentTransaction ft = NavigationDrawer.fragmentManager.beginTransaction();
									ft.replace(R.id.content_frame, pf, getResources().getString(R.string.lettore));
									ft.addToBackStack(getResources().getString(R.string.lettore));
									ft.commitAllowingStateLoss();
								}
							}
						}).start();

					}
				} else {
					stopped = true;
				}
			} else {
				if (!GlobalState.getConnected() && device != null) {
					if ("STOPPED".equals(DeviceListenerService.getDeviceState(device))) {
						stopped = true;
					} else if ("TRANSITIONING".equals(DeviceListenerService.getDeviceState(device))) {
						stopped = true;
					} else if ("PLAYING".equals(DeviceListenerService.getDeviceState(device))) {
						if (stopped) {
							pollTimer.cancel();
							pollTimer.purge();

							ProgressDialog dialog = progressDialog;
							if (dialog != null) {
								dialog.dismiss();
								progressDialog = null;
							}

							if (timeoutTimer != null)
								timeoutTimer.cancel();

							stopped = false;

							waiting = false;
							NavigationDrawer.isPlaying = false;
							NavigationDrawer.shuffleOn = false;
							NavigationDrawer.repeatOn = false;
							NavigationDrawer.repeatOne = false;
							PlayerFragment.transitioning = false;
							PlayerFragment.coverResId = 0;
							// Unlike the connected branch above, this branch saves the zone state
							// before it opens the player.
							NavigationDrawer.saveZoneState();
							new Thread(new Runnable() {
								public void run() {
									PlayerFragment pf = (PlayerFragment) NavigationDrawer.fragmentManager
											.findFragmentByTag(getResources().getString(R.string.lettore));
									if (pf == null) {
										pf = new PlayerFragment();
										FragmentTransaction ft = NavigationDrawer.fragmentManager.beginTransaction();
										ft.replace(R.id.content_frame, pf, getResources().getString(R.string.lettore));
										ft.addToBackStack(getResources().getString(R.string.lettore));
										ft.commitAllowingStateLoss();
									} else {
										FragmentTransaction ft = NavigationDrawer.fragmentManager.beginTransaction();
										ft.replace(R.id.content_frame, pf, getResources().getString(R.string.lettore));
										ft.addToBackStack(getResources().getString(R.string.lettore));
										ft.commitAllowingStateLoss();
									}
								}
							}).start();

						}
					} else {
						stopped = true;
					}
				}
			}
		}
	}

	/**
	 * Any exception is swallowed, including the one from getActivity() returning null once the
	 * fragment is detached. In that case the list is left as it was.
	 */
	protected void updateItems(final ArrayList<MediaEntry> itemsNew) {
		try {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {

					items.clear();
					items.addAll(itemsNew);
					adapter.notifyDataSetChanged();
				}
			});
		} catch (Exception ignored) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.list, container, false);

		if (getResources().getString(R.string.isTablet).equals("yes"))
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		LinearLayout wcmSurround = (LinearLayout) rootView.findViewById(R.id.show_list);
		wcmSurround.setVisibility(LinearLayout.VISIBLE);

		ArrayList<MediaEntry> itemsNew = new ArrayList<MediaEntry>();
		// getRadios may return null; then the list keeps its previous contents.
		itemsNew = NavigationDrawer.database.getRadios();
		if(itemsNew != null)
			updateItems(itemsNew);
		
		// The adapter wraps the same items list that updateItems refills.
		adapter = new ItemAdapter(getActivity(), items);

		ListView listView = (ListView) rootView.findViewById(R.id.list);

		listView.setAdapter(adapter);

		if (!GlobalState.getConnected() && device != null) {
			device = GlobalState.getSelectedDevice();
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long rid) {
				// A dialog still set means a start is in progress, and further taps are ignored
				// until the poll, the timeout or onPause clears it.
				if (progressDialog != null) { // already started
				} else {
					// get song name from list
					MediaEntry me = items.get(position);
					final String songName = me.getName();
					final String url = me.getUrl();
					final URI imageUri = me.getImageUri();
					
					// Clearing the playlist indexes and modes lets the player treat the station as
					// a single stream, not a playlist entry.
					NavigationDrawer.playlistIndexA = -1;
					NavigationDrawer.playlistIndexB = -1;
					NavigationDrawer.playlistIndexC = -1;
					NavigationDrawer.playlistIndexD = -1;
					NavigationDrawer.playlistIndexF = -1;
					NavigationDrawer.playlistIndexE = -1;

					NavigationDrawer.inPlaylistMode = false;

					NavigationDrawer.useSearchPrefix = false;

					NavigationDrawer.isPlaying = false;
					NavigationDrawer.shuffleOn = false;
					NavigationDrawer.repeatOn = false;

					// Forces the poll to see a fresh reading other than PLAYING before it accepts
					// PLAYING.
					stopped = false;

					// The stop is sent for every tapped entry. Only entries of type "leaf" go on
					// to start playback.
					if (GlobalState.getConnected()) {
						// stopto!
						DeviceListenerService.stopAllDevices();

					} else {
						DeviceListenerService.stopDevice(device);
					}

					if (me.getType().equals("leaf")) {

						// A wait left running by a paused screen ends here.
						if (pollTimer != null) pollTimer.cancel();
						if (timeoutTimer != null) timeoutTimer.cancel();
						PlaybackPollTask poll = new PlaybackPollTask();
						// A daemon timer does not keep the process alive. With delay 0 and period
						// 100, the first poll runs at once and then every 100 ms.
						pollTimer = new Timer(true);
						pollTimer.scheduleAtFixedRate(poll, 0, 100);

						// Counts 10 s with 1 s ticks. onFinish runs only if the poll has not
						// cancelled the countdown first.
						timeoutTimer = new CountDownTimer(10000, 1000) {

							public void onTick(long millisUntilFinished) {
								waiting = true;
							}

							// Runs on the thread that started the countdown, here the UI thread,
							// so the toast and the view changes below are allowed.
							public void onFinish() {
								waiting = false;

								// error toast
								Toast.makeText(getActivity(), getResources().getString(R.string.needmoretime),
										Toast.LENGTH_LONG).show();

								if (GlobalState.getConnected()) {
									// stopto!
									DeviceListenerService.stopAllDevices();

								} else {
									DeviceListenerService.stopDevice(device);
								}

								ProgressDialog dialog = progressDialog;
								if (dialog != null) {
									if (dialog.isShowing()) {
										dialog.dismiss();
										progressDialog = null;
									}
								}

								pollTimer.cancel();
								pollTimer.purge();

								NavigationDrawer.isPlaying = false;
								NavigationDrawer.shuffleOn = false;
								NavigationDrawer.repeatOn = false;
								NavigationDrawer.repeatOne = false;
								PlayerFragment.transitioning = false;
								PlayerFragment.playing = false;
								
								// Resets the player's static title and cover views, so the player
								// no longer shows the station that failed to start.
								PlayerFragment.trackTitle.setText("");
								PlayerFragment.albumArt.setImageResource(R.drawable.welrodex);

								PlayerFragment.artUri = null;
								PlayerFragment.coverResId = R.drawable.welrodex;
								PlayerFragment.playing = false;

								NavigationDrawer.saveZoneState();

								pollTimer.cancel();
								pollTimer.purge();
							}
						};

						timeoutTimer.start();

						// The dialog cannot be cancelled; it is removed only by the poll, the
						// timeout or onPause.
						progressDialog = new ProgressDialog(getActivity());
						progressDialog.setTitle("Hi-Wi-Fi");
						progressDialog.setMessage(getResources().getString(R.string.caricamento));
						progressDialog.setCancelable(false);
						progressDialog.setIndeterminate(true);
						progressDialog.show();

						// A deferred stop is sent once with the appVersion prefix, and the flag is
						// cleared so it is not sent again.
						if (NavigationDrawer.stopPending) {
							NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "stop");
							NavigationDrawer.stopPending = false;
						}

						if (GlobalState.getConnected()) {
							// Connected mode sets the URI on all renderers at once, without the
							// retry used for a single device. The zone state is saved and then
							// reloaded so the player reflects the new track.
							DeviceListenerService.setUriForAll(url);
							PlayerFragment.coverResId = 0; // reset coverResID
							PlayerFragment.currentTrackText = songName;
							PlayerFragment.trackTitle.setText(songName);
							PlayerFragment.artUri = imageUri;
							NavigationDrawer.saveZoneState();
							NavigationDrawer.loadZoneState();
						} else {
							// The device is read fresh from GlobalState here and may differ from
							// the device field the poll reads.
							final Device dev = GlobalState.getSelectedDevice();
							final String state = DeviceListenerService.getDeviceState(dev);
							// A renderer still PLAYING gets stop again at each 1 s tick of a 2 s
							// countdown. The URI is set only in onFinish, at about 2 s. Each tick
							// reads the state again, so stop goes out only while it still plays.
							if ("PLAYING".equals(state)) {
								// case with retry
								retryTimer = new CountDownTimer(2000, 1000) {
									// keep polling mode until max 2 seconds
									public void onTick(long millisUntilFinished) {
										// send stop again
										if ("PLAYING".equals(DeviceListenerService.getDeviceState(dev)))
											DeviceListenerService.stopDevice(dev);
									}

									public void onFinish() {
										// finally set the desired URI
										DeviceListenerService.setDeviceUri(dev, url);
									}
								};
								retryTimer.start();
							} else {
								// desired case, just set the URI
								DeviceListenerService.setDeviceUri(dev, url);
							}
							PlayerFragment.coverResId = 0; // reset coverResID
							PlayerFragment.currentTrackText = songName;
							PlayerFragment.artUri = imageUri;
							// Zone entries are keyed by the renderer UDN string stored as the
							// title. A match is updated in place. With no match a new entry gets
							// the song name and image.
							if (NavigationDrawer.zones.size() != 0) {
								boolean inList = false;
								for (int i = 0; i < NavigationDrawer.zones.size(); i++) {
									if (dev.getIdentity().getUdn().toString()
											.equals(NavigationDrawer.zones.get(i).getTitle())) {
										inList = true;
										NavigationDrawer.zones.get(i).setAlbum(songName);
										NavigationDrawer.zones.get(i).setUri(imageUri);
										NavigationDrawer.zones.get(i).setPosition(0);
										NavigationDrawer.zones.get(i).setEnabled(NavigationDrawer.stopPending);
										break;
									}
								}
								if (!inList) {
									PlaybackState ps = new PlaybackState();
									ps.setTitle(dev.getIdentity().getUdn().toString());
									ps.setAlbum(songName);
									ps.setUri(imageUri);
									ps.setPosition(0);
									ps.setEnabled(NavigationDrawer.stopPending);
									NavigationDrawer.zones.add(ps);
								}
							} else {
								PlaybackState ps = new PlaybackState();
								ps.setTitle(dev.getIdentity().getUdn().toString());
								ps.setAlbum(songName);
								ps.setUri(imageUri);
								ps.setPosition(0);
								ps.setEnabled(NavigationDrawer.stopPending);
								NavigationDrawer.zones.add(ps);
							}
							// Updates the player's track display for the section that
							// NavigationDrawer has current.
							PlayerFragment.refreshTrackInfo(NavigationDrawer.currentSection);
						}

					}
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Returning true consumes the long press, so the short-click listener does not also
			// start the station.
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

				// get entry from list
				MediaEntry me = items.get(position);
				final String name = me.getName();
				final String url = me.getUrl();
				// Stations without an image get null here, and the confirm handler below then
				// skips the removal.
				final String imageUri = me.getImageUri() != null ? me.getImageUri().toString() : null;

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),
						R.style.AppCompatAlertDialogStyle);
				alertDialogBuilder.setTitle(getResources().getString(R.string.rimuovi));
				alertDialogBuilder
						.setMessage(getResources().getString(R.string.rimuovo_preferiti) + ":\n" + name);
				alertDialogBuilder.setPositiveButton(getResources().getString(R.string.rimuovi), null);
				alertDialogBuilder.setNegativeButton(getResources().getString(R.string.annulla), null);
				// This second setPositiveButton call replaces the first one's label and listener,
				// so the button reads "ok" and runs the removal below.
				alertDialogBuilder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// if this button is clicked, remove from favorites
						if (name == null || url == null || imageUri == null) {
						} else {
							ArrayList<MediaEntry> itemsNew = new ArrayList<MediaEntry>();
							NavigationDrawer.database.deleteRadio(name);
							itemsNew = NavigationDrawer.database.getRadios();
							if(itemsNew != null)
								updateItems(itemsNew);
							Toast.makeText(getActivity(),
									getResources().getString(R.string.contenuto_rimosso), Toast.LENGTH_SHORT).show();
						}
					}
				});
				alertDialogBuilder.show();
				return true;
			}
		});

		return rootView;
	}

	/**
	 * The dialog is dismissed here, but the poll and timeout timers keep running until onDestroy.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Reset so that a wait still running after the pause needs a fresh reading other than
		// PLAYING before it accepts PLAYING.
		stopped = false;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Connected mode never reads the device field, so it is refreshed only in single-device
		// mode.
		if (!GlobalState.getConnected()) {
			device = GlobalState.getSelectedDevice();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A wait still running ends with the fragment.
		if (pollTimer != null) pollTimer.cancel();
		if (timeoutTimer != null) timeoutTimer.cancel();
	}
}
