/*
 * Holds the module, the sid and uid, and the payload of an out of band message.
 */
package net.midanex.sdk.event.datachannel;

import net.midanex.sdk.DataChannelModule;
import net.midanex.sdk.event.Event;

/**
 * Posted when an out of band message arrives.
 */
public class DataChannelOutOfBandEvent extends Event {

    private final DataChannelModule module;
    /**
     * sid and uid are kept as raw values and only handed on to listeners.
     */
    private final int sid;
    private final String uid;
    /**
     * The payload is returned without copying, so a change made by one listener shows in later
     * ones.
     */
    private final byte[] payload;

    public DataChannelOutOfBandEvent(DataChannelModule module, int sid, String uid, byte[] payload) {
        this.module = module;
        this.sid = sid;
        this.uid = uid;
        this.payload = payload;
    }

    public DataChannelModule module() {
        return module;
    }

    public int sid() {
        return sid;
    }

    public String uid() {
        return uid;
    }

    public byte[] payload() {
        return payload;
    }
}
