/*
 * Binds one annotated listener method to its listener and invokes it by reflection, reporting
 * failures back through the bus. The listener is held weakly, so registration alone does not keep
 * it alive.
 */
package net.midanex.sdk.event;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import net.midanex.sdk.event.util.ExceptionEvent;
import net.midanex.sdk.util.Logger;

final class MethodCall {

    private static final Logger log = Logger.EVENT_BUS;

    final WeakReference<Object> reference;
    final Method method;
    private final int hashCode;

    MethodCall(Object listener, Method method) {
        this.reference = new WeakReference<>(listener);
        this.method = method;

        // The hash is fixed at construction, so it stays stable after the listener is collected;
        // the same listener and method always give the same hash.
        this.hashCode = listener.hashCode() * 31 + method.hashCode();

    }//MethodCall()


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MethodCall that = (MethodCall) o;

        final Object listener = this.reference.get();
        // Once this listener has been collected, equals returns false for every other instance.
        return !(listener == null
                || !listener.equals(that.reference.get()))
                && this.method.equals(that.method);

    }

    @Override
    public int hashCode() {
        return this.hashCode;
    }

    /** invoke event on listener */
    void invoke(Event event, EventBus bus) {
        //get listener
        final Object listener = this.reference.get();
        if (listener == null) {
            log.e("Unable to invoke, the " + WeakReference.class.getSimpleName() + " is empty...");
        } else {

            // Reflection wraps the listener's own exception in InvocationTargetException; that
            // exception and access errors both land in the catch, and the method's return value is
            // discarded.
            try {
                //invoke method
                this.method.invoke(listener, event);

            } catch (Exception e) {
                //do not re-create exception event if it fails
                if (event instanceof ExceptionEvent) {
                    // A failure while delivering an ExceptionEvent is only logged, which prevents
                    // an endless chain of ExceptionEvents.
                    log.i("ExceptionEvent throws an Error, do not re-create an ExceptionEvent...", e);

                } else {
                    //post invocation error
                    bus.post(new ExceptionEvent<>(e, event, this.method, listener));

                }
            }
        }
    }
}
