/*
 * Runs the find-doctor flow on the dashboard: the doctor list is narrowed by a speciality filter
 * and then by a typed name, and the one doctor left is booked through to the afflictions step,
 * whose summary names that doctor. The second test binds the list's adapter by hand to a single
 * JSON doctor who has no ratings yet, then checks that row's stars and price. Both tests start
 * from openDashboard and then use the inherited dashboard field.
 */
package com.zalvaza.niva.dashboard;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.adapter.FindDoctorAdapter;
import com.zalvaza.niva.fragment.AfflictionsFragment;

import org.json.JSONArray;
import org.junit.Test;

import fr.ganfra.materialspinner.MaterialSpinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Finding a doctor by speciality and name, and booking with that doctor. */
public class FindDoctorTest extends DashboardScreens {

    @Test
    public void doctorFoundByFilterAndNameIsBooked() throws Exception {
        openDashboard();
        dashboard.findViewById(R.id.find_doctor_btn).performClick();
        settle();
        View screen = screen().getView();
        RecyclerView doctors = screen.findViewById(R.id.consultants_list_recycler_view);
        // The doctors licensed in the patient's state, New York.
        waitFor(() -> count(doctors) == 4);

        screen.findViewById(R.id.filter_btn).performClick();
        settle();
        View filter = screen.findViewById(R.id.fragment_container_search_doctor);
        ((MaterialSpinner) filter.findViewById(R.id.speciality_spinner)).setSelection(1);
        settle();
        filter.findViewById(R.id.apply_btn).performClick();
        // Applying speciality position 1 cuts the four doctors to two. Only the count is checked,
        // not which speciality sits at that position.
        waitFor(() -> count(doctors) == 2);
        ((SearchView) screen.findViewById(R.id.search_doctor_txt)).setQuery("fel", false);
        // The query is set without submitting, which is what the false argument means, yet the
        // list still drops from two rows to one.
        waitFor(() -> count(doctors) == 1);
        View felix = row(doctors, "Dr. Felix Morales");
        assertNotNull(find(felix, "Family medicine"));

        felix.findViewById(R.id.make_an_appointment_btn).performClick();
        settle();
        pickTomorrowsFirstSlot();
        // The screen is looked up again because booking replaced the doctor list with the slot
        // step.
        screen().getView().findViewById(R.id.btnProceedStepTwo).performClick();
        settle();
        assertTrue(screen() instanceof AfflictionsFragment);
        describeAfflictions();
        String summary = ((TextView) screen().getView().findViewById(R.id.appointment_summary)).getText().toString();
        // The row shows "Dr. Felix Morales" but the summary shows "Dr. felix morales", so the two
        // screens case the name differently. Only the text up to "at " is compared.
        assertTrue(summary.startsWith("Book a video consult with Dr. felix morales at "));
    }

    @Test
    public void aDoctorNotRatedYetShowsNoStars() throws Exception {
        openDashboard();
        // Each pass splices a raw JSON token into the text, first an empty string and then JSON
        // null, as two forms of a missing rating average.
        for (String average : new String[]{"\"\"", "null"}) {
            FindDoctorAdapter adapter = new FindDoctorAdapter(dashboard, new JSONArray("[{\"username\": \"alee\", \"name\": \"ann lee\","
                    + " \"education\": \"MD\", \"specialization\": \"Pediatrics\", \"states\": \"NY\", \"ratingAverage\": " + average + ","
                    + " \"ratingCount\": 0, \"price\": {\"minPrice\": 40, \"maxPrice\": 40}}]"));
            RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(dashboard), 0);
            adapter.onBindViewHolder(row, 0);
            // A delta of 0 requires exactly zero stars when ratingCount is 0.
            assertEquals(0, ((RatingBar) row.itemView.findViewById(R.id.ratingBar)).getRating(), 0);
            // With minPrice and maxPrice both 40, the row reads "$40".
            assertNotNull(find(row.itemView, "$40"));
        }
    }
}
