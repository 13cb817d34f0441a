/*
 * Drives the now-playing screen: transport buttons, a volume bar, the current title and a cover
 * image. It works either for one selected device or, when GlobalState reports connected, for the
 * group keyed "AllParty". Almost all state is static, so NavigationDrawer and the browsing
 * fragments read and set the same flags, and the static helpers reach the views through rootView,
 * trackTitle and albumArt, which onCreateView must bind first. Button handlers set request flags
 * and then call DeviceListenerService or NavigationDrawer. A PlayerUpdateTask polls every second
 * on the UI thread and compares the device state with the previous poll. When playback has stopped
 * on its own, it advances to the next track or resets the display.
 */
package it.welrodex.hiwifi.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.welrodex.hiwifi.R;
import it.welrodex.hiwifi.browse.FileEntry;
import it.welrodex.hiwifi.fragments.AlbumFragment;
import it.welrodex.hiwifi.fragments.TracksFragment;
import it.welrodex.hiwifi.fragments.TracksFragment2;
import it.welrodex.hiwifi.other.CurrentTrack;
import it.welrodex.hiwifi.other.GlobalState;
import it.welrodex.hiwifi.services.DeviceListenerService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.jupnp.model.meta.Device;
import org.jupnp.support.model.DIDLObject;

public class PlayerFragment extends Fragment {
	/**
	 * The views and context are static so the static helpers below can update the screen; each
	 * onCreateView rebinds them to the newest inflated layout.
	 */
	private static View rootView;

	private static Context appContext;
	public static SeekBar volumeBar;
	/**
	 * The device that single-device mode controls, refreshed from GlobalState in onCreateView and
	 * onResume; onResume takes the selection as it is, including null.
	 */
	private static Device<?, ?, ?> device = null;
	
	public static TextView trackTitle;
	public static ImageView albumArt;
	/**
	 * artUri and coverResId remember the last cover so a recreated view can show it again:
	 * onCreateView loads artUri if set, otherwise the drawable id if non-zero.
	 */
	public static URI artUri;
	public static String currentTrackText = "";
	public static int coverResId = 0;
	/**
	 * Request flags shared with the poller: its auto-advance runs only while playing,
	 * prevRequested, nextRequested or transitioning is set, and never while stopRequested is set.
	 */
	public static boolean playing = false;
	public static boolean prevRequested = false;
	public static boolean nextRequested = false;
	public static boolean stopRequested = false;
	public static boolean pauseRequested = false;
	public static boolean transitioning = false;
	/**
	 * State seen on the previous poll in single-device mode; PLAYING here followed by STOPPED now
	 * is what marks a track as finished.
	 */
	public static String lastState = null;
	/**
	 * When set, resetAfterStop only clears the screen and flags, sends no stop to the device, and
	 * clears this flag afterwards.
	 */
	public static boolean resetPending = false;
	/**
	 * Per-instance counterpart of lastState for group mode. It starts empty, and containsState
	 * treats an empty list as a match, so on the first poll it counts as all PLAYING.
	 */
	private ArrayList<String> lastStates = new ArrayList<String>();
	
	/**
	 * One timer for the whole app: onCreateView cancels the previous one before scheduling, and
	 * onDestroy cancels it only from the fragment that owns the task.
	 */
	public static Timer updateTimer;
	public static TimerTask updateTask;
	
	/**
	 * Timer task that holds its fragment so each poll can reach that fragment's activity and call
	 * its playNext.
	 */
	protected class PlayerUpdateTask extends TimerTask {
		
		PlayerFragment owner;
		
		public PlayerUpdateTask(PlayerFragment owner) {
			super();
			this.owner = owner;
		}

