/*
 * Dispatches events to listener methods found by reflection. register scans a listener's class
 * chain for public one-argument methods carrying the @Event annotation, and files a MethodCall for
 * each one in targets under the exact class of its parameter; unregister removes them again. post
 * looks up the posted object's exact runtime class and packs the event, its post time, an optional
 * debug log builder and the matching Calls into a pooled EventWrapper. It then sends that wrapper
 * as a message to a Handler on the chosen Looper, so listener code runs on that looper's thread
 * rather than the poster's. An event with no targets is re-posted once as a DeadEvent when
 * DeadEvent listeners exist.
 */
package net.midanex.sdk.event;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.midanex.sdk.event.util.DeadEvent;
import net.midanex.sdk.event.util.ExceptionEvent;
import android.support.v4.util.Pools;
import net.midanex.sdk.util.Logger;

public final class EventBus {

    private static final Logger log = Logger.EVENT_BUS;

    /** registered listeners */
    private final Set<Object>
            listeners = Collections.synchronizedSet(new HashSet<Object>());

    /** annotated methods per listener */
    private final Map<Object, Set<Method>>
            methods = Collections.synchronizedMap(
            new HashMap<Object, Set<Method>>());

    /** targets details */
    private final Map<Class<? extends Event>, EventWrapper.Calls>
            targets = Collections.synchronizedMap(
            new HashMap<Class<? extends Event>, EventWrapper.Calls>());

    /** constructor */
    public EventBus() {
        // With no Looper argument, dispatch goes to the main thread's looper, so listener calls
        // run on the UI thread.
        this.handler = new EventHandler(Looper.getMainLooper());

    }//EventBus()

    /** constructor */
    public EventBus(Looper looper) {
        // Listener calls happen on the thread that runs the given looper.
        this.handler = new EventHandler(looper);

    }//EventBus()


    ////////////////////////
    //handler
    ////////////////////////

    /** handler */
    private final Handler handler;

    /**
     * Keeps up to 20 idle EventWrapper instances; post acquires one and the wrapper releases
     * itself after dispatch, so steady traffic allocates few new wrappers.
     */
    private final Pools.SynchronizedPool<EventWrapper> poolOfEventWrapper = new Pools.SynchronizedPool<>(20);


    ////////////////////////
    //methods
    ////////////////////////

    public synchronized <T> void register(T listener) {
        // Method validation runs before any state changes: if one annotated method is malformed,
        // getAnnotatedMethodsOf throws IllegalArgumentException and nothing is recorded for the
        // listener.
        log.d("register(%s)", listener);


        //null check
        if (listener == null) {
            throw new NullPointerException("[listener] must not be null");
        }

        //already registered?
        if (this.listeners.contains(listener)) {
            // A listener that is already present by equals/hashCode only triggers a warning; its
            // methods are not filed a second time.
            log.w("[listener] (" + listener.getClass().getName() + ") is already registered");

        }
        else {
            //gather methods
            final Set<Method>
                    annotatedMethods = getAnnotatedMethodsOf(listener);

            //no annotated methods?
            if (annotatedMethods.isEmpty()) {
                // A listener without annotated methods is still recorded, so a later unregister
                // finds it.
                log.w("[listener] (" + listener.getClass().getName() + ") has no @" + Event.class.getSimpleName() + " annotated method");

            }

            //add listener
            this.listeners.add(listener);
            // The validated set is stored so that methods(listener) can return it without scanning
            // the class again.
            this.methods.put(listener, annotatedMethods);

            //event calls
            final StringBuilder
                    sb = logHeaderListener(listener);
            // count and total let logAppendMethod close the tree on the final entry; with 3
            // methods, entries 1 and 2 get a tee and entry 3 gets a corner.
            int count = 0;
            final int total = annotatedMethods.size();
            for (Method annotatedMethod : annotatedMethods) {
                // The cast holds because validation guarantees exactly one parameter, whose type
                // is a concrete Event subclass.
                final Class<? extends Event>
                        eventClazz = (Class<? extends Event>) annotatedMethod.getParameterTypes()[0];
                logAppendMethod(sb, ++count == total, annotatedMethod, eventClazz);
                // Methods are filed under their exact parameter class, and post matches only that
                // class, so a method that takes a base event type does not receive subclass
                // events.
                getRegisteredMethodsFor(eventClazz)
                        .add(new MethodCall(listener, annotatedMethod));

            }
            log.d(sb.toString());
        }
    }

