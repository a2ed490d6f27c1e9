package net.midanex.sdk.event.acd;

import net.midanex.sdk.AcdModule;
import net.midanex.sdk.event.Event;

/**
 * Posted when the request's queue position changes. The request is the module's own, so later
 * changes show in it.
 */
public class AcdQueueEvent extends Event {

    private final AcdModule.Request request;

    public AcdQueueEvent(AcdModule.Request request) {
        this.request = request;
    }

    public AcdModule.Request request() {
        return request;
    }
}
