/*
 * Shows the user's saved favorites, read from NavigationDrawer.database, and starts playback of a
 * tapped entry. A tap sends a play command, then two timers race. One polls every 100 ms for
 * NavigationDrawer.videoStartedFlag and opens the player when it is set. The other gives up after
 * 20 s and undoes the launch. The static favorites list backs the adapter and is refilled in
 * place. A non-null progressDialog marks a launch in progress. Long-pressing an entry offers to
 * remove it from the database.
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
import it.welrodex.hiwifi.adapters.ItemAdapter;
import it.welrodex.hiwifi.browse.MediaEntry;
import it.welrodex.hiwifi.other.GlobalState;
import it.welrodex.hiwifi.services.DeviceListenerService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.jupnp.model.meta.Device;

public class FavoritesFragment2 extends Fragment {

	public static ArrayList<MediaEntry> favorites = new ArrayList<MediaEntry>();
	private Device<?, ?, ?> selectedDevice = null;
	private CountDownTimer timeoutTimer;
	private Timer timer;
	private ProgressDialog progressDialog = null;
	private ItemAdapter adapter;
	public static boolean playbackPending = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.list, container, false);

		// The resource string decides the layout mode: "yes" locks the screen to landscape, and
		// any other value locks it to portrait.
		if (getResources().getString(R.string.isTablet).equals("yes")) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		LinearLayout list_main = (LinearLayout) rootView.findViewById(R.id.show_list);
		list_main.setVisibility(View.VISIBLE);
		
		ArrayList<MediaEntry> favoriteItems = new ArrayList<MediaEntry>();

        favoriteItems = NavigationDrawer.database.getTopSongs();
        
        if(favoriteItems != null) {
        	updateItems(favoriteItems);
        }

		// The list, adapter and handlers are only set up when not connected and a device is
		// selected; otherwise the inflated view is returned without them.
		if (!GlobalState.getConnected() && GlobalState.getSelectedDevice() != null) {

			selectedDevice = GlobalState.getSelectedDevice();

			adapter = new ItemAdapter(getActivity(), favorites);
			
			ListView listView = (ListView) rootView.findViewById(R.id.list);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// While a launch is waiting, progressDialog is non-null, so further taps are
					// ignored until it is dismissed and cleared.
					if (progressDialog == null) {

					  MediaEntry entry = favorites.get(position);
					  
					  String currentTitle = entry.getName();
					  String currentURI = entry.getUrl();
					  URI imageURI = entry.getImageUri();
					
					  // Every playlist index is set to -1, so only playlistIndexE, set below to
					  // the tapped position, marks the current entry. The started flag is cleared
					  // before the command goes out, so an earlier start is not mistaken for this
					  // one.
					  NavigationDrawer.inPlaylistMode = true;
					  NavigationDrawer.useSearchPrefix = false;
					  NavigationDrawer.playlistIndexC = -1;
					  NavigationDrawer.playlistIndexB = -1;
					  NavigationDrawer.playlistIndexD = -1;
					  NavigationDrawer.playlistIndexF = -1;
					  NavigationDrawer.playlistIndexE = -1;
					  NavigationDrawer.videoStartedFlag = false;
					  NavigationDrawer.shuffleOn = false;
					  NavigationDrawer.repeatOn = false;
					
					  if (selectedDevice != null) {
						  DeviceListenerService.stopDevice(selectedDevice);
					  }
					
					  PlayerFragment.artUri = imageURI;
					  PlayerFragment.currentTrackText = currentTitle;
					  PlayerFragment.coverResId = 0;		  
					  PlayerFragment.trackTitle.setText(currentTitle);
					  
					  // A wait left running by a paused screen ends here.
					  if (timer != null) timer.cancel();
					  if (timeoutTimer != null) timeoutTimer.cancel();
					  FavoritesLaunchTask launchtask = new FavoritesLaunchTask();
					  timer = new Timer(true);
					  // The polling task runs at once and then every 100 ms on a daemon timer
					  // thread, until it sees the started flag or the timeout cancels it.
					  timer.scheduleAtFixedRate(launchtask, 0, 100);
					  // The countdown lasts 20000 ms and ticks every 1000 ms, so onFinish fires
					  // about 20 s after the tap unless the polling task cancels it first.
					  timeoutTimer = new CountDownTimer(20000, 1000) {
						  public void onFinish() {
							  playbackPending = false;
							  Toast.makeText(getActivity(), getResources().getString(R.string.needmoretime), Toast.LENGTH_LONG).show();
							  ProgressDialog dialog = progressDialog;
							  // A dialog still showing means playback never started. The socket
							  // listener thread is interrupted and replaced with a new
							  // SocketListener, and the player is reset to its default art.
							  if (dialog != null && dialog.isShowing() == true) {
								  NavigationDrawer.socketThread.interrupt();
								  NavigationDrawer.socketThread = null;
								  NavigationDrawer.socketThread = new Thread(new NavigationDrawer.SocketListener());
								  NavigationDrawer.socketThread.start();
								  NavigationDrawer.videoStartedFlag = false;
								  dialog.dismiss();
								  progressDialog = null;
								  timer.cancel();
								  timer.purge();
								  // stopPending was set to true before the play command, so a
								  // timed-out launch sends appVersion + "stop" once and then
								  // clears the flag.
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
							  // This also runs when onPause already dismissed the dialog, so
							  // polling still stops. Cancelling an already cancelled Timer has no
							  // effect.
							  timer.cancel();
							  timer.purge();
						  }
						
						  public void onTick(long millisUntilFinished) {
							  playbackPending = true;
						  }
					  };
						
					  timeoutTimer.start();	
					 
					  // The dialog cannot be cancelled by the user. Only the polling task, the
					  // timeout or onPause dismisses it.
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
					  NavigationDrawer.repeatOne = false;
					  PlayerFragment.stopRequested = false;
					  PlayerFragment.playing = true;
					  NavigationDrawer.stopPending = true;
					  // The zone state is saved, the track info is refreshed and the state is
					  // reloaded before the index is set. The command is sent last, after both
					  // timers are already running.
					  NavigationDrawer.saveZoneState();
					  PlayerFragment.refreshTrackInfo(NavigationDrawer.currentSection);
					  NavigationDrawer.loadZoneState();
					  NavigationDrawer.playlistIndexE = position;
					  NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "y" + currentURI);

					}
				}
			});
			
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
					MediaEntry entry = favorites.get(position);
					final String name = entry.getName();
					final String url = entry.getUrl();
					final String rsUri = entry.getImageUri().toString();

					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
					dialog.setTitle(getResources().getString(R.string.rimuovi));
					dialog.setMessage(getResources().getString(R.string.rimuovo_preferiti) + ":" + "\n" + entry.getName());
					// The later setPositiveButton call replaces this label and listener, so the
					// button shows "ok" and performs the removal.
					dialog.setPositiveButton(getResources().getString(R.string.rimuovi), null);
					dialog.setNegativeButton(getResources().getString(R.string.annulla), null);

					dialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (name != null && url != null && rsUri != null) {
								ArrayList<MediaEntry> favoriteItems = new ArrayList<MediaEntry>();

						        // Rows are deleted by name, so every stored favorite with this
						        // name goes.
						        NavigationDrawer.database.deleteTopSong(name);
						        
						        // keep the playing index pointing at the same entry
						        if(position < NavigationDrawer.playlistIndexE) {
									// For example, with playlistIndexE 5 and position 2 removed,
									// the index becomes 4. Removing the playing row itself or a
									// later row leaves the index as it was.
									NavigationDrawer.playlistIndexE = NavigationDrawer.playlistIndexE - 1;
								}
								
						        // The list is reloaded from the database rather than edited
						        // locally, so it matches what is stored.
						        favoriteItems = NavigationDrawer.database.getTopSongs();
						        
						        if(favoriteItems != null) {
						        	updateItems(favoriteItems);
						        }
								
								Toast.makeText(getActivity(), getResources().getString(R.string.contenuto_rimosso), Toast.LENGTH_SHORT).show();
							}
						}
					});

					dialog.show();

					return true;
				}					
			});

		}

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog is dismissed and cleared so taps work again after resuming. Running timers
		// are not stopped here.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
        progressDialog = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Zone state is reloaded and the selected device refreshed, since either may have changed
		// while the fragment was paused.
		NavigationDrawer.loadZoneState();
		if (!GlobalState.getConnected() && GlobalState.getSelectedDevice() != null) {
			selectedDevice = GlobalState.getSelectedDevice();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A wait still running ends with the fragment.
		if (timer != null) timer.cancel();
		if (timeoutTimer != null) timeoutTimer.cancel();
	}
	
	/**
	 * Contents of the shared favorites list are replaced in place on the UI thread, so the
	 * adapter, which holds the same list, redraws. Any exception, including one from a missing
	 * activity, is swallowed.
	 */
	protected void updateItems(final ArrayList<MediaEntry> itemsToShow) {

		try {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {

					favorites.clear();
					favorites.addAll(itemsToShow);
					adapter.notifyDataSetChanged();

				}
			});
		}
		catch (Exception localException)
		{
		}

	}	
	
	// Polls until playback has started, then opens the player screen.
	private class FavoritesLaunchTask extends TimerTask {
		/**
		 * playbackPending stays true while polling. Once the started flag is seen, this timer is
		 * cancelled, the dialog and timeout are ended, and the flag is cleared so the next launch
		 * waits afresh.
		 */
		public void run() {
			playbackPending = true;
			if(NavigationDrawer.videoStartedFlag) {
				timer.cancel();
				timer.purge();
				// A local copy is taken so the null check and the dismiss act on the same dialog
				// even if the field changes.
				ProgressDialog dialog = progressDialog;
				if(dialog != null) {
					dialog.dismiss();
					progressDialog = null;
				}
				if(timeoutTimer != null) {
					timeoutTimer.cancel();
				}
				playbackPending = false;
				NavigationDrawer.videoStartedFlag = false;
				Thread t = new Thread(new Runnable() {
					public void run() {
						// The player fragment is looked up by its tag and reused if present,
						// otherwise created. It then replaces the content frame, goes on the back
						// stack and is committed even after state saving.
						PlayerFragment playerFragment1 = (PlayerFragment) NavigationDrawer.fragmentManager.findFragmentByTag(getResources().getString(R.string.lettore));
						if (playerFragment1 == null) {
							PlayerFragment playerFragment2 = new PlayerFragment();
							NavigationDrawer.fragmentManager.beginTransaction().replace(R.id.content_frame, playerFragment2, getResources().getString(R.string.lettore)).addToBackStack(getResources().getString(R.string.lettore)).commitAllowingStateLoss();							
						} else {
							NavigationDrawer.fragmentManager.beginTransaction().replace(R.id.content_frame, playerFragment1, getResources().getString(R.string.lettore)).addToBackStack(getResources().getString(R.string.lettore)).commitAllowingStateLoss();							
						}
					}
				});
				t.start();
			}
		}
	}
	
}
