/*
 * Drives Rtcc connect and disconnect for an internal user and checks the status sequence, the
 * connection and registration events, and the background flag around them. Other cases cover an
 * empty token, a network loss forced by going to the background during a call, and a disconnect
 * asked for while a call is active, which is held until the call has ended.
 */
package net.midanex.sdk;

import java.util.Arrays;

import net.midanex.sdk.event.global.ConnectionEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Connecting and disconnecting users, and the branches the connection rests on (external and
 * six-digit users connect in CallTest). */
public class ConnectionTest extends SdkTest {

    @Test
    public void internalUserConnectsAuthenticatesAndDisconnects() throws Exception {
        final User.Internal user = connect(User.internal(APP_ID, "ab12").displayName("Ann"));

        // connect reaches CONNECTED through CONNECTING, and the connection event carries no error.
        assertEquals(Arrays.asList(Rtcc.Status.CONNECTING, Rtcc.Status.CONNECTED), statuses());
        assertNull(last(ConnectionEvent.class).error());
        assertEquals(User.Status.REGISTERED, last(RegistrationEvent.class).status());
        // The connected user is the one passed to connect.
        assertEquals(user, rtcc.user());

        user.displayName("Ann Lee");
        assertEquals("Ann Lee", user.displayName());
        rtcc.goToBackground();
        assertTrue(rtcc.isInBackground());
        rtcc.goToForeground();
        assertFalse(rtcc.isInBackground());

        disconnect();
        assertEquals(Arrays.asList(Rtcc.Status.CONNECTING, Rtcc.Status.CONNECTED,
                Rtcc.Status.DISCONNECTING, Rtcc.Status.IDLE), statuses());
        // A normal disconnect still reports an error value, DISCONNECTED, and clears the user.
        assertEquals(ConnectionEvent.Error.DISCONNECTED, last(ConnectionEvent.class).error());
        assertNull(rtcc.user());
    }

    @Test
    public void aSessionEndedInBackgroundLeavesTheNextOneInForeground() throws Exception {
        connect(User.internal(APP_ID, "ab12"));
        rtcc.goToBackground();
        disconnect();
        // back in the foreground while IDLE: the engine is not told, its session has ended
        rtcc.goToForeground();

        // The new session starts in the foreground because the return to the foreground above was
        // made while idle.
        connect(User.internal(APP_ID, "ab12"));
        assertFalse(rtcc.isInBackground());
    }

    @Test
    public void emptyTokenGetsBadCredentials() throws Exception {
        // The result of connect is read only after settle(). An empty token is refused, the status
        // falls back to IDLE, and no registration event is sent.
        rtcc.connect(User.internal(APP_ID, ""));
        settle();

        assertEquals(ConnectionEvent.Error.BAD_CREDENTIALS, last(ConnectionEvent.class).error());
        assertEquals(Rtcc.Status.IDLE, rtcc.status());
        assertTrue(events(RegistrationEvent.class).isEmpty());
    }

    @Test
    public void networkLostDuringACallEndsItAndTheSessionComesBack() throws Exception {
        final Call call = activeCall("bob", new Call.Parameters());
        rtcc.user().displayName("Ann Lee");

        // in background with a call, the SDK drops the link brutally
        rtcc.goToBackground();

        assertNull(rtcc.call().get());
        assertEquals(Call.EndReason.UNEXPECTED, call.endReason());
        assertTrue(statuses().containsAll(Arrays.asList(Rtcc.Status.NETWORK_LOST, Rtcc.Status.CONNECTED)));
        // NETWORK_LOST must be the next-to-last status and CONNECTED the last, so the session
        // reconnected after the loss.
        assertEquals(Rtcc.Status.NETWORK_LOST, statuses().get(statuses().size() - 2));
        assertEquals(Rtcc.Status.CONNECTED, rtcc.status());
        // the engine gives back the name it was told
        assertEquals("Ann Lee", rtcc.user().displayName());
        rtcc.goToForeground();
        assertFalse(rtcc.isInBackground());
    }

    @Test
    public void disconnectWaitsUntilTheCallHasEnded() throws Exception {
        final Call call = activeCall("bob", new Call.Parameters());

        // With a call active, disconnect leaves the status CONNECTED and the call in place.
        rtcc.disconnect();
        assertEquals(Rtcc.Status.CONNECTED, rtcc.status());
        assertNotNull(rtcc.call().get());

        // as the app does: hang up, then disconnect at once
        call.hangup();
        assertEquals(Call.Status.ENDED, call.status());
        // Disconnecting right after hangup reaches IDLE, because hangup has already ended the
        // call.
        disconnect();
        assertEquals(Rtcc.Status.IDLE, rtcc.status());
    }
}
