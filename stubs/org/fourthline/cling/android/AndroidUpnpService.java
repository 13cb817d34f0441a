/*
 * Stand-in for Cling's Android layer, which no registry serves: what BrowserUpnpService's binder
 * hands to its clients, backed by jUPnP.
 */
package org.fourthline.cling.android;

import org.jupnp.UpnpService;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

/**
 * Unlike Cling's interface, this one has no getConfiguration() and returns jUPnP types.
 */
public interface AndroidUpnpService {

    UpnpService get();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
