/*
 * An immutable event that pairs a call with its new audio route, both fixed in the constructor.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.AudioModule;
import net.midanex.sdk.Call;
import net.midanex.sdk.event.Event;

/**
 * Posted when the audio route changes.
 */
public class AudioRouteEvent extends Event {

    private final Call call;
    /**
     * Stored as passed, with no null check.
     */
    private final AudioModule.AudioRoute route;

    public AudioRouteEvent(Call call, AudioModule.AudioRoute route) {
        this.call = call;
        this.route = route;
    }

    public Call call() {
        return call;
    }

    public AudioModule.AudioRoute route() {
        return route;
    }
}
