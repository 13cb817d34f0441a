/*
 * Shows a browsable list of locations fetched as XML over HTTP and starts playback of a chosen
 * entry on one or all devices. Each response's "item" elements become MediaEntry objects, and
 * updateLocations swaps them into the static list that the adapter shows. Tapping a "node" entry
 * fetches and lists its children. Tapping any other entry stops playback, resets shared
 * NavigationDrawer state, sends the entry URL to the devices, and starts a 100 ms poll with a 10 s
 * timeout; the poll waits for an idle or transitioning state followed by PLAYING, then opens the
 * player fragment. The list, adapter and views are static, so loadLocations can run without an
 * instance, but only after onCreateView has assigned them.
 */
package it.welrodex.hiwifi.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v4.widget.SwipeRefreshLayout;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jupnp.model.meta.Device;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LocationFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * Captured only when GlobalState reports not connected; the single-device stop calls and the
	 * single-device branch of the poll use it, and that branch does nothing while it is null.
	 */
	private Device<?, ?, ?> selectedDevice = null;
	/**
	 * Daemon timer that runs a fresh PlaybackPollTask every 100 ms; a new one is created on each
	 * play tap after the old one is cancelled.
	 */
	private Timer pollTimer;
	/**
	 * Ten-second limit on a play request; either the poll cancels it on success, or its onFinish
	 * undoes the request.
	 */
	private CountDownTimer timeoutTimer;
	private CountDownTimer playingCheckTimer = null;
	/**
	 * Filled only by loadLocations and emptied when a node is opened; null until loadLocations has
	 * run.
	 */
	private static ArrayList<MediaEntry> locationResults;
	/**
	 * The adapter's backing list, shared across fragment instances because it is static; its
	 * contents are replaced in place, never the list object itself.
	 */
	private static ArrayList<MediaEntry> locations = new ArrayList<MediaEntry>();
	/**
	 * Non-null while a play request is pending; item taps are ignored until the poll, the timeout
	 * or onPause clears it.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Set on every timeout tick and cleared when playback starts or the timeout finishes.
	 */
	public static boolean isConnecting = false;
	/**
	 * These views are static and reassigned on every onCreateView, so static methods act on the
	 * most recently created view.
	 */
	private static SwipeRefreshLayout refreshLayout;
	private static LinearLayout progressHeader;
	private static ItemAdapter listAdapter;
	private static ListView listView;
	/**
	 * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	public static void runOnUiThread(Runnable runnable) {
		// Always posts, so the runnable runs later even when the caller is already on the main
		// thread.
		mainHandler.post(runnable);
	}
	
	/**
	 * Copies items into the shared list on the UI thread and refreshes the adapter; any exception
	 * inside the runnable is dropped, so a call made before listAdapter exists has no visible
	 * effect.
	 */
	public static void updateLocations(final ArrayList<MediaEntry> items) {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Clears and refills the same list object, because the adapter holds a
						// reference to it rather than a copy.
						locations.clear();
						locations.addAll(items);
						listAdapter.notifyDataSetChanged();
					} catch(Exception e) {
					}
				}
			});
		} catch(Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * True for an empty list, so callers check size() > 0 first; for example ["PLAYING","STOPPED"]
	 * against "PLAYING" gives true && false = false. Entries must be non-null, since each one's
	 * equals is called.
	 */
	private boolean allMatch(ArrayList<String> list, String stateValue) {
		boolean match = true;
		for(String s: list) {
			match &= s.equals(stateValue);
		}
		return match;
	}
	
	/**
	 * Fetches the top-level list on a background thread, hiding the list behind the progress
	 * header meanwhile; refreshLayout and progressHeader must already be assigned.
	 */
	public static void loadLocations() {
		new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				refreshLayout.setRefreshing(true);
				refreshLayout.setVisibility(View.GONE);
				progressHeader.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected String doInBackground(String... uri) {
				String responseString = null;
				try {
					// Only the response from the last URL is kept; callers pass a single URL.
					for (String url : uri) {
						HttpURLConnection conn = (HttpURLConnection) new URL(url)
								.openConnection();
						conn.setRequestProperty("User-Agent", "");
						conn.setRequestProperty("Accept", "application/xml");
						conn.setRequestMethod("GET");
						conn.setDoInput(true); // Allow Inputs
						conn.connect();
						// The stream closes and the connection ends, whether or not the read succeeds.
						try (InputStream responseStream = conn.getInputStream()) {
							responseString = NavigationDrawer.readAll(responseStream);
						} finally {
							conn.disconnect();
						}
					}
				} catch (UnsupportedEncodingException e) {
				} catch (IOException e) {
				}
				// Null on any IOException, which includes an HTTP error status, because
				// getInputStream throws for those.
				return responseString;
			}
			
			@Override
			protected void onPostExecute(String result) {
				if(result != null) {
					DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
					try {
						// The parser reads bytes, so the string is re-encoded as UTF-8.
						ByteArrayInputStream is = new ByteArrayInputStream(result.getBytes("UTF-8"));
						Document doc = dbfactory.newDocumentBuilder().parse(is);
						doc.getDocumentElement().normalize();
						// Matches "item" elements at any depth, in document order, so nested items
						// are flattened into one list.
						NodeList nodeList = doc.getElementsByTagName("item");
						locationResults = new ArrayList<MediaEntry>();
						for(int i = 0; i < nodeList.getLength(); i++) {
							Element element = (Element) nodeList.item(i);
							MediaEntry me = new MediaEntry(element);
							locationResults.add(me);
						}
						if(locationResults != null) {
							updateLocations(locationResults);
						}
					} catch(ParserConfigurationException pce) {
						pce.printStackTrace();
					} catch(SAXException saxe) {
						saxe.printStackTrace();
					} catch(IOException ioe) {
						ioe.printStackTrace();
					}
                } else {
					// The list could not be had, which an empty list would not tell.
					Toast.makeText(refreshLayout.getContext(), R.string.elenco_non_disponibile, Toast.LENGTH_LONG).show();
				}
				// Marks the top-level list as current, which tells onCreateView to refetch it when
				// it is empty.
				NavigationDrawer.inSecondaryList = false;
				// Runs on success and failure alike, so the list view always replaces the progress
				// header.
				refreshLayout.setRefreshing(false);
				progressHeader.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.VISIBLE);
			}
		}.execute("http://www.radio-catalog.example/app/services/locations");
	}
	
	/**
	 * Same fetch and parse as loadLocations, but the spinner appears only when the list is empty,
	 * so an existing list stays visible during the refresh; it leaves locationResults untouched.
	 */
	private void refreshLocations() {
		new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				if(locations.size() == 0) {
					refreshLayout.setRefreshing(true);
					refreshLayout.setVisibility(View.GONE);
					progressHeader.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			protected String doInBackground(String... uri) {
				String responseString = null;
				try {
					for (String url : uri) {
						HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
						conn.setRequestProperty("User-Agent", "");
						conn.setRequestProperty("Accept", "application/xml");
						conn.setRequestMethod("GET");
						conn.setDoInput(true); // Allow Inputs
						conn.connect();
						// The stream closes and the connection ends, whether or not the read succeeds.
						try (InputStream responseStream = conn.getInputStream()) {
							responseString = NavigationDrawer.readAll(responseStream);
						} finally {
							conn.disconnect();
						}
					}
				} catch (UnsupportedEncodingException e) {
				} catch (IOException e) {
				}
				return responseString;
			}
			
			@Override
			protected void onPostExecute(String result) {
				if(result != null) {
					DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
					try {
						ByteArrayInputStream is = new ByteArrayInputStream(result.getBytes("UTF-8"));
						Document doc = dbfactory.newDocumentBuilder().parse(is);
						doc.getDocumentElement().normalize();
						NodeList nodeList = doc.getElementsByTagName("item");
						ArrayList<MediaEntry> list = new ArrayList<MediaEntry>();
						for(int i = 0; i < nodeList.getLength(); i++) {
							Element element = (Element) nodeList.item(i);
							MediaEntry me = new MediaEntry(element);
							list.add(me);
						}
						if(list != null) {
							updateLocations(list);
						}
					} catch(ParserConfigurationException pce) {
						pce.printStackTrace();
					} catch (SAXException saxe) {
						saxe.printStackTrace();
					} catch(IOException ioe) {
						ioe.printStackTrace();
					}
                } else {
					// The list could not be had, which an empty list would not tell.
					Toast.makeText(refreshLayout.getContext(), R.string.elenco_non_disponibile, Toast.LENGTH_LONG).show();
				}
				NavigationDrawer.inSecondaryList = false;
				refreshLayout.setRefreshing(false);
				progressHeader.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.VISIBLE);
			}
		}.execute("http://www.radio-catalog.example/app/services/locations");
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.radio_location, container, false);
		
		// The isTablet resource, compared with "yes", decides the locked orientation.
		if(getResources().getString(R.string.isTablet).equals("yes")) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// In group mode selectedDevice stays null; playback then goes through the all-device
		// calls.
		if(!GlobalState.getConnected()) {
			selectedDevice = GlobalState.getSelectedDevice();
		}
		
		// Wraps the static list, so in-place changes made by updateLocations appear after
		// notifyDataSetChanged.
		listAdapter = new ItemAdapter(getActivity(), locations);
		listView = (ListView) rootView.findViewById(R.id.list);
		listView.setAdapter(listAdapter);
		
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.white, android.R.color.holo_blue_dark, android.R.color.white);
		// Swipe gestures are disabled, which matches the empty onRefresh.
		refreshLayout.setEnabled(false);
		
		// Posted so it runs after this method returns, by which point progressHeader has been
		// assigned further down.
		refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				// Fetches only when the top-level list is current and empty; otherwise the list
				// already held is shown without a network call.
				if(!NavigationDrawer.inSecondaryList && (listView == null || listView.getAdapter().getCount() == 0)) {
					refreshLocations();
				} else {
					if(NavigationDrawer.inPlayerEditor || listView == null || listView.getAdapter().getCount() == 0) {
						refreshLayout.setVisibility(View.VISIBLE);
						progressHeader.setVisibility(View.GONE);
					} else if(listView != null && listView.getAdapter().getCount() > 0) {
						refreshLayout.setVisibility(View.VISIBLE);
						progressHeader.setVisibility(View.GONE);
					}
				}
			}
		});
		
		progressHeader = (LinearLayout) rootView.findViewById(R.id.linlaHeaderProgress);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A non-null dialog means a play request is still pending, so the tap is dropped.
				if(progressDialog != null) {
					return;
				}
				final MediaEntry me = locations.get(position);
				
				// "node" entries are folders whose URL returns another item list.
				if(me.getType().equals("node")) {
					new AsyncTask<String, Void, String>() {
						@Override
						protected void onPreExecute() {
							// Both lists are emptied before the fetch so entries from the previous
							// level don't remain on screen.
							locations.clear();
							if(locationResults != null) {
								locationResults.clear();
							}
							listAdapter.notifyDataSetChanged();
							refreshLayout.setRefreshing(true);
							refreshLayout.setVisibility(View.GONE);
							progressHeader.setVisibility(View.VISIBLE);
						}
						
						@Override
						protected String doInBackground(String... uri) {
							String responseString = null;
							try {
								for (String url : uri) {
									HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
									conn.setRequestProperty("User-Agent", "");
									conn.setRequestProperty("Accept", "application/xml");
									conn.setRequestMethod("GET");
									conn.setDoInput(true); // Allow Inputs
									conn.connect();
									// The stream closes and the connection ends, whether or not the read succeeds.
									try (InputStream responseStream = conn.getInputStream()) {
										responseString = NavigationDrawer.readAll(responseStream);
									} finally {
										conn.disconnect();
									}
								}
							} catch (UnsupportedEncodingException e) {
							} catch (IOException e) {
							}
							return responseString;
						}
						
						@Override
						protected void onPostExecute(String result) {
							if(result != null) {
								DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
								try {
									ByteArrayInputStream is = new ByteArrayInputStream(result.getBytes("UTF-8"));
									Document doc = dbfactory.newDocumentBuilder().parse(is);
									doc.getDocumentElement().normalize();
									NodeList nodeList = doc.getElementsByTagName("item");
									ArrayList<MediaEntry> list = new ArrayList<MediaEntry>();
									for(int i = 0; i < nodeList.getLength(); i++) {
										Element element = (Element) nodeList.item(i);
										MediaEntry me = new MediaEntry(element);
										list.add(me);
									}
									if(list != null) {
										updateLocations(list);
									}
								} catch(ParserConfigurationException pce) {
									pce.printStackTrace();
								} catch(SAXException saxe) {
									saxe.printStackTrace();
								} catch(IOException ioe) {
									ioe.printStackTrace();
								}
							} else {
								// The list could not be had, which an empty list would not tell.
								Toast.makeText(refreshLayout.getContext(), R.string.elenco_non_disponibile, Toast.LENGTH_LONG).show();
							}
							// Marks a sub-list as current, so onCreateView won't replace it with
							// the top-level fetch.
							NavigationDrawer.inSecondaryList = true;
							refreshLayout.setRefreshing(false);
							progressHeader.setVisibility(View.GONE);
							refreshLayout.setVisibility(View.VISIBLE);
						}
					}.execute(me.getUrl());
				} else {
					// Forces the poll to see a fresh idle or transitioning state after this tap
					// before it accepts PLAYING.
					sawIdleState = false;
					
					// Current playback is stopped first, on every device in group mode or on the
					// captured device otherwise.
					if(GlobalState.getConnected()) {
						DeviceListenerService.stopAllDevices();
					} else {
						DeviceListenerService.stopDevice(selectedDevice);
					}

					// Playlist indexes go to -1 and the playlist and playback flags are cleared,
					// so the entry plays as a single stream.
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
					
					// A wait left running by a paused screen ends here.
					if(pollTimer != null) pollTimer.cancel();
					if(timeoutTimer != null) timeoutTimer.cancel();
					PlaybackPollTask playbackPollTask = new PlaybackPollTask();
					// Daemon timer; the first poll runs at once and then every 100 ms on the
					// timer's own thread.
					pollTimer = new Timer(true);
					pollTimer.scheduleAtFixedRate(playbackPollTask, 0, 100);
			        
			        // 10000 ms with 1000 ms ticks gives about ten ticks of isConnecting = true
			        // before onFinish, unless the poll cancels it first.
			        timeoutTimer = new CountDownTimer(10000L, 1000) {
			        	@Override
			            public void onFinish() {
							// On timeout the request is undone: devices stopped, dialog dismissed,
							// poll cancelled and the player fields reset to the default cover and
							// empty title.
							isConnecting = false;
							Toast.makeText(getActivity(), getResources().getString(R.string.needmoretime), Toast.LENGTH_LONG).show();
							
							if(GlobalState.getConnected()) {
								DeviceListenerService.stopAllDevices();
							} else {
								DeviceListenerService.stopDevice(selectedDevice);
							}
							
							// Read into a local because the poll thread may set the field to null
							// at the same moment.
							ProgressDialog dialog = progressDialog;
			            	if(dialog != null && dialog.isShowing()) {
								dialog.dismiss();
								progressDialog = null;
							}
							
			            	pollTimer.cancel();
			            	pollTimer.purge();
			            	
							NavigationDrawer.isPlaying = false;
							NavigationDrawer.shuffleOn = false;
							NavigationDrawer.repeatOn = false;
							NavigationDrawer.repeatOne = false;							
							PlayerFragment.transitioning = false;
							PlayerFragment.playing = false;
							PlayerFragment.trackTitle.setText("");
							PlayerFragment.albumArt.setImageResource(R.drawable.welrodex);
							PlayerFragment.artUri = null;
							PlayerFragment.coverResId = R.drawable.welrodex;
							PlayerFragment.playing = false;
							
							NavigationDrawer.saveZoneState();
							
							pollTimer.cancel();
							pollTimer.purge();
			            }
			            @Override
			            public void onTick(long millisUntilFinished) {
			            	isConnecting = true;
			            }
			         };
			        timeoutTimer.start();
					
					// Non-cancelable, so only the poll, the timeout or onPause dismisses it, and
					// taps stay blocked while it is shown.
					if(progressDialog == null) {
						progressDialog = new ProgressDialog(getActivity());
						progressDialog.setTitle("Hi-Wi-Fi");
						progressDialog.setMessage(getResources().getString(R.string.caricamento));
						progressDialog.setCancelable(false);
						progressDialog.setIndeterminate(true);
						progressDialog.show();
					}
					
					// A pending stop is sent once, prefixed with appVersion, and the flag is then
					// cleared.
					if(NavigationDrawer.stopPending) {
						NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "stop");
						NavigationDrawer.stopPending = false;
					}
					
					if(GlobalState.getConnected()) {
						// Group mode sends the URL to every device and sets the player fields
						// directly.
						DeviceListenerService.setUriForAll(me.getUrl());
						
						PlayerFragment.coverResId = 0;
						PlayerFragment.currentTrackText = me.getName();
						PlayerFragment.trackTitle.setText(me.getName());
						PlayerFragment.artUri = me.getImageUri();
						
						NavigationDrawer.saveZoneState();
						NavigationDrawer.loadZoneState();
					} else {
						final Device<?, ?, ?> device = GlobalState.getSelectedDevice();
						
						final String state = DeviceListenerService.getDeviceState(device);
						
						// If the device is already playing, stop is sent on each tick while it
						// still plays, and the new URI goes out at onFinish about 2 s later;
						// otherwise the URI is set at once.
						if("PLAYING".equals(state)) {
						    playingCheckTimer = new CountDownTimer(2000, 1000) {
						        @Override
						        public void onTick(long millisUntilFinished) {
						            // The zone's state now, so stop is sent until it has stopped.
						            if("PLAYING".equals(DeviceListenerService.getDeviceState(device))) {
							            DeviceListenerService.stopDevice(device);
						            }
						        }
						        @Override
						        public void onFinish() {
									DeviceListenerService.setDeviceUri(device, me.getUrl());
						        }
						    };
						    playingCheckTimer.start();
						} else {
							DeviceListenerService.setDeviceUri(device, me.getUrl());
						}
						
						PlayerFragment.coverResId = 0;
						PlayerFragment.currentTrackText = me.getName();
						PlayerFragment.artUri = me.getImageUri();
						
						// Zones are keyed by the device UDN string stored as the title; a match is
						// updated in place, and otherwise a new PlaybackState is appended.
						// Position resets to 0 either way.
						if(NavigationDrawer.zones.size() != 0) {
    						boolean found = false;
    						for(int idx = 0; idx < NavigationDrawer.zones.size(); idx++) {
    							if(device.getIdentity().getUdn().toString().equals(NavigationDrawer.zones.get(idx).getTitle())) {
    								NavigationDrawer.zones.get(idx).setAlbum(me.getName());
    								NavigationDrawer.zones.get(idx).setUri(me.getImageUri());
    								NavigationDrawer.zones.get(idx).setPosition(0);
    								NavigationDrawer.zones.get(idx).setEnabled(NavigationDrawer.stopPending);
    								found = true;
    								break;
    							}
    						}
    						if(!found) {
    							PlaybackState zone = new PlaybackState();
    							zone.setTitle(device.getIdentity().getUdn().toString());
    							zone.setAlbum(me.getName());
    							zone.setUri(me.getImageUri());
    							zone.setPosition(0);
    							zone.setEnabled(NavigationDrawer.stopPending);
    							NavigationDrawer.zones.add(zone);
    						}
						} else {
							PlaybackState zone = new PlaybackState();
							zone.setTitle(device.getIdentity().getUdn().toString());
							zone.setAlbum(me.getName());
							zone.setUri(me.getImageUri());
							zone.setPosition(0);
							zone.setEnabled(NavigationDrawer.stopPending);
							NavigationDrawer.zones.add(zone);
						}
						
						// Pushes the new name and image to the player for the current section.
						PlayerFragment.refreshTrackInfo(NavigationDrawer.currentSection);
					}
				}
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final MediaEntry me = locations.get(position);
				// Only "leaf" entries can become favorites; for every entry, returning true
				// consumes the long press so no click follows it.
				if(me.getType().equals("leaf")) {
					final String name = me.getName();
					final String url = me.getUrl();
					final String imageuri = me.getImageUri().toString();
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
					dialogBuilder.setTitle(getResources().getString(R.string.aggiungi));
					dialogBuilder.setMessage(getResources().getString(R.string.aggiungo_a_preferiti)+":\n"+me.getName());
					// The later setPositiveButton call replaces this one, so the button shown is
					// the "ok" one below, with its listener.
					dialogBuilder.setPositiveButton(getResources().getString(R.string.aggiungi), null);
					dialogBuilder.setNegativeButton(getResources().getString(R.string.annulla), null);
					dialogBuilder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int item) {
							if(name != null && url != null && imageuri != null) {
								// Favorites are matched by name; an existing name shows a toast
								// and inserts nothing.
								if(NavigationDrawer.database.radioExists(name)) {
									Toast.makeText(getActivity(), getResources().getString(R.string.alreadyInFavorites), Toast.LENGTH_SHORT).show();
									return;
								}
								NavigationDrawer.database.insertRadio(name, url, imageuri);
								Toast.makeText(getActivity(), getResources().getString(R.string.radio_aggiunta), Toast.LENGTH_SHORT).show();
							}
						}
					});
					dialogBuilder.show();
				}
				return true;
			}
		});
		return rootView;
	}
	
	@Override
	public void onRefresh() {
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The idle flag is reset and the dialog dismissed, which lets taps through again; the
		// timers are not stopped here.
		sawIdleState = false;
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A wait still running ends with the fragment.
		if(pollTimer != null) pollTimer.cancel();
		if(timeoutTimer != null) timeoutTimer.cancel();
	}
	
	/**
	 * Written by both the UI thread (tap, pause) and the poll's timer thread.
	 */
	private boolean sawIdleState = false;
	
	// Waits until playback reaches PLAYING after an idle state, then opens the player.
	private class PlaybackPollTask extends TimerTask {
		
		@Override
		public void run() {
			// In group mode every device must report the same state. Example: [STOPPED, STOPPED]
			// sets the flag, then a later [PLAYING, PLAYING] opens the player; a mixed list such
			// as [PLAYING, STOPPED], or an empty one, falls to the else branch and also sets the
			// flag.
			if(GlobalState.getConnected()) {
				// Check devices..
				ArrayList<String> states = DeviceListenerService.getPlaybackStates();
				if(states.size() > 0 && allMatch(states, "STOPPED")) {
					sawIdleState = true;
				} else if(states.size() > 0 && allMatch(states, "TRANSITIONING")) {
					sawIdleState = true;
				} else if(states.size() > 0 && allMatch(states, "PLAYING")) {
					// PLAYING seen before any idle state is taken as the old stream still running
					// and ignored.
					if(sawIdleState) {
						pollTimer.cancel();
						pollTimer.purge();
						// Local copy, because the UI thread may clear the field at the same time.
						ProgressDialog dialog = progressDialog;
						if(dialog != null) {
							dialog.dismiss();
							progressDialog = null;
						}
						if(timeoutTimer != null) {
							timeoutTimer.cancel();
						}
						sawIdleState = false;
						isConnecting = false;
						NavigationDrawer.isPlaying = false;
						NavigationDrawer.shuffleOn = false;
						NavigationDrawer.repeatOn = false;
						NavigationDrawer.repeatOne = false;
						PlayerFragment.transitioning = false;
						PlayerFragment.coverResId = 0;
				        
						// The player fragment is found by tag or created, then shown with a
						// back-stack entry; commitAllowingStateLoss lets the commit go through
						// even after state has been saved.
						new Thread(new Runnable() {
							@Override
							public void run() {
								Fragment fragment = (PlayerFragment) NavigationDrawer.fragmentManager.findFragmentByTag(getResources().getString(R.string.lettore));
							    if(fragment == null) {
							    	fragment = new PlayerFragment();
								    NavigationDrawer.fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, getResources().getString(R.string.lettore)).addToBackStack(getResources().getString(R.string.lettore)).commitAllowingStateLoss();
							    } else {
							    	NavigationDrawer.fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, getResources().getString(R.string.lettore)).addToBackStack(getResources().getString(R.string.lettore)).commitAllowingStateLoss();
							    }
							}
						}).start();
					}
				} else {
					// Any other mix of states counts as idle, so the next all-PLAYING result opens
					// the player.
					sawIdleState = true;
				}
			} else {
				// Single-device mode needs the captured device; without it the poll does nothing
				// each tick and only the timeout ends the request.
				if(!GlobalState.getConnected() && selectedDevice != null) {
					// Check devices..
					if("STOPPED".equals(DeviceListenerService.getDeviceState(selectedDevice))) {
						sawIdleState = true;
					} else if("TRANSITIONING".equals(DeviceListenerService.getDeviceState(selectedDevice))) {
						sawIdleState = true;
					} else if("PLAYING".equals(DeviceListenerService.getDeviceState(selectedDevice))) {
						if(sawIdleState) {
							pollTimer.cancel();
							pollTimer.purge();
							ProgressDialog dialog = progressDialog;
							if(dialog != null) {
								dialog.dismiss();
								progressDialog = null;
							}
							if(timeoutTimer != null) {
								timeoutTimer.cancel();
							}
							sawIdleState = false;
							isConnecting = false;
							NavigationDrawer.isPlaying = false;
							NavigationDrawer.shuffleOn = false;
							NavigationDrawer.repeatOn = false;
							NavigationDrawer.repeatOne = false;
							PlayerFragment.transitioning = false;
							PlayerFragment.coverResId = 0;
							// Unlike group mode, zone state is saved here before the player opens.
							NavigationDrawer.saveZoneState();
							new Thread(new Runnable() {
								@Override
								public void run() {
									Fragment fragment = (PlayerFragment) NavigationDrawer.fragmentManager.findFragmentByTag(getResources().getString(R.string.lettore));
								    if(fragment == null) {
								    	fragment = new PlayerFragment();
								    	NavigationDrawer.fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, getResources().getString(R.string.lettore)).addToBackStack(getResources().getString(R.string.lettore)).commitAllowingStateLoss();
								    } else {
								    	NavigationDrawer.fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, getResources().getString(R.string.lettore)).addToBackStack(getResources().getString(R.string.lettore)).commitAllowingStateLoss();
								    }
								}
							}).start();
						}
					} else {
						// Any other state, including null, counts as idle, as in group mode.
						sawIdleState = true;
					}
				}
			}
		}
	}
}
