/*
 * Lists the UPnP renderers held in DeviceListenerService.renderers and opens NavigationDrawer for
 * the one tapped. A broadcast receiver, registered in onResume and unregistered in onStop, calls
 * updateZoneList, which copies the shared renderer list into the adapter's backing list on the UI
 * thread. Each onResume clears the registry's remote devices and searches again. A long click
 * stores a custom zone name in the "ZoneNames" preferences, keyed by device UDN.
 */
package it.welrodex.hiwifi.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import it.welrodex.hiwifi.R;
import it.welrodex.hiwifi.adapters.DeviceListAdapter2;
import it.welrodex.hiwifi.other.GlobalState;
import it.welrodex.hiwifi.services.DeviceListenerService;

import java.util.ArrayList;

import org.jupnp.model.message.header.STAllHeader;
import org.jupnp.model.meta.Device;

/**
 * Activity which shows UPnP devices on network, if any.
 *
 */
public class Zones extends AppCompatActivity {

	private ListView zoneList;
	private Button linkButton;

	private LinearLayout noDevicesLayout;
	private LinearLayout deviceListLayout;
	/**
	 * Backing list handed to the adapter; it is cleared and refilled in place rather than
	 * reassigned before onDestroy, so the adapter keeps seeing the same list.
	 */
	private ArrayList<Device<?, ?, ?>> devices = new ArrayList<>();
	private DeviceListAdapter2 deviceAdapter;

    /**
     * Refreshes the zone list on device updates.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateZoneList();
		}
	};

	/**
	 * Runs on the UI thread because it touches views and may be called from the receiver. Both
	 * branches copy the renderers and differ only in which layout is visible; when renderers is
	 * null, nothing changes.
	 */
	protected void updateZoneList() {
        runOnUiThread(new Runnable() {
			public void run() {

                if (DeviceListenerService.renderers != null) {

					if (!DeviceListenerService.renderers.isEmpty()) {

						deviceListLayout.setVisibility(View.VISIBLE);
						noDevicesLayout.setVisibility(View.GONE);

						devices.clear();
						devices.addAll(DeviceListenerService.renderers);
						deviceAdapter.notifyDataSetChanged();

					} else {

						deviceListLayout.setVisibility(View.GONE);
						noDevicesLayout.setVisibility(View.VISIBLE);

						devices.clear();
						devices.addAll(DeviceListenerService.renderers);
						deviceAdapter.notifyDataSetChanged();
					}

				}
			}
		});
	}
	
	/**
	 * Back simply finishes this screen.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.list);

        if (getResources().getString(R.string.isTablet).equals("yes")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		
		// Each creation starts with no connection recorded.
		GlobalState.setConnected(false);

		deviceAdapter = new DeviceListAdapter2(this, devices);
		zoneList = (ListView) findViewById(R.id.list);
		zoneList.setAdapter(deviceAdapter);

		noDevicesLayout = (LinearLayout)findViewById(R.id.nodevicemessage);
		deviceListLayout = (LinearLayout) findViewById(R.id.show_list);

		linkButton = (Button)findViewById(R.id.btn_link);
		linkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.audio-vendor.example"));
				startActivity(intent);
			}
		});

		/**
		 * OnItemClick listener: starts "NavigationDrawer" Activity.
		 */
		zoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				GlobalState.setConnected(false);
				// getItemAtPosition goes through the adapter's getItem, so this is the device
				// shown in that row.
				GlobalState.setSelectedDevice((Device<?, ?, ?>) zoneList.getItemAtPosition(position));

				/**
				 * Partymode management: setting variables.
				 */
				NavigationDrawer.partyModeOn = false;

				if (!GlobalState.connected) {

					/**
					 * Reseting zone volume when party is off.
					 */
					for (int i = 0; i < NavigationDrawer.zones.size(); i++) {
						// Zones are matched by title against the selected device's UDN string, and
						// volume is reset if partyVolume exceeds that zone's position. Example:
						// partyVolume 40 with position 25 sets the bar, the volume and partyVolume
						// to 0; with position 50 nothing changes.
						if (GlobalState.getSelectedDevice()
								.getIdentity().getUdn()
								.toString()
								.equals(NavigationDrawer.zones.get(i)
								.getTitle())) {
							if (NavigationDrawer.partyVolume > NavigationDrawer.zones.get(i).getPosition()) {
								PlayerFragment.volumeBar.setProgress(0);
								PlayerFragment.setVolume(0);
								NavigationDrawer.partyVolume = 0;
							}
						}
					}
				}

				// Drops NavigationDrawer's static socket thread, socket and reader references
				// before it is opened for the newly chosen device.
				if (NavigationDrawer.socketThread != null)
					NavigationDrawer.socketThread = null;
				if (NavigationDrawer.socket != null)
					NavigationDrawer.socket = null;
				if (NavigationDrawer.socketListener.reader != null)
					NavigationDrawer.socketListener.reader = null;

