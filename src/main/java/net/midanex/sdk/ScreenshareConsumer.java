package net.midanex.sdk;

/**
 * Shows the screenshare a call receives. Set with
 * {@link ScreenshareModule#consumer(ScreenshareConsumer)}; handed its frames while started.
 */
public interface ScreenshareConsumer {

    void onBind(Call call);

    void onStart();

    boolean isStarted();

    void onStop();

    void onUnbind();

    void onFrame(Frame frame);
}
