/*
 * Each factory builds the exception inside this package and then rewrites its stack trace. Every
 * frame whose class name contains the internal package name becomes a placeholder with "****" as
 * class and method, no file and line -1. The trace keeps its length, so callers outside the
 * package still show in their real positions; the factory's own frame is one of those masked.
 */
package net.midanex.sdk.internal;

/**
 * Factories for runtime exceptions whose stack frames from net.midanex.sdk.internal are masked.
 */
public final class RtccExceptions {


    public static NullPointerException newNullPointerException(final String message) {

        final NullPointerException exception = new NullPointerException(message);
        hideInternal(exception);
        return exception;
    }


    public static IllegalArgumentException newIllegalArgumentException(final String message) {

        final IllegalArgumentException exception = new IllegalArgumentException(message);
        hideInternal(exception);
        return exception;
    }


    public static IllegalStateException newIllegalStateException(final String message) {

        final IllegalStateException exception = new IllegalStateException(message);
        hideInternal(exception);
        return exception;
    }


    public static RuntimeException newRuntimeException(final String message) {

        final RuntimeException exception = new RuntimeException(message);
        hideInternal(exception);
        return exception;
    }


    /**
     * Only the new wrapper's frames are masked; the frames of cause are left as they are.
     */
    public static RuntimeException newRuntimeException(final Throwable cause) {

        final RuntimeException exception = new RuntimeException(cause);
        hideInternal(exception);
        return exception;
    }


    /**
     * Works on the trace captured when the exception was constructed, so it must run before the
     * exception is thrown.
     */
    private static void hideInternal(final RuntimeException exception) {

        final StackTraceElement[] stackTrace = exception.getStackTrace();

        if (stackTrace != null) {

            for (int i = 0, l = stackTrace.length; i < l; i++) {
                // A substring match, so sub-packages and any class name containing this text are
                // masked as well.
                if (stackTrace[i].getClassName().contains("net.midanex.sdk.internal")) {
                    stackTrace[i] = new StackTraceElement("****", "****", null, -1);
                }
            }
            // getStackTrace returns a copy, so the edited array has to be written back for the
            // masking to take effect.
            exception.setStackTrace(stackTrace);
        }
    }
}
