/*
 * Base class for Robolectric tests of the SDK. Before each test it grants the permissions,
 * initialises Rtcc, brings it to IDLE and registers a Recorder on the SDK's bus. The Recorder
 * collects every event of the listed types into one list, in the order its handlers ran. The read
 * helpers run the main looper's queue before reading that list, so assertions see every event
 * posted so far. last() fails the test when no event of the asked type has arrived. After each
 * test it clears the rtcc.caller property, settles again and unregisters the recorder.
 */
package net.midanex.sdk;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.AudioRouteEvent;
import net.midanex.sdk.event.call.FloorEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.event.call.VideoProfileEvent;
import net.midanex.sdk.event.datachannel.DataChannelAckEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.global.ConnectionEvent;
import net.midanex.sdk.event.global.StatusEvent;
import net.midanex.sdk.event.presence.PresenceRequestEvent;
import net.midanex.sdk.event.presence.PresenceUpdateEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.event.presence.RosterEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.zalvaza.niva.AppTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the SDK on the native engine stand-in (stubs/rtcc): the engine answers on the calling
 * thread, the SDK posts its events to the main looper, where the recorder collects them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class SdkTest {

    /**
     * Each handler only appends, so an event type without a handler here is never recorded, and
     * the list keeps the order in which the bus called the handlers.
     */
    public static class Recorder {
        final List<net.midanex.sdk.event.Event> events = new ArrayList<>();

        /**
         * Synchronized on the Recorder itself, which is the same monitor events() takes while it
         * copies the list.
         */
        private synchronized void add(net.midanex.sdk.event.Event e) {
            events.add(e);
        }

        @Event public void on(StatusEvent e) { add(e); }
        @Event public void on(ConnectionEvent e) { add(e); }
        /**
         * The call-level StatusEvent needs its full name because the imported StatusEvent is the
         * global one; both are recorded into the same list.
         */
        @Event public void on(net.midanex.sdk.event.call.StatusEvent e) { add(e); }
        @Event public void on(VideoEvent e) { add(e); }
        @Event public void on(VideoProfileEvent e) { add(e); }
        @Event public void on(AudioEvent e) { add(e); }
        @Event public void on(AudioRouteEvent e) { add(e); }
        @Event public void on(ScreenshareEvent e) { add(e); }
        @Event public void on(ParticipantsEvent e) { add(e); }
        @Event public void on(ParticipantEvent e) { add(e); }
        @Event public void on(FloorEvent e) { add(e); }
        @Event public void on(RecordingEvent e) { add(e); }
        @Event public void on(RegistrationEvent e) { add(e); }
        @Event public void on(PresenceRequestEvent e) { add(e); }
        @Event public void on(PresenceUpdateEvent e) { add(e); }
        @Event public void on(RosterEvent e) { add(e); }
        @Event public void on(DataChannelOutOfBandEvent e) { add(e); }
        @Event public void on(DataChannelInBandEvent e) { add(e); }
        @Event public void on(DataChannelAckEvent e) { add(e); }
        @Event public void on(AcdQueueEvent e) { add(e); }
        @Event public void on(AcdReadyEvent e) { add(e); }
    }

    /**
     * App id used by activeCall and by subclasses for every user they connect.
     */
    static final String APP_ID = "niva1";

    /**
     * JUnit makes a new test instance for each test, so each test starts with an empty Recorder.
     */
    final Recorder recorder = new Recorder();
    Application app;
    Rtcc rtcc;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.CAMERA);
        Rtcc.init(app);
        rtcc = Rtcc.instance();
        settle();
        rtcc.bus().register(recorder);
    }

    @After
    public void tearDown() throws Exception {
        // System properties are process-wide, so a value a test sets here would otherwise still be
        // set in the next test.
        System.clearProperty("rtcc.caller");
        settle();
        rtcc.bus().unregister(recorder);
    }

    /** Ends any call and session, so the next test starts from IDLE. */
    void settle() throws Exception {
        // Null when no call exists, in which case only the session is ended.
        final Call call = rtcc.call().get();
        if (call != null) {
            call.hangup();
        }
        // while DISCONNECTING the teardown is under way; another disconnect would replace its reason
        if (rtcc.status() != Rtcc.Status.IDLE && rtcc.status() != Rtcc.Status.DISCONNECTING) {
            rtcc.disconnect();
        }
        // Both branches may have started a teardown, so this waits on the reported status rather
        // than on any single event.
        waitUntil(() -> rtcc.status() == Rtcc.Status.IDLE);
    }

    /** The events of a type delivered so far, oldest first. */
    <E> List<E> events(final Class<E> type) {
        // Runs the messages queued on the main looper, so events the SDK has posted but not yet
        // delivered are in the list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        final List<E> result = new ArrayList<>();
        synchronized (recorder) {
            for (Object e : recorder.events) {
                // isInstance also matches subclasses, so asking for a supertype returns every
                // event of its subtypes too.
                if (type.isInstance(e)) {
                    result.add(type.cast(e));
                }
            }
        }
        return result;
    }

    <E> E last(final Class<E> type) {
        final List<E> list = events(type);
        assertTrue("no " + type.getSimpleName(), !list.isEmpty());
        // The list is oldest first, so its last element is the newest event of that type.
        return list.get(list.size() - 1);
    }

    List<Rtcc.Status> statuses() {
        final List<Rtcc.Status> result = new ArrayList<>();
        for (StatusEvent e : events(StatusEvent.class)) {
            // Every StatusEvent counts, so a status reached twice appears twice.
            result.add(e.status());
        }
        return result;
    }

    List<Call.Status> callStatuses() {
        final List<Call.Status> result = new ArrayList<>();
        for (net.midanex.sdk.event.call.StatusEvent e : events(net.midanex.sdk.event.call.StatusEvent.class)) {
            result.add(e.status());
        }
        return result;
    }

    <U extends User> U connect(final User.Builder<U, ?> builder) {
        // The status is read right after connect returns, so the test fails unless the SDK is
        // already CONNECTED by then.
        final U user = rtcc.connect(builder);
        assertEquals(Rtcc.Status.CONNECTED, rtcc.status());
        return user;
    }

    /** Connects an internal user and places a call to the uid; the call is ACTIVE on return. */
    Call activeCall(final String uid, final Call.Parameters parameters) {
        // The caller is the internal user ab12, named Ann.
        connect(User.internal(APP_ID, "ab12").displayName("Ann"));
        rtcc.call().create(uid, parameters);
        final Call call = rtcc.call().get();
        // As with connect, the call must be ACTIVE at once; nothing here waits for it.
        assertEquals(Call.Status.ACTIVE, call.status());
        return call;
    }

    /** Disconnects and waits until the SDK has posted IDLE again. */
    void disconnect() throws Exception {
        // rtcc.status() alone could read IDLE before the matching event has been delivered, so the
        // wait counts recorded IDLE events instead. For example, with one IDLE recorded so far, it
        // ends once a second one arrives; each poll through statuses() runs the main looper again.
        final int idles = Collections.frequency(statuses(), Rtcc.Status.IDLE);
        rtcc.disconnect();
        waitUntil(() -> Collections.frequency(statuses(), Rtcc.Status.IDLE) > idles);
    }
}
