/*
 * An immutable event that pairs a data channel module with the payload of an in band message.
 */
package net.midanex.sdk.event.datachannel;

import net.midanex.sdk.DataChannelModule;
import net.midanex.sdk.event.Event;

/**
 * Posted when an in band message arrives.
 */
public class DataChannelInBandEvent extends Event {

    private final DataChannelModule module;
    /**
     * The array is kept and returned without copying, so a listener that changes it changes what
     * later listeners read.
     */
    private final byte[] payload;

    public DataChannelInBandEvent(DataChannelModule module, byte[] payload) {
        this.module = module;
        this.payload = payload;
    }

    public DataChannelModule module() {
        return module;
    }

    public byte[] payload() {
        return payload;
    }
}
