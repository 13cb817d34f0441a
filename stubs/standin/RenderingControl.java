/*
 * Stand-in Hi-Wi-Fi zone (a device, not rebuilt): its RenderingControl keeps the volume it is set to.
 */
package standin;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.binding.annotations.UpnpStateVariables;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;

@UpnpService(serviceId = @UpnpServiceId("RenderingControl"), serviceType = @UpnpServiceType(value = "RenderingControl", version = 1))
@UpnpStateVariables({
        @UpnpStateVariable(name = "A_ARG_TYPE_InstanceID", datatype = "ui4", sendEvents = false),
        @UpnpStateVariable(name = "A_ARG_TYPE_Channel", datatype = "string", sendEvents = false),
        @UpnpStateVariable(name = "Volume", datatype = "ui2", sendEvents = false)})
public class RenderingControl {

    private volatile long volume = -1;

    public long getVolume() {
        return volume;
    }

    // Only SetVolume is offered and the Channel is ignored; a standard RenderingControl also
    // answers GetVolume and reports changes through LastChange, neither of which this stub does.
    @UpnpAction
    public void setVolume(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId,
                          @UpnpInputArgument(name = "Channel") String channel,
                          @UpnpInputArgument(name = "DesiredVolume", stateVariable = "Volume") UnsignedIntegerTwoBytes desiredVolume) {
        volume = desiredVolume.getValue();
    }
}
