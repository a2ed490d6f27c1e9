package net.midanex.sdk;

/**
 * Shows one participant's video. Set with {@link Participant#videoConsumer(VideoConsumer)};
 * started and stopped with the participant's video, and handed its frames while started.
 */
public interface VideoConsumer {

    void onBind(Call call, Participant participant);

    Participant participant();

    void onStart();

    boolean isStarted();

    void onStop();

    void onUnbind();

    void onFrame(Frame frame);
}
