package net.midanex.sdk.event.util;

import net.midanex.sdk.event.Event;

/**
 * Wraps a posted event that had no listener. It is posted only when someone listens for it.
 */
public class DeadEvent<T extends Event> extends Event {

    private final T event;

    public DeadEvent(T event) {
        this.event = event;
    }

    /** @return the event nobody listened for */
    public T event() {
        return event;
    }
}
