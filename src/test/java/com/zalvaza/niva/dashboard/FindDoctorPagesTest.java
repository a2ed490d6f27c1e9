/*
 * Seeds twelve consultants with no availability and opens the Find a doctor screen. The list loads
 * in pages of ten, and scrolling to the end adds the next page. The tests check paging on scroll
 * and after a search is cleared, the first page on a re-created view, the placeholder for searches
 * that find nothing, and the empty slot grid when booking with a doctor who has no free hours.
 */
package com.zalvaza.niva.dashboard;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.zalvaza.niva.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Finding a doctor among twelve: pages of ten while scrolling, and searches that find nothing. */
public class FindDoctorPagesTest extends DashboardScreens {

    @Override
    protected String seed() {
        StringBuilder doctors = new StringBuilder();
        // For example, i = 3 gives the username "doc03" and the name "doctor 03".
        for (int i = 1; i <= 12; i++) {
            doctors.append(i > 1 ? "," : "").append(String.format("{\"username\": \"doc%02d\", \"name\": \"doctor %02d\","
                    + " \"gender\": \"MALE\", \"speciality\": \"PEDIATRICS\", \"states\": [\"NY\"], \"price\": 40}", i, i));
        }
        return "{\"consultants\": [" + doctors + "]}";
    }

    private RecyclerView openFindDoctor() throws Exception {
        openDashboard();
        dashboard.findViewById(R.id.find_doctor_btn).performClick();
        settle();
        RecyclerView doctors = screen().getView().findViewById(R.id.consultants_list_recycler_view);
        // The first page holds ten of the twelve.
        waitFor(() -> count(doctors) == 10);
        return doctors;
    }

    @Test
    public void pagesAreAddedWhileScrollingUntilAnEmptyOne() throws Exception {
        RecyclerView doctors = openFindDoctor();
        // A scroll far past the end asks for the next page: 10 + 2 = 12.
        doctors.scrollBy(0, 100000);
        waitFor(() -> count(doctors) == 12);
        // A second scroll asks for a third page, which comes back empty. The count stays at 12 and
        // the list stays shown.
        doctors.scrollBy(0, 100000);
        settle();
        waitForAnswers();
        settle();
        assertEquals(12, count(doctors));
        assertEquals(View.VISIBLE, doctors.getVisibility());
        assertNotNull(item(doctors, "Dr. Doctor 12"));

        // A search paged on to its second page, then cleared, shows the first page and pages on.
        SearchView search = screen().getView().findViewById(R.id.search_doctor_txt);
        // Passing false sets the text without submitting it; the change of text alone starts the
        // search.
        search.setQuery("doctor", false);
        waitFor(() -> count(doctors) == 10);
        doctors.scrollBy(0, 100000);
        waitFor(() -> count(doctors) == 12);
        // Clearing the query must restart paging from the first page and not keep the twelve
        // loaded for the search.
        search.setQuery("", false);
        waitForAnswers();
        settle();
        assertEquals(10, count(doctors));
        doctors.scrollBy(0, 100000);
        waitFor(() -> count(doctors) == 12);
    }

    @Test
    public void aViewMadeAgainShowsItsFirstPage() throws Exception {
        openFindDoctor();
        // as on a return from the back stack: the view goes and comes back, the fragment stays
        Fragment screen = screen();
        // detach then attach, each committed at once, destroy and re-create the fragment's view
        // while the fragment itself stays.
        dashboard.getSupportFragmentManager().beginTransaction().detach(screen).commitNow();
        dashboard.getSupportFragmentManager().beginTransaction().attach(screen).commitNow();
        RecyclerView doctors = screen.getView().findViewById(R.id.consultants_list_recycler_view);
        waitForAnswers();
        settle();
        // The new view shows only the first page again.
        assertEquals(10, count(doctors));
    }

    @Test
    public void searchesThatFindNothingSaySo() throws Exception {
        RecyclerView doctors = openFindDoctor();
        View screen = screen().getView();
        SearchView search = screen.findViewById(R.id.search_doctor_txt);
        search.setQuery("nobody", false);
        // A search with no match shows the no-consultants layout.
        waitFor(() -> screen.findViewById(R.id.no_consultants_layout).getVisibility() == View.VISIBLE);
        search.setQuery("", false);
        waitFor(() -> doctors.getVisibility() == View.VISIBLE && count(doctors) == 10);

        // No doctor here has free hours.
        item(doctors, "Dr. Doctor 01").findViewById(R.id.make_an_appointment_btn).performClick();
        settle();
        waitForAnswers();
        settle();
        // Booking with a doctor who has no availability shows the no-slot grid.
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.gridViewNoTimeSlot).getVisibility());
    }
}
