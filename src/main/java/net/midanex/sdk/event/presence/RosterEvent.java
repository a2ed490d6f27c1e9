/*
 * An immutable event that carries the index and count of a roster change.
 */
package net.midanex.sdk.event.presence;

import net.midanex.sdk.event.Event;

/**
 * Posted when the roster changes.
 */
public class RosterEvent extends Event {

    /**
     * Both ints are stored without any range check.
     */
    private final int index;
    private final int count;

    public RosterEvent(int index, int count) {
        this.index = index;
        this.count = count;
    }

    public int index() {
        return index;
    }

    public int count() {
        return count;
    }
}
