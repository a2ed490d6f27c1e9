/*
 * An immutable event that pairs one uid with its new presence.
 */
package net.midanex.sdk.event.presence;

import net.midanex.sdk.event.Event;

/**
 * Posted when one uid's presence changes.
 */
public class PresenceUpdateEvent extends Event {

    private final String uid;
    /**
     * A raw int, the same type that PresenceRequestEvent maps each uid to.
     */
    private final int presence;

    public PresenceUpdateEvent(String uid, int presence) {
        this.uid = uid;
        this.presence = presence;
    }

    public String uid() {
        return uid;
    }

    public int presence() {
        return presence;
    }
}
