package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.event.Event;

/**
 * Posted when a call's {@link Call.Status} changes, and once at its creation.
 */
public class StatusEvent extends Event {

    private final Call call;
    private final Call.Status status;

    public StatusEvent(Call call, Call.Status status) {
        this.call = call;
        this.status = status;
    }

    public Call call() {
        return call;
    }

    public Call.Status status() {
        return status;
    }
}
