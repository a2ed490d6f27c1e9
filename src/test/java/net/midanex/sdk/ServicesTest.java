/*
 * Tests the data channel, presence and roster, and the ACD module for a connected user. Each step
 * calls the module and then checks the newest matching event at once, because last() runs the main
 * looper before it reads.
 */
package net.midanex.sdk;

import java.util.HashMap;
import java.util.Map;

import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.datachannel.DataChannelAckEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.presence.PresenceRequestEvent;
import net.midanex.sdk.event.presence.PresenceUpdateEvent;
import net.midanex.sdk.event.presence.RosterEvent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The data channel, presence and roster, and the ACD queue, for a registered user. */
public class ServicesTest extends SdkTest {

    @Test
    public void dataChannelDeliversToOnlineUsersAndAcksEverySend() throws Exception {
        connect(User.external(APP_ID, "alice"));

        // The message is sent to the connected user herself. It comes back as an out-of-band event
        // that carries the send id 7 as its sid, alice as its uid and the payload bytes.
        assertTrue(rtcc.dataChannel().send("hi", 7, "alice"));
        final DataChannelOutOfBandEvent received = last(DataChannelOutOfBandEvent.class);
        assertEquals(7, received.sid());
        assertEquals("alice", received.uid());
        assertEquals("hi", new String(received.payload()));
        DataChannelAckEvent ack = last(DataChannelAckEvent.class);
        assertEquals(7, ack.id());
        // Status 1 is the ack for the receiver who got the message.
        assertEquals(1, ack.status());
        assertEquals("alice", ack.receiver());

        assertTrue(rtcc.dataChannel().send("hi", 8, "bob", "carol"));
        // The send to bob and carol adds one ack for each receiver, so the count goes from 1 to 3.
        // Both acks have status 0, and no new out-of-band event arrives, so that count stays 1.
        assertEquals(3, events(DataChannelAckEvent.class).size());
        assertEquals(0, last(DataChannelAckEvent.class).status());
        assertEquals(1, events(DataChannelOutOfBandEvent.class).size());

        // An explicit ack with status 3 for message 7 shows up as an ack event with that same
        // status and id.
        assertTrue(rtcc.dataChannel().ack("alice", 7, 3));
        ack = last(DataChannelAckEvent.class);
        assertEquals(3, ack.status());
        assertEquals(7, ack.id());

        // In-band sending returns false while there is no call, and true once a call to alice
        // exists; the in-band event then carries the payload.
        assertFalse(rtcc.dataChannel().sendInBand("ping"));
        rtcc.call().create("alice");
        assertTrue(rtcc.dataChannel().sendInBand("ping"));
        assertEquals("ping", new String(last(DataChannelInBandEvent.class).payload()));
    }

    @Test
    public void presenceAndRosterAnswerForTheUidsAsked() throws Exception {
        connect(User.external(APP_ID, "alice"));

        // Adding two uids gives a roster event whose index and count are both 2.
        assertTrue(rtcc.roster().add("alice", "bob"));
        assertEquals(2, last(RosterEvent.class).index());
        assertEquals(2, last(RosterEvent.class).count());
        // Setting the own presence to 3 gives an update for alice, the connected uid.
        assertTrue(rtcc.presence().set(3));
        assertEquals("alice", last(PresenceUpdateEvent.class).uid());
        assertEquals(3, last(PresenceUpdateEvent.class).presence());

        final Map<String, Integer> expected = new HashMap<>();
        expected.put("alice", 3);
        // bob never set a presence, so he is expected to answer with 0.
        expected.put("bob", 0);
        assertTrue(rtcc.presence().request("alice", "bob"));
        assertEquals(expected, last(PresenceRequestEvent.class).presences());
        assertFalse(last(PresenceRequestEvent.class).isRoster());
        assertTrue(rtcc.presence().requestAll());
        assertEquals(expected, last(PresenceRequestEvent.class).presences());
        // requestAll returns the same map as the explicit request because the roster holds exactly
        // alice and bob; only the isRoster flag differs.
        assertTrue(last(PresenceRequestEvent.class).isRoster());

        assertTrue(rtcc.roster().remove("bob"));
        // Removing one of the two uids leaves a count of 1, and clear leaves 0.
        assertEquals(1, last(RosterEvent.class).count());
        assertTrue(rtcc.roster().clear());
        assertEquals(0, last(RosterEvent.class).count());
    }

    @Test
    public void acdRequestIsQueuedThenReady() throws Exception {
        connect(User.internal(APP_ID, "ab12"));

        // The queue event's request has length 1; the ready event then carries a ready request for
        // uid acd12.
        assertTrue(rtcc.acd().request(0xff, 0x12));
        assertEquals(1, last(AcdQueueEvent.class).request().length());
        final AcdModule.Request request = last(AcdReadyEvent.class).request();
        assertTrue(request.isReady());
        assertEquals("acd12", request.uid());
        assertTrue(rtcc.acd().cancel());
        // The request object taken from the ready event reports being cancelled after cancel(), so
        // cancel changes the state of that same object.
        assertTrue(request.isCancelled());
    }
}
