/*
 * Drives ConsultActivity under Robolectric against the call engine reached through
 * Rtcc.instance(), checking a consult's video call from the patient's side. Most tests open the
 * shared CONSULT through ready() or open() and wait for the engine to report CONNECTED. They then
 * tap buttons or answer dialogs, and poll the engine's status or its current call with waitUntil.
 * The engine is one process-wide instance, so the call and status the tests read are the ones the
 * activity drives. The incoming-call tests set the rtcc.caller property before the consult opens.
 * Refusals is put on the engine's bus for one test only and taken off in a finally block.
 */
package com.zalvaza.niva.consult;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.ConsultActivity;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.PreferenceStore;

import net.midanex.sdk.Call;
import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.event.global.ConnectionEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video call of a consult, incoming calls, the camera, ending the consult and logging out. */
public class VideoCallTest extends ConsultTest {

    /**
     * Every call test starts from a consult whose engine is already connected, so a tap on Call or
     * an incoming offer has something to act on.
     */
    private ConsultActivity ready() throws Exception {
        ConsultActivity activity = open(CONSULT);
        waitUntil(() -> Rtcc.instance().status() == Rtcc.Status.CONNECTED);
        // the phone has a back and a front camera, so the switch checks tell them apart
        assertNotEquals(VideoModule.CameraSource.BACK.id, VideoModule.CameraSource.FRONT.id);
        return activity;
    }

    /**
     * Returns false when there is no current call, so it can be polled before a call exists or
     * after one has ended.
     */
    private static boolean callIs(Call.Status status) {
        Call call = Rtcc.instance().call().get();
        return call != null && call.status() == status;
    }

    /**
     * Reads and consumes the next intent Robolectric recorded for the activity, then compares its
     * target class by name.
     */
    private static void startedScreen(ConsultActivity activity, Class<?> screen) {
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callsTheDoctorHangsUpAndEndsTheConsultDuringACall() throws Exception {
        ConsultActivity activity = ready();
        assertTrue(visibleTexts(activity).containsAll(Arrays.asList("Ready for the call", "Call")));
        activity.findViewById(R.id.btn_call).performClick();
        waitUntil(() -> callIs(Call.Status.ACTIVE));
        Call call = Rtcc.instance().call().get();
        // assertSame checks that these very views are wired into the call: the doctor's stream
        // renders into doctor_video and the patient's camera feeds patient_video.
        assertSame(activity.findViewById(R.id.doctor_video), call.participant().videoConsumer());
        assertSame(activity.findViewById(R.id.patient_video), call.video().producer());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.doctor_video).getVisibility());
        assertTrue(visibleTexts(activity).contains("Hang up"));
        View switchCamera = activity.findViewById(R.id.buttonSwitchCam);
        assertTrue(switchCamera.isEnabled());
        switchCamera.performClick();
        assertEquals(VideoModule.CameraSource.BACK, call.parameters().cameraSource());

        activity.findViewById(R.id.btn_hangup).performClick();
        waitUntil(() -> true);
        // After the hang-up the engine holds no call, and the screen returns to its state before
        // the call: doctor view gone, Call offered again.
        assertNull(Rtcc.instance().call().get());
        assertEquals(View.GONE, activity.findViewById(R.id.doctor_video).getVisibility());
        assertTrue(visibleTexts(activity).containsAll(Arrays.asList("Ready for the call", "Call")));

