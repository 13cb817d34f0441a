package it.welrodex.hiwifi.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.welrodex.hiwifi.R;
import it.welrodex.hiwifi.services.DeviceListenerService;

import java.net.URL;
import java.util.List;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.RemoteDevice;

/**
 * Component of the Adapter Pattern in order to bridge the data source
 * (ArrayList of devices) for ListView.
 * 
 */
public class DeviceListAdapter2 extends BaseAdapter {

	/**
	 * Stored as passed in. The owner refills this same list and calls notifyDataSetChanged.
	 */
	private List<Device<?, ?, ?>> devices;

	private Context context;
	private LayoutInflater inflater;
	/**
	 * A field, not a local. Each getView sets it for its own row, null for a device without icons.
	 */
	private URL iconUrl; // Device icon URL.

	/**
	 * Class constructor.
	 * 
	 * @param activity
	 *            Activity calling the Adapter.
	 * @param devices
	 *            A list of devices detected through UPnP.
	 */
	public DeviceListAdapter2(Activity activity, List<Device<?, ?, ?>> devices) {
		this.context = activity;
		this.devices = devices;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns a specific device.
	 * 
	 * @param position
	 * 			   	The device position from the list.
	 */
	public Device<?, ?, ?> getDeviceAt(int position) {
		return devices.get(position);
	}

	/**
	 * Returns the number of devices found.
	 */
	@Override
	public int getCount() {
		return devices.size();
	}

	/**
	 * Returns a device from the list.
	 * 
	 * @param position
	 * 			   	The device position from the list.
	 */
	@Override
	public Object getItem(int position) {
		return getDeviceAt(position);
	}

	/**
	 * Always returns 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceRowHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_device_row, null);

			holder = new DeviceRowHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.zoneName);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.listImage);
			convertView.setTag(holder);
		} else {
			holder = (DeviceRowHolder) convertView.getTag();
		}

		// Every entry must be a RemoteDevice, or this cast throws ClassCastException.
		RemoteDevice device = (RemoteDevice) getDeviceAt(position);

		// Any exception while reading icons is swallowed, and iconUrl stays null.
		iconUrl = null;
		try {
			Icon[] icons = device.getIcons();
			if (icons.length > 0) {
				/**
				 * Keep the URL of the device's first icon.
				 */
				iconUrl = device.normalizeURI(icons[0].getUri());
			}
		} catch (Exception e) {}

		String defaultName = device.getDetails().getFriendlyName();

		// Custom names live in the "ZoneNames" preferences, keyed by the device UDN string, the
		// same keys the rename dialog in Zones writes. Without an entry, the friendly name is
		// shown.
		String customName = DeviceListenerService.appContext
				.getSharedPreferences("ZoneNames", Context.MODE_PRIVATE)
				.getString(device.getIdentity().getUdn().toString(),
						defaultName);

		holder.nameView.setText(customName);

		/**
		 *  Manufacturer name
		 */
		String manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();

		/**
		 *  Model name
		 */
		String modelName = device.getDetails().getModelDetails().getModelName();

		// Exceptions here, such as a null manufacturer or model name, are swallowed and leave the
		// holder's current image.
		try {
			if(iconUrl != null) {
				// Only the local device_zone drawable is shown; iconUrl itself is not loaded here.
				holder.iconView.setImageResource(R.drawable.device_zone);
			} else {
				// && binds tighter than ||, so each manufacturer and model pair is tested as a
				// unit: (A && B) || (C && D).
				if (manufacturer.contains("Example Audio Ltd") && modelName.contains("Hi-Wi-Fi") ||
					manufacturer.equals("GeniusGitHub") && modelName.equals("Genius Software")) {
					Picasso.with(context).load(R.drawable.device_zone).into(holder.iconView);
				}
			}
		} catch (Exception e) {}

		return convertView;
	}

	static class DeviceRowHolder {
		TextView nameView;
		ImageView iconView;
	}
}
