/*
 * Builds the jUPnP local MediaServer device for this phone and starts the HTTP server that serves
 * its media on port 8192. The constructor reads the active network once and records the first
 * non-loopback IPv4 address in the static hostAddress. It then combines device type, details, the
 * annotated MediaServerService binding, a UDN from UdnGenerator and an icon into a LocalDevice.
 * getServerAddress joins that address with the same port.
 */
package it.welrodex.hiwifi.media;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;

import it.welrodex.hiwifi.identity.UdnGenerator;

public class MediaServerDevice {

    public static String deviceName;

    private Context context;
    private LocalDevice localDevice;
    private NetworkInfo networkInfo;
    /**
     * This field is static, so all instances and callers share the last address found; it stays
     * null until a lookup succeeds.
     */
    public static String hostAddress = null;

    public MediaServerDevice(Context baseContext) throws ValidationException {
        context = baseContext;

        // Network connection
        // Get instance of connectivity manager
        ConnectivityManager conMgr = (ConnectivityManager) baseContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = conMgr.getActiveNetworkInfo();

        // This runs before the device is built, and with no active network the lookup is skipped.
        updateHostAddress();


        UDADeviceType type = new UDADeviceType("MediaServer", 1);
        DeviceDetails details = new DeviceDetails(
                Build.MANUFACTURER + " (" + Build.MODEL + ")",
                new ManufacturerDetails(Build.MANUFACTURER),
                new ModelDetails(Build.MODEL, "Hi-Wi-Fi Media Server", "v1")
        );

        deviceName = Build.MANUFACTURER + " (" + Build.MODEL + ")";


        LocalService service = new AnnotationLocalServiceBinder().read(MediaServerService.class);
        // The manager creates MediaServerService instances to handle calls on the bound service.
        service.setManager(new DefaultServiceManager(service, MediaServerService.class));

        UDN udn = UdnGenerator.createUdn("Hi-Wi-Fi");
        localDevice = new LocalDevice(
                new DeviceIdentity(udn),
                type,
                details,
                createIcon(),
                service
        );

        try {
            // A start failure ends the whole process with exit code -1, not just this device.
            new MediaHttpServer(8192);
        } catch (IOException ex) {
            System.err.println("Couldn't start server:\n" + ex);
            System.exit(-1);
        }
    }

    public LocalDevice getLocalDevice() {
        return localDevice;
    }


    public void updateHostAddress() {
        // networkInfo is the snapshot taken in the constructor, so later calls still skip the
        // lookup if there was no network at that time.
        if (networkInfo != null) {
            hostAddress = findLocalAddress();
        }
    }

    // Returns the first non-loopback IPv4 address of any interface.
    public String findLocalAddress() {
        // address stays null, so the method returns null when no address qualifies or when listing
        // the interfaces throws SocketException.
        String address = null;
        Enumeration interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = (NetworkInterface) interfaces.nextElement();
                Enumeration addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress inetAddress = (InetAddress) addresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException e) {}
        return address;
    }


    public String getServerAddress() {
        // With no address found, this yields "null:8192".
        return hostAddress + ":" + 8192;
    }

    protected Icon createIcon() {
        Icon icon= null;

        // A missing asset or a read error returns a null icon. The stream is closed when the block
        // ends, so the Icon must take what it needs while it is being constructed.
        try (InputStream iconStream = context.getResources().getAssets().open("icon.png")) {
            icon = new Icon(
                "image/png",
                102, 102, 72,
                "icon.png",
                iconStream
            );
        }
        catch (IOException e) {}

        return icon;
    }


}
