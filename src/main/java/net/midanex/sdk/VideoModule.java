package net.midanex.sdk;

import android.hardware.Camera;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.event.call.VideoProfileEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;

/**
 * Module for managing video capture ({@link VideoProducer}) and
 * video rendering ({@link VideoConsumer}) within a single {@link Call}.
 *
 * @see Call
 * @see VideoProducer
 * @see VideoConsumer
 */
public class VideoModule {

    /** Logger */
    private static final Logger log = Logger.VIDEO;

    private final Rtcc rtcc;
    private final Call call;
    private final FrameFetcher frameFetcher;

    /** whether the module has been torn down */
    private boolean isTeardown;

    /** Atomic boolean of whether Call is sending / producing video  */
    private final AtomicBoolean isSending = new AtomicBoolean(false);

    /** Atomic boolean of whether Call is receiving / consuming video  */
    private final AtomicBoolean isReceiving = new AtomicBoolean(false);

    /** Requested profile */
    Profile requestedProfile = null;

    /**
     * Weak reference of the VideoProducer.
     */
    private WeakReference<VideoProducer> producerReference =
            new WeakReference<>(null);

    /**
     * Constructor for VideoModule
     *
     * @param rtcc         the {@link Rtcc} associated to the Video Module
     * @param call         the {@link Call} with which the Video Module is in
     *                     context
     * @param frameFetcher the {@link FrameFetcher} associated to the Video
     *                     Module
     */
    VideoModule(Rtcc rtcc, Call call, FrameFetcher frameFetcher) {
        this.rtcc = rtcc;
        this.call = call;
        this.frameFetcher = frameFetcher;
    }

    /**
     * Update status
     *
     * @param video media status
     */
    synchronized void updateStatus(boolean video) {
        // sending
        updateSendingStatus(video, true);

        // receiving
        updateReceivingStatus(video, true);

        // bus post
        rtcc.bus.post(new VideoEvent(call, isSending.get(), isReceiving.get()));
    }

    /**
     * Update status
     *
     * @param video media status
     */
    synchronized void updateSendingStatus(boolean video) {
        updateSendingStatus(video, false);
    }

    /**
     * Update status
     *
     * @param video         media status
     * @param fromOnVideoOf whether posting the event is left to the caller
     */
    private synchronized void updateSendingStatus(boolean video,
                                                  boolean fromOnVideoOf) {
        // The compare-and-set only succeeds when the sending state actually flips, so repeating
        // the current value does nothing. The producer then gets exactly one onStart or onStop per
        // transition, and only one event is posted. After teardown, every status change is
        // ignored.
        if (!isTeardown
                && isSending.compareAndSet(!video, video)) {
            //Update VideoProducer
            final VideoProducer producer = producerReference.get();
            if (producer != null) {
                if (video) {
                    producer.onStart();
                } else {
                    producer.onStop();
                }
            }

            // When called from updateStatus, the event is skipped here so that a single VideoEvent
            // is posted once both the sending and receiving states are updated.
            if (!fromOnVideoOf) {
                rtcc.bus.post(
                        new VideoEvent(call, isSending.get(), isReceiving.get()));
            }
        }
    }

    /**
     * Update status
     *
     * @param mediaStatus the media status
     */
    synchronized void updateReceivingStatus(boolean mediaStatus) {
        updateReceivingStatus(mediaStatus, false);
    }

    /**
     * Update status
     *
     * @param mediaStatus   the media status
     * @param fromOnVideoOf whether posting the event is left to the caller
     */
    private synchronized void updateReceivingStatus(boolean mediaStatus,
                                                    boolean fromOnVideoOf) {

        // Same rule as for sending: only a real change of the receiving state acts, and nothing
        // happens after teardown.
        if (!isTeardown
                && isReceiving.compareAndSet(!mediaStatus, mediaStatus)) {
            //FrameFetcher update
            if (mediaStatus) {
                // The frame fetcher follows the receiving state, whatever the call type.
                frameFetcher.startVideo();
            } else {
                frameFetcher.stopVideo();
            }

            //VideoConsumer Update
            if (!call.isConference()) {
                // get participant
                Participant participant = call.participant();
                // Consumers are only driven for one-to-one calls, through the single participant.
                // In a conference, only the frame fetcher and the event react here.
                if (participant != null) {
                    VideoConsumer videoConsumer = participant.videoConsumer();
                    // Checking isStarted keeps a consumer that is already in the target state from
                    // getting a second onStart or onStop.
                    if (videoConsumer != null
                            && videoConsumer.isStarted() != mediaStatus) {
                        if (mediaStatus) {
                            videoConsumer.onStart();
                        } else {
                            videoConsumer.onStop();
                        }
                    }

                    //update participant state
                    participant.isSendingVideo.set(mediaStatus);
                }
            }

            if (!fromOnVideoOf) {
                rtcc.bus.post(
                        new VideoEvent(call, isSending.get(), isReceiving.get()));
            }
        }
    }

