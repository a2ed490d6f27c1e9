package com.zalvaza.niva.menu;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.PreferenceStore;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J18: logging out from the dashboard's menu ends the session on the server and on the device. */
public class LogoutTest extends MenuTest {

    @Test
    public void logoutEndsTheSessionAndOpensLogin() throws Exception {
        DashboardActivity dashboard = openDashboard();
        String token = AppConstants.accessToken;
        choose(dashboard, "logout");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> dashboard.isFinishing());

        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertNull(AppConstants.accessToken);
        assertNull(new PreferenceStore(dashboard).getString("accessToken"));

        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "restPatient/patientDashboard").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(401, connection.getResponseCode());
    }
}
