package net.midanex.sdk;

/**
 * Feeds a call's outgoing screenshare into the sink it is bound with. Set with
 * {@link ScreenshareModule#producer(ScreenshareProducer)}.
 */
public interface ScreenshareProducer {

    void onBind(Call call, Sink.Screenshare sink);

    void onStart();

    boolean isStarted();

    void onStop();

    void onUnbind();
}