    /**
     * Update video profile
     *
     * @param profileIndex the new profile to request
     */
    synchronized void updateProfile(int profileIndex) {
        // The index is not the enum ordinal: -1 is QCIF, 0 is QVGA, 1 is VGA, 2 is WVGA and 3 is
        // HD_720. Any other value, such as 4 or -2, falls back to VGA.
        switch (profileIndex) {
            case -1: {
                updateProfile(Profile.QCIF);
                break;
            }

            case 0: {
                updateProfile(Profile.QVGA);
                break;
            }

            case 1: {
                updateProfile(Profile.VGA);
                break;
            }

            case 2: {
                updateProfile(Profile.WVGA);
                break;
            }

            case 3: {
                updateProfile(Profile.HD_720);
                break;
            }

            default: {
                updateProfile(Profile.VGA);
                break;
            }
        }
    }

    /**
     * Update video profile
     *
     * @param profile the new profile to request
     */
    private synchronized void updateProfile(Profile profile) {
        // The field is set before posting, so listeners calling requestedProfile() see the new
        // value. The event is posted even when the profile is unchanged.
        requestedProfile = profile;
        call.parameters().videoProfile(profile);

        rtcc.bus.post(new VideoProfileEvent(call, requestedProfile));
    }

    /**
     * Start the video for the {@link Call}
     */
    public void start() {
        log.d("start()");
        if (ensureNotTeardown()
                && Preconditions.enforceRtccStatus(log, rtcc,
                Rtcc.Status.CONNECTED)
                && Preconditions.enforceCallStatus(log, call,
                Call.Status.ACTIVE)) {
            // Sending video already only logs; the STARTVIDEO control is still sent. isSending is
            // not changed here and flips only through updateSendingStatus.
            if (isSending.get()) {
                log.i("Call is already [sending] video");
            }

            call.nativeInterface
                    .control(Call.Control.STARTVIDEO,
                            call.id);
        }
    }

    /**
     * Stop the video for the {@link Call}
     */
    public void stop() {
        log.d("stop()");
        if (ensureNotTeardown()
                && Preconditions.enforceRtccStatus(log, rtcc,
                Rtcc.Status.CONNECTED)
                && Preconditions.enforceCallStatus(log, call,
                Call.Status.ACTIVE)) {
            // Not sending only logs; STOPVIDEO is still sent. isSending changes only through
            // updateSendingStatus.
            if (!isSending.get()) {
                log.i("Call must be [sending] video");
            }

            call.nativeInterface
                    .control(Call.Control.STOPVIDEO,
                            call.id);

        }
    }

    /**
     * @return whether or not the {@link Call} is receiving video
     */
    public boolean isReceiving() {
        return isReceiving.get();
    }

    /**
     * @return whether or not the {@link Call} is sending video
     */
    public boolean isSending() {
        return isSending.get();
    }

    /**
     * @return the requested {@link Profile} for {@link Call}
     */
    public Profile requestedProfile() {
        return requestedProfile;
    }

    /**
     * Sets the {@link VideoProducer} to provide and feed video to the
     * {@link Call}.
     *
     * @param videoProducer the {@link VideoProducer} for the {@link Call}
     */
    public void producer(VideoProducer videoProducer) {
        if (log.d) {
            log.d("producer(%s)",
                    String.valueOf(videoProducer));
        }

        // Passing the producer that is already set is a no-op, so it is not unbound and bound
        // again. Passing null releases the current producer and sets none.
        if (!ensureNotTeardown() ||
                producerReference.get() == videoProducer) {
            return;
        }

        //Release current producer if we have one
        teardownProducer();

        //If producer provided, bind and setup
        if (videoProducer != null) {
            //Bind new video producer
            videoProducer.onBind(call,
                    call.videoSink
            );
            // A producer set while the call is already sending is started right away instead of
            // waiting for the next transition. Only a weak reference is kept, so the caller must
            // hold the producer strongly. Otherwise it can be collected and stop getting onStart
            // and onStop.
            if (isSending.get()) {
                videoProducer.onStart();
            }

            //Keep reference to new video producer
            producerReference =
                    new WeakReference<>(videoProducer);
        }
    }

    /**
     * @return The VideoProducer associated to this VideoModule or null
     */
    public VideoProducer producer() {
        return producerReference.get();
    }

    /**
     * Releases the underlying {@link VideoProducer} set by the user
     */
    public void releaseProducer() {
        log.d("releaseProducer()");

        teardownProducer();
    }

    /**
     * Verifies that this module has not been torn down.
     *
     * @return true if the module is not in the
     * teardown state, otherwise false
     */
    private boolean ensureNotTeardown() {
        boolean result = true;
        if (isTeardown) {
            log.i("VideoModule must not be [teardown]");
            result = false;
        }
        return result;
    }

    /**
     * Teardown
     */
    void teardown() {
        // The flag is set before the producer is released, so ensureNotTeardown rejects every
        // later public call. Nothing in this class resets it.
        this.isTeardown = true;

        // clean up
        teardownProducer();
    }

