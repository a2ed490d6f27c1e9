/*
 * Logs in as the seeded unverified patient, then enters either the code the server mailed or a
 * wrong one. codeScreen leaves the user on the code entry screen after accepting the not-verified
 * notice; the outcome is then checked through a fresh API login or the stored preferences.
 */
package com.zalvaza.niva.account;

import android.content.DialogInterface;
import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.util.PreferenceStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** An unverified user verifies with the code the server mailed; a wrong code is refused. */
public class VerifyAccountTest extends AccountTest {

    /** Logs in as the unverified patient and accepts the "not verified" notice. */
    private Activity codeScreen() throws Exception {
        Activity screen = logIn("newpatient", "New@2024x");
        awaitDialog();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        return screen;
    }

    @Test
    public void theMailedCodeVerifiesTheAccount() throws Exception {
        Activity screen = codeScreen();
        // Resending first asks for confirmation; the positive answer sends a new code and a second
        // dialog confirms that it was sent.
        click(root(screen), R.id.resend_btn);
        awaitDialog();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.resend_verification_code_message), message(awaitDialog()));
        // The code typed is the one the server mailed to the patient's address after the resend.
        type(root(screen), R.id.verification_code_edit_txt, mailed("new@example.com"));
        click(root(screen), R.id.verify_btn);
        AlertDialog dialog = awaitDialog();
        assertEquals(screen.getString(R.string.verification_code_login_success_message), message(dialog));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        awaitStarted(DashboardActivity.class, screen);
        assertTrue(login("newpatient", "New@2024x").getJSONObject("currentUserDetails").getBoolean("userVerificationStatus"));
    }

    @Test
    public void aWrongCodeIsRefusedAndTheTokenDropped() throws Exception {
        Activity screen = codeScreen();
        type(root(screen), R.id.verification_code_edit_txt, "00000x");
        click(root(screen), R.id.verify_btn);
        assertEquals(screen.getString(R.string.verification_code_login_failed_message), message(awaitDialog()));
        // A refused code also removes the stored access token, so the user is not left signed in.
        assertNull(new PreferenceStore(screen).getString("accessToken"));
    }
}
