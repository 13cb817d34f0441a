/*
 * Derives a stable UPnP device id. An MD5 of the optional server address plus the phone model and
 * maker gives the UUID's high 64 bits, and the namespace's hashCode gives its low bits. The same
 * inputs therefore give the same UDN on every run.
 */
package it.welrodex.hiwifi.identity;

import android.os.Build;

import it.welrodex.hiwifi.activities.NavigationDrawer;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

import org.jupnp.model.types.UDN;

public class UdnGenerator {

    public static UDN createUdn(String namespace) {
        StringBuilder sb = new StringBuilder();

        if (NavigationDrawer.serverAddress != null) {
            sb.append("Hi-Wi-Fi hostname").append(NavigationDrawer.serverAddress);
        }
        sb.append(Build.MODEL).append(Build.MANUFACTURER);

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] md5bytes = md5.digest(sb.toString().getBytes());

            return new UDN(new UUID(
                new BigInteger(-1, md5bytes).longValue(),
                namespace.hashCode()
            ));
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }


}
