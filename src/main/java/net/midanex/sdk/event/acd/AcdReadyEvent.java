package net.midanex.sdk.event.acd;

import net.midanex.sdk.AcdModule;
import net.midanex.sdk.event.Event;

/**
 * Posted when the request is ready. The request is the module's own.
 */
public class AcdReadyEvent extends Event {

    private final AcdModule.Request request;

    public AcdReadyEvent(AcdModule.Request request) {
        this.request = request;
    }

    public AcdModule.Request request() {
        return request;
    }
}
