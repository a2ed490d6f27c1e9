/*
 * Seeds one started consult today with id E42 and one appointment for tomorrow without an approval
 * status. The list test checks that the dashboard lists only the first, and that a tap opens
 * ConsultActivity with its id. Other tests check the dialogs that the back button raises and step
 * through the guided tour. tourTitle reads the tour view's private fields by reflection, because
 * the tour draws its texts itself.
 */
package com.zalvaza.niva.dashboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.ConsultActivity;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.fragment.SelectDateFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard lists the started consults and opens one; its menu; its guided tour. */
public class DashboardTest extends DashboardScreens {

    @Override
    protected String seed() {
        // Only the first appointment carries an id and a STARTED consult; the second starts
        // tomorrow at 10:00.
        return "{\"appointments\": [{\"id\": \"E42\", \"patient\": \"demopatient\", \"consultant\": \"akeller\","
                + " \"start\": \"today 00:00\", \"approvalStatus\": \"APPROVED\", \"consultStatus\": \"STARTED\"},"
                + " {\"patient\": \"demopatient\", \"consultant\": \"cnguyen\", \"start\": \"today+1 10:00\"}]}";
    }

    @Test
    public void startedConsultIsListedAndOpens() throws Exception {
        openDashboard();
        RecyclerView consults = dashboard.findViewById(R.id.consults_list_recycler_view);
        waitFor(() -> consults.getChildCount() > 0);

        // Exactly one item: tomorrow's appointment is not listed.
        assertEquals(1, consults.getAdapter().getItemCount());
        View row = consults.getChildAt(0);
        assertNotNull(find(row, "Dr. Anna Keller"));
        assertNotNull(find(row, "In progress"));
        // The start "today 00:00" is shown in twelve-hour form with its zone.
        assertNotNull(find(row, "12:00 AM UTC"));
        row.findViewById(R.id.consult_card_view).performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ConsultActivity.class.getName(), started.getComponent().getClassName());
        // The opened consult is named by the seeded id, passed as the consultID extra.
        assertEquals("E42", started.getStringExtra("consultID"));
    }

    @Test
    public void backAsksBeforeLeavingTheBookingOrTheApp() throws Exception {
        openDashboard();
        dashboard.findViewById(R.id.appointment_btn).performClick();
        waitForAnswers();
        settle();
        dashboard.onBackPressed();
        assertEquals("Stop booking this appointment?", dialogMessage());
        // Declining keeps the booking on its date step.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen() instanceof SelectDateFragment);
        dashboard.onBackPressed();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming removes the booking screen, leaving the bare dashboard.
        assertNull(screen());

        dashboard.onBackPressed();
        // With no screen over the dashboard, back asks before closing the app.
        assertEquals("Do you want to close the app?", dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void tourWalksThroughTheDashboardThenCloses() throws Exception {
        signIn("demopatient", "Demo@2024");
        // Built directly after signIn rather than through openDashboard; the tour is expected to
        // be showing at once.
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertTrue(dashboard.tourView.isShowing());
        assertEquals("Medical chart", tourTitle(dashboard.tourView));
        // The dashboard's buttons wait while the tour shows.
        dashboard.findViewById(R.id.calender_btn).performClick();
        settle();
        // The calendar tap opened no screen while the tour was up.
        assertNull(screen());

        View next = find(dashboard.tourView, "Next");
        // Five Next taps, each checked against a title; the fifth expected title repeats "Book an
        // appointment", and a sixth tap closes the tour.
        for (String title : new String[]{"Book an appointment", "Calendar", "Find a doctor", "Menu", "Book an appointment"}) {
            next.performClick();
            settle();
            assertTrue(title, tourTitle(dashboard.tourView).contains(title));
        }
        next.performClick();
        settle();
        assertFalse(dashboard.tourView.isShowing());
    }

    /** The title the tour shows; the tour library draws its texts itself, so no TextView holds them. */
    private static String tourTitle(ShowcaseView tour) throws Exception {
        // The library's private fields textDrawer and then titleString are read, so renaming
        // either in the library breaks this. String.valueOf turns an unset title into "null".
        Field drawerField = ShowcaseView.class.getDeclaredField("textDrawer");
        drawerField.setAccessible(true);
        Object drawer = drawerField.get(tour);
        Field titleField = drawer.getClass().getDeclaredField("titleString");
        titleField.setAccessible(true);
        return String.valueOf(titleField.get(drawer));
    }
}
