/*
 * Walks the dashboard's booking flow one screen at a time: date and slot, consultant, afflictions,
 * summary and card payment. It then checks that the booked appointment shows in the calendar.
 * seed() swaps in consultants with fixed hours, but only for tests whose names start with
 * theChosenSlot; it reads the name through the TestName rule, and other tests get the inherited
 * seed. billing() returns a charge function that reads the paying field on each charge. This lets
 * one test get a decline and then a payment by setting the field between two taps of the pay
 * button. After a paid booking, the dashboard finishes and restarts, and the test builds the new
 * activity from the recorded intent.
 */
package com.zalvaza.niva.dashboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.fragment.AfflictionsFragment;
import com.zalvaza.niva.fragment.AppointmentSummaryFragment;
import com.zalvaza.niva.fragment.BookAppointmentCreditCardFragment;
import com.zalvaza.niva.fragment.ConsultantFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Calendar;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import portal.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Booking an appointment from the dashboard through every step to the payment, refused
 * while unpaid; once the test makes the billing pay, the appointment shows in the calendar.
 */
public class BookAppointmentTest extends DashboardScreens {

    /**
     * Read on every charge by billing(): false hands the charge to Billing.UNPAID, and true
     * answers with the transaction id "TX1".
     */
    private boolean paying;

    /**
     * JUnit fills this public rule field with the running test's name, which seed() reads.
     */
    @Rule
    public final TestName test = new TestName();

    /**
     * For the slot test: in the server's zone (UTC-12) today's slots from noon are always to come.
     * Vera Lane has two every day, Walt Gray two more on tomorrow's weekday only.
     */
    @Override
    protected String seed() {
        // Only the slot test needs the fixed hours; every other test keeps the base seed.
        if (!test.getMethodName().startsWith("theChosenSlot")) {
            return super.seed();
        }
        // The weekday of tomorrow in UTC, cut to three letters; for example MONDAY becomes "MON",
        // the same form as the day names in the every-day list.
        String tomorrow = LocalDate.now(ZoneOffset.UTC).plusDays(1).getDayOfWeek().name().substring(0, 3);
        return "{\"timeZone\": \"Etc/GMT+12\", \"consultants\": [" + consultant("vlane", "vera lane", "\"MON\", \"TUE\", \"WED\", \"THU\", \"FRI\", \"SAT\", \"SUN\"", "12:00", "13:00")
                + ", " + consultant("wgray", "walt gray", "\"" + tomorrow + "\"", "13:00", "14:00") + "]}";
    }

    /** A consultant free on the given days between the given times. */
    private static String consultant(String username, String name, String days, String from, String to) {
        // Values are pasted in without escaping, so days must already be a quoted, comma-separated
        // list such as "\"MON\", \"TUE\"".
        return "{\"username\": \"" + username + "\", \"name\": \"" + name + "\", \"gender\": \"MALE\", \"speciality\": \"PEDIATRICS\", \"states\": [\"NY\"],"
                + " \"price\": 40, \"availability\": [{\"days\": [" + days + "], \"from\": \"" + from + "\", \"to\": \"" + to + "\"}]}";
    }

    @Override
    protected Billing billing() {
        // The first tap on pay, with paying false, goes to UNPAID.charge and is declined. Once
        // paying is true, the same lambda returns "TX1".
        return (username, cardId, amountCents) -> paying ? "TX1" : Billing.UNPAID.charge(username, cardId, amountCents);
    }

