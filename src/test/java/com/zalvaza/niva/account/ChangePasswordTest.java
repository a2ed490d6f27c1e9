/*
 * Drives the Change password form inside the dashboard's Settings. changePassword keeps the
 * dashboard and its root in fields, so a second call in the same test retypes the form already
 * open. One test checks the success alert, the return to SettingsFragment and a server log-in with
 * the new password. The other checks that reusing the current password is flagged on the field. It
 * then ends the session on the server and expects the not-authorized alert and a move to the
 * log-in screen.
 */
package com.zalvaza.niva.account;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.fragment.SettingsFragment;
import com.zalvaza.niva.util.AppConstants;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The password is changed from Settings; a session the server no longer knows is sent back to log in. */
public class ChangePasswordTest extends AccountTest {

    private DashboardActivity dashboard;
    private View root;

    /** Opens Settings, then Change password, and sends the three fields. */
    private void changePassword(String current, String password) throws Exception {
        // Only the first call opens Settings and the form; later calls reuse them.
        if (dashboard == null) {
            dashboard = settings();
            root = root(dashboard);
            click(root, R.id.change_password_txt_view);
        }
        type(root, R.id.edtTxtOtp, current);
        type(root, R.id.edtTxtPassword, password);
        type(root, R.id.edtTxtConfirmPassword, password);
        click(root, R.id.btnResetPassword);
    }

    @Test
    public void theNewPasswordIsSetAndSettingsReturns() throws Exception {
        changePassword("Demo@2024", "Fresh@2024");
        AlertDialog dialog = awaitDialog();
        assertEquals(dashboard.getString(R.string.change_password_success), message(dialog));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment);
        // A 200 from the server's own log-in shows the new password took effect.
        assertEquals(200, login("demopatient", "Fresh@2024").getInt("httpStatus"));
    }

    @Test
    public void theSamePasswordIsRefusedAndAnExpiredSessionLogsOut() throws Exception {
        changePassword("Demo@2024", "Demo@2024");
        assertNotNull(((TextInputLayout) root.findViewById(R.id.txtInputPassword)).getError());

        // Logging the token out as another client makes the app's next call answer as
        // unauthorized.
        post("api/logout", AppConstants.accessToken, new JSONObject());
        changePassword("Demo@2024", "Fresh@2024");
        AlertDialog dialog = awaitDialog();
        assertEquals(dashboard.getString(R.string.user_not_authorized_please_login_again), message(dialog));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        awaitStarted(LoginActivity.class, dashboard);
    }
}
