/*
 * Signs in a seeded patient who has no state and no appointments, then builds the dashboard
 * directly. Checks that the dashboard shows the no-consults message, and that the booking and
 * find-doctor buttons both raise the same state prompt, whose positive button opens the profile.
 */
package com.zalvaza.niva.dashboard;

import android.content.DialogInterface;
import android.view.View;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.fragment.ProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A patient with no state and no consults yet: the dashboard says there are no consults, and
 * booking and finding a doctor send the patient to the profile first.
 */
public class NoStateTest extends DashboardScreens {

    @Override
    protected String seed() {
        // The only seeded patient has no state key and no appointments.
        return "{\"patients\": [{\"username\": \"newpatient\", \"password\": \"New@2024\", \"email\": \"new@example.com\","
                + " \"firstName\": \"Nia\", \"lastName\": \"Park\", \"verified\": true}]}";
    }

    @Test
    public void bookingAndFindingADoctorAskForTheStateFirst() throws Exception {
        signIn("newpatient", "New@2024");
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.tourView.hide();
        waitFor(() -> find(dashboard.findViewById(R.id.no_consult_layout), "No consults found.") != null);

        // The second click happens while the profile is showing, so it relies on the button still
        // being found in the dashboard's views.
        for (int button : new int[]{R.id.appointment_btn, R.id.find_doctor_btn}) {
            dashboard.findViewById(button).performClick();
            settle();
            assertEquals("Add your state to your profile first, so we can show doctors licensed there.", dialogMessage());
            pressDialogButton(DialogInterface.BUTTON_POSITIVE);
            assertTrue(screen() instanceof ProfileFragment);
        }
    }
}
