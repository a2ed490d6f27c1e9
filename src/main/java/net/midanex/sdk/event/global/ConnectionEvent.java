package net.midanex.sdk.event.global;

import net.midanex.sdk.event.Event;

/**
 * Posted when the engine gets connected (no error) or when the connection ends (with the reason).
 */
public class ConnectionEvent extends Event {

    public enum Error {
        DISCONNECTED, NETWORK_ERROR, BAD_CREDENTIALS
    }

    private final Error error;

    /** connected */
    public ConnectionEvent() {
        this(null);
    }

    /** disconnected for the given reason */
    public ConnectionEvent(Error error) {
        this.error = error;
    }

    /** @return the reason the connection ended, or null when it was made */
    public Error error() {
        return error;
    }
}
