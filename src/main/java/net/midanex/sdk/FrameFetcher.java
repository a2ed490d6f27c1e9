package net.midanex.sdk;

import net.midanex.sdk.util.Logger;

public final class FrameFetcher {
    /**
     * The logger.
     */
    private static final Logger log = Logger.FRAME_FETCHER;
    /**
     * The cache for video frames.
     */
    final FrameCache videoFrameCache;
    /**
     * The cache for screen share frames.
     */
    final FrameCache screenshareFrameCache;

    /**
     * the cache sizes
     */
    private static final int VIDEO_CACHE_SIZE = 5;
    /**
     * With one slot, acquiring a frame under a different key evicts and recycles the previous
     * screenshare frame.
     */
    private static final int SCREENSHARE_CACHE_SIZE = 1;

    /**
     * The single video thread.
     */
    private final FrameFetcherThread.VideoFrameFetcherThread video;
    /**
     * The single screenshare thread.
     */
    private final FrameFetcherThread.ScreenshareFrameFetcherThread share;

    /**
     * Is this instance already teared down?
     */
    private boolean isTeardown;

    /**
     * Assemble a frame fetcher for a given call.
     */
    FrameFetcher(Call call) {

        this.videoFrameCache = new FrameCache(VIDEO_CACHE_SIZE);
        this.screenshareFrameCache = new FrameCache(SCREENSHARE_CACHE_SIZE);

        // The thread constructors call start(), so both threads already run, paused, once this
        // constructor returns.
        this.video = new FrameFetcherThread.VideoFrameFetcherThread(call, videoFrameCache);
        this.share = new FrameFetcherThread.ScreenshareFrameFetcherThread(call, screenshareFrameCache);
    }

    /**
     * Start fetching video frames.
     */
    void startVideo() {
        // After teardown, start and stop only log at info level and do nothing.
        if (ensureNotTeardown())
            this.video.doResume();
    }

    /**
     * Stop fetching video frames.
     */
    void stopVideo() {
        if (ensureNotTeardown())
            this.video.doPause();
    }

    /**
     * Start fetching screenshare frames.
     */
    void startShare() {
        if (ensureNotTeardown())
            this.share.doResume();
    }

    /**
     * Stop fetching screenshare frames.
     */
    void stopShare() {
        if (ensureNotTeardown())
            this.share.doPause();
    }

    /**
     * Guards oneself against too late access on already teared down members.
     *
     * @return {@code true} iff this instance is not teared down
     */
    private boolean ensureNotTeardown() {
        // isTeardown is never reset, so teardown is permanent.
        boolean result = isTeardown;
        if (result)
            log.i("FrameFetcher must not be [teardown]");
        return !result;
    }

    /**
     * Teardown both {@link #video} and {@link #share} threads and their
     * associated {@link #videoFrameCache} and {@link #screenshareFrameCache}.
     * <p>
     * After teardown this instance cannot be used anymore, any call to it is a no-op.
     */
    void teardown() {
        // The flag is set first so that later start/stop calls become no-ops. The threads are
        // stopped before their caches recycle the bitmaps.
        this.isTeardown = true;
        this.video.teardown();
        this.share.teardown();
        this.videoFrameCache.teardown();
        this.screenshareFrameCache.teardown();
    }
}
