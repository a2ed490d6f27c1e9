/*
 * Sends push data messages through the app's MessagingService and checks where they land: on the
 * consult screen and the dashboard calendar while those are up, or in the tray when the process is
 * marked as cached. The seed adds a second appointment, E901, beside the started consult, so the
 * calendar starts with two entries that a rejection cuts to one. Before each push the test changes
 * the server's state through a direct API call, and the message's action names the endpoint whose
 * data changed. Each dashboard is destroyed after its pending requests are cancelled.
 */
package com.zalvaza.niva.consult;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.zalvaza.niva.App;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.ConsultActivity;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.fragment.AppointmentCalendarFragment;
import com.zalvaza.niva.service.MessagingService;
import com.zalvaza.niva.util.AppConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages reach the screens that are up, or the tray while the app is in the background. */
public class PushTest extends ConsultTest {

    @Override
    protected String seed() {
        // Replaces the base seed: E900 without forms, plus E901 later today, which has no approval
        // or consult status.
        return "{\"appointments\": [{\"id\": \"" + CONSULT + "\", \"patient\": \"demopatient\", \"consultant\": \"akeller\","
                + " \"start\": \"today 00:00\", \"approvalStatus\": \"APPROVED\", \"consultStatus\": \"STARTED\"},"
                + " {\"id\": \"E901\", \"patient\": \"demopatient\", \"consultant\": \"akeller\", \"start\": \"today 23:30\"}]}";
    }

    /** Delivers a data message as the push service does. */
    private static void push(String page, String action, String message) throws Exception {
        // Every message names the consult E900, and its page and action say which screen and which
        // endpoint it concerns.
        Map<String, String> data = new HashMap<>();
        data.put("title", "Consult");
        data.put("body", message);
        data.put("page", page);
        data.put("action", action);
        data.put("consultEID", CONSULT);
        deliver(new RemoteMessage(data, null));
    }

    private static void deliver(RemoteMessage message) throws Exception {
        // A fresh service is created for each message, and onMessageReceived is called on it
        // directly.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(message);
        // The condition holds at once, so waitUntil returns at its first check.
        waitUntil(() -> true);
    }

    private static int calendarEntries(DashboardActivity dashboard) {
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.fragment_container).findViewById(R.id.consults_list_recycler_view);
        // Returns 0 while the calendar list or its adapter is not there yet, so the waits below
        // can poll before the calendar is shown.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void reachTheConsultTheDashboardAndTheCalendar() throws Exception {
        ConsultActivity consult = open(CONSULT);
        // Once the first milestone fetch is over, the push below leads to a later fetch rather
        // than the first one.
        waitUntil(() -> !AppConstants.isFirstMilestoneFetch);
        // The form is submitted through the API as the signed-in patient, so only the push tells
        // the open screen about it.
        post("restConsultation/submitMedicalForm", AppConstants.accessToken, new JSONObject("{\"consultEID\": \"E900\","
                + " \"medicalFormName\": \"Patient_ConsultInformation\", \"chiefComplaint\": \"Cough\"}"));
        push("consult", "restConsultation/getCurrentConsultRecentMilestones", "Your consult was updated");
        // The new milestone appears only after the push makes the screen fetch again.
        waitUntil(() -> visibleTexts(consult).contains("Dana Miller submitted the Patient_ConsultInformation form."));
        assertEquals("Form submitted", ConsultActivity.milestones.get(0).getHeader());
        // Index 2 is the closing entry, after the new form milestone and the consult start.
        assertEquals("All milestones loaded", ConsultActivity.milestones.get(2).getMessage());
        // Destroyed here so that only the dashboard is up for the calendar pushes.
        controller.pause().stop().destroy();

        tourSeen(11L);
        ActivityController<DashboardActivity> board = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = board.get();
        dashboard.findViewById(R.id.calender_btn).performClick();
        // Both seeded appointments are listed before the rejection.
        waitUntil(() -> calendarEntries(dashboard) == 2);
        post("restSchedule/rejectAppointmentRequest", AppConstants.accessToken, new JSONObject().put("eventID", "E901"));
        push("calendar", "restSchedule/fetchPatientAppointments", "Your appointment was declined");
        // The rejected appointment leaves the list, and the push's body is shown on the dashboard.
        waitUntil(() -> calendarEntries(dashboard) == 1 && visibleTexts(dashboard).contains("Your appointment was declined"));

        // A message with no data, only a notification text, still shows that text on the
        // dashboard.
        deliver(new RemoteMessage(null, "Welcome back"));
        assertTrue(visibleTexts(dashboard).contains("Welcome back"));
        App.getInstance().cancelPendingRequests();
        board.pause().stop().destroy();
    }

    @Test
    public void goToTheTrayInTheBackground() throws Exception {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
        // IMPORTANCE_CACHED marks the app's only listed process as being in the background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        push("consult", "restConsultation/getCurrentConsultRecentMilestones", "Your consult was updated");
        // A consult update received in the background produces no tray notification.
        assertEquals(0, shadowOf(notifications).size());
        push("calendar", "restSchedule/fetchPatientAppointments", "Your appointment was declined");
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Your appointment was declined", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent returns the intent that the PendingIntent wraps, which the test reuses to
        // start the dashboard as a tap would.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DashboardActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("calendar", tap.getStringExtra("page"));

        // The tap opens the calendar once; back in the app later, the user's own screen stays.
        tourSeen(11L);
        ActivityController<DashboardActivity> board = Robolectric.buildActivity(DashboardActivity.class, tap).setup();
        // Started from the tap, the dashboard shows the calendar fragment in its container.
        assertTrue(board.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AppointmentCalendarFragment);
        board.get().onBackPressed();
        // Leaving and returning through stop and restart keeps the same intent, yet the container
        // stays empty, so the calendar page is not opened a second time.
        board.pause().stop().restart().resume();
        idle();
        assertNull(board.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        App.getInstance().cancelPendingRequests();
        board.pause().stop().destroy();
    }
}
