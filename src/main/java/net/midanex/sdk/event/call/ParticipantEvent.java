/*
 * An immutable event that pairs a call with the participant whose state changed.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.event.Event;

/**
 * Posted when a participant's state changes.
 */
public class ParticipantEvent extends Event {

    private final Call call;
    /**
     * Participant is mutable and the event keeps the reference, not a copy, so its getters show
     * its state when they are read.
     */
    private final Participant participant;

    public ParticipantEvent(Call call, Participant participant) {
        this.call = call;
        this.participant = participant;
    }

    public Call call() {
        return call;
    }

    public Participant participant() {
        return participant;
    }
}