    /**
     * Rescans the class instead of reading the stored methods entry; the Method objects it finds
     * equal the registered ones, so each MethodCall built below matches the one register filed.
     */
    public synchronized <T> void unregister(T listener) {
        log.d("unregister(%s)", listener);


        //null check
        if (listener == null) {
            throw new NullPointerException("[listener] must not be null");
        }

        //already registered?
        if (!this.listeners.contains(listener)) {
            log.w("[listener] has never been registered");

        }
        else {
            //gather methods
            final Set<Method>
                    annotatedMethods = getAnnotatedMethodsOf(listener);

            //remove listener
            this.listeners.remove(listener);
            this.methods.remove(listener);

            //unregister all methods
            if (!annotatedMethods.isEmpty()) {
                //event calls
                final StringBuilder
                        sb = logHeaderListener(listener);
                int count = 0;
                final int total = annotatedMethods.size();
                for (Method annotatedMethod : annotatedMethods) {
                    final Class<? extends Event>
                            eventClazz = (Class<? extends Event>) annotatedMethod.getParameterTypes()[0];
                    logAppendMethod(sb, ++count == total, annotatedMethod, eventClazz);
                    // Removal relies on MethodCall.equals, where a fresh instance with the same
                    // live listener and Method equals the stored one. The Calls entry stays in
                    // targets even when it becomes empty.
                    getRegisteredMethodsFor(eventClazz)
                            .remove(new MethodCall(listener, annotatedMethod));

                }
                log.d(sb.toString());
            }
        }
    }

