package net.midanex.sdk;

/**
 * Feeds a call's outgoing video into the sink it is bound with. Set with
 * {@link VideoModule#producer(VideoProducer)}; started and stopped as the call starts and stops
 * sending video.
 */
public interface VideoProducer {

    void onBind(Call call, Sink.Video sink);

    void onStart();

    boolean isStarted();

    void onStop();

    void onUnbind();
}
