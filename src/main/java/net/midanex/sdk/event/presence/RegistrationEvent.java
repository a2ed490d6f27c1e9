/*
 * An immutable event that carries the user's registration status and a reason code.
 */
package net.midanex.sdk.event.presence;

import net.midanex.sdk.User;
import net.midanex.sdk.event.Event;

/**
 * Posted when the user's registration status arrives.
 */
public class RegistrationEvent extends Event {

    private final User.Status status;
    /**
     * A raw int that this class passes through without interpreting it.
     */
    private final int reason;

    public RegistrationEvent(User.Status status, int reason) {
        this.status = status;
        this.reason = reason;
    }

    public User.Status status() {
        return status;
    }

    public int reason() {
        return reason;
    }
}