		@Override
		synchronized public void run() {
			// The work is posted to the UI thread because it touches views. If the fragment has no
			// activity, getActivity returns null, the call throws, and the outer catch logs it, so
			// the timer keeps running and only this tick is lost.
			if (owner != null) {
				try {
					owner.getActivity().runOnUiThread(new Runnable() {
								
								/** True while any of the browsing fragments is still busy. */
								private boolean isBusy() {
									return TracksFragment.loading || TopRadioFragment.playbackPending || TracksFragment2.loading || AlbumFragment.loading ||
										   RadioGenreFragment.waiting || LocationFragment.isConnecting || FavoritesFragment2.playbackPending || FavoritesFragment.loading;
								}
								
								@Override
								public void run() {
									try {
										// Single-device mode polls one state string; the group
										// branch further down polls a list and uses containsState
										// to require every entry to match.
										if (!GlobalState.getConnected()) {
											String devState = DeviceListenerService.getDeviceState(device);
											// Advancing needs a PLAYING to STOPPED change between
											// two polls, e.g. lastState PLAYING and devState
											// STOPPED. A stop the user asked for, or any browsing
											// fragment still loading, leaves it alone.
											if ((devState != null && lastState != null && playing) || prevRequested || nextRequested || transitioning)
											{
												if (!stopRequested) {
													if (devState.equals("STOPPED") && lastState.equals("PLAYING") && !isBusy()) {
														if (NavigationDrawer.shuffleOn && devState.equals("STOPPED") && !NavigationDrawer.remoteControlled) {
															// transitioning is set before playNext so
															// updatePlayButton keeps the pressed image and the
															// next polls still pass the guard above while the
															// new track starts.
															transitioning = true;
															owner.playNext();
														}
														// With repeat on, the stop ends in resetAfterStop
														// and the idle look: plain play image, empty title,
														// default cover, and saved zone state.
														if (NavigationDrawer.repeatOn && devState.equals("STOPPED")) {
															ImageButton playButton = (ImageButton) rootView.findViewById(R.id.playButton);
															
															resetAfterStop();
															playButton.setImageResource(R.drawable.btn_play);
															trackTitle.setText("");
															artUri = null;
															albumArt.setImageResource(R.drawable.welrodex);
															coverResId = R.drawable.welrodex;
															NavigationDrawer.saveZoneState();
														}
													}
												}
											}	
											// Separate from the guard above: a stop while
											// NavigationDrawer reports playing, with no playlist
											// active (not in playlist mode and indexes B to F all
											// -1), resets the screen. playlistIndexA is not part
											// of this test.
											if (NavigationDrawer.isPlaying && devState.equals("STOPPED") && !NavigationDrawer.inPlaylistMode && NavigationDrawer.playlistIndexB == -1 &&
												NavigationDrawer.playlistIndexC == -1 && NavigationDrawer.playlistIndexD == -1 && NavigationDrawer.playlistIndexE == -1 &&
												NavigationDrawer.playlistIndexF == -1) {
												ImageButton playButton = (ImageButton) rootView.findViewById(R.id.playButton);
												
												resetAfterStop();
												playButton.setImageResource(R.drawable.btn_play);
												trackTitle.setText("");
												artUri = null;
												albumArt.setImageResource(R.drawable.welrodex);
												coverResId = R.drawable.welrodex;
												NavigationDrawer.saveZoneState();
											}
										
											// Stored last, so the next poll compares its state
											// with this one.
											lastState = devState;
										} else {
											ArrayList<String> states = DeviceListenerService.getPlaybackStates();
											// Group mode only advances, and only with shuffle on;
											// it has no repeat handling or idle reset.
											if ((playing || prevRequested || nextRequested || transitioning) && !stopRequested) {											
												if (containsState(states, "STOPPED") && containsState(lastStates, "PLAYING") && !isBusy()) {
													// The states are read again before acting, and when
													// this fresh list is taken it is what lastStates
													// keeps for the next poll.
													states = DeviceListenerService.getPlaybackStates();
													if (containsState(states, "STOPPED") && NavigationDrawer.shuffleOn) {
														transitioning = true;
														owner.playNext();
													}
												}
											}
											lastStates = states;
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}
					);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Full stop: clears every request flag, every playlist index and each play mode in
	 * NavigationDrawer, stops the stored device and shows the idle screen. stopRequested ends true
	 * so the poller does not treat the resulting STOPPED as a finished track. It stops only the
	 * stored device, even in group mode, and needs rootView bound.
	 */
	public static void resetPlayer() {
		playing = false;
		prevRequested = false;
		nextRequested = false;
		pauseRequested = false;
		transitioning = false;
		NavigationDrawer.currentSection = -1;
		NavigationDrawer.playlistIndexA = -1;
		NavigationDrawer.playlistIndexB = -1;
		NavigationDrawer.playlistIndexC = -1;
		NavigationDrawer.playlistIndexD = -1;
		NavigationDrawer.playlistIndexF = -1;
		NavigationDrawer.playlistIndexE = -1;
		NavigationDrawer.inPlaylistMode = false;
		NavigationDrawer.useSearchPrefix = false;
		NavigationDrawer.repeatOne = false;
		NavigationDrawer.shuffleOn = false;
		NavigationDrawer.repeatOn = false;
		resetPending = false;
		DeviceListenerService.stopDevice(device);
		trackTitle.setText("");
		artUri = null;
		albumArt.setImageResource(R.drawable.welrodex);
		coverResId = R.drawable.welrodex;
		stopRequested = true;
		NavigationDrawer.remoteControlled = false;
		ImageButton playButton = (ImageButton) rootView.findViewById(R.id.playButton);
		playButton.setImageResource(R.drawable.btn_play);
		NavigationDrawer.saveZoneState();
	}
	
	/**
	 * Lighter reset used after a stop. Both paths clear the transient flags and currentSection.
	 * With resetPending set it only clears the screen and marks the stop as requested. Otherwise
	 * it stops the device, or all devices in group mode, and turns off shuffle and repeat. In that
	 * path it clears the screen only when party mode was on, and then turns party mode off.
	 */
	public static void resetAfterStop() {
		playing = false;
		prevRequested = false;
		nextRequested = false;
		pauseRequested = false;
		transitioning = false;
		NavigationDrawer.currentSection = -1;				
		if (resetPending) {
			trackTitle.setText("");
			artUri = null;
			albumArt.setImageResource(R.drawable.welrodex);
			coverResId = R.drawable.welrodex;
			stopRequested = true;
			NavigationDrawer.remoteControlled = false;
			ImageButton playButton = (ImageButton) rootView.findViewById(R.id.playButton);
			playButton.setImageResource(R.drawable.btn_play);
			NavigationDrawer.saveZoneState();
			resetPending = false;
		} else {
			if (!GlobalState.getConnected())
				DeviceListenerService.stopDevice(device);
			else
				DeviceListenerService.stopAllDevices();
			// In group mode isPlaying is left as it was; only single-device mode clears it here.
			if (!GlobalState.getConnected())
				NavigationDrawer.isPlaying = false;
			NavigationDrawer.shuffleOn = false;
			NavigationDrawer.repeatOn = false;
			if (NavigationDrawer.partyModeOn) {
				trackTitle.setText("");
				artUri = null;
				albumArt.setImageResource(R.drawable.welrodex);
				coverResId = R.drawable.welrodex;
				NavigationDrawer.isPlaying = false;
				NavigationDrawer.saveZoneState();
				ImageButton playButton = (ImageButton) rootView.findViewById(R.id.playButton);
				playButton.setImageResource(R.drawable.btn_play);
				NavigationDrawer.partyModeOn = false;
			}
		}
	}
	
	/**
	 * Shows the current entry of a party group: the group keyed by the device's UDN in
	 * single-device mode, or AllParty in group mode. The title reads as id, a dash and name, e.g.
	 * id 7 and name Intro give "7 - Intro". In single-device mode an entry is drawn only while
	 * NavigationDrawer.isPlaying is false. A missing group or device throws inside the try, and
	 * the empty catch leaves the screen unchanged.
	 */
	public static void showCurrentTrack() {
		if (!GlobalState.connected) {
			// trackView is the same currentTrack view that onCreateView bound to trackTitle.
			TextView trackView = (TextView) rootView.findViewById(R.id.currentTrack);
			trackView.setSelected(true);
			try {
				String UDN = device.getIdentity().getUdn().getIdentifierString();
				FileEntry selected = DeviceListenerService.partyGroups.get(UDN).getCurrent();
				if (selected == null) {
					trackTitle.setText("");
					albumArt.setImageResource(R.drawable.welrodex);
				} else if (!NavigationDrawer.isPlaying) {
					currentTrackText = selected.getId() + " - " + selected.getName();
					trackView.setText(selected.getId() + " - " + selected.getName());
					
					URI artURI = null;
					
					try {
						String album = selected.getItem().getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM.class);
						if (album != null) artURI = new URI(album);
					} catch (URISyntaxException e) { }
					
					// The entry's own cover URI takes priority. The album property is used only
					// when there is one and it parsed, because a URISyntaxException leaves artURI null.
					if (selected.getCoverUri() != null) {
						artUri = selected.getCoverUri();
						Picasso.with(appContext).load(artUri.toString()).error(R.drawable.error_img).centerCrop().fit().into(albumArt);
					} else if (artURI != null) {
						artUri = artURI;
						Picasso.with(appContext).load(artUri.toString()).error(R.drawable.error_img).centerCrop().fit().into(albumArt);
					}
				}
			} catch (Exception ex) {}
		} else {
			try {
				FileEntry selected = DeviceListenerService.partyGroups.get("AllParty").getCurrent();
				if (selected == null) {
					trackTitle.setText("");
					albumArt.setImageResource(R.drawable.welrodex);
				} else {
					currentTrackText = selected.getId() + " - " + selected.getName();
					trackTitle.setText(selected.getId() + " - " + selected.getName());
					Picasso.with(appContext).load(selected.getCoverUri() != null ? selected.getCoverUri().toString() : null).placeholder(R.drawable.imgloading).into(albumArt);
					artUri = selected.getCoverUri();
					
					CurrentTrack.title = selected.getId() + " - " + selected.getName();
					CurrentTrack.uri = selected.getCoverUri();
				}
			} catch (Exception ex) { }
		}
	}
	
	/**
	 * Matches the play image to the reported state. Group mode reads only the first state of the
	 * list. PLAYING, or the playing or transitioning flag, shows the pressed image and sets
	 * playing; STOPPED shows the plain image; any other state, such as PAUSED_PLAYBACK or null,
	 * leaves the button as it is. An empty list makes get(0) throw, which is logged and changes
	 * nothing.
	 */
	public static void updatePlayButton() {
		try {
			String state;
			if (GlobalState.getConnected())
				state = DeviceListenerService.getPlaybackStates().get(0);
			else
				state = DeviceListenerService.getDeviceState(device);
			
			if (((state != null && state.equals("PLAYING")) || playing) || transitioning) {
				ImageButton playButton = (ImageButton) rootView.findViewById(R.id.playButton);
				playButton.setImageResource(R.drawable.btn_play_pressed);
				playing = true;
			} else if (state != null && state.equals("STOPPED")) {
				ImageButton playButton = (ImageButton) rootView.findViewById(R.id.playButton);
				playButton.setImageResource(R.drawable.btn_play);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Group mode always passes the level to DeviceListenerService.setVolume. Single-device mode
	 * sends only when a device is selected and the level differs from partyVolume, so callers must
	 * call this before updating partyVolume. For example, partyVolume 4 and a call with 4 send
	 * nothing.
	 */
	public static void setVolume(long volume) {
		
		if (GlobalState.getConnected()) {
			DeviceListenerService.setVolume(volume);
		} else {
			if (GlobalState.getSelectedDevice() != null) {
				if (NavigationDrawer.partyVolume != volume) {
					DeviceListenerService.setDeviceVolume(GlobalState.getSelectedDevice(), volume);
				}
			}
		}
	}
	
	/** True when every entry of the list equals the given state. */
	private boolean containsState(ArrayList<String> states, String state) {
		// Starts true and any mismatch clears it, so an empty list counts as a match:
		// containsState of an empty list with "STOPPED" is true.
		boolean containsState = true;
		for (String item : states) {
			if (!item.equals(state))
				containsState = false;
		}
		return containsState;
	}	
	
	/**
	 * Wires the four transport buttons and the volume bar. The handlers read the static flags at
	 * click time, so they follow whatever the poller or NavigationDrawer has set in the meantime.
	 * Needs rootView and volumeBar bound by onCreateView.
	 */
	protected void setupButtons() {
		final ImageButton playButton = (ImageButton) rootView.findViewById(R.id.playButton);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GlobalState.getConnected()) {
					ArrayList<String> states = DeviceListenerService.getPlaybackStates();
					// With no states at all, the click does nothing.
					if (states.size() > 0) {
						// && binds tighter than ||, so this starts playback when idle (neither
						// playing nor transitioning) or when every state is STOPPED or every state
						// is PAUSED_PLAYBACK; anything else pauses. For example, playing set with
						// states PLAYING and PAUSED_PLAYBACK gives a pause.
						if (!playing && !transitioning || containsState(states, "STOPPED") || containsState(states, "PAUSED_PLAYBACK")) {
							playing = true;
							playCurrent();
							playButton.setImageResource(R.drawable.btn_play_pressed);
						} else {
							pauseRequested = true;
							pausePlayback();
							playButton.setImageResource(R.drawable.btn_play);
						}
					}
				} else {
					if (!GlobalState.getConnected() && GlobalState.getSelectedDevice() != null) {
						String state = DeviceListenerService.getDeviceState(device);
						// When remote controlled, the same pause command is sent both ways, and
						// the flags record which way it went. With neither playing nor
						// pauseRequested set, the click does nothing.
						if (NavigationDrawer.remoteControlled) {
							if (playing) {
								NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "pause");
								playButton.setImageResource(R.drawable.btn_play);
								playing = false;
								pauseRequested = true;
							} else if (pauseRequested) {
								NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "pause");
								playButton.setImageResource(R.drawable.btn_play_pressed);
								pauseRequested = false;
								playing = true;
							}
						} else {
							// Same rule as the group case, applied to one state; the equals calls
							// are made on the literal, so a null state just fails those tests.
							if (!playing && !transitioning || "STOPPED".equals(state) || "PAUSED_PLAYBACK".equals(state)) {
								playing = true;
								playCurrent();
								playButton.setImageResource(R.drawable.btn_play_pressed);
							} else {
								pauseRequested = true;
								pausePlayback();
								playButton.setImageResource(R.drawable.btn_play);
							}
						}
					}
				}
			}
		});

		ImageButton prevButton = (ImageButton) rootView.findViewById(R.id.prevButton);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while paused. In search-prefix mode the pending query becomes the title
				// of the track before playlistIndexC in trackQueueA, wrapping from first to last,
				// e.g. index 0 of 5 tracks gives index 4.
				if (!pauseRequested) {
					if (NavigationDrawer.isPlaying && NavigationDrawer.useSearchPrefix) {
						NavigationDrawer.queueA.clear();
						NavigationDrawer.queueIndex = -1;
						if (NavigationDrawer.playlistIndexC == 0)
							NavigationDrawer.nextQuery = NavigationDrawer.trackQueueA.get(NavigationDrawer.trackQueueA.size() - 1).getTitle();
						else
							NavigationDrawer.nextQuery = NavigationDrawer.trackQueueA.get(NavigationDrawer.playlistIndexC - 1).getTitle();
					}
					prevRequested = true;
					transitioning = false;
					if (GlobalState.getConnected()) {
						ArrayList<String> states = DeviceListenerService.getPlaybackStates();
						// A fully paused group is not stepped back, so prev never restarts
						// playback; prevRequested stays set all the same.
						if (states.size() > 0 && !containsState(states, "PAUSED_PLAYBACK")) {
							playPrevious();
						}
					} else if (GlobalState.getSelectedDevice() != null) {
						String state = DeviceListenerService.getDeviceState(device);
						if (!"PAUSED_PLAYBACK".equals(state)) {
							playPrevious();
						}
					}
				}
			}
		});

