/*
 * Watches a UPnP renderer by asking its AVTransport service for transport info once a second on a
 * Timer thread. When the reported state differs from the last one seen, it sends an Android
 * broadcast naming the device and the new state. The constructor finds the service, builds one
 * reusable callback and schedules PollTask, and stop cancels the timer and all polling with it.
 */
package it.welrodex.hiwifi.browse;

import android.content.Intent;

import it.welrodex.hiwifi.services.DeviceListenerService;

import java.util.Timer;
import java.util.TimerTask;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.model.TransportInfo;

/**
 * Polls the player's transport state and broadcasts when it changes.
 *
 */
public class TransportStateMonitor {

    protected GetTransportInfo transportInfoAction = null;
    protected String lastTransportState = null;
    protected Device<?, ?, ?> device = null;
    private Timer timer = null;


    public TransportStateMonitor(Device<?, ?, ?> device) {
        this.device = device;
        timer = new Timer();

        // If several services have type AVTransport, the last one wins. With none, nothing is
        // scheduled and the last state stays null.
        for (Service service : device.getServices()) {
            if (service.getServiceType().getType().equals("AVTransport")) {
                transportInfoAction = new GetTransportInfo(service) {
                    @Override
                    public void received(ActionInvocation invocation, TransportInfo transportInfo) {
                        String newTransportState = transportInfo.getCurrentTransportState().getValue();

                        // The first reply only sets the baseline, so no broadcast goes out for the
                        // state found at start; after that, only changes are reported.
                        if (lastTransportState == null) {
                            lastTransportState = newTransportState;
                        }

                        if (!lastTransportState.equals(newTransportState)) {
                            lastTransportState = newTransportState;

                            onStateChanged(newTransportState);
                        }
                    }

                    // Failed polls are ignored and leave the last state as it was, so the next
                    // successful poll compares against the state from before the failure.
                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String message) {

                    }

                };
            }
        }

        if (transportInfoAction != null) {
            // Polling starts at once with a 1000 ms period, and the same callback object is
            // executed on every tick.
            timer.scheduleAtFixedRate(new PollTask(transportInfoAction), 0, 1000);
        }
    }

    public String getLastTransportState() {
        return lastTransportState;
    }

    /** Ends the polling. */
    public void stop() {
        // A cancelled Timer cannot be rescheduled, so a monitor is finished once this runs.
        timer.cancel();
    }


    protected void onStateChanged(String newTransportState) {
        Intent intent = new Intent();
        intent.setAction("PLAYER_CHANGED");
        intent.putExtra("PLAYER", device.getIdentity().getUdn().getIdentifierString());
        intent.putExtra("STATE", newTransportState);

        DeviceListenerService.appContext.sendBroadcast(intent);
    }


    protected class PollTask extends TimerTask {

        protected ActionCallback callback = null;

        public PollTask(ActionCallback callback) {
            this.callback = callback;
        }

        public void run() {
            DeviceListenerService.upnpService.getControlPoint().execute(callback);
        }

    }

}
