/*
 * An immutable event that pairs a call with its SIP id.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.event.Event;

/**
 * Posted when the call's SIP id is known.
 */
public class SipEvent extends Event {

    private final Call call;
    /**
     * Stored as passed; the class never checks it for null or empty.
     */
    private final String sipId;

    public SipEvent(Call call, String sipId) {
        this.call = call;
        this.sipId = sipId;
    }

    public Call call() {
        return call;
    }

    public String sipId() {
        return sipId;
    }
}
