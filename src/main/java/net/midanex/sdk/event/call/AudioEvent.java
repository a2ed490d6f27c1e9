/*
 * An immutable event that carries a call's two mute flags to event bus listeners.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.event.Event;

/**
 * Posted when the recorder or the player is muted or unmuted.
 */
public class AudioEvent extends Event {

    private final Call call;
    /**
     * The constructor accepts any combination of the two flags, so both can be true at once; each
     * is reported on its own.
     */
    private final boolean isRecorderMuted;
    private final boolean isPlayerMuted;

    public AudioEvent(Call call, boolean isRecorderMuted, boolean isPlayerMuted) {
        this.call = call;
        this.isRecorderMuted = isRecorderMuted;
        this.isPlayerMuted = isPlayerMuted;
    }

    public Call call() {
        return call;
    }

    public boolean isRecorderMuted() {
        return isRecorderMuted;
    }

    public boolean isPlayerMuted() {
        return isPlayerMuted;
    }
}
