/*
 * Exercises the Call API on top of the SDK test base: outbound calls by uid, calls by six-digit
 * and external users to their own key, and an inbound call whose caller is set through the
 * rtcc.caller system property. Assertions read both the Call object and the ordered list of call
 * statuses. Each test or loop pass connects and then disconnects, so the next connect starts from
 * idle.
 */
package net.midanex.sdk;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Placing, receiving and ending calls. */
public class CallTest extends SdkTest {

    @Test
    public void outboundCallByUidGoesActiveAndHangsUp() throws Exception {
        final Call call = activeCall("bob", new Call.Parameters());

        assertEquals(Call.Type.CALL_OUTBOUND, call.type());
        assertEquals("bob", call.participant().uid());
        // A placed call gets a real id, not the UNDEFINED_ID sentinel.
        assertTrue(call.id() != Call.UNDEFINED_ID);
        // The list must match exactly and in order, so an outbound call has no RINGING step.
        assertEquals(Arrays.asList(Call.Status.CREATING, Call.Status.PROCEEDING, Call.Status.ACTIVE), callStatuses());

        call.hangup();
        // ended before hangup() returns, so the app's disconnect right after it is not refused
        assertNull(rtcc.call().get());
        assertEquals(Call.EndReason.LOCAL, call.endReason());
        // ENDED comes fourth, right after ACTIVE.
        assertEquals(Call.Status.ENDED, callStatuses().get(3));

        // an external uid, audio only
        rtcc.call().create("bob", new Call.Parameters().uidType(Call.Parameters.UID_TYPE_EXTERNAL).video(false));
        // The created call is read back through get(), and with the external uid type and video
        // off it is active but sends no video.
        final Call audioOnly = rtcc.call().get();
        assertEquals(Call.Status.ACTIVE, audioOnly.status());
        assertFalse(audioOnly.video().isSending());
        audioOnly.hangup();
        assertNull(rtcc.call().get());
    }

    @Test
    public void sixDigitsAndExternalUsersCallTheirOwnId() throws Exception {
        // Runs the same steps for both user kinds, with a disconnect at the end of each pass so
        // that the second connect starts clean.
        for (User.Builder<?, ?> builder : Arrays.<User.Builder<?, ?>>asList(
                User.sixDigits(APP_ID, "123456"), User.external(APP_ID, "alice"))) {
            assertEquals(User.Status.REGISTERED, connect(builder).status());
            // create() with no callee calls the user's own key, which is the six digits or the
            // external id.
            rtcc.call().create();
            final Call call = rtcc.call().get();
            assertEquals(Call.Status.ACTIVE, call.status());
            assertEquals(builder instanceof User.SixDigits.Builder ? "123456" : "alice", call.key());
            call.hangup();
            disconnect();
        }
    }

    @Test
    public void incomingCallFromTheConfiguredCallerIsAcceptedOrDenied() throws Exception {
        // Set before connect, this property names the caller of the inbound call that the
        // connected user receives.
        System.setProperty("rtcc.caller", "drsmith");

        connect(User.internal(APP_ID, "ab12"));
        Call call = rtcc.call().get();
        assertEquals(Call.Type.CALL_INBOUND, call.type());
        assertEquals(Call.Status.RINGING, call.status());
        assertEquals("drsmith", call.participant().uid());
        call.accept();
        // An inbound call goes through RINGING, not PROCEEDING, before it becomes ACTIVE.
        assertEquals(Arrays.asList(Call.Status.CREATING, Call.Status.RINGING, Call.Status.ACTIVE), callStatuses());
        call.hangup();
        disconnect();

        connect(User.internal(APP_ID, "ab12"));
        call = rtcc.call().get();
        // Denying a ringing call ends it with a LOCAL reason and clears the current call, just as
        // hangup does.
        call.deny();
        assertNull(rtcc.call().get());
        assertEquals(Call.Status.ENDED, call.status());
        assertEquals(Call.EndReason.LOCAL, call.endReason());
    }
}
