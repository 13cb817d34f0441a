/*
 * Callback pair for reporting UPnP devices that are added or removed.
 */
package it.welrodex.hiwifi.listeners;

import org.jupnp.model.meta.Device;

public interface DeviceListener {
	/* METHODS */
	  void onDeviceAdded(final Device<?, ?, ?> device);
	  void onDeviceRemoved(final Device<?, ?, ?> device);
}
