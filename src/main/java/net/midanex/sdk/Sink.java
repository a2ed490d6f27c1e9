/*
 * Gates locally produced media frames and forwards them to the native layer for an active call.
 * Each push method insists on a background thread and throws on null arguments. Otherwise it runs
 * soft checks that log and return false: sink not torn down, Rtcc CONNECTED, call ACTIVE, the
 * matching call stream sending, bitmap not recycled and size within Preconditions limits. Only
 * when all of these pass is a Jni send method called, and its boolean becomes the result. Video
 * and Screenshare share this gate through the base class, and teardown() permanently closes it.
 */
package net.midanex.sdk;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;

import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.util.Logger;

/**
 * Holds the owning Rtcc and Call plus the teardown flag; subclasses reach all three only through
 * ensureCanSendMedia() and the call field.
 */
public abstract class Sink {
    // --------------------------------------------------------------------
    // STATIC FIELDS
    // --------------------------------------------------------------------

    private static final Logger log = Logger.SINK;

    // --------------------------------------------------------------------
    // FIELDS
    // --------------------------------------------------------------------

    private final Rtcc rtcc;
    /**
     * Package-visible so the subclasses can ask call.video() or call.screenshare() whether their
     * stream is currently sending before each push.
     */
    final Call call;
    /**
     * Volatile because teardown() and the push methods may run on different threads; once set, the
     * next ensureCanSendMedia() sees it and returns false.
     */
    private volatile boolean isTeardown;

    // --------------------------------------------------------------------
    // CONSTRUCTOR
    // --------------------------------------------------------------------

    Sink(Rtcc rtcc, Call call) {
        this.rtcc = rtcc;
        this.call = call;
    }

    // --------------------------------------------------------------------
    // PRIVATE METHODS
    // --------------------------------------------------------------------

