/*
 * Seeds four of the patient's appointments for today, each with a different approval or consult
 * state. It checks how the calendar screen lists them and when it offers a reject button.
 * openCalendar opens the calendar from the dashboard and waits for the adapter to hold three rows.
 * Rows are found through item(), which scrolls each position into view before searching it. One
 * test binds a row through the adapter directly, to see how a row shown again for a cancelled
 * appointment looks.
 */
package com.zalvaza.niva.dashboard;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalvaza.niva.R;
import com.zalvaza.niva.adapter.ConsultCalendarAdapter;
import com.zalvaza.niva.util.AppConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The day's appointments in the calendar, and rejecting one. */
public class CalendarTest extends DashboardScreens {

    @Override
    protected String seed() {
        // Four appointments from 09:00 to 12:00 with four consultants: one ended, one pending, one
        // open, one rejected.
        return "{\"appointments\": ["
                + "{\"patient\": \"demopatient\", \"consultant\": \"akeller\", \"start\": \"today 09:00\", \"approvalStatus\": \"APPROVED\", \"consultStatus\": \"ENDED\"},"
                + "{\"patient\": \"demopatient\", \"consultant\": \"bokafor\", \"start\": \"today 10:00\", \"approvalStatus\": \"PENDING\"},"
                + "{\"patient\": \"demopatient\", \"consultant\": \"cnguyen\", \"start\": \"today 11:00\", \"approvalStatus\": \"APPROVED\", \"consultStatus\": \"OPEN\"},"
                + "{\"patient\": \"demopatient\", \"consultant\": \"fmorales\", \"start\": \"today 12:00\", \"approvalStatus\": \"REJECTED\"}]}";
    }

    private RecyclerView openCalendar() throws Exception {
        openDashboard();
        dashboard.findViewById(R.id.calender_btn).performClick();
        settle();
        RecyclerView appointments = screen().getView().findViewById(R.id.consults_list_recycler_view);
        // Three, not four: the REJECTED appointment is left out of the list.
        waitFor(() -> count(appointments) == 3);
        return appointments;
    }

    @Test
    public void pendingAppointmentIsRejected() throws Exception {
        RecyclerView appointments = openCalendar();
        item(appointments, "Dr. Ben Okafor").findViewById(R.id.reject_appointment).performClick();
        settle();
        assertEquals("Do you want to reject this appointment?", dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After the confirmation the server answers and a second dialog reports success. waitFor
        // keeps running the looper until that message shows.
        waitFor(() -> "The appointment has been rejected.".equals(dialogMessage()));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The list refreshes without the rejected appointment, leaving two rows.
        waitFor(() -> count(appointments) == 2);
        assertNull(item(appointments, "Dr. Ben Okafor"));
    }

    @Test
    public void onlyOpenAppointmentsCanBeRejected() throws Exception {
        RecyclerView appointments = openCalendar();
        // The rejected one is not shown; the ended one can no longer be rejected.
        assertNull(item(appointments, "Dr. Felix Morales"));
        assertRow(appointments, "Dr. Anna Keller", "Ended", View.GONE);
        assertRow(appointments, "Dr. Ben Okafor", "Pending approval", View.VISIBLE);
        assertRow(appointments, "Dr. Chloe Nguyen", "Open", View.VISIBLE);

        // A day without appointments says so.
        pickTomorrowInCalendar();
        // Tomorrow has no appointments, so the list is hidden and a message shows instead.
        waitFor(() -> appointments.getVisibility() == View.GONE);
        assertNotNull(find(screen().getView(), "No consults found."));
    }

    @Test
    public void aRowShownAgainForACancelledAppointmentOffersNothing() throws Exception {
        RecyclerView appointments = openCalendar();
        // This holder showed the pending row, whose reject button was visible.
        RecyclerView.ViewHolder pending = appointments.getChildViewHolder(item(appointments, "Dr. Ben Okafor"));
        ConsultCalendarAdapter adapter = (ConsultCalendarAdapter) appointments.getAdapter();
        // The adapter's data is replaced with one CANCELLED event, and position 0 is bound into
        // the old holder.
        adapter.updateData(new JSONArray().put(new JSONObject().put("eventID", "E1").put("consultantName", "ben okafor")
                .put("approvalStatus", "CANCELLED").put("eventStartsAt", System.currentTimeMillis())));
        adapter.onBindViewHolder(pending, 0);
        // The rebound row hides the reject button even though the holder had it shown before.
        assertEquals(View.GONE, pending.itemView.findViewById(R.id.reject_appointment).getVisibility());
    }

    @Test
    public void withAnEmptyTokenAnotherDayAsksToLogInAgain() throws Exception {
        openCalendar();
        // The token is emptied after the first load, so only the next day's fetch uses it.
        AppConstants.accessToken = "";
        pickTomorrowInCalendar();
        settle();
        assertEquals(dashboard.getString(R.string.msg_permission), dialogMessage());
    }

    /**
     * rejectable is the expected visibility constant of the row's reject button, for example
     * View.GONE.
     */
    private static void assertRow(RecyclerView list, String doctor, String status, int rejectable) {
        View row = item(list, doctor);
        assertNotNull(find(row, status));
        assertEquals(rejectable, row.findViewById(R.id.reject_appointment).getVisibility());
    }
}
