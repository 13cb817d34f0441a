/*
 * Stand-in for Cling's Android layer, which no registry serves: an Android Service that runs
 * jUPnP's UpnpServiceImpl while it lives and hands it out through its binder. Its control point
 * runs actions one at a time, in the order they are asked for.
 */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.ControlPointImpl;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;

public class AndroidUpnpServiceImpl extends Service {

    protected UpnpService upnpService;
    protected Binder binder = new Binder();
    private final ExecutorService actions = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        // Unlike Cling, which builds this service from an overridable createConfiguration() and an
        // AndroidRouter that follows the phone's network connection, this stub always uses a fixed
        // AndroidUpnpServiceConfiguration and jUPnP's plain router.
        upnpService = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration()) {
            @Override
            protected ControlPoint createControlPoint(ProtocolFactory protocolFactory, Registry registry) {
                return new ControlPointImpl(getConfiguration(), protocolFactory, registry) {
                    @Override
                    public Future execute(ActionCallback callback) {
                        callback.setControlPoint(this);
                        return actions.submit(callback);
                    }
                };
            }
        };
        upnpService.startup();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        actions.shutdown();
        super.onDestroy();
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {

        public UpnpService get() {
            return upnpService;
        }

        public Registry getRegistry() {
            return upnpService.getRegistry();
        }

        public ControlPoint getControlPoint() {
            return upnpService.getControlPoint();
        }
    }
}
