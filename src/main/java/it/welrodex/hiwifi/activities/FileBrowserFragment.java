/*
 * Browses the ContentDirectory service of the remote media server one folder at a time and plays a
 * tapped file. Visited folder ids are kept in folderStack from root id 1: a folder tap pushes its
 * id, navigateUp pops it, and both issue a BrowseAction. Its callbacks post to the main thread to
 * rebuild the shared items list and adapter. A file tap, unless the selected device is paused,
 * sends a stop, resets playlist state, plays the file on all devices or on the selected one, then
 * opens the player fragment. onPause empties the stack.
 */
package it.welrodex.hiwifi.activities;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import it.welrodex.hiwifi.R;
import it.welrodex.hiwifi.adapters.MusicListAdapter;
import it.welrodex.hiwifi.browse.FileEntry;
import it.welrodex.hiwifi.browse.FolderEntry;
import it.welrodex.hiwifi.listeners.MediaItemInfo;
import it.welrodex.hiwifi.media.MediaServerDevice;
import it.welrodex.hiwifi.other.GlobalState;
import it.welrodex.hiwifi.services.DeviceListenerService;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;

/**
 * Mostra il contenuto del server multimediale connesso, in modalità Cartelle / Tendina
 *
 */
@SuppressLint("NewApi")
public class FileBrowserFragment extends Fragment {

	// al momento della selezione di una cartella, metteremo il suo id in questa
	// lista per poter tornare indietro integrando l'azione del pulsante "indietro"
	public static LinkedList<String> folderStack = new LinkedList<String>();
	/**
	 * Static so that navigateUp can browse without an instance; set in onCreateView, and null when
	 * the remote device has no ContentDirectory service.
	 */
	private static Service<?, ?> contentService;
	/**
	 * Recreated with the adapter in each onCreateView; BrowseAction callbacks fill whichever list
	 * and adapter are current.
	 */
	public static ArrayList<MediaItemInfo> items;
	public static MusicListAdapter adapter;
	/**
	 * Bound to the main looper, so UPnP callbacks arriving on another thread can update the list
	 * safely through postToMain.
	 */
	public static Handler mainHandler = new Handler(Looper.getMainLooper());

	public FileBrowserFragment() {
	}

	public static void postToMain(Runnable r) {
		mainHandler.post(r);
	}

