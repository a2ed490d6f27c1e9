package net.midanex.sdk.event.util;

import java.lang.reflect.Method;

import net.midanex.sdk.event.Event;

/**
 * Posted when a listener method throws while handling an event.
 */
public class ExceptionEvent<T extends Event> extends Event {

    private final Exception exception;
    private final T event;
    private final Method method;
    private final Object listener;

    public ExceptionEvent(Exception exception, T event, Method method, Object listener) {
        this.exception = exception;
        this.event = event;
        this.method = method;
        this.listener = listener;
    }

    /** @return what the call threw, usually an InvocationTargetException around the listener's own */
    public Exception exception() {
        return exception;
    }

    /** @return the event being handled */
    public T event() {
        return event;
    }

    public Method method() {
        return method;
    }

    public Object listener() {
        return listener;
    }
}
