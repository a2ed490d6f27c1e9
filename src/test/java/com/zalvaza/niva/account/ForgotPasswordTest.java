/*
 * requestReset opens the log-in screen's forgot-password form and sends a user name. reset fills
 * the forced-reset form that a log-in with a temporary password brings up. The first test follows
 * the mailed temporary password through that reset to the dashboard, then checks the server
 * cleared forceUserToResetPassword. The second checks the user-not-found and
 * wrong-current-password alerts. The third checks that a request still queued when its screen is
 * recreated reaches the server.
 */
package com.zalvaza.niva.account;

import android.content.DialogInterface;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zalvaza.niva.App;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Forgot password mails a temporary password; logging in with it forces a reset, which sets
 * the new password and opens the dashboard.
 */
public class ForgotPasswordTest extends AccountTest {

    private static Activity requestReset(String username) {
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(root(screen), R.id.forgot_password_btn);
        // The form opens inside signUpContainer and reuses the log-in field's id, so the user name
        // is typed there.
        View form = screen.findViewById(R.id.signUpContainer);
        type(form, R.id.user_name_edit_txt, username);
        click(form, R.id.reset_password_btn);
        return screen;
    }

    /** Fills the forced-reset screen once it shows, and sends it. */
    private static void reset(Activity screen, String temporary, String password) throws Exception {
        // The reset form appears only once the log-in answer arrives, so its button is awaited.
        waitUntil(() -> screen.findViewById(R.id.btnResetPassword) != null);
        type(root(screen), R.id.edtTxtOtp, temporary);
        type(root(screen), R.id.edtTxtPassword, password);
        type(root(screen), R.id.edtTxtConfirmPassword, password);
        click(root(screen), R.id.btnResetPassword);
    }

    @Test
    public void theTemporaryPasswordLeadsThroughTheForcedReset() throws Exception {
        Activity screen = requestReset("demopatient");
        AlertDialog dialog = awaitDialog();
        assertEquals(screen.getString(R.string.temporary_password_sent), message(dialog));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        awaitStarted(LoginActivity.class, screen);

        String temporary = mailed("demo@example.com");
        screen = logIn("demopatient", temporary);
        reset(screen, temporary, "Fresh@2024");
        awaitStarted(DashboardActivity.class, screen);
        // The flag, read from a fresh log-in, shows the server recorded the reset.
        assertFalse(login("demopatient", "Fresh@2024").getJSONObject("currentUserDetails").getBoolean("forceUserToResetPassword"));
    }

    @Test
    public void anUnknownUserAndAWrongTemporaryPasswordAreRefused() throws Exception {
        Activity screen = requestReset("nobody");
        assertEquals(screen.getString(R.string.user_not_found), message(awaitDialog()));
        assertNull(shadowOf(screen).getNextStartedActivity());

        reset(logIn("resetpatient", "Reset@2024"), "Wrong@2024", "Fresh@2024");
        assertEquals(screen.getString(R.string.current_password_incorrect), message(awaitDialog()));
    }

    @Test
    public void anAnswerComingAfterTheScreenWasRotatedIsLetGo() throws Exception {
        // With the queue stopped, the request waits while the screen is recreated. Restarting the
        // queue delivers its answer after that. The mail shows the server still handled it.
        App.getInstance().getRequestQueue().stop();
        requestReset("demopatient").recreate();
        App.getInstance().getRequestQueue().start();
        waitForAnswers();
        assertNotNull(server.lastMail("demo@example.com"));
    }
}
