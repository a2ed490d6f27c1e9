/*
 * An immutable event that pairs a call with the array of its other participants.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.event.Event;

/**
 * Posted with the conference's other participants when their list arrives.
 */
public class ParticipantsEvent extends Event {

    private final Call call;
    /**
     * The array is stored and returned without copying, so a write by the poster or a listener is
     * seen by every later listener.
     */
    private final Participant[] participants;

    public ParticipantsEvent(Call call, Participant[] participants) {
        this.call = call;
        this.participants = participants;
    }

    public Call call() {
        return call;
    }

    public Participant[] participants() {
        return participants;
    }
}
