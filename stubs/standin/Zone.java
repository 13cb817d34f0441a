/*
 * Stand-in Hi-Wi-Fi zone (a device, not rebuilt): a UPnP MediaRenderer named "Hi-Wi-Fi <name>" on
 * an address of its own, with AVTransport, RenderingControl and the command channel, whose lines
 * "<version>:<verb>" play a uri ("y" + uri, answered "started" once loaded), "stop" or "pause". It
 * plays nothing.
 */
package standin;

import it.welrodex.hiwifi.activities.NavigationDrawer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.message.IncomingDatagramMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.protocol.ProtocolFactoryImpl;
import org.jupnp.protocol.ReceivingAsync;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;

public class Zone {

    public final String name;
    public final LocalDevice device;
    public final AVTransport transport;
    public final RenderingControl renderingControl;
    /** Every command line received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final UpnpService upnp;
    private final ServerSocket commands = new ServerSocket();

    /** Starts the zone on this address: UPnP and the command channel. */
    public Zone(String name, String address) throws Exception {
        this.name = "Hi-Wi-Fi " + name;
        DefaultServiceManager<AVTransport> transportManager = manager(AVTransport.class);
        DefaultServiceManager<RenderingControl> volumeManager = manager(RenderingControl.class);
        transport = transportManager.getImplementation();
        renderingControl = volumeManager.getImplementation();
        // The device lists only AVTransport and RenderingControl; a standard MediaRenderer also
        // carries a ConnectionManager service, which this one lacks.
        device = new LocalDevice(new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(("zone " + name).getBytes()))),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(this.name, new ManufacturerDetails("Example Audio Ltd"), new ModelDetails("Hi-Wi-Fi", "Zone", "1")),
                icon("zone.png"),
                new LocalService[]{transportManager.getService(), volumeManager.getService()});
        upnp = startUpnp(address);
        upnp.getRegistry().addDevice(device);
        commands.setReuseAddress(true);
        commands.bind(new InetSocketAddress(address, NavigationDrawer.COMMAND_PORT));
        new Thread(this::acceptCommands).start();
    }

    public void stop() throws IOException {
        upnp.shutdown();
        commands.close();
    }

    /** A UPnP service for devices only, on this one address: it learns of no other device. */
    static UpnpService startUpnp(String address) {
        UpnpService upnp = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration() {
            @Override
            protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
                return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
                    @Override
                    protected boolean isUsableAddress(NetworkInterface networkInterface, InetAddress inetAddress) {
                        return inetAddress.getHostAddress().equals(address) && super.isUsableAddress(networkInterface, inetAddress);
                    }
                };
            }
        }) {
            @Override
            protected ProtocolFactory createProtocolFactory() {
                return new ProtocolFactoryImpl(this) {
                    @Override
                    protected ReceivingAsync createReceivingNotification(IncomingDatagramMessage<UpnpRequest> message) {
                        return ignore(message);
                    }

                    @Override
                    protected ReceivingAsync createReceivingSearchResponse(IncomingDatagramMessage<UpnpResponse> message) {
                        return ignore(message);
                    }

                    private ReceivingAsync ignore(IncomingDatagramMessage<?> message) {
                        return new ReceivingAsync<IncomingDatagramMessage<?>>(upnpService, message) {
                            @Override
                            protected void execute() {
                            }
                        };
                    }
                };
            }
        };
        upnp.startup();
        return upnp;
    }

    private void acceptCommands() {
        try {
            while (true) {
                Socket client = commands.accept();
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException closed) {
            // the zone was stopped
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
            for (String line; (line = in.readLine()) != null; ) {
                received.add(line);
                String verb = line.substring(line.indexOf(':') + 1);
                if (verb.startsWith("y")) {
                    Thread.sleep(500); // the time a zone takes to load the stream
                    transport.play(verb.substring(1));
                    out.println("started");
                } else if (verb.equals("stop")) {
                    transport.stop();
                } else if (verb.equals("pause")) {
                    transport.togglePause();
                }
            }
        } catch (IOException | InterruptedException ignored) {
            // the app closed the channel
        }
    }

    static Icon icon(String resource) throws IOException {
        try (InputStream in = Zone.class.getResourceAsStream(resource)) {
            return new Icon("image/png", 48, 48, 8, resource, in);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> DefaultServiceManager<T> manager(Class<T> type) {
        LocalService<T> service = new AnnotationLocalServiceBinder().read(type);
        DefaultServiceManager<T> manager = new DefaultServiceManager<>(service, type);
        service.setManager(manager);
        return manager;
    }
}
