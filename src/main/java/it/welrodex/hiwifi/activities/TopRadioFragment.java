/*
 * Fetches a top-radio list as XML over HTTP in a background task, parses every "item" element into
 * a MediaEntry and shows the entries in a list. While the first load runs, a progress header
 * stands in for the list. A tap starts playback the same way the favorites screen does: a play
 * command, then a 100 ms poll of NavigationDrawer.videoStartedFlag racing a 20 s timeout, with a
 * non-null progressDialog blocking further taps. Here the tapped position is stored in
 * NavigationDrawer.playlistIndexA. A long press adds the entry to the favorites database unless
 * its URL is already stored.
 */
package it.welrodex.hiwifi.activities;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import it.welrodex.hiwifi.R;
import it.welrodex.hiwifi.adapters.ItemAdapter;
import it.welrodex.hiwifi.browse.MediaEntry;
import it.welrodex.hiwifi.other.GlobalState;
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

public class TopRadioFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * This list is held by the adapter and is refilled in place by updateItems, never replaced.
	 */
	private ArrayList<MediaEntry> items = new ArrayList<MediaEntry>();
	private ListView listView = null;
	private ProgressDialog progressDialog = null;
	private Device<?, ?, ?> selectedDevice = null;
	private SwipeRefreshLayout swipeRefresh;
	private LinearLayout progressHeader;
	private ItemAdapter adapter;
	/**
	 * Holds the entries from the most recent successful parse.
	 */
	public static ArrayList<MediaEntry> parsedItems;
	private CountDownTimer timeoutTimer;
	private Timer timer;
	public static boolean playbackPending = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(R.layout.top_ascolti, container, false);

		if (getResources().getString(R.string.isTablet).equals("yes")) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}		

		if (!GlobalState.getConnected() && GlobalState.getSelectedDevice() != null) {

			selectedDevice = GlobalState.getSelectedDevice();

			adapter = new ItemAdapter(getActivity(), items);

			listView = (ListView) rootView.findViewById(R.id.topAscoltiListView);
			listView.setAdapter(adapter);
			
			swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
			swipeRefresh.setOnRefreshListener(this);
			swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.white, android.R.color.holo_blue_dark, android.R.color.white);
			// The swipe gesture is disabled, so the refresh spinner only appears when set in code.
			swipeRefresh.setEnabled(false);
			
			// The posted runnable runs after onCreateView returns, by which time progressHeader
			// has been assigned. The list is fetched only if it is empty; otherwise it is shown at
			// once.
			swipeRefresh.post(new Runnable() {

				@Override
				public void run() {
					if (listView != null && listView.getAdapter().getCount() == 0) {
						// Only one URL is passed, and fetchXml keeps the page of the last URL it
						// reads.
						new XmlLoadTask(getActivity()).execute(new String[]{"http://www.radio-service.example/services/topradio"});
					} else {
						swipeRefresh.setVisibility(View.VISIBLE);
						progressHeader.setVisibility(View.GONE);
					}
				}
				
			});

			progressHeader = (LinearLayout) rootView.findViewById(R.id.linlaHeaderProgress);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A non-null dialog means a launch is in progress, so the tap is ignored.
					if (progressDialog == null) {
	
						MediaEntry entry = items.get(position);
	
						// The playlist indexes are reset to -1 and the started flag is cleared
						// before the command, so only a start reported after this tap opens the
						// player.
						NavigationDrawer.inPlaylistMode = true;
						NavigationDrawer.useSearchPrefix = false;
						NavigationDrawer.playlistIndexC = -1;
						NavigationDrawer.playlistIndexB = -1;
						NavigationDrawer.playlistIndexD = -1;
						NavigationDrawer.playlistIndexF = -1;
						NavigationDrawer.playlistIndexE = -1;
						NavigationDrawer.videoStartedFlag = false;
	
						if (selectedDevice != null) {
							DeviceListenerService.stopDevice(selectedDevice);
						}
	
						PlayerFragment.artUri = entry.getImageUri();
						PlayerFragment.currentTrackText = entry.getName();
	
						PlayerFragment.coverResId = 0;
	
						PlayerFragment.trackTitle.setText(entry.getName());
						
						// A wait left running by a paused screen ends here.
						if (timer != null) timer.cancel();
						if (timeoutTimer != null) timeoutTimer.cancel();
						TopRadioLaunchTask launchtask = new TopRadioLaunchTask();
						timer = new Timer(true);
						// The poll runs immediately and then every 100 ms on a daemon thread until
						// playback is seen or the timeout cancels it.
						timer.scheduleAtFixedRate(launchtask, 0, 100);
						// This runs for 20000 ms with 1000 ms ticks. If it finishes while the
						// dialog still shows, playback is taken as failed: the socket listener
						// thread is restarted, a pending stop is sent once, and the player is
						// reset.
						timeoutTimer = new CountDownTimer(20000, 1000) {
							public void onFinish() {
								playbackPending = false;
								Toast.makeText(getActivity(), getResources().getString(R.string.needmoretime), Toast.LENGTH_LONG).show();
								ProgressDialog dialog = progressDialog;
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
								// This also runs when the dialog is already gone, so polling
								// always ends at the timeout. Repeated Timer cancels have no
								// effect.
								timer.cancel();
								timer.purge();
							}
							
							public void onTick(long millisUntilFinished) {
								playbackPending = true;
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
						NavigationDrawer.repeatOne = false;
						PlayerFragment.stopRequested = false;
						PlayerFragment.playing = true;
	
						// This flag lets a timed-out launch send the stop command once.
						NavigationDrawer.stopPending = true;
	
						NavigationDrawer.saveZoneState();
	
						PlayerFragment.refreshTrackInfo(NavigationDrawer.currentSection);
	
						NavigationDrawer.loadZoneState();
	
						NavigationDrawer.playlistIndexA = position;
	
						String trackURI = entry.getUrl();
	
						// Sent last, after the timers and dialog are in place. The command is
						// appVersion, then "y", then the entry URL.
						NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "y" + trackURI);
	
					}
				}
			});
			
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
					MediaEntry entry = items.get(position);
					final String name = entry.getName();
					final String url = entry.getUrl();
					final String rsUri = entry.getImageUri().toString();

					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
					// The later setPositiveButton call overrides this one, so the confirm button
					// shows "ok" and performs the insert.
					dialog.setTitle(getResources().getString(R.string.aggiungi));
					dialog.setMessage(getResources().getString(R.string.aggiungo_a_preferiti) + ":" + "\n" + entry.getName());
					dialog.setPositiveButton(getResources().getString(R.string.aggiungi), null);
					dialog.setNegativeButton(getResources().getString(R.string.annulla), null);

					dialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (name != null && url != null && rsUri != null) {
								// Duplicates are detected by URL. A new favorite stores the name,
								// URL and image URI string.
								if (NavigationDrawer.database.topSongExists(url) == true) {
									Toast.makeText(getActivity(), getResources().getString(R.string.alreadyInFavorites), Toast.LENGTH_SHORT).show();
								} else {
									NavigationDrawer.database.insertTopSong(name, url, rsUri);
									Toast.makeText(getActivity(), getResources().getString(R.string.canzone_aggiunta), Toast.LENGTH_SHORT).show();
								}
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
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
        progressDialog = null;
	}
 
    @Override
	public void onResume() {
		super.onResume();
		NavigationDrawer.loadZoneState();
		if (!GlobalState.getConnected() && GlobalState.getSelectedDevice() != null) {
			selectedDevice = GlobalState.getSelectedDevice();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A wait still running ends with the fragment.
		if (timer != null) timer.cancel();
		if (timeoutTimer != null) timeoutTimer.cancel();
	}
 
    @Override
	public void onStart() {
		super.onStart();
	}

	protected void updateItems(final ArrayList<MediaEntry> itemsToShow) {

		try {
	
			// The load can finish after the fragment has left its activity; in that case the list
			// is left untouched. Any exception thrown here is swallowed.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
	
						items.clear();
						items.addAll(itemsToShow);
						adapter.notifyDataSetChanged();
	
					}
				});
	
			}
			
		} catch (Exception e) {}

	}
	
	/**
	 * Does nothing, and the swipe gesture that would call it is disabled.
	 */
	@Override
	public void onRefresh() {
		
	}
	
	/**
	 * Raw AsyncTask. doInBackground fetches on a worker thread, and onPostExecute parses and
	 * updates the views on the UI thread. The constructor ignores its argument.
	 */
	protected class XmlLoadTask extends AsyncTask {

		public XmlLoadTask(Activity act) {
		}

		/**
		 * Each URL is read in turn, and only the last body read is returned. Any IOException ends
		 * the loop and leaves page as it was, which is null if nothing was read.
		 */
		protected String fetchXml(String... urls) {

			String page = null;

			try {

				for (String weburl : urls) {

					URL url = new URL(weburl);

					HttpURLConnection connection = (HttpURLConnection) url.openConnection();

					// An empty User-Agent is sent, and the Accept header asks for XML.
					connection.setRequestProperty("User-Agent", "");
					connection.setRequestProperty("Accept", "application/xml");

					connection.setRequestMethod("GET");
					connection.setDoInput(true);

					connection.connect();

					// The stream closes and the connection ends, whether or not the read succeeds.
					try (InputStream in = connection.getInputStream()) {
						page = NavigationDrawer.readAll(in);
					} finally {
						connection.disconnect();
					}

				}

			} catch (UnsupportedEncodingException e) {
			} catch (IOException e) {
			}

			return page;

		}

		/**
		 * A null page shows a toast. A parse error is only printed and leaves the list as it was.
		 * In every case the spinner stops and the list replaces the progress header.
		 */
		protected void parseItems(String xml) {

			if (xml != null) {

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

				try {
					// External general and parameter entities are turned off before the builder is
					// made.
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// not every platform parser supports these features
				}

				try {

					DocumentBuilder db = dbf.newDocumentBuilder();
					// The page is encoded as UTF-8 bytes and parsed from memory.
					ByteArrayInputStream byteXML = new ByteArrayInputStream(xml.getBytes("UTF-8"));
					Document radioXml = db.parse(byteXML);
					radioXml.getDocumentElement().normalize();
					// Elements named "item" are matched at any depth. Each one becomes a
					// MediaEntry through its constructor, in document order.
					NodeList nodeLists = radioXml.getElementsByTagName("item");

					parsedItems = new ArrayList<MediaEntry>();
					for (int index = 0; index < nodeLists.getLength(); index++) {
						Element element = (Element) nodeLists.item(index);
						MediaEntry entry = new MediaEntry(element);
						parsedItems.add(entry);
					}

					if (parsedItems != null) {
						// updateItems copies these entries into the adapter's list, so reassigning
						// parsedItems later does not change the shown list.
						updateItems(parsedItems);
					}

				} catch(ParserConfigurationException e) {
					e.printStackTrace();
				} catch(SAXException e) {
					e.printStackTrace();
				} catch(IOException e) {
					e.printStackTrace();
				}

			} else {
				// The list could not be had, which an empty list would not tell.
				Toast.makeText(swipeRefresh.getContext(), R.string.elenco_non_disponibile, Toast.LENGTH_LONG).show();
			}

			swipeRefresh.setRefreshing(false);
			progressHeader.setVisibility(View.GONE);
			swipeRefresh.setVisibility(View.VISIBLE);

		}

		@Override
		protected Object doInBackground(Object[] params) {
			// execute was given a String[], which is passed through as the varargs array, so this
			// cast holds.
			return fetchXml((String[]) params);
		}

		@Override
		protected void onPostExecute(Object string) {
			parseItems((String) string);
		}

		@Override
		protected void onPreExecute() {

			// The spinner and progress header appear only when the list is empty, so an already
			// filled list stays visible during a reload.
			if (listView.getCount() == 0) {
				swipeRefresh.setRefreshing(true);
				swipeRefresh.setVisibility(View.GONE);
        		progressHeader.setVisibility(View.VISIBLE);
			}
			
		}
	}
	
	// Polls until playback has started, then opens the player screen.
	private class TopRadioLaunchTask extends TimerTask {
		/**
		 * Polls for the started flag. Once it is seen, the timer, dialog and timeout are ended,
		 * the flag is cleared, and the player fragment found by its tag, or a new one, replaces
		 * the content frame on a separate thread.
		 */
		public void run() {
			playbackPending = true;
			if(NavigationDrawer.videoStartedFlag) {
				timer.cancel();
				timer.purge();
				// A local copy keeps the null check and the dismiss on the same dialog.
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