	/**
	 * Returns true at the root without browsing, and false otherwise, even on an empty stack.
	 * Example: with [1, A, B] it drops B, browses A and returns false; with [1] it returns true.
	 * The shown list changes only when the browse completes.
	 */
	public static boolean navigateUp() {
		MusicListAdapter.inPlaylistMode=false;
		
		// torna indietro di una cartella e ritorna true se abbiamo raggiunto
		// l'ultimo livello

		if (!folderStack.isEmpty()) {
			if (folderStack.getLast().equals("1"))
				return true;

			folderStack.removeLast();
			String id = folderStack.getLast();
			BrowseAction browseAction = new BrowseAction(contentService, id, BrowseFlag.DIRECT_CHILDREN);
			DeviceListenerService.upnpService.getControlPoint().execute(browseAction);
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.list, container, false);

		
		
		if (getResources().getString(R.string.isTablet).equals("yes")) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		final LinearLayout show_list = (LinearLayout) rootView.findViewById(R.id.show_list);
		show_list.setVisibility(View.VISIBLE);

		items = new ArrayList<MediaItemInfo>();
		adapter = new MusicListAdapter(getActivity(), items, false, true);

		ListView listView = (ListView) rootView.findViewById(R.id.list);
		listView.setAdapter(adapter);

		final Device device = GlobalState.getSelectedDevice();
		
		contentService = null;
		// Services come from the remote device, while playback below targets the selected device.
		// Only the type name is compared, not its version, and if several services match, the last
		// one wins.
		Service[] allServices = (Service[]) ((GlobalState.getRemoteDevice())).getServices();
		for (Service service : allServices) {
			String requested = "ContentDirectory";
			String current = service.getServiceType().getType();
			if (current.equals(requested)) {
				contentService = service;
			}
		}

		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View selcetdItemView, int position, long id) {

				final MediaItemInfo item;

				item = items.get(position);

				// getUrl holds the marker Folder or File; an item with any other value does
				// nothing on tap.
				if (item.getUrl().equals("Folder")) {
					// Pushing before the browse keeps the top of the stack equal to the folder
					// being loaded, which navigateUp relies on when it pops.
					folderStack.addLast(item.getDidlObject().getId());

					BrowseAction browseAction = new BrowseAction(contentService, item.getDidlObject().getId(),
							BrowseFlag.DIRECT_CHILDREN);

					DeviceListenerService.upnpService.getControlPoint().execute(browseAction);
					
					NavigationDrawer.searchView.clearFocus();
					
					//searchview arriva chiuso al caricamento di una cartella
					NavigationDrawer.searchView.setIconifiedByDefault(true);
					
					// annulla il filtro
					FileBrowserFragment.adapter.getFilter().filter("");					
				}

				if (item.getUrl().equals("File")) {
										
					// Avvia la riproduzione
					
					String device_state = DeviceListenerService.getDeviceState(device);

					if(!"PAUSED_PLAYBACK".equals(device_state)){
					

					NavigationDrawer.playlistIndexA = -1;
					
					NavigationDrawer.playlistIndexB = -1;
					
					NavigationDrawer.playlistIndexC = -1;
					
					NavigationDrawer.playlistIndexD = -1;
					
					NavigationDrawer.playlistIndexF = -1;
					
					NavigationDrawer.playlistIndexE = -1;
					
					NavigationDrawer.inPlaylistMode = false;
					
					NavigationDrawer.useSearchPrefix=false;
					
					
					
					// A stop is sent before the new file, so stopPending is cleared: no later stop
					// is owed.
					NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "stop");

					NavigationDrawer.stopPending=false;
					
					PlayerFragment.stopRequested=false;

					// Connected: stop every device and play the file on all of them. Not
					// connected: work out a cover fallback and play only on the selected device.
					if(GlobalState.getConnected()){


						DeviceListenerService.stopAllDevices();



						// Wraps the tapped entry's DIDL item in a new FileEntry for the playback
						// call.
						FileEntry fileEntry = new FileEntry(((FileEntry) item).getItem());
						
						
						PlayerFragment.artUri=item.getCoverUri();



						// The title is the id, a spaced dash, then the name; for example id 3 and
						// name Song give 3 - Song.
						PlayerFragment.currentTrackText= item.getId() + " - " + item.getName();
						PlayerFragment.trackTitle.setText( item.getId() + " - " + item.getName());
						NavigationDrawer.stopPending=false;	
						NavigationDrawer.shuffleOn=false;
						// Unlike a favorite, a file starts with repeat on and isPlaying false.
						NavigationDrawer.repeatOn=true;
						NavigationDrawer.isPlaying = false;
						NavigationDrawer.repeatOne=false;
						PlayerFragment.playing=true;
						NavigationDrawer.saveZoneState();
						PlayerFragment.coverResId=0;
						DeviceListenerService.playAllWith(fileEntry);	
						
						NavigationDrawer.searchView.clearFocus();

					}else{


						
						FileEntry fileEntry = new FileEntry(((FileEntry) item).getItem());

					

						// Cover fallback: the URL-encoded album name becomes a relative URI, which
						// is used only when the item has no cover URI of its own.
						URI albumArtUri=null;
						try {
							String albumArt=null;
							try {
								// URL-encoding lets new URI accept the album text: "Best Of"
								// becomes "Best+Of".
								// A file without an album keeps albumArt null.
								String album = fileEntry.getItem().getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM.class);
								if (album != null) albumArt = URLEncoder.encode(album, "UTF-8");
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}

							if (albumArt!= null) {
								albumArtUri = new URI(albumArt);
							}
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}




						if(item.getCoverUri()!=null){
							PlayerFragment.artUri=item.getCoverUri();
						}else if(albumArtUri!=null){



							// The album name is decoded back only when the remote server's
							// friendly name equals MediaServerDevice.deviceName. For example,
							// Best+Of decodes to Best Of, which new URI rejects for its space, so
							// artUri ends up null.
							String info = GlobalState.getRemoteDevice().getDetails().getFriendlyName();
							if(info.equals(MediaServerDevice.deviceName)){
								URI decodedUri = null;
								try {
									String albumArtUriString = null;
									try {
										albumArtUriString = URLDecoder.decode(albumArtUri.toString(),"UTF-8");
									} catch (UnsupportedEncodingException e1) {
										e1.printStackTrace();
									}

									if (albumArtUriString !=null) {

										decodedUri = new URI(albumArtUriString);
									}

								} catch (URISyntaxException e) {
									e.printStackTrace();
								}
								PlayerFragment.artUri=decodedUri;
							}
							else{
								try {
									// Other servers get the fixed URI -- in place of the
									// album-based one.
									albumArtUri = new URI("--");
								} catch (URISyntaxException e) {
									e.printStackTrace();
								}
								PlayerFragment.artUri=albumArtUri;

							}

						}


						PlayerFragment.currentTrackText= item.getId() + " - " + item.getName();
						PlayerFragment.trackTitle.setText( item.getId() + " - " + item.getName());
						NavigationDrawer.stopPending=false;	
						NavigationDrawer.shuffleOn=false;
						NavigationDrawer.repeatOn=true;
						NavigationDrawer.isPlaying = false;
						NavigationDrawer.repeatOne=false;		
						PlayerFragment.playing=true;
						NavigationDrawer.saveZoneState();
						PlayerFragment.coverResId=0;

						// With no selected device nothing is played, yet the player fragment below
						// is still opened.
						if(device!=null && fileEntry!=null){

							DeviceListenerService.playOnDevice(device,fileEntry);


						}
						NavigationDrawer.searchView.clearFocus();

					}

					// Both branches replace content_frame with the fragment tagged lettore and add
					// it to the back stack, reusing an existing instance when there is one.
					// The tag is read here, while the fragment is attached.
					final String lettoreTag = getResources().getString(R.string.lettore);
					new Thread(new Runnable() {

						@Override
						public void run() {


							PlayerFragment lettore = (PlayerFragment) NavigationDrawer.fragmentManager.findFragmentByTag(lettoreTag);

							if (lettore == null) {

								lettore = new PlayerFragment();
								NavigationDrawer.fragmentManager.beginTransaction().replace(R.id.content_frame, lettore,
										lettoreTag).addToBackStack(lettoreTag).commitAllowingStateLoss();
							} else {
								NavigationDrawer.fragmentManager.beginTransaction().replace(R.id.content_frame, lettore,
										lettoreTag).addToBackStack(lettoreTag).commitAllowingStateLoss();
							}

						}
					}).start();
					}
				}
			}
		});

		// la radice "1" resta in fondo alla pila delle cartelle;
		// il caricamento parte sempre da "1"
		if (folderStack.isEmpty()) 
			folderStack.addLast("1");

		// Without a ContentDirectory service no browse runs, and the list stays empty.
		if (contentService != null) {
			BrowseAction browseAction = new BrowseAction(contentService, "1", BrowseFlag.DIRECT_CHILDREN);
			DeviceListenerService.upnpService.getControlPoint().execute(browseAction);
		}

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the browser turns filter mode off, hides search and empties the stack, so the
		// next view starts again at root 1.
		NavigationDrawer.inFilterMode=false;
		NavigationDrawer.searchMenuItem.setVisible(false);
		folderStack.clear();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-enables filtering and shows search with the filter hint; the current folder is not
		// reloaded.
		NavigationDrawer.inFilterMode=true;
		NavigationDrawer.searchView.setQueryHint(getResources().getString(R.string.filtra));
		NavigationDrawer.searchMenuItem.setVisible(true);

	}

	private static class BrowseAction extends Browse {
		public BrowseAction(Service<?, ?> service, String containerId, BrowseFlag flag) {
			super(service, containerId, flag);
		}

		@Override
		public void received(final ActionInvocation actionInvocation, final DIDLContent didl) {
			postToMain(new Runnable() {
				public void run() {
					// Runs on the main thread; the list is replaced whole, files first and then
					// folders, each in the order the server returned them.
					items.clear();

					for (int i = 0; i < didl.getItems().size(); i++) {

						FileEntry fileEntry = new FileEntry(didl.getItems().get(i));
						items.add(fileEntry);

					}

					for (int i = 0; i < didl.getContainers().size(); i++) {

						FolderEntry folderEntry = new FolderEntry(didl.getContainers().get(i));
						items.add(folderEntry);

					}

					adapter.notifyDataSetChanged();

				}
			});
		}

		/**
		 * Status is ignored. A failed browse empties the list, so that it matches the folder stack.
		 */
		@Override
		public void updateStatus(Status status) {
		}

		@Override
		public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
			// Posted like received, so the list and adapter are only touched on the main thread.
			postToMain(new Runnable() {
				public void run() {
					items.clear();
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
}
