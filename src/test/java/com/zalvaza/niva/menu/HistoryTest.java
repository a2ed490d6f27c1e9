/*
 * Seeds twelve ended consults and checks the history screen. It loads ten at first and the other
 * two on scrolling, and it opens a consult's details in a dialog fragment. It reloads from the
 * first page when the date range changes and refuses an end date before the start. With an empty
 * token it asks for login again, and it shows the first page again when its view is rebuilt.
 * Server calls are counted with the inherited calls helper, which reads the server's log.
 */
package com.zalvaza.niva.menu;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.AppUtils;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Consult history, paged, and one consult's details. */
public class HistoryTest extends MenuTest {

    @Override
    protected String seed() {
        // Consult i starts 1 + i % 6 days ago at hour 8 + i. So i = 0 is today-1 at 8:00, i = 5 is
        // today-6 at 13:00 and i = 6 is today-1 at 14:00. That gives two consults on each of the
        // past six days, at hours 8 to 19, with transaction IDs TX0 to TX11.
        StringBuilder appointments = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            appointments.append(i == 0 ? "" : ",").append("{\"patient\": \"demopatient\", \"consultant\": \"akeller\", ")
                    .append("\"start\": \"today-").append(1 + i % 6).append(" ").append(8 + i).append(":00\", ")
                    .append("\"approvalStatus\": \"APPROVED\", \"consultStatus\": \"ENDED\", \"charge\": 4599, ")
                    .append("\"transactionId\": \"TX").append(i).append("\"}");
        }
        return "{\"appointments\": [" + appointments + "]}";
    }

    @Test
    public void historyPagesOnScrollAndShowsAConsultsDetails() throws Exception {
        DashboardActivity dashboard = openDashboard();
        RecyclerView list = (RecyclerView) openHistory(dashboard).findViewById(R.id.consults_list_recycler_view);

        // This scroll reaches far enough to ask for the second page.
        list.scrollBy(0, 400);
        // scrolling on while that page is on its way asks for no other page
        list.scrollBy(0, 400);
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        list.scrollBy(0, 2000);
        waitForAnswers();

        list.getChildAt(0).performClick();
        idle();
        View details = ((DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("HistoryDetails")).getView();
        assertEquals("Dr. anna keller", text(details, R.id.doctor_name_txt_view));
        // The seeded charge of 4599 reads "$45".
        assertEquals("$45", text(details, R.id.payment_txt_view));
        assertTrue(text(details, R.id.transaction_id_txt_view).startsWith("TX"));
        // a consult without forms was last changed when it ended, not at the epoch
        assertNotEquals(dashboard.getString(R.string.last_modified_on, AppUtils.formatDateTimeMillis(0)), text(details, R.id.last_edited_txt_view));
        // All 12 are loaded: scrolling to the end asks for no third page.
        assertEquals(2, calls("restPatient/fetchAppointmentsHistory"));
    }

    @Test
    public void aNewRangeReloadsFromItsFirstPageAndAnEndBeforeTheStartIsRefused() throws Exception {
        DashboardActivity dashboard = openDashboard();
        View history = openHistory(dashboard);
        RecyclerView list = (RecyclerView) history.findViewById(R.id.consults_list_recycler_view);

        pick(history, R.id.end_date_edit_txt, -5);
        // With the end set to five days ago, only days 5 and 6 remain. Those are i = 4, 5, 10 and
        // 11, so four rows.
        waitUntil(() -> list.getAdapter().getItemCount() == 4);

        // A start of today falls after that end, so the end field shows the error and no request
        // is sent.
        pick(history, R.id.start_date_edit_txt, 0);
        assertEquals(dashboard.getString(R.string.error_start_date_before_than_end_date),
                ((TextInputLayout) history.findViewById(R.id.input_end_date)).getError());

        pick(history, R.id.end_date_edit_txt, 0);
        // Start and end are both today, and no consult is seeded for today, so the empty layout
        // shows and the list hides.
        waitUntil(() -> history.findViewById(R.id.no_consult_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        // Three calls: the first page, the five-days-ago range and today's range. The refused pick
        // made none.
        assertEquals(3, calls("restPatient/fetchAppointmentsHistory"));
    }

    @Test
    public void withAnEmptyTokenARowAsksToLogInAgain() throws Exception {
        DashboardActivity dashboard = openDashboard();
        RecyclerView list = (RecyclerView) openHistory(dashboard).findViewById(R.id.consults_list_recycler_view);
        // The empty token is set after the list has loaded, so only the row tap sees it.
        AppConstants.accessToken = "";
        list.getChildAt(0).performClick();
        idle();
        assertEquals(dashboard.getString(R.string.msg_permission), dialogMessage());
        assertNull(dashboard.getSupportFragmentManager().findFragmentByTag("HistoryDetails"));
    }

    @Test
    public void aViewMadeAgainShowsItsFirstPage() throws Exception {
        DashboardActivity dashboard = openDashboard();
        openHistory(dashboard);
        // as on a return from the back stack: the view goes and comes back, the fragment stays
        Fragment history = dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Detaching and then attaching with commitNow rebuilds the fragment's view at once, while
        // the same fragment object stays.
        dashboard.getSupportFragmentManager().beginTransaction().detach(history).commitNow();
        dashboard.getSupportFragmentManager().beginTransaction().attach(history).commitNow();
        RecyclerView list = (RecyclerView) history.getView().findViewById(R.id.consults_list_recycler_view);
        // The rebuilt view needs an adapter holding the first page of ten.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
    }

    /** Opens history from the menu once its first page has arrived. */
    private View openHistory(DashboardActivity dashboard) throws Exception {
        choose(dashboard, R.id.action_list_dashboard, "HistoryFragment");
        View history = dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        RecyclerView list = (RecyclerView) history.findViewById(R.id.consults_list_recycler_view);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        return history;
    }

    /** Taps a date field and picks the day so many days from today in its picker. */
    private static void pick(View history, int field, int daysFromToday) {
        // The field is opened with an ACTION_UP touch event, and the picker it shows is taken as
        // the latest dialog.
        history.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls over month and year ends, so negative offsets work across
        // them.
        day.add(Calendar.DAY_OF_YEAR, daysFromToday);
        // Calendar months count from 0, as DatePicker months do, so the month passes through
        // unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
