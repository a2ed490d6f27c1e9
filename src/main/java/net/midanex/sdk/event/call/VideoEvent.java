/*
 * An immutable event that carries a call's video sending and receiving flags together.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.event.Event;

/**
 * Posted when the call starts or stops sending or receiving video.
 */
public class VideoEvent extends Event {

    private final Call call;
    /**
     * Both flags always arrive together, so which one flipped is known only by comparing them with
     * the previous event.
     */
    private final boolean isSending;
    private final boolean isReceiving;

    public VideoEvent(Call call, boolean isSending, boolean isReceiving) {
        this.call = call;
        this.isSending = isSending;
        this.isReceiving = isReceiving;
    }

    public Call call() {
        return call;
    }

    public boolean isSending() {
        return isSending;
    }

    public boolean isReceiving() {
        return isReceiving;
    }
}
