/*
 * Adapts jUPnP registry events to a two-method DeviceListener. Remote discovery start, remote
 * additions and local additions all become onDeviceAdded. Failed discovery and both kinds of
 * removal become onDeviceRemoved.
 */
package it.welrodex.hiwifi.other;

import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

import it.welrodex.hiwifi.listeners.DeviceListener;

public class DeviceRegistryListener extends DefaultRegistryListener {

    protected DeviceListener callback;

    public DeviceRegistryListener(DeviceListener callback) {
        this.callback = callback;
    }

    @Override
    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
        // Reported as added as soon as discovery begins, before the remote device's description
        // has been fully retrieved.
        callback.onDeviceAdded(device);
    }

    @Override
    public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
        // A failed discovery is reported as a removal, which undoes the add already sent from
        // remoteDeviceDiscoveryStarted.
        callback.onDeviceRemoved(device);
    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
        callback.onDeviceAdded(device);
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
        callback.onDeviceRemoved(device);
    }

    @Override
    public void localDeviceAdded(Registry registry, LocalDevice device) {
        callback.onDeviceAdded(device);
    }

    @Override
    public void localDeviceRemoved(Registry registry, LocalDevice device) {
        callback.onDeviceRemoved(device);
    }
}
