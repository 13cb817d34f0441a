/*
 * Backs a list of UPnP devices, one row per device, drawn straight from a list the caller owns.
 * getView inflates or recycles a row, then fills in a name and an icon. The name comes from the
 * "ZoneNames" preferences, and the icon depends on whether the device is a local or remote media
 * server. DeviceListenerService.appContext must be set before any row is drawn.
 */
package it.welrodex.hiwifi.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import it.welrodex.hiwifi.R;
import it.welrodex.hiwifi.services.DeviceListenerService;

import java.util.List;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;

public class DeviceListAdapter extends BaseAdapter {
    private List<Device<?, ?, ?>> devices;
    private LayoutInflater inflater = null;

    /**
     * Caches a row's two views in the row's tag, so findViewById runs once per inflated row.
     */
    static class DeviceViewHolder {
        TextView nameView;
        ImageView iconView;

        DeviceViewHolder() {
        }
    }

    /**
     * Keeps the caller's list itself, so changes to it show after notifyDataSetChanged.
     */
    public DeviceListAdapter(Activity activity, List<Device<?, ?, ?>> list) {
        this.devices = list;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Device<?, ?, ?> deviceAt(int i) {
        return this.devices.get(i);
    }

    @Override
    public int getCount() {
        return this.devices.size();
    }

    @Override
    public Object getItem(int i) {
        return deviceAt(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        DeviceViewHolder holder;
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_device_row, null);
            holder = new DeviceViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.zoneName);
            holder.iconView = (ImageView) view.findViewById(R.id.listImage);
            view.setTag(holder);
        } else {
            holder = (DeviceViewHolder) view.getTag();
        }
        Device device = deviceAt(position);
        // A name saved under the device's UDN string wins; with none saved, the device's friendly
        // name is shown.
        holder.nameView.setText(DeviceListenerService.appContext.getSharedPreferences("ZoneNames", Context.MODE_PRIVATE).getString(device.getIdentity().getUdn().toString(), device.getDetails().getFriendlyName()));
        String modelDescription = device.getDetails().getModelDetails().getModelDescription();
        // Icons are set only for MediaServer devices. Other device types, and servers without
        // icons, show none.
        holder.iconView.setImageDrawable(null);
        if (device.getType().getType().equals("MediaServer")) {
            // Only a local device whose model description is exactly "Hi-Wi-Fi Media Server" gets
            // the bundled icon.
            if ((device instanceof LocalDevice) && modelDescription != null && modelDescription.equals("Hi-Wi-Fi Media Server")) {
                holder.iconView.setImageResource(R.drawable.local_device);
            } else if (device instanceof RemoteDevice) {
                RemoteDevice remoteDevice = (RemoteDevice) deviceAt(position);
                Icon[] icons = remoteDevice.getIcons();
                if (icons.length > 0) {
                    // Only the first advertised icon is used; normalizeURI makes its possibly
                    // relative URI absolute against the device's address before Ion loads it,
                    // scaled to fit.
                    Ion.with(holder.iconView).fitCenter().load(remoteDevice.normalizeURI(icons[0].getUri()).toString());
                }
            }
        }
        return view;
    }
}
