/*
 * Stand-in Hi-Wi-Fi zone (a device, not rebuilt): its AVTransport keeps the transport state and
 * URI that the control point sets. It plays nothing.
 */
package standin;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.binding.annotations.UpnpStateVariables;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;

@UpnpService(serviceId = @UpnpServiceId("AVTransport"), serviceType = @UpnpServiceType(value = "AVTransport", version = 1))
@UpnpStateVariables({
        // Every variable has sendEvents false and there is no LastChange variable, so subscribers
        // hear of no state change, where a standard AVTransport reports changes through
        // LastChange.
        @UpnpStateVariable(name = "A_ARG_TYPE_InstanceID", datatype = "ui4", sendEvents = false),
        @UpnpStateVariable(name = "AVTransportURI", datatype = "string", sendEvents = false),
        @UpnpStateVariable(name = "AVTransportURIMetaData", datatype = "string", sendEvents = false),
        @UpnpStateVariable(name = "TransportPlaySpeed", datatype = "string", sendEvents = false),
        @UpnpStateVariable(name = "TransportState", datatype = "string", sendEvents = false, allowedValuesEnum = TransportState.class),
        @UpnpStateVariable(name = "TransportStatus", datatype = "string", sendEvents = false, allowedValuesEnum = TransportStatus.class)})
public class AVTransport {

    private volatile TransportState state = TransportState.NO_MEDIA_PRESENT;
    private volatile String uri;

    public TransportState getState() {
        return state;
    }

    public String getUri() {
        return uri;
    }

    /** What the command channel does: play a uri, stop, pause or resume. */
    synchronized void play(String uri) {
        this.uri = uri;
        state = TransportState.PLAYING;
    }

    /** Also what a track that ends does. */
    public synchronized void stop() {
        if (uri != null) state = TransportState.STOPPED;
    }

    synchronized void togglePause() {
        if (state == TransportState.PLAYING) state = TransportState.PAUSED_PLAYBACK;
        else if (state == TransportState.PAUSED_PLAYBACK) state = TransportState.PLAYING;
    }

    @UpnpAction
    public synchronized void setAVTransportURI(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId,
                                               @UpnpInputArgument(name = "CurrentURI", stateVariable = "AVTransportURI") String currentUri,
                                               @UpnpInputArgument(name = "CurrentURIMetaData", stateVariable = "AVTransportURIMetaData") String metaData) {
        uri = currentUri;
        state = TransportState.STOPPED;
    }

    @UpnpAction
    public synchronized void play(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId,
                                  @UpnpInputArgument(name = "Speed", stateVariable = "TransportPlaySpeed") String speed) {
        // With no URI set, Play leaves the state alone and returns normally, where a standard
        // AVTransport answers with an error; the Speed and InstanceID arguments are ignored.
        if (uri != null) state = TransportState.PLAYING;
    }

    @UpnpAction
    public synchronized void pause(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId) {
        if (state == TransportState.PLAYING) state = TransportState.PAUSED_PLAYBACK;
    }

    @UpnpAction
    public void stop(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId) {
        stop();
    }

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "CurrentTransportState", stateVariable = "TransportState", getterName = "getCurrentTransportState"),
            @UpnpOutputArgument(name = "CurrentTransportStatus", stateVariable = "TransportStatus", getterName = "getCurrentTransportStatus"),
            @UpnpOutputArgument(name = "CurrentSpeed", stateVariable = "TransportPlaySpeed", getterName = "getCurrentSpeed")})
    public TransportInfo getTransportInfo(@UpnpInputArgument(name = "InstanceID") UnsignedIntegerFourBytes instanceId) {
        // Status is always OK and speed always "1", whatever the state.
        return new TransportInfo(state, TransportStatus.OK, "1");
    }
}
