/*
 * Opens the profile from settings and checks that the state spinner shows the server's NY. It then
 * saves CA, which lands in the preference store under "state" and is selected again when the
 * profile reopens.
 */
package com.zalvaza.niva.menu;

import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.util.PreferenceStore;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The profile shows the user's state from the server and changes it. */
public class ProfileTest extends MenuTest {

    @Test
    public void profileShowsTheStateAndSavesAnother() throws Exception {
        DashboardActivity dashboard = openDashboard();
        List<String> keys = Arrays.asList(dashboard.getResources().getStringArray(R.array.states_spinner_keys));
        choose(dashboard, R.id.action_list_dashboard, "SettingsFragment");
        MaterialSpinner states = openProfile(dashboard);
        // Spinner positions are one past the key's index in states_spinner_keys, so a key at index
        // k sits at position k + 1, and the key at index 0 sits at position 1.
        waitUntil(() -> states.getSelectedItemPosition() == keys.indexOf("NY") + 1);

        states.setSelection(keys.indexOf("CA") + 1);
        idle();
        dashboard.findViewById(R.id.update_information_btn).performClick();
        waitUntil(() -> "Your profile has been updated.".equals(dialogMessage()));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The saved state is also kept on the device.
        assertEquals("CA", new PreferenceStore(dashboard).getString("state"));

        // Opening the profile again must load the state afresh and select CA.
        MaterialSpinner again = openProfile(dashboard);
        waitUntil(() -> again.getSelectedItemPosition() == keys.indexOf("CA") + 1);
    }

    private static MaterialSpinner openProfile(DashboardActivity dashboard) {
        dashboard.findViewById(R.id.profile_txt_view).performClick();
        idle();
        View profile = dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        return (MaterialSpinner) profile.findViewById(R.id.state_spinner);
    }
}
