/*
 * Carries only the new engine status; unlike the call StatusEvent of the same name, it holds no
 * call.
 */
package net.midanex.sdk.event.global;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;

/**
 * Posted when the engine's {@link Rtcc.Status} changes.
 */
public class StatusEvent extends Event {

    private final Rtcc.Status status;

    public StatusEvent(Rtcc.Status status) {
        this.status = status;
    }

    public Rtcc.Status status() {
        return status;
    }
}
