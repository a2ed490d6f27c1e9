/*
 * An immutable event that pairs a call with the video profile the engine asks for.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.event.Event;

/**
 * Posted when the engine requests a video profile.
 */
public class VideoProfileEvent extends Event {

    private final Call call;
    /**
     * Stored as passed with no check, so a null from the poster reaches the listener.
     */
    private final VideoModule.Profile profile;

    public VideoProfileEvent(Call call, VideoModule.Profile profile) {
        this.call = call;
        this.profile = profile;
    }

    public Call call() {
        return call;
    }

    public VideoModule.Profile profile() {
        return profile;
    }
}
