/*
 * Checks conference calls created on a MeetingPoint, where the boolean argument selects host or
 * attendee, and checks the RecordingModule of a mirroring host call. Participant, floor and
 * recording state is read both through the module getters and through the most recent events of
 * each type. The first test connects twice, with a hangup and disconnect between, so the attendee
 * case starts a fresh session.
 */
package net.midanex.sdk;

import net.midanex.sdk.event.call.FloorEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.RecordingEvent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Conferences on a meeting point, and recording. */
public class ConferenceTest extends SdkTest {

    private static final String MPID = "mp0123456789abcdefghijklmnopqr";

    @Test
    public void hostGetsParticipantsAndFloorAndMutesAllButAnAttendeeCannot() throws Exception {
        connect(User.internal(APP_ID, "ab12").displayName("Ann"));
        // Created as host on a point in CREATED status, the call is of type CONFERENCE_HOST and
        // the user is admin.
        rtcc.call().create(new MeetingPoint(MPID, true, MeetingPoint.Status.CREATED));
        Call call = rtcc.call().get();
        assertEquals(Call.Type.CONFERENCE_HOST, call.type());
        assertEquals(Call.Status.ACTIVE, call.status());

        final ConferenceModule conference = call.conference();
        assertTrue(conference.myself().isAdmin());
        // The single other participant carries the meeting point id as its uid. The floor event
        // and activeSpeaker return that very object, not an equal copy.
        final Participant[] others = last(ParticipantsEvent.class).participants();
        assertEquals(1, others.length);
        assertEquals(MPID, others[0].uid());
        assertSame(others[0], last(FloorEvent.class).participants()[0]);
        assertSame(others[0], conference.activeSpeaker());

        conference.mute(true);
        assertTrue(conference.isMuted());
        // Muting all as host leaves two ParticipantEvents recorded.
        assertEquals(2, events(ParticipantEvent.class).size());
        call.hangup();
        disconnect();

        connect(User.internal(APP_ID, "ab12"));
        rtcc.call().create(new MeetingPoint(MPID, false, MeetingPoint.Status.HOSTED));
        call = rtcc.call().get();
        assertEquals(Call.Status.ACTIVE, call.status());
        assertFalse(call.conference().myself().isAdmin());
        // As attendee on a HOSTED point, the user is not admin and mute(true) leaves the
        // conference unmuted.
        call.conference().mute(true);
        assertFalse(call.conference().isMuted());
        assertEquals(2, events(ParticipantEvent.class).size());
    }

    @Test
    public void mirroringHostRecordsPausesResumesAndStops() throws Exception {
        connect(User.internal(APP_ID, "ab12"));
        // mirroring() starts a conference call with the user as host, without a meeting point.
        rtcc.call().mirroring();
        final Call call = rtcc.call().get();
        assertEquals(Call.Type.CONFERENCE_HOST, call.type());
        assertEquals(Call.Status.ACTIVE, call.status());

        final RecordingModule recording = call.conference().recording();
        recording.start("https://records.example/consult1");
        assertTrue(recording.isRecording());
        assertTrue(last(RecordingEvent.class).isRecording());
        recording.pause();
        assertTrue(recording.isPaused());
        recording.resume();
        assertTrue(recording.isRecording());
        recording.stop();
        assertTrue(recording.isStopped());
        // One RecordingEvent each for start, pause, resume and stop, four in total, and the last
        // one reports not recording.
        assertEquals(4, events(RecordingEvent.class).size());
        assertFalse(last(RecordingEvent.class).isRecording());
    }
}