    /**
     * Clean up
     */
    private void teardownProducer() {
        //Get the current reference
        final VideoProducer videoProducer = producerReference.get();
        // Order matters: stop (only if started), then unbind, then drop the reference.
        if (videoProducer != null) {
            //Stop if started
            if (videoProducer.isStarted()) {
                videoProducer.onStop();
            }

            //Unbind
            videoProducer.onUnbind();

            //Null reference
            producerReference.clear();
        }
    }

    /**
     * Enum that defines the video profile configuration
     */
    public enum Profile {

        /** QCIF (176x144) */
        QCIF(176, 144),

        /** QVGA (320x240) */
        QVGA(320, 240),

        /** VGA (640x480) */
        VGA(640, 480),

        /** WVGA (854x480) */
        WVGA(854, 480),

        /** HD 720p (1280x720) */
        HD_720(1280, 720);

        // in landscape: (long, short) or (width, height)
        public final int high;
        /**
         * high is the long side and low is the short side, as width and height in landscape. For
         * example, VGA has high 640 and low 480.
         */
        public final int low;

        /**
         * Declaration order is the order used by next() and previous().
         */
        Profile(int high, int low) {
            this.high = high;
            this.low = low;
        }

        /**
         * Get the next profile in declaration order, wrapping around
         * after the last one
         *
         * @return the next VideoProfile
         */
        public Profile next() {
            final Profile[] values = Profile.values();
            // For example, HD_720.next() gives (4 + 1) % 5 = 0, which is QCIF.
            return values[(this.ordinal() + 1) % values.length];
        }

        /**
         * Get the previous profile in declaration order, wrapping around
         * before the first one
         *
         * @return the previous VideoProfile
         */
        public Profile previous() {
            final Profile[] values = Profile.values();
            // Adding values.length keeps the dividend non-negative. For example, QCIF.previous()
            // gives (5 + 0 - 1) % 5 = 4, which is HD_720.
            return values[(values.length + this.ordinal() - 1) %
                    values.length];
        }
    }

    /**
     * A snapshot of one camera's index, facing and orientation as reported by
     * android.hardware.Camera, which can be passed in a Parcel.
     */
    public static class CameraSource implements Parcelable {

        /** Back Camera Source */
        public static final CameraSource BACK = find(Camera.CameraInfo.CAMERA_FACING_BACK);

        /** Front Camera Source */
        public static final CameraSource FRONT = find(Camera.CameraInfo.CAMERA_FACING_FRONT);

        public final int id;
        public final int facing;
        public final int orientation;

        protected CameraSource(int id, int facing, int orientation) {
            this.id = id;
            this.facing = facing;
            this.orientation = orientation;
        }

        /**
         * Returns the first camera with the given facing, or null if there is none. BACK and FRONT
         * are computed once, when the class is initialised, so either can be null on a device
         * without that camera.
         */
        private static CameraSource find(int facing) {
            // vars
            final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            // iterate camera sources
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == facing) {
                    return new CameraSource(i, cameraInfo.facing, cameraInfo.orientation);
                }
            }

            // result
            return null;
        }

        public boolean isFront() {
            return this.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        public boolean isBack() {
            return this.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        public static ArrayList<CameraSource> getAll() {
            // vars
            final int numCameras = Camera.getNumberOfCameras();
            final ArrayList<CameraSource> result = new ArrayList<>(numCameras);
            final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            // iterate camera sources
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                result.add(new CameraSource(i, cameraInfo.facing, cameraInfo.orientation));
            }

            // result
            return result;
        }

        /**
         * The loop runs at most once: it returns camera index 0, or null when the device reports
         * no cameras.
         */
        public static CameraSource getFirstAvailable() {
            // vars
            final int numCameras = Camera.getNumberOfCameras();
            CameraSource result = null;
            final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            // take the first camera source, if any
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                result = new CameraSource(i, cameraInfo.facing,
                        cameraInfo.orientation);
                break;
            }

            // result
            return result;
        }

        ///////////////////
        // PARCELABLE
        ///////////////////

        protected CameraSource(Parcel in) {
            // The read order must match writeToParcel: id, facing, orientation.
            this.id = in.readInt();
            this.facing = in.readInt();
            this.orientation = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(this.id);
            out.writeInt(this.facing);
            out.writeInt(this.orientation);
        }

        public static final Creator<CameraSource> CREATOR = new
                Creator<CameraSource>() {
                    @Override
                    public CameraSource createFromParcel(Parcel in) {
                        return new CameraSource(in);
                    }

                    @Override
                    public CameraSource[] newArray(int size) {
                        return new CameraSource[size];
                    }
                };

        ///////////////////
        // TO STRING
        ///////////////////

        @Override
        public String toString() {
            // Any facing other than front is printed as "back".
            return new StringBuilder("CameraSource{")
                    .append("id=").append(this.id)
                    .append(", facing=").append(this.facing
                    == Camera.CameraInfo
                    .CAMERA_FACING_FRONT
                    ? "front" : "back")
                    .append(", orientation=").append(this.orientation)
                    .append('}')
                    .toString();
        }
    }
}