        // ending the consult hangs up, then disconnects at once
        activity.findViewById(R.id.btn_call).performClick();
        waitUntil(() -> callIs(Call.Status.ACTIVE));
        // a later call starts on the front camera, and each tap gives the other one
        switchCamera.performClick();
        assertEquals(VideoModule.CameraSource.BACK, Rtcc.instance().call().get().parameters().cameraSource());
        switchCamera.performClick();
        assertEquals(VideoModule.CameraSource.FRONT, Rtcc.instance().call().get().parameters().cameraSource());
        choose(activity, R.id.action_list_consult, "endConsult");
        answer("Do you want to end this consult?", DialogInterface.BUTTON_POSITIVE);
        // Waiting for IDLE, not for a call status, checks the disconnect that follows the hang-up.
        waitUntil(() -> Rtcc.instance().status() == Rtcc.Status.IDLE);
        assertNull(Rtcc.instance().call().get());
        startedScreen(activity, DashboardActivity.class);
        // An ended consult leaves the current consult id as the empty string.
        assertEquals("", AppConstants.currentConsultEID);
    }

    @Test
    public void acceptsAnIncomingCallAndSwitchesTheCamera() throws Exception {
        // Set before ready(), so the consult opens with an offer from this caller waiting in a
        // dialog.
        System.setProperty("rtcc.caller", "akeller");
        ConsultActivity activity = ready();
        answer("Incoming call from akeller", DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> callIs(Call.Status.ACTIVE));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.patient_video).getVisibility());
        View switchCamera = activity.findViewById(R.id.buttonSwitchCam);
        assertTrue(switchCamera.isEnabled());
        switchCamera.performClick();
        assertEquals(VideoModule.CameraSource.BACK, Rtcc.instance().call().get().parameters().cameraSource());
    }

    @Test
    public void deniesAnIncomingCall() throws Exception {
        System.setProperty("rtcc.caller", "akeller");
        ConsultActivity activity = ready();
        // Declining creates no call and leaves the screen ready for an outgoing one.
        answer("Incoming call from akeller", DialogInterface.BUTTON_NEGATIVE);
        assertNull(Rtcc.instance().call().get());
        assertEquals(View.GONE, activity.findViewById(R.id.doctor_video).getVisibility());
        assertTrue(visibleTexts(activity).containsAll(Arrays.asList("Ready for the call", "Call")));
    }

    @Test
    public void logsOutOfTheServerFromTheConsultMenu() throws Exception {
        ConsultActivity activity = ready();
        // The token is kept before logging out so it can be sent to the server afterwards.
        String token = AppConstants.accessToken;
        choose(activity, R.id.action_list_consult, "logout");
        answer("Do you want to log out?", DialogInterface.BUTTON_POSITIVE);
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        // The log-out finishes later, so the test polls until the stored access token is gone.
        waitUntil(() -> prefs.getString("accessToken") == null);
        assertEquals(Rtcc.Status.IDLE, Rtcc.instance().status());
        // The old token now gets 401 from a patient endpoint, which shows the session ended on the
        // server and not only on the phone.
        assertEquals(401, post("restPatient/patientDashboard", token, new JSONObject()).getInt("httpStatus"));
        startedScreen(activity, LoginActivity.class);
    }

    @Test
    public void aConsultNamedOnlyByItsLaunchConnects() throws Exception {
        // the consult before it was ended and reset, so only the launch names this one
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsultActivity.class).putExtra("consultID", CONSULT);
        // Built straight from an intent that carries only the consultID extra, without open(), and
        // kept in controller.
        controller = Robolectric.buildActivity(ConsultActivity.class, intent).setup();
        waitUntil(() -> Rtcc.instance().status() == Rtcc.Status.CONNECTED);
    }

    @Test
    public void staysDisconnectedWhenTheEngineRefusesTheCallToken() throws Exception {
        // the portal behind a relay that hands out an empty call token
        relay("restCallmanager/authenticateUser", answer -> answer.addProperty("userToken", ""));
        Refusals refusals = new Refusals();
        Rtcc.instance().bus().register(refusals);
        try {
            ConsultActivity activity = open(CONSULT);
            // Both must hold: the bus has seen BAD_CREDENTIALS, and the engine has fallen back to
            // IDLE.
            waitUntil(() -> refusals.badCredentials && Rtcc.instance().status() == Rtcc.Status.IDLE);
            assertTrue(visibleTexts(activity).contains("Not connected"));
            assertFalse(visibleTexts(activity).contains("Call"));
        } finally {
            // Runs even when an assertion fails, so the subscriber never stays on the shared
            // engine's bus.
            Rtcc.instance().bus().unregister(refusals);
        }
    }

    public static class Refusals {
        boolean badCredentials;

        @Event
        public void on(ConnectionEvent event) {
            // |= keeps the flag true once any ConnectionEvent carries BAD_CREDENTIALS, so a later
            // event with another error cannot clear it.
            badCredentials |= event.error() == ConnectionEvent.Error.BAD_CREDENTIALS;
        }
    }
}
