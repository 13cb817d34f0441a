/*
 * Shows the servers found by DeviceListenerService and opens the file browser for the one the user
 * taps. The fragment keeps its own list, and the adapter is built over that same list object. Each
 * refresh empties the list, copies the current servers into it and notifies the adapter. A tap
 * stores the device in GlobalState, then puts the fragment tagged with the sources string into the
 * content frame. onCreateView must run before any refresh, because refreshDevices uses the adapter
 * that onCreateView creates.
 */
package it.welrodex.hiwifi.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import it.welrodex.hiwifi.R;
import it.welrodex.hiwifi.adapters.DeviceListAdapter;
import it.welrodex.hiwifi.other.GlobalState;
import it.welrodex.hiwifi.services.DeviceListenerService;

import java.util.ArrayList;

import org.jupnp.model.meta.Device;

/**
 * Lists the servers held by DeviceListenerService. The list is refreshed on each
 * "it.welrodex.hiwifi.service.device.update" broadcast while the receiver is registered.
 */
public class DeviceListFragment extends Fragment {

	private DeviceListAdapter adapter;
	private ListView listView;
	/**
	 * The adapter holds this same object, so the list is emptied and refilled in place and never
	 * reassigned.
	 */
	private ArrayList<Device<?, ?, ?>> devices = new ArrayList<Device<?, ?, ?>>();
	
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshDevices();
		}
	};

	/**
	 * The whole server list is copied on each call, so a server missing from
	 * DeviceListenerService.servers drops out of the view at the next refresh. The work is posted
	 * to the UI thread, where the adapter is notified.
	 */
	protected void refreshDevices() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				devices.clear();
				devices.addAll(DeviceListenerService.servers);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.list, container, false);

		// When the isTablet resource string is "yes" the screen is locked to landscape; any other
		// value locks it to portrait.
		if (getResources().getString(R.string.isTablet).equals("yes"))
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		LinearLayout wcmSurround = (LinearLayout) rootView.findViewById(R.id.show_list);
		wcmSurround.setVisibility(LinearLayout.VISIBLE);

		adapter = new DeviceListAdapter(getActivity(), devices);
		listView = (ListView) rootView.findViewById(R.id.list);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list view reads the item from its adapter, which is the devices list at the
				// same position.
				Device<?, ?, ?> device = (Device<?, ?, ?>) listView.getItemAtPosition(position); // get the clicked Device

				GlobalState.setRemoteDevice(device); // set the selected Device

				// show the file browser for the selected device
				FileBrowserFragment newFragment = (FileBrowserFragment) NavigationDrawer.fragmentManager
						.findFragmentByTag(getResources().getString(R.string.sources));
				FragmentTransaction transaction;

				// Both branches commit the same replace and back-stack entry. A fragment already
				// registered under the tag is reused instead of a new one being built, and
				// pressing back returns to this list.
				if (newFragment == null) {
					newFragment = new FileBrowserFragment();

					transaction = NavigationDrawer.fragmentManager.beginTransaction();
					transaction.replace(R.id.content_frame, newFragment, getResources().getString(R.string.sources));
					transaction.addToBackStack(getResources().getString(R.string.sources));
					transaction.commit();
				} else {
					transaction = NavigationDrawer.fragmentManager.beginTransaction();
					transaction.replace(R.id.content_frame, newFragment, getResources().getString(R.string.sources));
					transaction.addToBackStack(getResources().getString(R.string.sources));
					transaction.commit();
				}
			}
		});

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registerReceiver call in onResume. Android throws
		// IllegalArgumentException when asked to unregister a receiver that is not registered.
		getActivity().unregisterReceiver(updateReceiver); // remove BroadcastReceiver
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Paired with the unregister in onPause. The refresh picks up servers found while no
		// receiver was registered.
		getActivity().registerReceiver(updateReceiver, new IntentFilter("it.welrodex.hiwifi.service.device.update")); // set BroadcastReceiver
		refreshDevices();
	}

	@Override
	public void onStop() { // call in background (i.e. when home button is pressed)
		super.onStop();
	}
}
