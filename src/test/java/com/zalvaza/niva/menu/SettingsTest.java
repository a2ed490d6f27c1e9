/*
 * Opens settings from the dashboard menu and checks that it shows the user's name and ID, and that
 * notifications only show a coming-soon dialog. It also checks that the help, about and licences
 * rows each open a screen with the expected text.
 */
package com.zalvaza.niva.menu;

import android.support.v7.app.AlertDialog;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.util.AppConstants;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Settings shows the user and opens its static screens. */
public class SettingsTest extends MenuTest {

    @Test
    public void settingsShowsTheUserAndItsStaticScreens() throws Exception {
        DashboardActivity dashboard = openDashboard();
        choose(dashboard, R.id.action_list_dashboard, "SettingsFragment");
        List<String> texts = visibleTexts(dashboard);
        assertTrue(texts.contains("Dana Miller"));
        // The ID shown is the one held in AppConstants.userID.
        assertTrue(texts.contains(AppConstants.userID));

        dashboard.findViewById(R.id.notification_txt_view).performClick();
        assertEquals(dashboard.getString(R.string.coming_soon_message), dialogMessage());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);

        assertTrue(open(dashboard, R.id.help_txt_view).contains(dashboard.getString(R.string.help_text)));
        assertTrue(open(dashboard, R.id.about_us_txt_view).contains(dashboard.getString(R.string.about_text)));
        List<String> licences = open(dashboard, R.id.licenses_txt_view);
        assertTrue(licences.contains("Volley"));
        assertTrue(licences.contains("Licences"));
    }

    /** Opens a settings row, returns what its screen shows and goes back to settings. */
    private static List<String> open(DashboardActivity dashboard, int row) {
        dashboard.findViewById(row).performClick();
        idle();
        // Texts are read before going back, while the row's screen is showing.
        List<String> texts = visibleTexts(dashboard);
        // Going back returns to settings, so the next row can be found.
        dashboard.onBackPressed();
        idle();
        return texts;
    }
}
