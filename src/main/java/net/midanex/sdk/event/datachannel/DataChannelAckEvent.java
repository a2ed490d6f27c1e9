/*
 * Holds the module a message went through, the acknowledgment's status, the message id and the
 * receiver.
 */
package net.midanex.sdk.event.datachannel;

import net.midanex.sdk.DataChannelModule;
import net.midanex.sdk.event.Event;

/**
 * Posted when a sent message is acknowledged.
 */
public class DataChannelAckEvent extends Event {

    private final DataChannelModule module;
    private final int status;
    /**
     * The id lets a listener match this acknowledgment to the message it sent; status is passed
     * through as a raw int that this class does not interpret.
     */
    private final int id;
    private final String receiver;

    public DataChannelAckEvent(DataChannelModule module, int status, int id, String receiver) {
        this.module = module;
        this.status = status;
        this.id = id;
        this.receiver = receiver;
    }

    public DataChannelModule module() {
        return module;
    }

    public int status() {
        return status;
    }

    public int id() {
        return id;
    }

    public String receiver() {
        return receiver;
    }
}
