/*
 * An immutable event that carries a call and one recording flag.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.event.Event;

/**
 * Posted when recording starts, pauses or stops.
 */
public class RecordingEvent extends Event {

    private final Call call;
    /**
     * One boolean serves for start, pause and stop alike, so this event alone cannot tell a pause
     * from a stop.
     */
    private final boolean isRecording;

    public RecordingEvent(Call call, boolean isRecording) {
        this.call = call;
        this.isRecording = isRecording;
    }

    public Call call() {
        return call;
    }

    public boolean isRecording() {
        return isRecording;
    }
}
