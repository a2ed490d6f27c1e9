/*
 * Carries one posted event from EventBus.post to its listeners. post obtains a wrapper from the
 * bus's pool and fills it with the event, its post time, an optional log builder and the target
 * Calls. invoke snapshots the targets, calls each MethodCall, logs stats, then returns the wrapper
 * to the pool and clears its references.
 */
package net.midanex.sdk.event;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import android.support.v4.util.Pools;
import net.midanex.sdk.util.Logger;

final class EventWrapper {

    private static final Logger log = Logger.EVENT_BUS;

    /**
     * Pairs the live set of registered targets with a scratch set that each dispatch reuses for
     * its snapshot, so calls registered or removed during dispatch don't alter the set being
     * iterated.
     */
    static final class Calls {

        /**
         * Stands in for calls on an idle wrapper, so calls is never null.
         */
        static final Calls
                EMPTY = new Calls();

        final Set<MethodCall>
                original = Collections.synchronizedSet(new HashSet<MethodCall>());
        final Set<MethodCall>
                copy = Collections.synchronizedSet(new HashSet<MethodCall>());

        public void add(MethodCall methodCall) {
            this.original.add(methodCall);

        }

        public void remove(MethodCall methodCall) {
            this.original.remove(methodCall);

        }
    }

    private Pools.SynchronizedPool<EventWrapper> pool;
    private EventBus bus;
    private Event event;
    private long time;
    private StringBuilder sb;
    private Calls calls = Calls.EMPTY;

    /** private constructor */
    private <T extends Event> EventWrapper(Pools.SynchronizedPool<EventWrapper> pool, EventBus bus, T event, long time, StringBuilder sb, Calls calls) {
        this.pool = pool;
        this.bus = bus;
        this.event = event;
        this.time = time;
        this.sb = sb;
        this.calls = calls;

    }//EventWrapper()


    /** set or initialize */
    private synchronized <T extends Event> void set(Pools.SynchronizedPool<EventWrapper> pool, EventBus bus, T event, long time, StringBuilder sb, Calls calls) {
        this.pool = pool;
        this.bus = bus;
        this.event = event;
        this.time = time;
        this.sb = sb;
        this.calls = calls;

    }


    /** get or create a wrapper */
    public static <T extends Event> EventWrapper obtain(Pools.SynchronizedPool<EventWrapper> pool, EventBus bus, T event, long time, StringBuilder sb, Calls calls) {
        // acquire returns null when the pool has no idle wrapper, and a new one is built in that
        // case.
        EventWrapper wrapper = pool.acquire();
        if (wrapper == null) {
            wrapper = new EventWrapper(pool, bus, event, time, sb, calls);

        } else {
            wrapper.set(pool, bus, event, time, sb, calls);
        }

        return wrapper;
    }

    /**
     * Invoke all methods
     */
    synchronized void invoke() {
        // A cleared wrapper has a null bus and event; it then skips dispatch but is still released
        // to the pool.
        if (bus != null && event != null) {
            //copy current methods to the working set
            final Set<MethodCall> currentMethodCalls = calls.copy;
            // A snapshot of the current targets, taken under the original set's lock since
            // listeners register on other threads. It is cleared after the loop so the next
            // dispatch starts from an empty set.
            synchronized (calls.original) {
                currentMethodCalls.addAll(calls.original);
            }

            //invoke each method
            for (MethodCall methodCall : currentMethodCalls) {
                if (log.d && sb != null) {
                    EventBus.logAppendMethodCall(sb, methodCall, time);

                }
                // Listener exceptions are caught inside MethodCall.invoke, so one failing listener
                // does not stop the rest of the loop.
                methodCall.invoke(event, bus);

            }

            //method stats log
            if (log.d && sb != null) {
                EventBus.logAppendStats(sb, currentMethodCalls, time);
                log.d(sb.toString());

            }


            //clear methods local set
            currentMethodCalls.clear();

        }

        if (pool != null) {
            pool.release(this);
        }

        //clear
        clear();
    }

    /**
     * Drops the references to the event, bus and log builder so that an idle pooled wrapper does
     * not keep them reachable.
     */
    private synchronized void clear() {
        this.pool = null;
        this.bus = null;
        this.event = null;
        this.time = 0;
        this.sb = null;
        this.calls = Calls.EMPTY;
    }
}
