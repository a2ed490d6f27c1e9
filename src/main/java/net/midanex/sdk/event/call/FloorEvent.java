package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.event.Event;

/**
 * Posted with the other participants in floor order, the active speaker first.
 */
public class FloorEvent extends Event {

    private final Call call;
    private final Participant[] participants;

    public FloorEvent(Call call, Participant[] participants) {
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
