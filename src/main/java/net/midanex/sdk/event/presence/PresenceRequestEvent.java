package net.midanex.sdk.event.presence;

import java.util.HashMap;
import java.util.Map;

import net.midanex.sdk.event.Event;

/**
 * Posted with the presences of a requested batch of uids, or of the roster.
 */
public class PresenceRequestEvent extends Event {

    private final Map<String, Integer> presences;
    private final boolean isRoster;

    public PresenceRequestEvent(Map<String, Integer> presences, boolean isRoster) {
        // Copied, as the poster clears its map before the event is delivered.
        this.presences = new HashMap<>(presences);
        this.isRoster = isRoster;
    }

    /** @return the presence of each uid */
    public Map<String, Integer> presences() {
        return presences;
    }

    public boolean isRoster() {
        return isRoster;
    }
}
