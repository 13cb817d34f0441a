/*
 * Shows a list of radio genres fetched as XML over HTTP, lets the user open genre nodes as
 * sub-lists, start a station on one renderer or on all of them, and add a station to favorites
 * with a long press. Each list load runs an AsyncTask that downloads on a background thread,
 * parses every "item" element into a MediaEntry and hands the result to setItems, which refills
 * the shared static list on the main thread and notifies the adapter. Starting a station stops
 * playback, resets shared NavigationDrawer flags, shows a non-cancelable progress dialog and
 * starts two timers: a PlaybackPoller every 100 ms and a ten-second timeout. The poller closes the
 * dialog and opens the player once the renderer has reported some other state and then PLAYING;
 * the timeout instead stops the renderers and clears player state. The views and lists are static,
 * so the static loaders work only after onCreateView has set them.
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jupnp.model.meta.Device;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The raw AsyncTask subclasses below pass untyped Object parameters, which is what the suppressed
 * unchecked warnings come from.
 */
@SuppressWarnings("unchecked")
public class RadioGenreFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Replaced on every onCreateView; the static methods always notify whichever adapter was
	 * created last.
	 */
	private static ItemAdapter itemAdapter;
	private static ListView listView;
	/**
	 * Holds the filtered top-level list from the last loadGenres parse; a click on a node clears
	 * it.
	 */
	private static ArrayList<MediaEntry> filteredItems;
	/**
	 * The adapter is built over this list, and the code only clears and refills it in place, never
	 * reassigns it, so notifyDataSetChanged shows the new contents.
	 */
	private static ArrayList<MediaEntry> items = new ArrayList<MediaEntry>();
	private static SwipeRefreshLayout swipeRefresh;
	private static LinearLayout headerProgress;
	/**
	 * True while the timeout timer is ticking; the timeout's onFinish or the poller's PLAYING
	 * match sets it back to false.
	 */
	public static boolean waiting = false;
	/**
	 * The single renderer the poller and the stop calls use; it is set only when onCreateView runs
	 * while GlobalState reports not connected, so otherwise it stays null.
	 */
	private org.jupnp.model.meta.Device<?, ?, ?> device = null;
	/**
	 * A daemon Timer that runs one PlaybackPoller; each station start cancels the old one and
	 * makes a new one, because a cancelled Timer cannot be scheduled again.
	 */
	private Timer pollTimer;
	/**
	 * Delays the URI change by two seconds when the single renderer was already playing.
	 */
	private CountDownTimer stateCheckTimer = null;
	/**
	 * Ends a station start after ten seconds if the poller has not confirmed playback first.
	 */
	private CountDownTimer timeoutTimer;
	/**
	 * Non-null while a station start is pending; item clicks are ignored until the poller, the
	 * timeout or onPause clears it.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Set when the renderer reports anything but PLAYING, so a PLAYING left over from before the
	 * stop does not end the wait too early.
	 */
	private boolean stateSeen = false;
	/**
	 * Bound to the main looper, so runnables posted from any thread run on the UI thread.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Lets background code schedule adapter and view updates on the UI thread.
	 */
	public static void postToMain(Runnable runnable) {
		mainHandler.post(runnable);
	}

	/**
	 * Can be called from any thread: the copy into items and the adapter notification happen in
	 * the posted runnable, after the current main-thread work has finished.
	 */
	public static void setItems(final ArrayList<MediaEntry> list) {
		{
			try {
				postToMain(new Runnable() {
					@Override
					public void run() {

						try {

							// Clearing first makes this a replacement, so a reload never leaves
							// the previous page's entries behind.
							items.clear();
							items.addAll(list);
							itemAdapter.notifyDataSetChanged();

						} catch (Exception e) {
						}
					}
				});

			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	// True when every state in the list equals the given one (also for an empty list).
	private boolean allEqual(ArrayList<String> list, String state) {

		// The loop does not stop early; for example ["PLAYING", "STOPPED"] with "STOPPED" turns
		// result false at the first element and it stays false. Callers check the size themselves,
		// because an empty list returns true.
		boolean result = true;
		for (String s : list) {

			result = (!s.equals(state)) ? false : result;

		}

		return result;

	}

	/**
	 * Always downloads the genre list again and replaces the shown list; it needs swipeRefresh and
	 * headerProgress, which onCreateView sets.
	 */
	public static void loadGenres() {

		new AsyncTask() {

			@Override
			protected void onPreExecute() {

				// Hides the list and shows the header spinner until onPostExecute restores both.
				swipeRefresh.setRefreshing(true);
				swipeRefresh.setVisibility(View.GONE);
				headerProgress.setVisibility(View.VISIBLE);
			}

			// Keeps only the body of the last URL read; any IOException ends the loop and returns
			// what was read before it, which with the one URL passed here is null.
			protected String download(String... urls) {

				String automation = null;
				try {

					for (String url : urls) {

						URL content = new URL(url);
						HttpURLConnection connection = (HttpURLConnection) content
								.openConnection();
						connection.setRequestProperty("User-Agent", "");
						connection.setRequestProperty("Accept",
								"application/xml");
						connection.setRequestMethod("GET");
						connection.setDoInput(true);
						connection.connect();
						// The stream closes and the connection ends, whether or not the read succeeds.
						try (InputStream in = connection.getInputStream()) {
							automation = NavigationDrawer.readAll(in);
						} finally {
							connection.disconnect();
						}

					}

				} catch (UnsupportedEncodingException e) {
				} catch (IOException e) {
				}
				return automation;
			}

			@Override
			protected Object doInBackground(Object[] params) {
				// execute receives the String[] itself as its varargs array, so params really is a
				// String[] and the cast holds.
				String automation = download((String[]) params);
				return automation;
			}

			@Override
			protected void onPostExecute(Object result) {
				// Runs on the main thread after the download; the list is parsed first, then the
				// top-level flag and the views are reset.
				handleResult((String) result);
				NavigationDrawer.inPlayerEditor = false;
				swipeRefresh.setRefreshing(false);
				headerProgress.setVisibility(View.GONE);
				swipeRefresh.setVisibility(View.VISIBLE);
			}

			protected void handleResult(String result) {
				ArrayList<MediaEntry> list;

				if (result != null) {

					DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
							.newInstance();
					// Entity references stay as reference nodes in the tree instead of being
					// replaced by their content.
					documentBuilderFactory.setExpandEntityReferences(false);
					DocumentBuilder documentBuilder;
					ByteArrayInputStream inputStream = null;
					Document document;
					try {

						inputStream = new ByteArrayInputStream(
								result.getBytes("UTF-8"));
						documentBuilder = documentBuilderFactory
								.newDocumentBuilder();
						document = documentBuilder.parse(inputStream);
						document.getDocumentElement().normalize();
						// Matches "item" elements at any depth, in document order.
						NodeList nList = document.getElementsByTagName("item");
						Element elem;
						// Assigned afresh on each parse, so a failed parse leaves the last good
						// filtered list in place.
						filteredItems = new ArrayList<MediaEntry>();

						for (int i = 0; i < nList.getLength(); i++) {

							elem = (Element) nList.item(i);
							MediaEntry entry = new MediaEntry(elem);
							// Entries whose name exactly matches one of these fixed names,
							// case-sensitively, are left out of the top-level list; every other
							// item is kept in document order.
							if ((!entry.getName().equals("Artist Radio"))
									&& (!entry.getName().equals("Banner"))
									&& (!entry.getName().equals("Tematiche"))
									&& (!entry.getName().equals("Top List"))
									&& (!entry.getName().equals("Mood"))
									&& (!entry.getName().equals("Top Chart"))
									&& (!entry.getName().equals("Popular Artists"))
									&& (!entry.getName().equals("Hit Playlists"))
									&& (!entry.getName().equals("Greatest Hits"))
									&& (!entry.getName().equals("Hot Week Music!"))
									&& (!entry.getName().equals("New Songs")))
								filteredItems.add(entry);
						}

						if (filteredItems != null) {

							list = filteredItems;
							// Even though this already runs on the main thread, setItems posts the
							// update, so the list changes after onPostExecute has restored the
							// views.
							setItems(list);
						}

					} catch (ParserConfigurationException e) {
						// A parse failure only prints the trace: the list keeps its old contents
						// and no toast is shown.
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {

						e.printStackTrace();
					}

				} else {
					// The list could not be had, which an empty list would not tell.
					Toast.makeText(swipeRefresh.getContext(), R.string.elenco_non_disponibile, Toast.LENGTH_LONG).show();
				}

			}

		}.execute(new String[] { "http://www.music-service.example/services/genres" });

	}

	/**
	 * Always downloads and replaces the list like loadGenres; the only difference is that the
	 * spinner appears only when nothing is shown yet, and filteredItems is not touched.
	 */
	private void loadGenresIfEmpty() {

		new AsyncTask() {

			@Override
			protected void onPreExecute() {

				// When a list is already shown, it stays visible during the reload and is swapped
				// when the parse finishes.
				if (items.size() == 0) {

					swipeRefresh.setRefreshing(true);
					swipeRefresh.setVisibility(View.GONE);
					headerProgress.setVisibility(View.VISIBLE);
				}
			}

			protected String download(String... urls) {

				String automation = null;
				try {

					for (String url : urls) {

						URL content = new URL(url);
						HttpURLConnection connection = (HttpURLConnection) content
								.openConnection();
						connection.setRequestProperty("User-Agent", "");
						connection.setRequestProperty("Accept",
								"application/xml");
						connection.setRequestMethod("GET");
						connection.setDoInput(true);
						connection.connect();
						// The stream closes and the connection ends, whether or not the read succeeds.
						try (InputStream in = connection.getInputStream()) {
							automation = NavigationDrawer.readAll(in);
						} finally {
							connection.disconnect();
						}

					}

				} catch (UnsupportedEncodingException e) {
				} catch (IOException e) {
				}
				return automation;
			}

			@Override
			protected Object doInBackground(Object[] params) {
				String automation = download((String[]) params);
				return automation;
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((String) result);
				NavigationDrawer.inPlayerEditor = false;
				swipeRefresh.setRefreshing(false);
				headerProgress.setVisibility(View.GONE);
				swipeRefresh.setVisibility(View.VISIBLE);
			}

			protected void handleResult(String result) {
				ArrayList<MediaEntry> list;

				if (result != null) {

					DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
							.newInstance();
					documentBuilderFactory.setExpandEntityReferences(false);
					DocumentBuilder documentBuilder;
					ByteArrayInputStream inputStream = null;
					Document document;
					try {

						inputStream = new ByteArrayInputStream(
								result.getBytes("UTF-8"));
						documentBuilder = documentBuilderFactory
								.newDocumentBuilder();
						document = documentBuilder.parse(inputStream);
						document.getDocumentElement().normalize();
						NodeList nList = document.getElementsByTagName("item");
						Element elem;
						// A local list, so the filtered top-level list kept in filteredItems does
						// not change.
						list = new ArrayList<MediaEntry>();

						for (int i = 0; i < nList.getLength(); i++) {

							elem = (Element) nList.item(i);
							MediaEntry entry = new MediaEntry(elem);
							if ((!entry.getName().equals("Artist Radio"))
									&& (!entry.getName().equals("Banner"))
									&& (!entry.getName().equals("Tematiche"))
									&& (!entry.getName().equals("Top List"))
									&& (!entry.getName().equals("Mood"))
									&& (!entry.getName().equals("Top Chart"))
									&& (!entry.getName().equals("Popular Artists"))
									&& (!entry.getName().equals("Hit Playlists"))
									&& (!entry.getName().equals("Greatest Hits"))
									&& (!entry.getName().equals("Hot Week Music!"))
									&& (!entry.getName().equals("New Songs")))
								list.add(entry);
						}

						if (list != null) {

							setItems(list);
						}

					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {

						e.printStackTrace();
					}

				} else {
					// The list could not be had, which an empty list would not tell.
					Toast.makeText(swipeRefresh.getContext(), R.string.elenco_non_disponibile, Toast.LENGTH_LONG).show();
				}

			}

		}.execute(new String[] { "http://www.music-service.example/services/genres" });

	}

	/**
	 * Pull-to-refresh is disabled in onCreateView, so this listener is never triggered by a
	 * gesture.
	 */
	@Override
	public void onRefresh() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.radio_genre, container, false);
		// The isTablet string resource equal to "yes" locks landscape; any other value locks
		// portrait.
		boolean isTablet = getResources().getString(R.string.isTablet).equals("yes");
		if (isTablet) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// When connected to all renderers, the field stays as it was, null on a new instance, and
		// the poller uses the all-renderer branch.
		if (!GlobalState.getConnected())
			device = GlobalState.getSelectedDevice();
		// The new adapter wraps the shared static items, so a recreated view shows the last loaded
		// list at once.
		itemAdapter = new ItemAdapter(getActivity(), items);
		listView = (ListView) rootView.findViewById(R.id.list);
		listView.setAdapter(itemAdapter);
		swipeRefresh = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_refresh_layout);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_dark,
				android.R.color.white, android.R.color.holo_blue_dark,
				android.R.color.white);
		// Disables the swipe gesture; setRefreshing is still used from code to show loading.
		swipeRefresh.setEnabled(false);
		// Posting defers the check until after this method returns, by which time headerProgress
		// below has been assigned.
		swipeRefresh.post(new Runnable() {
			@Override
			public void run() {
				
				// inPlayerEditor is true after a node's sub-list has loaded, so coming back keeps
				// that sub-list; a non-empty adapter also skips the reload.
				if (NavigationDrawer.inPlayerEditor || (listView != null && listView.getAdapter().getCount() > 0)) {
					
					swipeRefresh.setVisibility(View.VISIBLE);
					headerProgress.setVisibility(View.GONE);
				}
				else
					loadGenresIfEmpty();
			}
		});
		headerProgress = (LinearLayout) rootView
				.findViewById(R.id.linlaHeaderProgress);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos,
					long id) {
				// A click while a station start is pending does nothing.
				if (progressDialog == null) {
					{
						// pos indexes items directly, since the list has no header rows.
						final MediaEntry entry = items.get(pos);

						// A "node" entry loads its own URL as a sub-list; any other type is
						// treated as a station to play.
						if (entry.getType().equals("node")) {

							new AsyncTask() {

								@Override
								protected void onPreExecute() {

									// Both lists are emptied so the old page disappears while the
									// sub-list loads.
									items.clear();
									if (filteredItems != null)
										filteredItems.clear();
									itemAdapter.notifyDataSetChanged();
									swipeRefresh.setRefreshing(true);
									swipeRefresh.setVisibility(View.GONE);
									headerProgress.setVisibility(View.VISIBLE);
								}

								protected String download(String... urls) {

									String automation = null;
									try {

										for (String url : urls) {

											URL content = new URL(url);
											HttpURLConnection connection = (HttpURLConnection) content
													.openConnection();
											connection.setRequestProperty(
													"User-Agent", "");
											connection.setRequestProperty(
													"Accept", "application/xml");
											connection.setRequestMethod("GET");
											connection.setDoInput(true);
											connection.connect();
											InputStream in = connection
													.getInputStream();
											automation = NavigationDrawer
													.readAll(in);
											in.close();

										}

									} catch (UnsupportedEncodingException e) {
									} catch (IOException e) {
									}
									return automation;
								}

								@Override
								protected Object doInBackground(Object[] params) {
									String automation = download((String[]) params);
									return automation;
								}

								@Override
								protected void onPostExecute(Object result) {
									handleResult((String) result);
									// Marks a sub-list as shown, so a recreated view keeps it
									// instead of reloading the genres.
									NavigationDrawer.inPlayerEditor = true;
									swipeRefresh.setRefreshing(false);
									headerProgress.setVisibility(View.GONE);
									swipeRefresh.setVisibility(View.VISIBLE);
								}

								protected void handleResult(String result) {
									ArrayList<MediaEntry> list;

									if (result != null) {

										DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
												.newInstance();
										documentBuilderFactory.setExpandEntityReferences(false);
										DocumentBuilder documentBuilder;
										ByteArrayInputStream inputStream = null;
										Document document;
										try {

											inputStream = new ByteArrayInputStream(
													result.getBytes("UTF-8"));
											documentBuilder = documentBuilderFactory
													.newDocumentBuilder();
											document = documentBuilder
													.parse(inputStream);
											document.getDocumentElement()
													.normalize();
											NodeList nList = document
													.getElementsByTagName("item");
											Element elem;
											list = new ArrayList<MediaEntry>();

											for (int i = 0; i < nList
													.getLength(); i++) {

												elem = (Element) nList.item(i);
												MediaEntry entry = new MediaEntry(
														elem);
												// Sub-lists are not filtered by name; every item is
												// shown.
												list.add(entry);
											}

											if (list != null) {

												setItems(list);
											}

										} catch (ParserConfigurationException e) {
											e.printStackTrace();
										} catch (SAXException e) {
											e.printStackTrace();
										} catch (IOException e) {

											e.printStackTrace();
										}

									} else {
										// The list could not be had, which an empty list would not tell.
										Toast.makeText(swipeRefresh.getContext(), R.string.elenco_non_disponibile, Toast.LENGTH_LONG).show();
									}

								}

							}.execute(new String[] { entry.getUrl() });
						} else {

							// The poller must see a fresh non-PLAYING report for this start.
							stateSeen = false;
							// Connected mode stops every renderer; otherwise only the device
							// captured in onCreateView is stopped.
							if (GlobalState.getConnected())
								DeviceListenerService.stopAllDevices();
							else
								DeviceListenerService.stopDevice(device);

							// All shared playlist indices are set to -1 and the playlist, search,
							// play, shuffle and repeat flags are cleared before the station
							// starts.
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
							if (pollTimer != null) pollTimer.cancel();
							if (timeoutTimer != null) timeoutTimer.cancel();
							// Runs the first check at once and then every 100 ms on the Timer's
							// own thread, not the UI thread.
							PlaybackPoller poller = new PlaybackPoller();
							pollTimer = new Timer(true);
							pollTimer.scheduleAtFixedRate(poller, 0, 100);

							// 10000 ms with 1000 ms ticks gives about ten ticks; onFinish runs
							// only if the poller has not cancelled this timer before then.
							timeoutTimer = new CountDownTimer(10000, 1000) {

								public void onTick(long millisUntilFinished) {

									waiting = true;
								}

								public void onFinish() {

									waiting = false;
									Toast.makeText(getActivity(),
											getResources().getString(R.string.needmoretime),
											Toast.LENGTH_LONG).show();
									if (GlobalState.getConnected())
										DeviceListenerService.stopAllDevices();
									else
										DeviceListenerService
												.stopDevice(device);
									// Read into a local once so the null check and dismiss act on
									// the same dialog.
									ProgressDialog dialog = progressDialog;
									if ((dialog != null)
											&& (dialog.isShowing())) {

										dialog.dismiss();
										progressDialog = null;
									}

									NavigationDrawer.isPlaying = false;
									NavigationDrawer.shuffleOn = false;
									NavigationDrawer.repeatOn = false;
									NavigationDrawer.repeatOne = false;
									PlayerFragment.transitioning = false;
									PlayerFragment.playing = false;
									PlayerFragment.trackTitle.setText("");
									PlayerFragment.albumArt
											.setImageResource(R.drawable.welrodex);
									PlayerFragment.artUri = null;
									PlayerFragment.coverResId = R.drawable.welrodex;
									PlayerFragment.playing = false;
									NavigationDrawer.saveZoneState();
									// Stops the poller so it cannot open the player after the
									// timeout has given up.
									pollTimer.cancel();
									pollTimer.purge();
								}
							};
							timeoutTimer.start();

							// The dialog cannot be cancelled by the user; it is closed only by the
							// poller, the timeout or onPause.
							if (progressDialog == null) {

								progressDialog = new ProgressDialog(
										getActivity());
								progressDialog.setTitle("Hi-Wi-Fi");
								progressDialog.setMessage(getResources().getString(R.string.caricamento));
								progressDialog.setCancelable(false);
								progressDialog.setIndeterminate(true);
								progressDialog.show();
							}
							// A pending stop is sent once as a command prefixed with appVersion,
							// and the flag is then cleared.
							if (NavigationDrawer.stopPending) {
								NavigationDrawer
										.sendCommand(NavigationDrawer.appVersion
												+ "stop");
								NavigationDrawer.stopPending = false;
							}

							// In connected mode every renderer gets the station URL at once and
							// the title is set right away.
							if (GlobalState.getConnected()) {

								DeviceListenerService.setUriForAll(entry
										.getUrl());
								PlayerFragment.coverResId = 0;
								PlayerFragment.currentTrackText = entry.getName();
								PlayerFragment.trackTitle.setText(entry
										.getName());
								PlayerFragment.artUri = entry.getImageUri();
								NavigationDrawer.saveZoneState();
								NavigationDrawer.loadZoneState();

							} else {

								// Fetched fresh from GlobalState and shadows the field inside this
								// branch.
								final org.jupnp.model.meta.Device device = GlobalState
										.getSelectedDevice();
								final String state = DeviceListenerService
										.getDeviceState(device);

								// If the renderer is still playing, the URI is set after two
								// seconds; the ticks at about 0 s and 1 s keep sending stop while
								// it still reports PLAYING.
								if ("PLAYING".equals(state)) {

									stateCheckTimer = new CountDownTimer(2000,
											1000) {

										public void onTick(
												long millisUntilFinished) {

											// The zone's state now, so stop is sent until it has stopped.
											if ("PLAYING".equals(DeviceListenerService.getDeviceState(device)))
												DeviceListenerService
														.stopDevice(device);
										}

										public void onFinish() {
											DeviceListenerService
													.setDeviceUri(device, entry
															.getUrl());
										}

									};
									stateCheckTimer.start();
								} else
									DeviceListenerService.setDeviceUri(device,
											entry.getUrl());

								PlayerFragment.coverResId = 0;
								PlayerFragment.currentTrackText = entry.getName();
								PlayerFragment.artUri = entry.getImageUri();
								// The zone is found by comparing the device UDN as a string with
								// each zone title; a match gets the station name, image and
								// position 0.
								if (NavigationDrawer.zones.size() != 0) {

									boolean isZone = false;
									for (int i = 0; i < NavigationDrawer.zones
											.size(); i++) {

										if (device.getIdentity().getUdn()
												.toString()
												.equals(NavigationDrawer.zones
														.get(i).getTitle())) {

											isZone = true;
											NavigationDrawer.zones.get(i)
													.setAlbum(entry.getName());
											NavigationDrawer.zones
													.get(i)
													.setUri(entry.getImageUri());
											NavigationDrawer.zones.get(i)
													.setPosition(0);
											NavigationDrawer.zones.get(i)
													.setEnabled(
															NavigationDrawer.stopPending);
											break;
										}
									}
									// A UDN not yet in a non-empty zone list is added as a new
									// zone.
									if (!isZone) {

										PlaybackState zone = new PlaybackState();
										zone.setTitle(device.getIdentity()
												.getUdn().toString());
										zone.setAlbum("");
										zone.setUri(null);
										zone.setPosition(0);
										zone.setEnabled(NavigationDrawer.stopPending);
										NavigationDrawer.zones.add(zone);
									}

								} else {
									PlaybackState zone = new PlaybackState();
									zone.setTitle(device.getIdentity().getUdn()
											.toString());
									zone.setAlbum(entry.getName());
									zone.setUri(entry.getImageUri());
									zone.setPosition(0);
									zone.setEnabled(NavigationDrawer.stopPending);
									NavigationDrawer.zones.add(zone);
								}
								// Redraws the player's track info for the current section.
								PlayerFragment
										.refreshTrackInfo(NavigationDrawer.currentSection);
							}
						}
					}
				}
			}

		});
		// A long press on a "leaf" entry offers to add it to the favorites; other types only
		// consume the press.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View v,
					int pos, long id) {

				MediaEntry entry = items.get(pos);

				if (entry.getType().equals("leaf")) {

					final String name = entry.getName();
					final String url = entry.getUrl();
					final String imageUri = entry.getImageUri().toString();
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
							R.style.AppCompatAlertDialogStyle);
					builder.setTitle(getResources().getString(R.string.aggiungi));
					builder.setMessage(getResources().getString(R.string.aggiungo_a_preferiti) + ":\n"
							+ entry.getName());
					builder.setPositiveButton(getResources().getString(R.string.aggiungi), null);
					builder.setNegativeButton(getResources().getString(R.string.annulla), null);
					builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							if (name != null && url != null && imageUri != null) {

								// Favorites are keyed by name here, so a second station with the
								// same name is reported as already present and not inserted.
								if (NavigationDrawer.database.radioExists(name))

									Toast.makeText(getActivity(),
											getResources().getString(R.string.alreadyInFavorites),
											Toast.LENGTH_SHORT).show();

								else {
									NavigationDrawer.database.insertRadio(name, url, imageUri);
									Toast.makeText(getActivity(),
											getResources().getString(R.string.radio_aggiunta),
											Toast.LENGTH_SHORT).show();

								}
							}
						}
					});
					builder.show();
				}

				// Returning true consumes the long press, so the click listener does not also
				// fire.
				return true;
			}
		});
		return rootView;
	}

	/**
	 * Closing the dialog here lets clicks work again after returning; the timers keep running
	 * until a new start or onDestroy cancels them.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// A running poller then needs a new non-PLAYING report before PLAYING counts.
		stateSeen = false;
		if ((progressDialog != null)) {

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
		if (pollTimer != null) pollTimer.cancel();
		if (timeoutTimer != null) timeoutTimer.cancel();
	}

	// Polls the renderer state; once it has been stopped or transitioning and then
	// reports PLAYING, the loading dialog is closed and the player fragment is shown.
	private class PlaybackPoller extends TimerTask {

		@Override
		public void run() {

			// In connected mode the renderers are judged together: a state counts only when every
			// one reports it.
			if (GlobalState.getConnected()) {

				ArrayList<String> states = DeviceListenerService
						.getPlaybackStates();

				// Example: ["STOPPED", "STOPPED"] sets stateSeen here, while a mixed list such as
				// ["PLAYING", "STOPPED"] matches none of the three tests and sets stateSeen in the
				// final else; an empty list also ends in that else.
				if (states.size() > 0 && allEqual(states, "STOPPED"))
					stateSeen = true;

				else if (states.size() > 0
						&& allEqual(states, "TRANSITIONING"))
					stateSeen = true;

				else if (states.size() > 0 && allEqual(states, "PLAYING")) {

					// PLAYING ends the wait only after another state was seen in this start.
					if (stateSeen) {

						// Cancelling from inside the task lets this run finish but schedules no
						// more runs.
						pollTimer.cancel();
						pollTimer.purge();
						// Read once into a local, since the timeout can set the field to null.
						ProgressDialog dialog = progressDialog;
						if (dialog != null) {

							dialog.dismiss();
							progressDialog = null;
						}
						if (timeoutTimer != null)
							timeoutTimer.cancel();
						stateSeen = false;
						waiting = false;
						NavigationDrawer.isPlaying = false;
						NavigationDrawer.shuffleOn = false;
						NavigationDrawer.repeatOn = false;
						NavigationDrawer.repeatOne = false;
						PlayerFragment.transitioning = false;
						PlayerFragment.coverResId = 0;

						// commitAllowingStateLoss lets the swap proceed even if the activity's
						// state has already been saved.
						new Thread(new Runnable() {
							public void run() {
								// An existing player fragment found by its tag is reused; either
								// way it replaces the content frame and is added to the back stack
								// under the same tag.
								PlayerFragment RFragment = (PlayerFragment) NavigationDrawer.fragmentManager
										.findFragmentByTag(getResources().getString(
												R.string.lettore));
								if (RFragment == null) {
									RFragment = new it.welrodex.hiwifi.activities.PlayerFragment();
									NavigationDrawer.fragmentManager
											.beginTransaction()
											.replace(R.id.content_frame,
													RFragment,
													getResources().getString(R.string.lettore))
											.addToBackStack(getResources().getString(R.string.lettore))
											.commitAllowingStateLoss();

								} else {
									NavigationDrawer.fragmentManager
											.beginTransaction()
											.replace(R.id.content_frame,
													RFragment,
													getResources().getString(R.string.lettore))
											.addToBackStack(getResources().getString(R.string.lettore))
											.commitAllowingStateLoss();
								}
							}
						}).start();

					}

				} else
					stateSeen = true;

			} else if (!GlobalState.getConnected() && device != null) {

				// The state is read again for each test, so each comparison uses the renderer's
				// state at that moment.
				if ("STOPPED".equals(DeviceListenerService.getDeviceState(device)))
					stateSeen = true;

				else if ("TRANSITIONING".equals(DeviceListenerService.getDeviceState(device)))
					stateSeen = true;
				else if ("PLAYING".equals(DeviceListenerService.getDeviceState(device))) {

					if (stateSeen) {

						pollTimer.cancel();
						pollTimer.purge();
						ProgressDialog dialog = progressDialog;
						if (dialog != null) {

							dialog.dismiss();
							progressDialog = null;
						}
						if (timeoutTimer != null)
							timeoutTimer.cancel();
						stateSeen = false;
						waiting = false;
						NavigationDrawer.isPlaying = false;
						NavigationDrawer.shuffleOn = false;
						NavigationDrawer.repeatOn = false;
						NavigationDrawer.repeatOne = false;
						PlayerFragment.transitioning = false;
						PlayerFragment.coverResId = 0;
						// Unlike the connected branch, this branch saves the zone state before
						// opening the player.
						NavigationDrawer.saveZoneState();

						new Thread(new Runnable() {
							public void run() {
								PlayerFragment RFragment = (PlayerFragment) NavigationDrawer.fragmentManager
										.findFragmentByTag(getResources().getString(
												R.string.lettore));
								if (RFragment == null) {
									RFragment = new it.welrodex.hiwifi.activities.PlayerFragment();
									NavigationDrawer.fragmentManager
											.beginTransaction()
											.replace(R.id.content_frame,
													RFragment,
													getResources().getString(R.string.lettore))
											.addToBackStack(getResources().getString(R.string.lettore))
											.commitAllowingStateLoss();

								} else {
									NavigationDrawer.fragmentManager
											.beginTransaction()
											.replace(R.id.content_frame,
													RFragment,
													getResources().getString(R.string.lettore))
											.addToBackStack(getResources().getString(R.string.lettore))
											.commitAllowingStateLoss();
								}
							}
						}).start();
					}
				} else
					stateSeen = true;

			}
		}
	}
}