		ImageButton nextButton = (ImageButton) rootView.findViewById(R.id.nextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!pauseRequested) {
					if (NavigationDrawer.isPlaying && NavigationDrawer.useSearchPrefix) {
						NavigationDrawer.queueA.clear();
						NavigationDrawer.queueIndex = -1;
						// Wraps from last to first, e.g. index 4 of 5 tracks gives index 0.
						if (NavigationDrawer.playlistIndexC < NavigationDrawer.trackQueueA.size() - 1)
							NavigationDrawer.nextQuery = NavigationDrawer.trackQueueA.get(NavigationDrawer.playlistIndexC + 1).getTitle();
						else
							NavigationDrawer.nextQuery = NavigationDrawer.trackQueueA.get(0).getTitle();
					}
					nextRequested = true;
					transitioning = false;
					if (GlobalState.getConnected()) {
						ArrayList<String> states = DeviceListenerService.getPlaybackStates();
						// As with prev, a paused player is not advanced, but nextRequested stays
						// set.
						if (states.size() > 0 && !containsState(states, "PAUSED_PLAYBACK")) {
							playNext();
						}
					} else if (GlobalState.getSelectedDevice() != null) {
						String state = DeviceListenerService.getDeviceState(device);
						if (!"PAUSED_PLAYBACK".equals(state)) {
							playNext();
						}
					}
				}
			}
		});
		
		final ImageButton stopButton = (ImageButton) rootView.findViewById(R.id.stopButton);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// stopRequested is set first so the poller, which may see the resulting STOPPED,
				// does not auto-advance; all playlist positions are cleared before resetAfterStop
				// runs.
				stopRequested = true;
				NavigationDrawer.playlistIndexA = -1;
				NavigationDrawer.playlistIndexB = -1;
				NavigationDrawer.playlistIndexC = -1;
				NavigationDrawer.playlistIndexD = -1;
				NavigationDrawer.playlistIndexF = -1;
				NavigationDrawer.playlistIndexE = -1;
				NavigationDrawer.inPlaylistMode = false;
				NavigationDrawer.useSearchPrefix = false;
				NavigationDrawer.repeatOne = false;
				// A remote-controlled player is also sent a stop command, and remote control is
				// dropped.
				if (NavigationDrawer.remoteControlled) {
					NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "stop");
					NavigationDrawer.remoteControlled = false;
				}
				resetAfterStop();
				playButton.setImageResource(R.drawable.btn_play);
				trackTitle.setText("");
				artUri = null;
				// The idle cover differs by mode, and coverResId records it so a recreated view
				// shows the same one.
				if (GlobalState.getConnected()) {
					albumArt.setImageResource(R.drawable.letspartybig);
					coverResId = R.drawable.letspartybig;
				} else {
					albumArt.setImageResource(R.drawable.welrodex);
					coverResId = R.drawable.welrodex;
				}
				NavigationDrawer.isPlaying = false;
				NavigationDrawer.saveZoneState();
			}
		});
		
		volumeBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// The bar runs ten times finer than the stored volume, e.g. progress 57
						// gives volume 5. Nothing is sent unless the whole-number volume changes;
						// the zone state, which dragging has already changed, is saved.
						if (seekBar.getProgress() / 10 != NavigationDrawer.partyVolume) {
							setVolume(seekBar.getProgress() / 10);
							NavigationDrawer.partyVolume = seekBar.getProgress() / 10;
						}
						NavigationDrawer.saveZoneState();
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Runs for user drags, and also when a programmatic setProgress moves the
						// bar to a different whole volume. setVolume is called before partyVolume
						// is updated because single-device mode compares with the old value.
						if (fromUser || seekBar.getProgress() / 10 != NavigationDrawer.partyVolume) {
							setVolume(progress / 10);
							NavigationDrawer.partyVolume = progress / 10;
						}
					}
				}
		);
		
		
	}
	
	/**
	 * Clears the request flags and resumes only when shuffle is on or playback is paused;
	 * otherwise nothing is sent. After resuming it chooses what to show. The stored zone info is
	 * shown for a positive currentSection, or for section 0 while paused. The live track (index 5)
	 * is shown when the section is negative, or 0 with everything STOPPED.
	 */
	public void playCurrent() {
		
		stopRequested = false;
		prevRequested = false;
		nextRequested = false;
		pauseRequested = false;
		
		if (GlobalState.getConnected()) {
			ArrayList<String> states = DeviceListenerService.getPlaybackStates();
			
			if (NavigationDrawer.shuffleOn || containsState(states, "PAUSED_PLAYBACK")) {
				DeviceListenerService.resumeAll();
				
				String status = DeviceListenerService.getPlaybackStates().get(0);
				
				// Uses the states read before resumeAll. For example, section 0 with all states
				// PAUSED_PLAYBACK shows zone 0's stored info, and section -1 shows the live track.
				// Section 0 with shuffle on and mixed states shows nothing new.
				if (NavigationDrawer.currentSection >= 0 && (NavigationDrawer.currentSection != 0 || !containsState(states, "STOPPED"))) {
					if (NavigationDrawer.currentSection > 0 || containsState(states, "PAUSED_PLAYBACK"))
						refreshTrackInfo(NavigationDrawer.currentSection);
				} else
					refreshTrackInfo(5);
			}
		} else {
			if (!GlobalState.getConnected()) {
				if (NavigationDrawer.shuffleOn || "PAUSED_PLAYBACK".equals(DeviceListenerService.getDeviceState(device))) {
					DeviceListenerService.resumeDevice(device);
					String state = DeviceListenerService.getDeviceState(device);
					
					// Same choice as above, but made on the state read after resumeDevice.
					if (NavigationDrawer.currentSection >= 0 && (NavigationDrawer.currentSection != 0 || !"STOPPED".equals(state))) {
						if (NavigationDrawer.currentSection > 0 || "PAUSED_PLAYBACK".equals(state))
							refreshTrackInfo(NavigationDrawer.currentSection);
					} else
						refreshTrackInfo(5);
				}
			}
		}
	}
	
	/** An index of 5 shows the track currently playing instead of the stored zone info. */
	public static void refreshTrackInfo(int index) {
		// Finds the zone for the current mode: the one titled with the selected device's UDN, or
		// the one titled AllParty. Any index other than 5 shows that zone's album text and cover,
		// taken from its URI, else its drawable id, else the mode's default. Single-device mode
		// with no matching zone changes nothing, and it needs a selected device.
		if (!GlobalState.connected) {
			if (NavigationDrawer.zones.size() != 0) {
				for (int i = 0; i < NavigationDrawer.zones.size(); i++) {
					if (GlobalState.getSelectedDevice().getIdentity().getUdn().toString().equals(NavigationDrawer.zones.get(i).getTitle())) {
						if (index == 5)
							showCurrentTrack();
						else {
							trackTitle.setText(NavigationDrawer.zones.get(i).getAlbum());
							if (NavigationDrawer.zones.get(i).getUri() != null)
								Picasso.with(appContext).load(NavigationDrawer.zones.get(i).getUri().toString()).fit().into(albumArt);
							else if (NavigationDrawer.zones.get(i).getCoverResId() != 0)
								albumArt.setImageResource(NavigationDrawer.zones.get(i).getCoverResId());
							else
								albumArt.setImageResource(R.drawable.welrodex);
						}
					
						break;
					}
				}
			}
		} else {
			if (GlobalState.connected && NavigationDrawer.zones.size() != 0) {
				for (int i = 0; i < NavigationDrawer.zones.size(); i++) {
					if (NavigationDrawer.zones.get(i).getTitle().equals("AllParty")) {
						if (index == 5)
							showCurrentTrack();
						else {
							trackTitle.setText(NavigationDrawer.zones.get(i).getAlbum());
							if (NavigationDrawer.zones.get(i).getUri() != null)
								Picasso.with(appContext).load(NavigationDrawer.zones.get(i).getUri().toString()).placeholder(R.drawable.imgloading).into(albumArt);
							else if (NavigationDrawer.zones.get(i).getCoverResId() != 0)
								albumArt.setImageResource(NavigationDrawer.zones.get(i).getCoverResId());
							else
								albumArt.setImageResource(R.drawable.letspartybig);
						}
					
						break;
					} else {
						// Each zone passed before the AllParty one resets the screen to the party
						// idle look, so without an AllParty zone the screen ends up reset.
						albumArt.setImageResource(R.drawable.letspartybig);
						trackTitle.setText("");
					}
				}
			}
		}
	}
	
	/**
	 * Does nothing while paused. With shuffle on, it makes the party call to the service, shows
	 * the live track and syncs the button. Then, independently, if any playlist index is set, it
	 * asks NavigationDrawer to move to and play the next track, so both can happen in one call.
	 */
	public void playNext() {
		
		if (!pauseRequested) {
			
			if (NavigationDrawer.shuffleOn) {
				playing = true;
				stopRequested = false;
				prevRequested = false;
				pauseRequested = false;
				if (GlobalState.getConnected())
					DeviceListenerService.startParty();
				else
					DeviceListenerService.endPartyOn(device);
				refreshTrackInfo(5);
				NavigationDrawer.saveZoneState();
				updatePlayButton();
			}
			
			if (NavigationDrawer.playlistIndexA != -1 || NavigationDrawer.playlistIndexB != -1 || NavigationDrawer.playlistIndexC != -1 ||
			    NavigationDrawer.playlistIndexD != -1 || NavigationDrawer.playlistIndexE != -1 || NavigationDrawer.playlistIndexF != -1) {
				NavigationDrawer.playNextTrack();
				NavigationDrawer.playSelectedTrack();
			}
		}
	}
	
	/**
	 * Backward counterpart of playNext. For a playlist, each source with an index set steps back
	 * one and sends the new item in a "y" command; index 0 wraps to the last item, e.g. 0 of 12
	 * becomes 11.
	 */
	public void playPrevious() {
		if (!pauseRequested) {
			
			if (NavigationDrawer.shuffleOn) {
				playing = true;
				stopRequested = false;
				nextRequested = false;
				pauseRequested = false;
				if (GlobalState.getConnected())
					DeviceListenerService.stopParty();
				else
					DeviceListenerService.startPartyOn(device);
				refreshTrackInfo(5);
				NavigationDrawer.saveZoneState();
				updatePlayButton();
			}
			
			
			if (NavigationDrawer.playlistIndexA != -1 || NavigationDrawer.playlistIndexB != -1 || NavigationDrawer.playlistIndexC != -1 ||
				NavigationDrawer.playlistIndexD != -1 || NavigationDrawer.playlistIndexE != -1 || NavigationDrawer.playlistIndexF != -1) {
				NavigationDrawer.queueIndex = -1;
				
				// repeatOne blocks the plain step back but not the wrap from 0, so with repeatOne
				// an index above 0 stays where it is. Sources A and E send the item's URL; B, C, D
				// and F send its name.
				if (NavigationDrawer.playlistIndexA != -1 && !NavigationDrawer.repeatOne && NavigationDrawer.playlistIndexA > 0) {
					--NavigationDrawer.playlistIndexA;
					NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "y" + TopRadioFragment.parsedItems.get(NavigationDrawer.playlistIndexA).getUrl());
				} else if (NavigationDrawer.playlistIndexA != -1 && NavigationDrawer.playlistIndexA == 0) {
					NavigationDrawer.playlistIndexA = TopRadioFragment.parsedItems.size() - 1;
					NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "y" + TopRadioFragment.parsedItems.get(NavigationDrawer.playlistIndexA).getUrl());
				}
				
				if (NavigationDrawer.playlistIndexB != -1 && !NavigationDrawer.repeatOne && NavigationDrawer.playlistIndexB > 0) {
					--NavigationDrawer.playlistIndexB;
					NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "y" + NavigationDrawer.searchTracks.get(NavigationDrawer.playlistIndexB).getName());
				} else if (NavigationDrawer.playlistIndexB != -1 && NavigationDrawer.playlistIndexB == 0) {
					NavigationDrawer.playlistIndexB = NavigationDrawer.searchTracks.size() - 1;
					NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "y" + NavigationDrawer.searchTracks.get(NavigationDrawer.playlistIndexB).getName());
				}
				
				if (NavigationDrawer.playlistIndexC != -1 && !NavigationDrawer.repeatOne && NavigationDrawer.playlistIndexC > 0) {
					--NavigationDrawer.playlistIndexC;
					NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "y" + NavigationDrawer.trackQueueA.get(NavigationDrawer.playlistIndexC).getName());
				} else if (NavigationDrawer.playlistIndexC != -1 && NavigationDrawer.playlistIndexC == 0) {
					NavigationDrawer.playlistIndexC = NavigationDrawer.trackQueueA.size() - 1;
					NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "y" + NavigationDrawer.trackQueueA.get(NavigationDrawer.playlistIndexC).getName());
				}
				
				// Source D uses the opposite rule: it steps only with repeatOne set, only while
				// prevRequested is set, and only when the fragment tagged with the lettore string
				// exists.
				if (NavigationDrawer.fragmentManager.findFragmentByTag(getString(R.string.lettore)) != null && prevRequested && NavigationDrawer.repeatOne
						&& NavigationDrawer.playlistIndexD != -1 && NavigationDrawer.playlistIndexD > 0) {
					--NavigationDrawer.playlistIndexD;
					NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "y" + NavigationDrawer.queueB.get(NavigationDrawer.playlistIndexD).getName());
				} else if (NavigationDrawer.fragmentManager.findFragmentByTag(getString(R.string.lettore)) != null && prevRequested && NavigationDrawer.repeatOne
						&& NavigationDrawer.playlistIndexD != -1 && NavigationDrawer.playlistIndexD == 0) {
					NavigationDrawer.playlistIndexD = NavigationDrawer.queueB.size() - 1;
					NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "y" + NavigationDrawer.queueB.get(NavigationDrawer.playlistIndexD).getName());
				}
				
				if (NavigationDrawer.playlistIndexE != -1 && !NavigationDrawer.repeatOne && NavigationDrawer.playlistIndexE > 0) {
					--NavigationDrawer.playlistIndexE;
					NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "y" + FavoritesFragment2.favorites.get(NavigationDrawer.playlistIndexE).getUrl());
				} else if (NavigationDrawer.playlistIndexE != -1 && NavigationDrawer.playlistIndexE == 0) {
					NavigationDrawer.playlistIndexE = FavoritesFragment2.favorites.size() - 1;
					NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "y" + FavoritesFragment2.favorites.get(NavigationDrawer.playlistIndexE).getUrl());
				}
				
				if (NavigationDrawer.playlistIndexF != -1 && !NavigationDrawer.repeatOne && NavigationDrawer.playlistIndexF > 0) {
					--NavigationDrawer.playlistIndexF;
					NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "y" + FavoritesFragment.favorites.get(NavigationDrawer.playlistIndexF).getName());
				} else if (NavigationDrawer.playlistIndexF != -1 && NavigationDrawer.playlistIndexF == 0) {
					NavigationDrawer.playlistIndexF = FavoritesFragment.favorites.size() - 1;
					NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "y" + FavoritesFragment.favorites.get(NavigationDrawer.playlistIndexF).getName());
				}
				
				NavigationDrawer.playSelectedTrack();
			}
		}
	}
	
	/**
	 * Clears the transport flags, including stopRequested, but leaves pauseRequested to the
	 * caller. While pauseRequested stays set, prev, next, playNext and playPrevious do nothing,
	 * until playCurrent clears it.
	 */
	public void pausePlayback() {
		playing = false;
		prevRequested = false;
		nextRequested = false;
		stopRequested = false;
		transitioning = false;
		
		if (GlobalState.getConnected())
			DeviceListenerService.pauseAll();
		else
			DeviceListenerService.pauseDevice(device);
	}
	
	/**
	 * Binds the static views and restores the last cover. It wires the buttons and starts the
	 * poller only when there is something to control: always in group mode, and in single-device
	 * mode only for a device with at least one service. The poller first runs after 2 seconds and
	 * then every second.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.player, container, false);
		appContext = getActivity();
		volumeBar = (SeekBar) rootView.findViewById(R.id.volumeBar);
		trackTitle = (TextView) rootView.findViewById(R.id.currentTrack);
		trackTitle.setSelected(true);
		albumArt = (ImageView) rootView.findViewById(R.id.audioCover);
		if (artUri != null)
			Picasso.with(appContext).load(artUri.toString()).placeholder(R.drawable.imgloading).into(albumArt);
		else if (coverResId != 0)
			albumArt.setImageResource(coverResId);
		
		if (GlobalState.getConnected()) {			
			setupButtons();
			
			getActivity().setTitle("AllParty Mode");
			
			// Cancelling the old timer keeps a single poller when the view is recreated; the older
			// fragment's onDestroy then leaves the new timer alone because its owner check fails.
			if (updateTimer != null) {
				updateTimer.cancel();
				updateTimer.purge();
			}
			updateTimer = new Timer();		
			updateTask = new PlayerUpdateTask(this);
			updateTimer.scheduleAtFixedRate(updateTask, 2000, 1000);
		} else {
			// device is static, so with no current selection an earlier device is kept.
			if (GlobalState.getSelectedDevice() != null)
				device = GlobalState.getSelectedDevice();
			if (device != null && device.getServices().length != 0) {
				setupButtons();
				if (updateTimer != null) {
					updateTimer.cancel();
					updateTimer.purge();
				}
				updateTimer = new Timer();		
				updateTask = new PlayerUpdateTask(this);
				updateTimer.scheduleAtFixedRate(updateTask, 2000, 1000);
			}
		}
		return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// isVisible is set in onStart and cleared here.
		NavigationDrawer.isVisible = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning to the player leaves search and filter modes, then loads the zone state before
		// syncing the button and volume.
		NavigationDrawer.searchMode = false;
		NavigationDrawer.inFilterMode = false;
		device = GlobalState.getSelectedDevice();
		
		NavigationDrawer.updateTitleFromZone();
		NavigationDrawer.loadZoneState();
		
		updatePlayButton();
		
		if (volumeBar.getProgress() / 10 != NavigationDrawer.partyVolume) {
			// The bar holds ten times the stored volume, e.g. 4 becomes progress 40.
			volumeBar.setProgress((int) NavigationDrawer.partyVolume * 10);
			// setVolume sends nothing for a single zone at the stored volume, so that zone is set here.
			if (GlobalState.getConnected()) setVolume(NavigationDrawer.partyVolume);
			else if (device != null) DeviceListenerService.setDeviceVolume(device, NavigationDrawer.partyVolume);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		NavigationDrawer.isVisible = true;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The poller stops with the fragment whose task it runs.
		if (updateTask instanceof PlayerUpdateTask && ((PlayerUpdateTask) updateTask).owner == this)
			updateTimer.cancel();
	}
}
