/*
 * Starts the stand-ins on this machine's UPnP network: one Hi-Wi-Fi zone for each argument
 * (default "Soggiorno"). Runs until killed.
 */
package standin;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;

public class Main {

    public static void main(String[] args) throws Exception {
        UpnpService upnp = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        upnp.startup();
        for (String name : args.length > 0 ? args : new String[]{"Soggiorno"}) {
            Zone zone = new Zone(name);
            upnp.getRegistry().addDevice(zone.device);
            System.out.println("stand-in zone: " + zone.name);
        }
        Thread.currentThread().join();
    }
}
