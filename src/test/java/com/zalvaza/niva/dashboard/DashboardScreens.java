package com.zalvaza.niva.dashboard;

import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvaza.niva.AppTest;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard of the shipped patient, opened as after a log-in, with the helpers its screens'
 * tests share.
 */
abstract class DashboardScreens extends AppTest {

    protected DashboardActivity dashboard;

    /** Opens the dashboard as AppTest does, keeps it and lets it lay out. */
    @Override
    protected DashboardActivity openDashboard() throws Exception {
        dashboard = super.openDashboard();
        settle();
        return dashboard;
    }

    /** Runs what the main looper has due, including delayed posts and layout passes. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The screen shown over the dashboard. */
    protected Fragment screen() {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits for the answers, then for the screen to be laid out. */
    protected void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        waitUntil(() -> {
            settle();
            return condition.call();
        });
    }

    /** The rows a list holds, shown or not. */
    protected static int count(RecyclerView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The row of a list that shows text, scrolled into view; null when none does. */
    protected static View item(RecyclerView list, String text) {
        for (int i = 0; i < count(list); i++) {
            list.scrollToPosition(i);
            settle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (find(row, text) != null) {
                return row;
            }
        }
        return null;
    }

    /** The row of a list (a direct child) that shows text. */
    protected static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Picks a day in the date picker the screen has just opened and presses its OK. */
    protected void pickDate(Calendar day) {
        settle();
        DatePickerDialog picker = (DatePickerDialog) dashboard.getFragmentManager().findFragmentByTag("Date Picker Tag");
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        settle();
    }

    /** On the date and time step: picks tomorrow and its first free slot; returns the slot's time. */
    protected String pickTomorrowsFirstSlot() throws Exception {
        View screen = screen().getView();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        waitForAnswers();
        screen.findViewById(R.id.btnAppointmentDate).performClick();
        pickDate(tomorrow);
        waitForAnswers();
        ViewGroup slots = screen.findViewById(R.id.gvFirstAvailableSlotList);
        waitFor(() -> slots.getChildCount() > 0);
        slots.getChildAt(0).performClick();
        return ((TextView) slots.getChildAt(0).findViewById(R.id.tvAvailableTime)).getText().toString();
    }

    /** On the afflictions step: fills the required fields and goes on to the summary. */
    protected void describeAfflictions() {
        View form = screen().getView();
        long now = SystemClock.uptimeMillis();
        form.findViewWithTag("accidentDate").dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        pickDate(Calendar.getInstance());
        // the problem typed last is saved as it is typed
        ((TextInputLayout) form.findViewWithTag("chiefComplaint")).getEditText().setText("A sore throat");
        form.findViewById(R.id.afflictions_next).performClick();
        settle();
    }

    /** On the calendar: picks the day after today in the strip of days. */
    protected void pickTomorrowInCalendar() {
        RecyclerView days = screen().getView().findViewById(R.id.calendarView);
        View today = row(days, String.format("%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
        days.getChildAt(days.indexOfChild(today) + 1).performClick();
    }
}
