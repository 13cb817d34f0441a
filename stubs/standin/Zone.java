/*
 * Stand-in Hi-Wi-Fi zone (a device, not rebuilt): a UPnP MediaRenderer named "Hi-Wi-Fi <name>",
 * with AVTransport and RenderingControl. It plays nothing.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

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

public class Zone {

    public final String name;
    public final LocalDevice device;
    public final AVTransport transport;
    public final RenderingControl renderingControl;

    public Zone(String name) throws ValidationException, IOException {
        this.name = "Hi-Wi-Fi " + name;
        DefaultServiceManager<AVTransport> transportManager = manager(AVTransport.class);
        DefaultServiceManager<RenderingControl> volumeManager = manager(RenderingControl.class);
        transport = transportManager.getImplementation();
        renderingControl = volumeManager.getImplementation();
        device = new LocalDevice(new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(("zone " + name).getBytes()))),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(this.name, new ManufacturerDetails("Example Audio Ltd"), new ModelDetails("Hi-Wi-Fi", "Zone", "1")),
                icon("zone.png"),
                new LocalService[]{transportManager.getService(), volumeManager.getService()});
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
