/*
 * Application subclass that holds process-wide static device and connection state. It starts
 * DeviceListenerService when the process starts, after MultiDex has been installed.
 */
package it.welrodex.hiwifi.other;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import it.welrodex.hiwifi.services.DeviceListenerService;

import org.jupnp.model.meta.Device;

public class GlobalState extends Application {

    public static Device<?, ?, ?> selectedDevice;
    public static Device<?, ?, ?> remoteDevice;
    /**
     * Boxed, so keep it non-null: callers unbox it directly, as in !GlobalState.getConnected(),
     * which would throw on null.
     */
    public static Boolean connected = false;

    public static void setRemoteDevice(Device<?, ?, ?> d){remoteDevice = d;}
    public static Device<?, ?, ?> getRemoteDevice(){return remoteDevice;}
    public static void setSelectedDevice(Device<?, ?, ?> d){selectedDevice = d;}
    public static Device<?, ?, ?> getSelectedDevice(){return selectedDevice;}
    public static void setConnected(Boolean b){connected = b;}
    public static Boolean getConnected(){return connected;}

    @Override
    protected void attachBaseContext(Context base){
        super.attachBaseContext(base);
        // Installed in attachBaseContext so the secondary dex files are loaded before onCreate or
        // any later class loading needs them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(this, DeviceListenerService.class));
    }
}
