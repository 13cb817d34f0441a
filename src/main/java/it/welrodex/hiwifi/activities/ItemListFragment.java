/*
 * Lists the entries queued in one party group and, when an entry is tapped, moves that group's
 * queue to it and hands playback to a player fragment. onCreateView picks the group key from
 * GlobalState: "AllParty" when connected, otherwise the selected device's UDN. It then copies that
 * group's entries from DeviceListenerService.partyGroups into the adapter's backing list. The
 * click listener resets NavigationDrawer's playlist state and sends a stop command, then calls
 * next() on the group until the tapped item is current. onResume re-reads the selected device only
 * outside party mode.
 */
package it.welrodex.hiwifi.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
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
import it.welrodex.hiwifi.listeners.MediaItemInfo;
import it.welrodex.hiwifi.other.GlobalState;
import it.welrodex.hiwifi.services.DeviceListenerService;

import java.util.ArrayList;

import org.jupnp.model.meta.Device;

public class ItemListFragment extends Fragment {

	/**
	 * Backing list shared with the adapter; it is cleared and refilled in place, so the adapter
	 * only shows new contents after notifyDataSetChanged.
	 */
	private ArrayList<MediaItemInfo> items;
	private MusicListAdapter adapter;
	private Device<?, ?, ?> selectedDevice = null;
	/**
	 * Key into DeviceListenerService.partyGroups; it stays null when not connected and no device
	 * is selected.
	 */
	private String selectedUdn = null;
		
