/*
 * Tests EventBus on its own, outside the SDK. Each test builds a bus on a looper, registers a
 * listener, posts, and then runs that looper's queue through Robolectric, because post only queues
 * delivery. The tests cover handlers running on the bus looper and dispatch by exact event class,
 * with unmatched events wrapped as DeadEvents. They also cover that an annotated override is
 * counted once, that unregistering stops delivery, and that a throwing handler yields one
 * ExceptionEvent.
 */
package net.midanex.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.global.ConnectionEvent;
import net.midanex.sdk.event.global.StatusEvent;
import net.midanex.sdk.event.util.DeadEvent;
import net.midanex.sdk.event.util.ExceptionEvent;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventBusTest {

    /** a subclass of an SDK event: listeners of its superclass must not get it */
    public static class LateConnectionEvent extends ConnectionEvent {
    }

    /**
     * Records each connection event and the thread it arrived on, and also each DeadEvent.
     */
    public static class ConnectionListener {
        final List<ConnectionEvent> connections = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();
        final List<DeadEvent> dead = new ArrayList<>();

        @net.midanex.sdk.Event
        public void onConnection(ConnectionEvent event) {
            connections.add(event);
            // Kept so a test can check which thread ran the handler.
            threads.add(Thread.currentThread());
        }

        @net.midanex.sdk.Event
        public void onDead(DeadEvent event) {
            dead.add(event);
        }
    }

    /** overrides an annotated handler and annotates the override as well */
    public static class OverridingListener extends ConnectionListener {
        @net.midanex.sdk.Event
        @Override
        public void onConnection(ConnectionEvent event) {
            // Delegating to super records the event there, so a handler that ran twice would show
            // as two entries.
            super.onConnection(event);
        }
    }

    public static class FailingListener {
        final List<ExceptionEvent> exceptions = new ArrayList<>();

        @net.midanex.sdk.Event
        public void onConnection(ConnectionEvent event) {
            throw new IllegalStateException("listener fault");
        }

        @net.midanex.sdk.Event
        public void onException(ExceptionEvent event) {
            exceptions.add(event);
            // Because this handler throws as well, the expected count of exactly one
            // ExceptionEvent shows that a failing ExceptionEvent handler produces no further
            // ExceptionEvent.
            throw new IllegalStateException("handler fault");
        }
    }

    @Test
    public void eventsReachTheirExactClassOnTheBusLooper() {
        // The bus gets this thread's looper, so its handlers must run on this thread and not on
        // the test thread.
        final HandlerThread thread = new HandlerThread("bus");
        thread.start();
        final EventBus bus = new EventBus(thread.getLooper());
        final ConnectionListener listener = new ConnectionListener();
        bus.register(listener);

        final ConnectionEvent event = new ConnectionEvent();
        bus.post(event);
        // Running that looper's queue runs the handler on the HandlerThread, which the assertSame
        // on the thread checks.
        shadowOf(thread.getLooper()).idle();

        assertEquals(1, listener.connections.size());
        assertSame(event, listener.connections.get(0));
        assertSame(thread, listener.threads.get(0));
        // Stops the thread this test started.
        thread.quit();
    }

    @Test
    public void anOverriddenHandlerRunsOncePerEvent() {
        final EventBus bus = new EventBus(Looper.getMainLooper());
        final OverridingListener listener = new OverridingListener();
        bus.register(listener);

        bus.post(new ConnectionEvent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, listener.connections.size());
        // A count of 2 means onConnection appears once, though it is annotated in both classes,
        // and onDead is the other method.
        assertEquals(2, bus.methods(listener).size());
    }

    @Test
    public void anEventNobodyListensForArrivesAsDeadEvent() {
        final EventBus bus = new EventBus(Looper.getMainLooper());
        final ConnectionListener listener = new ConnectionListener();
        bus.register(listener);

        // ConnectionListener has no handler for StatusEvent, and LateConnectionEvent only
        // subclasses ConnectionEvent. Both therefore arrive as DeadEvents, in the order they were
        // posted, and neither reaches onConnection.
        final StatusEvent status = new StatusEvent(Rtcc.Status.IDLE);
        final LateConnectionEvent late = new LateConnectionEvent();
        bus.post(status);
        bus.post(late);
        // delivery waits for the looper
        assertTrue(listener.dead.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(listener.connections.isEmpty());
        assertEquals(2, listener.dead.size());
        assertSame(status, listener.dead.get(0).event());
        assertSame(late, listener.dead.get(1).event());

        // once unregistered, nothing is delivered any more
        bus.unregister(listener);
        bus.post(new ConnectionEvent());
        shadowOf(Looper.getMainLooper()).idle();
        // The listener was also the DeadEvent handler, so after unregistering the count stays at 2
        // and no DeadEvent is added.
        assertEquals(2, listener.dead.size());
        assertTrue(listener.connections.isEmpty());
    }

    @Test
    public void aThrowingListenerGivesOneExceptionEvent() {
        final EventBus bus = new EventBus(Looper.getMainLooper());
        final FailingListener listener = new FailingListener();
        bus.register(listener);

        // The error value only gives the event some content; the test checks that the very same
        // object comes back in the ExceptionEvent.
        final ConnectionEvent event = new ConnectionEvent(ConnectionEvent.Error.NETWORK_ERROR);
        bus.post(event);
        shadowOf(Looper.getMainLooper()).idle();

        // the ExceptionEvent handler throws too, which is only logged
        assertEquals(1, listener.exceptions.size());
        final ExceptionEvent failure = listener.exceptions.get(0);
        assertSame(event, failure.event());
        assertSame(listener, failure.listener());
        assertEquals("onConnection", failure.method().getName());
        // The bus calls handlers by reflection, so the listener's exception arrives wrapped in an
        // InvocationTargetException, with the original as its cause.
        assertTrue(failure.exception() instanceof InvocationTargetException);
        assertEquals("listener fault", failure.exception().getCause().getMessage());
    }
}