    @Test
    public void bookingIsPaidThenShowsInTheCalendar() throws Exception {
        openDashboard();
        dashboard.findViewById(R.id.appointment_btn).performClick();
        settle();
        String time = pickTomorrowsFirstSlot();
        View screen = screen().getView();
        Button proceed = screen.findViewById(R.id.btnProceedStepTwo);
        // The proceed button's label ends with a comma, a space and the chosen slot's time.
        assertTrue(proceed.getText().toString().endsWith(", " + time));
        proceed.performClick();
        settle();

        assertTrue(screen() instanceof ConsultantFragment);
        ListView consultants = screen().getView().findViewById(R.id.consultantList);
        waitFor(() -> consultants.getChildCount() > 0);
        // The first consultant's trimmed name is kept so it can be matched later in the summary
        // and the calendar.
        String doctor = ((TextView) consultants.getChildAt(0).findViewById(R.id.consultant_name)).getText().toString().trim();
        consultants.getChildAt(0).findViewById(R.id.consult_card_view).performClick();
        screen().getView().findViewById(R.id.btnProceedStepThree).performClick();
        settle();

        assertTrue(screen() instanceof AfflictionsFragment);
        ((Spinner) screen().getView().findViewWithTag("symptomDuration")).setSelection(2);
        describeAfflictions();

        assertTrue(screen() instanceof AppointmentSummaryFragment);
        // The afflictions live in the dashboard's appointmentDetails, which the steps share.
        assertEquals("A sore throat", dashboard.appointmentDetails.getAfflictions().get("chiefComplaint"));
        // back on the form, the chosen duration is shown and kept
        dashboard.onBackPressed();
        settle();
        assertEquals("A few days", ((Spinner) screen().getView().findViewWithTag("symptomDuration")).getSelectedItem());
        assertEquals("fewDays", dashboard.appointmentDetails.getAfflictions().get("symptomDuration"));
        screen().getView().findViewById(R.id.afflictions_next).performClick();
        settle();
        String summary = ((TextView) screen().getView().findViewById(R.id.appointment_summary)).getText().toString();
        // Both sides are lowercased, so the check does not depend on how the summary capitalises
        // the name.
        assertTrue(summary.toLowerCase().startsWith("book a video consult with dr. " + doctor.toLowerCase()));
        screen().getView().findViewById(R.id.appointment_summary_next).performClick();
        settle();

        assertTrue(screen() instanceof BookAppointmentCreditCardFragment);
        ListView cards = screen().getView().findViewById(R.id.credit_card_recycler_view);
        // The list must settle at exactly two rows, one of them the card ending in 4242.
        waitFor(() -> cards.getChildCount() == 2);
        assertNotNull(row(cards, "Card ending with 4242"));
        View pay = screen().getView().findViewById(R.id.pay_btn);
        pay.performClick();
        // With paying still false the charge is refused, the decline dialog appears, and it is
        // dismissed before the retry.
        waitFor(() -> "The payment was declined: the appointment was not booked.".equals(dialogMessage()));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The same pay view is tapped again, now with charges succeeding.
        paying = true;
        pay.performClick();
        // A paid booking finishes the dashboard and starts it anew; the restart intent is the next
        // one recorded.
        waitFor(dashboard::isFinishing);
        Intent restart = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), restart.getComponent().getClassName());

        // The field is replaced with the new instance so that screen() and the other helpers act
        // on it.
        dashboard = Robolectric.buildActivity(DashboardActivity.class, restart).setup().get();
        settle();
        dashboard.findViewById(R.id.calender_btn).performClick();
        waitForAnswers();
        settle();
        pickTomorrowInCalendar();
        RecyclerView appointments = screen().getView().findViewById(R.id.consults_list_recycler_view);
        // Tomorrow holds exactly one appointment, the one just booked, still awaiting approval.
        waitFor(() -> appointments.getChildCount() == 1);
        assertEquals(1, appointments.getAdapter().getItemCount());
        assertNotNull(find(appointments, "Dr. " + doctor));
        assertNotNull(find(appointments, "Pending approval"));
    }

    @Test
    public void theChosenSlotOutlivesACancelledPickerAndABackToTodaysFewerSlots() throws Exception {
        openDashboard();
        dashboard.findViewById(R.id.appointment_btn).performClick();
        settle();
        pickTomorrowsFirstSlot();
        View screen = screen().getView();
        // The slot grid for tomorrow holds four entries under this test's seed.
        ViewGroup slots = screen.findViewById(R.id.gvFirstAvailableSlotList);
        // 12:00 and 12:30 are Vera Lane's, 13:00 and 13:30 Walt Gray's
        slots.getChildAt(2).performClick();
        // The date picker is opened and then cancelled; the slot chosen before must stay chosen.
        screen.findViewById(R.id.btnAppointmentDate).performClick();
        settle();
        ((DatePickerDialog) dashboard.getFragmentManager().findFragmentByTag("Date Picker Tag"))
                .getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_cancel).performClick();
        settle();
        screen.findViewById(R.id.btnProceedStepTwo).performClick();
        settle();
        ListView consultants = screen().getView().findViewById(R.id.consultantList);
        waitFor(() -> consultants.getChildCount() > 0);
        // The consultant free only from 13:00 is listed, which shows that the third slot survived
        // the cancelled picker.
        assertNotNull(find(consultants, "Walt Gray"));

        // Back on the first step, today's two slots show; a tap on one chooses it.
        dashboard.onBackPressed();
        settle();
        ViewGroup today = screen().getView().findViewById(R.id.gvFirstAvailableSlotList);
        // Today offers only the every-day consultant's two slots, because the other consultant is
        // free on tomorrow's weekday only.
        waitFor(() -> today.getChildCount() == 2);
        today.getChildAt(1).performClick();
        // A visible proceed button shows that the tap on today's slot chose it.
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.btnProceedStepTwo).getVisibility());
    }
}