    /**
     * Synchronized on the bus, so concurrent posts are handled one at a time; only the lookup and
     * the message send happen here, and the listeners run later on the handler's looper.
     */
    public synchronized <T extends Event> void post(T event) {
        if (log.d) {
            log.d("post(" + (event == null ? "null" : event.toString()) + ")");
        }


        //null check
        if (event == null) {
            throw new NullPointerException("[event] must not be null");
        }

        //not an event
        if (!Event.class.isAssignableFrom(event.getClass())) {
            throw new IllegalArgumentException("[event] must be a subclass of " + Event.class.getSimpleName());

        }

        //not a concrete event
        if (Modifier.isAbstract(event.getClass().getModifiers())) {
            throw new IllegalArgumentException("[event] must be a concrete subclass of " + Event.class.getSimpleName());

        }

        //pre vars
        final long time = System.currentTimeMillis();
        final String eventName = event.getClass().getName();
        // The log builder is created only when debug logging is on; it travels with the wrapper,
        // which adds one line per invoked method.
        final StringBuilder
                sb = log.d ? logHeaderInvoke(eventName) : null;

        //find event methods
        final Class<? extends Event>
                eventClazz = event.getClass();
        // The lookup uses the exact runtime class, mirroring how register filed methods. An entry
        // emptied by unregister counts the same as a missing one and falls through to dead-event
        // handling.
        final EventWrapper.Calls
                calls = this.targets.get(eventClazz);

        //methods available for event?
        if (calls != null
                && !calls.original.isEmpty()) {
            //dispatch to the handler
            this.handler.sendMessage(
                    Message.obtain(this.handler,
                            1,
                            EventWrapper.obtain(this.poolOfEventWrapper, this, event, time, sb, calls)
                    )
            );

            //completed
            return;
        }

        //no listeners for event... is it a dead event?
        if (event instanceof DeadEvent) {
            // A DeadEvent with no listeners stops here; otherwise it would be wrapped in yet
            // another DeadEvent without end.
            if (log.d
                    && sb != null) {
                //dead event log
                logAppendDeadEvent(sb, eventName, "Dead event ignored!");
                log.d(sb.toString());
            }
            return; //do not loop
        }
        // In the same way, an ExceptionEvent raised while delivering a DeadEvent is not wrapped
        // again, which breaks a DeadEvent/ExceptionEvent cycle.
        if (event instanceof ExceptionEvent
                && (((ExceptionEvent) event).event() instanceof DeadEvent)) {
            if (log.d
                    && sb != null) {
                //dead event log
                logAppendDeadEvent(sb, eventName, "Dead event Exception thrown!");
                log.d(sb.toString());

            }
            return; //do not loop
        }
        if (log.d
                && sb != null) {
            //dead event log
            logAppendDeadEvent(sb, eventName, "Dead event detected!");
            log.d(sb.toString());
        }

        //post event on dead event handler
        final EventWrapper.Calls
                deadCalls = this.targets.get(DeadEvent.class);
        // The re-post calls post recursively while holding the same reentrant lock; because
        // DeadEvent listeners exist, that inner call dispatches through the handler and returns.
        if (deadCalls != null
                && !deadCalls.original.isEmpty()) {
            post(new DeadEvent<>(event));
        }
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending dispatch, so events that were posted
     * but not yet delivered are never delivered. Registrations are then forgotten without
     * notifying any listener.
     */
    public synchronized void clear() {
        this.handler.removeCallbacksAndMessages(null);
        this.listeners.clear();
        this.methods.clear();
        synchronized (this.targets) {
            this.targets.clear();
        }
    }

    /** get registered methods given an object */
    private static synchronized Set<Method> getAnnotatedMethodsOf(Object listener) throws IllegalArgumentException {
        //vars
        Class<?> listenerClazz = listener.getClass();
        // Superclass methods are collected too, save those a subclass overrides. Any invalid
        // annotated method throws, so the whole registration fails instead of that method being
        // skipped.
        final Set<Method> annotatedMethods = Collections.synchronizedSet(new HashSet<Method>());

        //parse the listener class (superclasses too)
        do {
            //loop through all methods, looking for annotated
            for (Method method : listenerClazz.getDeclaredMethods()) {
                //skip unannotated
                if (!method.isAnnotationPresent(net.midanex.sdk.Event.class)) {
                    // The annotation checked here is net.midanex.sdk.Event, which is a different
                    // type from this package's Event base class used in the parameter checks
                    // below.
                    continue;
                }

                //analyse method
                final String methodString = method.toString();

                //check for exception conditions
                if (method.getParameterTypes().length != 1) {
                    throw new IllegalArgumentException("@" + Event.class.getSimpleName() + " methods must have exactly one argument: " + methodString);

                }
                else if (!Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("@" + Event.class.getSimpleName() + " methods parameter must be a subclass of " + Event.class.getSimpleName() + ": " + methodString);

                }
                else if (Modifier.isAbstract(method.getParameterTypes()[0].getModifiers())) {
                    throw new IllegalArgumentException("@" + Event.class.getSimpleName() + " methods parameter must be a concrete subclass of " + Event.class.getSimpleName() + ": " + methodString);

                }
                else if (!Modifier.isPublic(method.getModifiers())) {
                    throw new IllegalArgumentException("@" + Event.class.getSimpleName() + " methods must be declared as public: " + methodString);

                }
                else if (!void.class.equals(method.getReturnType())
                        && !boolean.class.equals(method.getReturnType())) {
                    // Listener methods may return void or boolean; MethodCall.invoke ignores any
                    // returned value.
                    throw new IllegalArgumentException("@" + Event.class.getSimpleName() + " methods return type must be void: " + methodString);

                }

                //skip a superclass method the subclass overrides: calling either runs the override
                boolean isOverridden = false;
                // Subclasses are scanned first, so a matching subclass method is already collected
                // when the superclass version arrives; Child.onX(E) plus Parent.onX(E) yields only
                // Child.onX.
                for (Method collected : annotatedMethods) {
                    isOverridden |= collected.getName().equals(method.getName())
                            && Arrays.equals(collected.getParameterTypes(), method.getParameterTypes());
                }

                //add method
                if (!isOverridden) {
                    annotatedMethods.add(method);
                }
            }

            //parse super methods
            listenerClazz = listenerClazz.getSuperclass();

        }
        // The scan stops before Object, whose methods are never inspected; the null check ends the
        // loop for a class with no superclass.
        while (listenerClazz != null
                && listenerClazz != Object.class);

        //valid annotated methods
        return annotatedMethods;
    }

    /** get requested methods given an event class */
    private synchronized EventWrapper.Calls getRegisteredMethodsFor(Class<? extends Event> eventClazz) {
        //vars
        EventWrapper.Calls
                calls = this.targets.get(eventClazz);

        //create?
        if (calls == null) {
            // Entries are created lazily on first registration for an event class, and only clear
            // removes them.
            calls = new EventWrapper.Calls();
            this.targets.put(eventClazz, calls);

        }

        //result
        return calls;
    }

    Pools.SynchronizedPool<EventWrapper> pool() {
        return this.poolOfEventWrapper;
    }


    ////////////////////////
    //getters
    ////////////////////////

    /** @return an unmodifiable view of the listeners */
    public synchronized Set<Object> listeners() {
        // The view is live, so it reflects later register and unregister calls.
        return Collections.unmodifiableSet(this.listeners);
    }

    /** @return an unmodifiable view of the method calls for the event class */
    public synchronized Set<MethodCall> targets(Class<? extends Event> clazz) {
        EventWrapper.Calls
                calls = this.targets.get(clazz);
        // Returns a live read-only view of the registered calls, or an empty set when no method
        // was ever filed for the class.
        return calls == null ? Collections.unmodifiableSet(Collections.<MethodCall>emptySet())
                : Collections.unmodifiableSet(calls.original);
    }

    /** @return an unmodifiable view of the listener's methods */
    public synchronized Set<Method> methods(Object listener) {
        // Collections.unmodifiableSet throws NullPointerException for a listener that was never
        // registered, because methods.get then returns null.
        return Collections.unmodifiableSet(this.methods.get(listener));
    }


    ////////////////////////
    //log
    ////////////////////////

    static <T> StringBuilder logHeaderListener(T listener) {
        // Log output forms a tree drawn with box-drawing characters: the listener header starts
        // with a tee and a dash, and the post header starts with a top corner.
        return new StringBuilder(String.valueOf('\u251c'))
                .append('\u2500')
                .append(listener.toString());
    }

    static StringBuilder logHeaderInvoke(String eventName) {
        return new StringBuilder(String.valueOf('\u250c'))
                .append('\u2500')
                .append("post(")
                .append(eventName)
                .append(')');
    }

    static void logAppendMethod(StringBuilder sb, boolean last, Method method, Class<? extends Event> eventClazz) {
        sb.append('\n')
                .append(last ? '\u2514' : '\u251c')
                .append('\u2500')
                .append(method.getName())
                .append('(')
                .append(eventClazz.getName())
                .append(')');
    }

    /**
     * The closing line gives the number of calls and the milliseconds elapsed since post; 2 calls
     * finishing 5 ms after post append "x2 [~5ms]".
     */
    static void logAppendStats(StringBuilder sb, Set<MethodCall> calls, long time) {
        sb.append('\n')
                .append('\u2514')
                .append('\u2500')
                .append('\u2500')
                .append('x')
                .append(calls.size())
                .append(" [~")
                .append(System.currentTimeMillis() - time)
                .append("ms]");
    }

    /**
     * Each line shows the listener's simple class name, or "null" once it has been collected, and
     * the time since post at which that call starts.
     */
    static void logAppendMethodCall(StringBuilder sb, MethodCall method, long time) {
        final Object listener = method.reference.get();
        sb.append('\n')
                .append('\u251c')
                .append('\u2500')
                .append('\u2500')
                .append(listener != null ? listener.getClass().getSimpleName() : "null")
                .append(".")
                .append(method.method.getName())
                .append("() +")
                .append(System.currentTimeMillis() - time)
                .append("ms");
    }

    static void logAppendDeadEvent(StringBuilder sb, String eventName, String message) {
        sb.append('\n')
                .append('\u2514')
                .append('\u2500')
                .append('[')
                .append(eventName)
                .append("] ")
                .append(message);
    }

}
