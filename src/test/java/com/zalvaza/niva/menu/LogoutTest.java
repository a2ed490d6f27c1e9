/*
 * Logs out through the dashboard menu and checks the result on both sides. The dashboard finishes
 * and starts login with the task cleared, and the access token is gone from memory and from the
 * preference store. The server then refuses the old token.
 */
package com.zalvaza.niva.menu;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.PreferenceStore;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Logging out from the dashboard's menu ends the session on the server and on the device. */
public class LogoutTest extends MenuTest {

    @Test
    public void logoutEndsTheSessionAndOpensLogin() throws Exception {
        DashboardActivity dashboard = openDashboard();
        // The token is kept before logout so it can be replayed afterwards.
        String token = AppConstants.accessToken;
        // the menu lists only entries that open something
        assertEquals(Arrays.asList("PatientChartFragment", "AppointmentFragment", "HistoryFragment", "CalenderFragment",
                "FindDoctorFragment", "SettingsFragment", "logout"), menuEntries(dashboard, R.id.action_list_dashboard));
        choose(dashboard, R.id.action_list_dashboard, "logout");
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> dashboard.isFinishing());

        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Masking checks that FLAG_ACTIVITY_CLEAR_TASK is among the intent's flags, whatever other
        // flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertNull(AppConstants.accessToken);
        assertNull(new PreferenceStore(dashboard).getString("accessToken"));

        // A 401 for the old token shows the server ended the session too, not only the device.
        assertEquals(401, post("restPatient/patientDashboard", token, new JSONObject()).getInt("httpStatus"));
    }
}
