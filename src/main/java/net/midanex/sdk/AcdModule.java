package net.midanex.sdk;

import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;

/**
 * <p>
 * The Automatic Call Distributor module, submodule of {@link Rtcc} rtcc instance.
 * </p>
 */
public class AcdModule {
    private static final Logger log = Logger.ACD;
    private final Rtcc rtcc;
    private final Native nativeInterface;
    private Request request;

    AcdModule(Rtcc rtcc, Native nativeInterface) {
        this.rtcc = rtcc;
        this.nativeInterface = nativeInterface;
    }

    /**
     * <p>
     * Gets the ACD request, if exists.
     * </p>
     *
     * @return ACD request
     */
    public Request get() {
        return request;
    }

    /**
     * <p>
     * ACD call request. Clears any previous request and submits a new one.
     * </p>
     *
     * @param mask request mask
     * @param value request value
     * @return true if the request was submitted, false otherwise
     */
    public boolean request(long mask, long value) {
        boolean result = false;
        log.d("request(mask=%d, value=%d)", mask, value);
        if (Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) &&
                Preconditions.enforceUserStatus(log, rtcc.user(), User.Status.REGISTERED)) {
            // Marks the old request cancelled before replacing it, so callers still holding that
            // object see isCancelled() return true.
            clear();
            // Stored before the native call, so callbacks during that call update this request.
            request = new Request();
            result = nativeInterface.request(mask, value);
        }
        return result;
    }

    /**
     * <p>
     * Cancel the current ACD request, if exists.
     * </p>
     */
    public boolean cancel() {
        log.d("cancel()");
        boolean result;
        if (Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) &&
                Preconditions.enforceUserStatus(log, rtcc.user(), User.Status.REGISTERED)) {
            if (request != null) {
                // The request stays stored after cancelling, so get() keeps returning it with
                // isCancelled() true until clear() or a new request() replaces it.
                request.cancelled = true;
            }
            // The native cancel runs even when no request is stored here.
            result = nativeInterface.cancel();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * <p>
     * Updates the queue state of the request and posts the {@link AcdQueueEvent}.
     * </p>
     *
     * @param index position in the queue
     * @param length queue length
     */
    void handleQueue(int index, int length) {
        // Queue updates can arrive when no request is stored here, so one is created to keep the
        // posted event from carrying null.
        if (request == null) request = new Request();
        request.index = index;
        request.length = length;
        // The event carries this same mutable object, so a listener that keeps it will see later
        // index, length or ready changes.
        rtcc.bus().post(new AcdQueueEvent(request));
    }

    /**
     * <p>
     * Marks the request as ready and posts the {@link AcdReadyEvent}.
     * </p>
     */
    void handleReady(String uid) {
        // Same as handleQueue: a ready notice with no stored request still posts a non-null
        // request.
        if (request == null) request = new Request();
        request.ready = true;
        request.uid = uid;
        rtcc.bus().post(new AcdReadyEvent(request));
    }

    /**
     * <p>
     * Clears the ACD request, if any exists.
     * </p>
     */
    void clear() {
        if (request != null) {
            // Flagged before the reference is dropped, because outside holders keep the object and
            // rely on the flag.
            request.cancelled = true;
            request = null;
        }
    }

    /**
     * <p>
     * The Automatic Call Distributor request.
     * </p>
     */
    public static class Request {
        private int index;
        private int length;
        private boolean cancelled;
        private boolean ready;
        private String uid;

        /**
         * <p>
         * Gets queue index position.
         * </p>
         *
         * @return queue index position
         */
        public int index() {
            return index;
        }

        /**
         * <p>
         * Gets queue length.
         * </p>
         *
         * @return queue length
         */
        public int length() {
            return length;
        }

        /**
         * <p>
         * Whether the ACD request has been cancelled or not.
         * </p>
         *
         * @return true if the ACD request has been cancelled
         */
        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * <p>
         * Whether the ACD request is ready or not.
         * </p>
         *
         * @return true if the ACD request is ready
         */
        public boolean isReady() {
            return ready;
        }

        public String uid() {
            return uid;
        }

        @Override
        public String toString() {
            return "Request{" +
                    "index=" + index +
                    ", length=" + length +
                    ", cancelled=" + cancelled +
                    ", ready=" + ready +
                    ", uid='" + uid + '\'' +
                    '}';
        }
    }

    /**
     * <p>
     * {@code native} interface for the ACD module.
     * </p>
     */
    public interface Native {
        boolean request(long mask, long value);

        boolean cancel();

        /**
         * Default binding that forwards to the JNI layer.
         */
        Native JNI = new Native() {
            @Override
            public boolean request(long mask, long value) {
                return Jni.nAcdRequest(mask, value);
            }

            @Override
            public boolean cancel() {
                return Jni.nAcdCancel();
            }
        };
    }
}
