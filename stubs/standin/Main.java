/*
 * Starts the stand-ins on this machine's UPnP network: one Hi-Wi-Fi zone for each argument
 * (default "Soggiorno"), on 10.99.0.11, .12, ... (scripts/netns makes them), then the media
 * server on the next address, the radio catalogs and the video API on 127.0.0.1 (the hosts file of
 * scripts/netns names them). Runs until killed.
 */
package standin;

public class Main {

    public static void main(String[] args) throws Exception {
        String[] names = args.length > 0 ? args : new String[]{"Soggiorno"};
        for (int i = 0; i < names.length; i++) {
            Zone zone = new Zone(names[i], "10.99.0." + (11 + i));
            System.out.println("stand-in zone: " + zone.name);
        }
        new MediaServer("10.99.0." + (11 + names.length));
        System.out.println("stand-in media server: " + MediaServer.NAME);
        new CatalogServer("127.0.0.1", 80);
        new VideoApi("127.0.0.1", 443);
        System.out.println("stand-in radio catalogs and video API");
        Thread.currentThread().join();
    }
}