				// NavigationDrawer starts only for a registry device whose UDN equals the
				// selection, so a device no longer in the registry opens nothing. CLEAR_TOP clears
				// any activities above an existing drawer instance instead of stacking another.
				for (Device<?, ?, ?> d : DeviceListenerService.upnpService.getRegistry().getDevices()) {

					if (GlobalState.getSelectedDevice() != null) {

						if (GlobalState.getSelectedDevice().getIdentity().getUdn()
								.toString().equals(d.getIdentity().getUdn().toString())) {

							Intent intent = new Intent(Zones.this, NavigationDrawer.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}
				}
			}
		});

		// Shows the empty message at creation when the renderer list is already empty, before any
		// update arrives.
		if (DeviceListenerService.renderers != null) {
			if (DeviceListenerService.renderers.isEmpty()) {

				deviceListLayout.setVisibility(View.GONE);
				noDevicesLayout.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Renaming Zone function via long click
		 */
		zoneList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View v, final int position, long id) {

				// rename dialog
				AlertDialog.Builder alert = new AlertDialog.Builder(Zones.this);

				alert.setTitle(getResources().getString(R.string.rename_zone));

				final EditText input = new EditText(Zones.this);

				final Device device = (Device) zoneList.getItemAtPosition(position);
				final SharedPreferences prefs = DeviceListenerService.appContext
						.getSharedPreferences("ZoneNames", Context.MODE_PRIVATE);

				/** Default name */
				String defaultName = device.getDetails().getFriendlyName();

				// Prefilled with the saved name, falling back to the friendly name; the key is the
				// UDN string, the same key the adapter reads for row titles.
				input.setText(prefs.getString(device.getIdentity().getUdn()
								.toString(), defaultName)
				);

				/**
				 *  Setting input type
				 */
				input.setInputType(InputType.TYPE_CLASS_TEXT);

				alert.setView(input);

				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SharedPreferences.Editor prefs_editor = prefs.edit();
						prefs_editor.putString(device.getIdentity().getUdn().toString(), input
							.getText().toString());
						// commit writes synchronously, so the redraw requested by updateZoneList
						// reads the new name.
						prefs_editor.commit();
						updateZoneList();
					}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

				alert.show();

				// Returning true consumes the long click, so the item click handler does not also
				// run.
				return true;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.intro, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		devices.clear();
		devices = null;
		deviceAdapter = null;
		zoneList = null;
		noDevicesLayout= null;
		deviceListLayout  = null;
		linkButton = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns false for every item, including the handled ones.
		switch (item.getItemId()) {

			/**
			 * Refresh network.
			 */
			case R.id.action_refresh_network:

				// Forgets known remote devices and sends a search for all targets, so the registry
				// refills from the devices that answer.
				if (DeviceListenerService.upnpService != null) {
					DeviceListenerService.upnpService
							.getRegistry()
							.removeAllRemoteDevices();
					DeviceListenerService.upnpService
							.getControlPoint()
							.search(new STAllHeader());
				}
				break;

			/**
			 * Informations dialog.
			 */
			case R.id.action_informations:
				Dialog info = new Dialog(this);
				info.setContentView(R.layout.about_dialog);
				info.setTitle(getResources().getString(R.string.action_informations));
				info.setCancelable(true);
				info.show();
				break;

			/**
			 * Apri supporto sito web.
			 */
			case R.id.action_support:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.audio-vendor.example/supporto/"));
				startActivity(intent);
				break;
		}

		return false;
	}

    @Override
    public void onResume() {
        // The receiver is registered here and unregistered in onStop, so list updates arrive only
        // from resume until stop.
        super.onResume();

        /**
         *  Register the device update receiver.
         */
        registerReceiver(updateReceiver,
                new IntentFilter("it.welrodex.hiwifi.service.device.update"));

        /**
         *  Refresh device list.
         */
        DeviceListenerService.upnpService
                .getRegistry()
                .removeAllRemoteDevices();

        // Runs on every resume, so returning to this screen rediscovers devices before the list is
        // redrawn.
        DeviceListenerService.upnpService
                .getControlPoint()
                .search(new STAllHeader());

        /**
         *  Update zone list.
         */
        updateZoneList();
    }
	
	@Override
	protected void onStop() {
		
		/**
		 * Unregister broadcast receiver if exists.
		 */
		try {
	        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
	        // registered; the exception is logged and ignored.
	        if (updateReceiver != null) {
	            unregisterReceiver(updateReceiver);
	        }
	    } catch (Exception e) {
	    	Log.d("DEBUG", "[Zones]onStop() Receiver not registered exception");
	    }
		
		super.onStop();
	}
}
