package net.midanex.sdk;

import net.midanex.sdk.util.Logger;

/**
 * {@code FrameFetcherThread} fetches frames from the native layer into a
 * {@link FrameCache} and dispatches them to their consumer.
 * <p>
 * The fetch loop is started with {@link #doResume()}, paused with
 * {@link #doPause()} and ended with {@link #teardown()}.
 */
public abstract class FrameFetcherThread extends Thread {
    /**
     * Log identifier for {@link FrameFetcherThread}
     */
    private static final Logger log = Logger.ENGINE;


    /**
     * Timeout for sleep when no frame was fetched.
     */
    private static final int SLEEP_TIMEOUT = 50;
    /**
     * The {@link net.midanex.sdk.Call} instance.
     */
    final Call call;
    /**
     * The {@link FrameCache} instance.
     */
    final FrameCache cache;
    /**
     * Decides whether fetch loop is running or not.
     */
    volatile boolean isRunning;


    /**
     * Toggle switch to {@code true} to perform teardown.
     */
    private boolean teardown;

    /**
     * Internal frame fetcher lock.
     */
    private final Object lock = new Object();

    /**
     * Assemble a frame fetcher for a given call.
     */
    FrameFetcherThread(String threadName, Call call, FrameCache cache) {
        // The thread name appears in every log line of this class.
        super(threadName);
        this.call = call;
        this.cache = cache;
        // Threads start paused; run() waits on lock until doResume notifies.
        this.isRunning = false;
    }

    /**
     * Resume the fetching loop after {@link #doPause()}.
     */
    void doResume() {
        log.d("doResume(" + getName() + ")");
        // Resume only notifies when the loop was paused, so repeated calls do nothing. isRunning
        // is set before notify so the woken loop sees it.
        if (!this.isRunning) {
            isRunning = true;
            synchronized (this.lock) {
                this.lock.notify();
            }
        }
    }

    /**
     * Pause the fetching loop.
     */
    void doPause() {
        log.d("doPause(" + getName() + ")");
        if (this.isRunning) {
            // Pausing neither wakes nor interrupts the thread. The loop sees the flag after the
            // current fetch and then waits.
            this.isRunning = false;
        }
    }

    /**
     * Stops the fetching loop for good and interrupts this thread.
     */
    void teardown() {
        log.d("teardown(" + getName() + ")");
        if (isRunning)
            this.isRunning = false;
        // The flag ends the loop even if the interrupt status has been cleared.
        this.teardown = true;
        // The interrupt breaks a pending wait() or sleep() with InterruptedException, which ends
        // run().
        interrupt();
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted() && !this.teardown) {
            if (!isRunning) {
                try {
                    final Object threadLock = this.lock;
                    synchronized (threadLock) {
                        // wait() must be called while holding the monitor of threadLock, and the
                        // flag is read again under it, so a doResume since the check above is not
                        // missed. After it returns, the loop fetches straight away, and subclasses
                        // re-check isRunning after fetching.
                        if (!isRunning) threadLock.wait();
                    }
                } catch (InterruptedException e) {
                    log.i(getName() + " interrupted [paused]");
                    // return ends the thread; a torn-down fetcher cannot be restarted.
                    return;
                }
            }

            try {
                fetchAndDispatch();
            } catch (InterruptedException e) {
                log.i(getName() + " interrupted [active]");
                break;
            }
        }
    }

    /**
     * Fetches one frame and hands it to its consumer.
     *
     * @throws InterruptedException if interrupted while waiting for a frame
     */
    protected abstract void fetchAndDispatch() throws InterruptedException;

    public static class VideoFrameFetcherThread extends FrameFetcherThread {
        public VideoFrameFetcherThread(Call call, FrameCache cache) {
            super("VideoFrameFetcherThread", call, cache);
            log.d("new VideoFrameFetcherThread()");
            // Video runs at normal priority and screenshare at minimum, so video fetching wins
            // under load.
            setPriority(Thread.NORM_PRIORITY);
            start();
        }

        @Override
        protected void fetchAndDispatch() throws InterruptedException {

            // The fetch happens before the isRunning check, so a frame fetched right after a pause
            // is dropped, not dispatched.
            Frame videoFrame = Jni.nCallGetVideoFrame(cache);

            if (!this.isRunning) {
                log.i("Video fetcher Thread is [paused]");
            } else if (videoFrame == null) {
                log.i("Fetched video frame is [null]");
                // Sleeping 50 ms when no frame arrives limits empty polling to about 20 per
                // second. The sleep throws on teardown interrupt.
                sleep(SLEEP_TIMEOUT);
            } else {

                Participant participant;
                if (call.isConference()) {
                    // Frames keyed -1 (screen id 4096 in FrameCache) go to the active speaker, not
                    // to a participant looked up by pid.
                    if (videoFrame.pid == Frame.MAIN_SPEAKER_PID)
                        participant = call.conference().activeSpeaker();
                    else
                        participant = call.conference().participant(videoFrame.pid);
                } else {
                    participant = call.participant();
                }

                if (participant == null) {
                    log.w("Fetched video frame but [Participant " + videoFrame.id + "] is null");
                } else {
                    final VideoConsumer consumer = participant.videoConsumer();
                    if (consumer == null) {
                        if (log.i)
                            log.i("Fetched video frame but [VideoConsumer of participant " + videoFrame.id + "] is null");

                    } else if (!participant.isSendingVideo()) {
                        log.w("Fetched video frame but [Participant " + videoFrame.id + "] is not sending video -> dropping frame");
                        // Removing the entry recycles the frame's bitmap via entryRemoved, so the
                        // next frame for this participant gets a fresh bitmap.
                        cache.remove(videoFrame.id);
                    } else if (!consumer.isStarted()) {
                        log.w("Fetched video frame but [" + this.getClass().getName() + "@" + Integer.toHexString(this.hashCode()) + " of participant " + videoFrame.id + "] is not started");
                    } else {
                        consumer.onFrame(videoFrame);
                    }
                }
            }
        }
    }

    public static class ScreenshareFrameFetcherThread extends FrameFetcherThread {
        public ScreenshareFrameFetcherThread(Call call, FrameCache cache) {
            super("ScreenshareFrameFetcherThread", call, cache);
            log.d("new ScreenshareFrameFetcherThread()");
            setPriority(Thread.MIN_PRIORITY);
            start();
        }

        @Override
        protected void fetchAndDispatch() throws InterruptedException {

            // A null result means no frame is available; the loop then sleeps SLEEP_TIMEOUT before
            // polling again.
            Frame shareFrame = Jni.nCallGetShareFrame(cache);

            if (!this.isRunning) {
                log.i("Screenshare fetcher Thread is [paused]");
            } else if (shareFrame == null) {
                log.i("Fetched screenshare frame is [null]");
                sleep(SLEEP_TIMEOUT);
            } else {
                final ScreenshareConsumer consumer = call.screenshare().consumer();
                if (consumer == null) {
                    log.i("Fetched screenshare frame but [ScreenshareConsumer] is null");
                } else if (!consumer.isStarted()) {
                    log.w("Fetched screenshare frame but [ScreenshareConsumer] is not started");
                } else {
                    consumer.onFrame(shareFrame);
                }
            }
        }
    }
}