    protected void ensureBackgroundThread() {
        // Looper.myLooper() is null on a thread without a looper, so such threads pass; only the
        // main thread is rejected, and with an exception rather than a false return.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw RtccExceptions.newIllegalStateException("[Sink] must be use from a background thread");
        }
    }

    protected boolean ensureCanSendMedia() {
        // Short-circuits in order: a torn-down sink returns false without reading Rtcc or call
        // status, and Preconditions.enforceCallStatus is reached only when Rtcc is CONNECTED,
        // logging through this class's logger.
        return ensureNotTeardown() &&
                rtcc.status() == Rtcc.Status.CONNECTED &&
                Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE);
    }

    private boolean ensureNotTeardown() {
        if (isTeardown) {
            log.i("Sink must not be [teardown]");
            return false;
        }

        return true;
    }

    // --------------------------------------------------------------------
    // PACKAGE METHODS
    // --------------------------------------------------------------------

    void teardown() {
        // One-way: nothing in this class clears the flag, so a torn-down sink returns false from
        // every gated push from then on.
        isTeardown = true;
    }

    // --------------------------------------------------------------------
    // INNER CLASSES
    // --------------------------------------------------------------------

    public static class Video extends Sink {
        // --------------------------------------------------------------------
        // CONSTANTS
        // --------------------------------------------------------------------

        public static final int MAX_DIMENSION_LOW = 720;
        /**
         * The push methods here read neither constant; size checks are delegated to
         * Preconditions.enforceVideoSize.
         */
        public static final int MAX_DIMENSION_HIGH = 1280;

        // --------------------------------------------------------------------
        // CONSTRUCTOR
        // --------------------------------------------------------------------

        public Video(Rtcc rtcc, Call call) {
            super(rtcc, call);
        }

        // --------------------------------------------------------------------
        // PUBLIC METHODS
        // --------------------------------------------------------------------

        public boolean push(byte[] data, int width, int height, int orientation) {
            // The thread check comes first, so a main-thread call throws even with null data or a
            // torn-down sink.
            ensureBackgroundThread();

            // validate inputs
            if (data == null) {
                // Null data throws before the soft checks run, so it throws even while the sink
                // could not send anyway.
                throw RtccExceptions.newNullPointerException("[data] must not be null");
            }
            // Each soft failure returns false without throwing; when several conditions fail, the
            // first one in this chain decides which reason is logged.
            if (!ensureCanSendMedia()) {
                return false;
            } else if (!call.video().isSending()) {
                log.e("[Call] is not ready to send video");
                return false;
            } else if (!Preconditions.enforceVideoSize(log, width, height)) {
                return false;
            } else if (orientation < 0 || orientation > 360) {
                log.e("[orientation] must be in range [0 - 360] but is [%d]", orientation);
                return false;
            }

            // send data
            return Jni.nSendVideoYUV(data, width, height, orientation);
        }

        public boolean push(byte[] data, int width, int height, int stride, Rect crop) {
            ensureBackgroundThread();

            // validate inputs
            if (data == null) {
                throw RtccExceptions.newNullPointerException("[data] must not be null");
            }

            // cropped frames are not sent
            return false;
        }

        /**
         * Same order as the YUV push, with a recycled-bitmap check taking the place of the
         * orientation check and the size taken from the bitmap itself.
         */
        public boolean push(Bitmap bitmap) {
            ensureBackgroundThread();

            // validate inputs
            if (bitmap == null) {
                throw RtccExceptions.newNullPointerException("[bitmap] must not be null");
            }
            if (!ensureCanSendMedia()) {
                return false;
            } else if (!call.video().isSending()) {
                log.e("[Call] is not ready to send video");
                return false;
            } else if (bitmap.isRecycled()) {
                log.e("[bitmap] must not be recycled");
                return false;
            }
            // Width and height are read only after the recycled check and serve both for the size
            // check and as arguments to the native call.
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            if (!Preconditions.enforceVideoSize(log, width, height)) {
                return false;
            }

            return Jni.nSendVideoRGB(bitmap, width, height);
        }

        public boolean push(Bitmap bitmap, Rect crop) {
            ensureBackgroundThread();

            // validate inputs
            if (bitmap == null) {
                throw RtccExceptions.newNullPointerException("[bitmap] must not be null");
            }
            if (crop == null) {
                throw RtccExceptions.newNullPointerException("[crop] must not be null");
            }

            // cropped frames are not sent
            return false;
        }

        /**
         * Gated step for step like push(Bitmap); only the native entry point differs.
         */
        public boolean pushBGR(Bitmap bitmap) {
            ensureBackgroundThread();

            // validate inputs
            if (bitmap == null) {
                throw RtccExceptions.newNullPointerException("[bitmap] must not be null");
            }
            if (!ensureCanSendMedia()) {
                return false;
            } else if (!call.video().isSending()) {
                log.e("[Call] is not ready to send video");
                return false;
            } else if (bitmap.isRecycled()) {
                log.e("[bitmap] must not be recycled");
                return false;
            }
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            if (!Preconditions.enforceVideoSize(log, width, height)) {
                return false;
            }

            return Jni.nSendVideoBGR(bitmap, width, height);
        }
    }

    /**
     * Uses the screenshare stream's sending state and Preconditions.enforceShareSize instead of
     * the video ones.
     */
    public static class Screenshare extends Sink {
        // --------------------------------------------------------------------
        // CONSTANTS
        // --------------------------------------------------------------------

        public static final int MAX_DIMENSION_LOW = 1080;
        /**
         * The push methods here read neither constant; size checks go through
         * Preconditions.enforceShareSize.
         */
        public static final int MAX_DIMENSION_HIGH = 1920;

        // --------------------------------------------------------------------
        // CONSTRUCTOR
        // --------------------------------------------------------------------

        public Screenshare(Rtcc rtcc, Call call) {
            super(rtcc, call);
        }

        // --------------------------------------------------------------------
        // PUBLIC METHODS
        // --------------------------------------------------------------------

        public boolean push(Bitmap bitmap) {
            ensureBackgroundThread();

            // Unlike Video, the media gate runs before the null check, so a null bitmap returns
            // false instead of throwing while the sink cannot send.
            if (!ensureCanSendMedia()) {
                return false;
            }

            // validate inputs
            if (bitmap == null) {
                throw RtccExceptions.newNullPointerException("[bitmap] must not be null");
            }
            if (!call.screenshare().isSending()) {
                log.e("[Call] is not ready to send screenshare");
                return false;
            } else if (bitmap.isRecycled()) {
                log.e("[bitmap] must not be recycled");
                return false;
            }
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            // The bitmap's dimensions are only validated here; the native call receives the bitmap
            // alone.
            if (!Preconditions.enforceShareSize(log, width, height)) {
                return false;
            }


            // send bitmap
            return Jni.nSendScreenshareBitmap(bitmap);
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        public boolean push(Bitmap bitmap, int width, int height, int rowStride) {
            ensureBackgroundThread();

            // validate inputs
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                throw RtccExceptions.newIllegalStateException("This method requires Android API lvl " +
                        Build.VERSION_CODES.KITKAT + " (KitKat)");
            }
            if (!ensureCanSendMedia()) {
                return false;
            }
            if (bitmap == null) {
                throw RtccExceptions.newNullPointerException("[bitmap] must not be null");
            }
            // The width and height checked below are the caller's values, not the bitmap's own
            // size, and rowStride reaches the native call without a Java-side check.
            if (!call.screenshare().isSending()) {
                log.e("[Call] is not ready to send screenshare");
                return false;
            } else if (bitmap.isRecycled()) {
                log.e("[bitmap] must not be recycled");
                return false;
            } else if (!Preconditions.enforceShareSize(log, width, height)) {
                return false;
            }


            // send bitmap
            return Jni.nSendScreenshareBitmapWithStride(bitmap, width, height, rowStride);
        }

        public boolean push(Bitmap bitmap, Rect crop) {
            ensureBackgroundThread();

            // validate inputs
            if (bitmap == null) {
                throw RtccExceptions.newNullPointerException("[bitmap] must not be null");
            }
            if (crop == null) {
                throw RtccExceptions.newNullPointerException("[crop] must not be null");
            }

            // cropped frames are not sent
            return false;
        }
    }
}