	/**
	 * Creates the list of queued items for the selected device or party group
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list, container, false);
		
		// Tablet layouts are locked to landscape and all others to portrait, based on a string
		// resource rather than a boolean.
		if (getResources().getString(R.string.isTablet).equals("yes")){
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else{
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);				
		}
		
		LinearLayout showList = (LinearLayout) view.findViewById(R.id.show_list);
		showList.setVisibility(View.VISIBLE);

		
		items = new ArrayList<MediaItemInfo>();
		adapter = new MusicListAdapter(getActivity(), items, true, false);

		final ListView listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(adapter);
		
		selectedDevice = GlobalState.getSelectedDevice();
		
		// The connection flag decides the group: party mode always uses the shared "AllParty"
		// group, whatever device is selected.
		if (GlobalState.getConnected()){
			selectedUdn = "AllParty";
		}
		
		if (!GlobalState.getConnected() && (selectedDevice != null)){
			selectedDevice = GlobalState.getSelectedDevice();
			selectedUdn = selectedDevice.getIdentity().getUdn().getIdentifierString();			
		}
		
		
		if (DeviceListenerService.partyGroups.containsKey(selectedUdn)) {
			
			// Copied into a final local because the anonymous Runnable can only capture
			// effectively final variables.
			final String udn = selectedUdn;
			
			// onCreateView runs on the UI thread, so runOnUiThread executes this immediately,
			// before the view is returned.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					items.clear();
					
					items.addAll(DeviceListenerService.partyGroups.get(udn).getEntries());
			    	
					adapter.notifyDataSetChanged();		
				}
			});
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parentView,
					View childView, int position, long id) {

				// Every tap clears the playlist indices and modes and sends a stop command, even
				// when the paused check below then returns without playing.
				NavigationDrawer.playlistIndexA = -1;
				NavigationDrawer.playlistIndexB = -1;
				NavigationDrawer.playlistIndexC = -1;
				NavigationDrawer.playlistIndexD = -1;
				NavigationDrawer.playlistIndexF = -1;
				NavigationDrawer.playlistIndexE = -1;
				NavigationDrawer.inPlaylistMode = false;
				NavigationDrawer.useSearchPrefix = false;
				NavigationDrawer.sendCommand(NavigationDrawer.appVersion + "stop");
				NavigationDrawer.stopPending = false;
				PlayerFragment.stopRequested = false;
				
				if (GlobalState.getConnected()) { 	// PARTY MODE					
					
			    	// A device in PAUSED_PLAYBACK ignores the tap, so nothing new is played.
			    	if ("PAUSED_PLAYBACK".equals(DeviceListenerService.getDeviceState(selectedDevice))){
						return;
			    	}

					MediaItemInfo mediaItemInfo = items.get(position);
					// Items are assumed to be FileEntry instances; the new wrapper is only used
					// for its item, which is matched by equals.
					FileEntry fileEntry = new FileEntry(((FileEntry) mediaItemInfo).getItem());

					if ((selectedUdn != null) && (fileEntry != null)) {
						if (DeviceListenerService.partyGroups.containsKey(selectedUdn)) {							
							
							// An entry that has left the queue is not played.
							boolean queued = false;
							// Duplicates are harmless: queued becomes true if any entry's item
							// matches the tapped one.
							for (FileEntry entry : DeviceListenerService.partyGroups.get(selectedUdn).getEntries())
								queued |= entry.getItem().equals(fileEntry.getItem());
							if (!queued) return;

							// skip forward in the queue until the clicked item is the current one
							while((DeviceListenerService.partyGroups.get(selectedUdn).getCurrent() == null)
									|| (!DeviceListenerService.partyGroups.get(selectedUdn).getCurrent().getItem()
									.equals(fileEntry.getItem()))) {

								DeviceListenerService.partyGroups.get(selectedUdn).next();
							}							
							
							// The existing player is looked up by the tag "my_player", while the
							// replace below registers it under the lettore string.
							PlayerFragment playerFragment =
									(PlayerFragment)NavigationDrawer.fragmentManager.findFragmentByTag("my_player");
							
							
							if (playerFragment == null){
								
								PlayerFragment.showCurrentTrack();
								
								// Player flags are preset before the fragment is shown, so the
								// player starts with shuffle on, repeat off and playing set;
								// saveZoneState then stores this state.
								NavigationDrawer.shuffleOn = true;
								NavigationDrawer.repeatOn = false;
								NavigationDrawer.isPlaying = false;
								NavigationDrawer.repeatOne = false;
								PlayerFragment.playing = true;
								NavigationDrawer.saveZoneState();
								PlayerFragment.coverResId = 0;

								PlayerFragment playerFragment1 = new PlayerFragment();
								
								NavigationDrawer.fragmentManager.beginTransaction()
					               	   .replace(R.id.content_frame, playerFragment1, getResources().getString(R.string.lettore))
					               	   .addToBackStack(getResources().getString(R.string.lettore))
					               	   .commit();
	
								// commit() is asynchronous, so playCurrent runs before the
								// transaction is executed.
								playerFragment1.playCurrent();
							}else{ 
								
								PlayerFragment.showCurrentTrack();

								NavigationDrawer.shuffleOn = true;
								NavigationDrawer.repeatOn = false;
								NavigationDrawer.isPlaying = false;
								NavigationDrawer.repeatOne = false;
								PlayerFragment.playing = true;
								NavigationDrawer.saveZoneState();
								PlayerFragment.coverResId = 0;

								NavigationDrawer.fragmentManager.beginTransaction()
        					           	   .replace(R.id.content_frame, playerFragment,getResources().getString(R.string.lettore))
        					           	   .addToBackStack(getResources().getString(R.string.lettore))
        					           	   .commit();
								
								// The existing instance is placed back into content_frame and
								// added to the back stack again before it plays.
								playerFragment.playCurrent();
							}
							
							// Called once after either branch, so the track info refresh follows
							// both a new and a reused player.
							PlayerFragment.refreshTrackInfo(5);
						} 

					}
					
				}else { // SINGLE MODE
								    	
			    	if ("PAUSED_PLAYBACK".equals(DeviceListenerService.getDeviceState(selectedDevice))){
						return;
			    	}
		    	
					// The single-mode path repeats the party path, but it builds the key from the
					// selected device instead of selectedUdn.
					MediaItemInfo mediaItemInfo = items.get(position);
					FileEntry fileEntry = new FileEntry(((FileEntry) mediaItemInfo).getItem());										

					if ((selectedDevice != null) && (fileEntry != null)) {
						
						// The UDN is read again from the device at tap time, so a device refreshed
						// in onResume is used here.
						String udn = selectedDevice.getIdentity().getUdn().getIdentifierString();
						
						if (DeviceListenerService.partyGroups.containsKey(udn)) {

							// An entry that has left the queue is not played.
							boolean queued = false;
							for (FileEntry entry : DeviceListenerService.partyGroups.get(udn).getEntries())
								queued |= entry.getItem().equals(fileEntry.getItem());
							if (!queued) return;

							// skip forward in the queue until the clicked item is the current one
							while((DeviceListenerService.partyGroups.get(udn).getCurrent() == null)
									|| (!DeviceListenerService.partyGroups.get(udn).getCurrent().getItem()
									.equals(fileEntry.getItem()))) {
								DeviceListenerService.partyGroups.get(udn).next();
							}

							PlayerFragment playerFragment1 =
									(PlayerFragment)NavigationDrawer.fragmentManager.findFragmentByTag("my_player");
						
							if (playerFragment1 == null) {							
								
								// Same preset as party mode, but coverResId is not reset here, and
								// showCurrentTrack runs after the flags are set.
								NavigationDrawer.shuffleOn = true;
								NavigationDrawer.repeatOn = false;
								NavigationDrawer.isPlaying = false;
								NavigationDrawer.repeatOne = false;								
								PlayerFragment.showCurrentTrack();
								PlayerFragment.playing = true;
								NavigationDrawer.saveZoneState();

								PlayerFragment playerFragment2 = new PlayerFragment();

					            NavigationDrawer.fragmentManager.beginTransaction()
	        					           .replace(R.id.content_frame, playerFragment2, getResources().getString(R.string.lettore))
	        					           .addToBackStack(getResources().getString(R.string.lettore))
	        					           .commit();
							
						        playerFragment2.playCurrent();
						        
							}else{
								
								NavigationDrawer.shuffleOn = true;
								NavigationDrawer.repeatOn = false;
								NavigationDrawer.isPlaying = false;
								NavigationDrawer.repeatOne = false;
								PlayerFragment.showCurrentTrack();
								PlayerFragment.playing = true;
								NavigationDrawer.saveZoneState();

					            NavigationDrawer.fragmentManager.beginTransaction()
        					           .replace(R.id.content_frame, playerFragment1, getResources().getString(R.string.lettore))
        					           .addToBackStack(getResources().getString(R.string.lettore))
        					           .commit();
							
						        playerFragment1.playCurrent();
							}
				        	
				        	PlayerFragment.refreshTrackInfo(5);
							
						}
					}
				}
			}
		});
		
		return view;
	}
	
    /**
     * Refreshes the selected device when not in party mode
     */
    @Override
    public void onResume() {
		super.onResume();
        
        // In party mode the key stays "AllParty", so the device is left alone; selectedUdn is not
        // recomputed, so the list keeps the group chosen in onCreateView.
        if (!GlobalState.getConnected()){
    		selectedDevice = GlobalState.getSelectedDevice();
        }
    }
}
