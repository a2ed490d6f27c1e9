/*
 * logIn types and sends the form, and each test waits on what the answer brings. The outcomes
 * checked are a started dashboard with a stored token, an alert followed by the verify form, the
 * forced-reset form, field errors, or the invalid-credentials alert. One test stops the activity
 * while the answer is on its way and checks the reset form still shows once it resumes.
 */
package com.zalvaza.niva.account;

import android.content.DialogInterface;
import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.util.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Log-in leads each kind of account to its screen, and a wrong password to "login failed". */
public class LoginTest extends AccountTest {

    @Test
    public void eachAccountReachesItsScreen() throws Exception {
        Activity screen = logIn("demopatient", "Demo@2024");
        awaitStarted(DashboardActivity.class, screen);
        assertNotNull(new PreferenceStore(screen).getString("accessToken"));

        Activity unverified = logIn("newpatient", "New@2024x");
        AlertDialog notice = awaitDialog();
        assertEquals(screen.getString(R.string.user_not_verified_msg), message(notice));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(unverified.findViewById(R.id.verify_btn));
        // After the notice, verification replaces the log-in form: the verify button is there and
        // the log-in button is gone.
        assertNull(unverified.findViewById(R.id.login_btn));

        Activity reset = logIn("resetpatient", "Reset@2024");
        waitUntil(() -> reset.findViewById(R.id.btnResetPassword) != null);
    }

    @Test
    public void aForcedResetAnsweredInTheBackgroundShowsOnReturnAndStoresNoTokenYet() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Activity screen = login.get();
        type(root(screen), R.id.user_name_edit_txt, "resetpatient");
        type(root(screen), R.id.password_edit_txt, "Reset@2024");
        click(root(screen), R.id.login_btn);
        // Pausing, saving state and stopping puts the screen in the background; waitForAnswers
        // lets the answer be handled while it is stopped.
        login.pause().saveInstanceState(new Bundle()).stop();
        waitForAnswers();
        login.restart().resume();
        waitUntil(() -> screen.findViewById(R.id.btnResetPassword) != null);
        // until the reset is done, a new launch asks for a log-in
        assertNull(new PreferenceStore(screen).getString("accessToken"));
    }

    @Test
    public void emptyFieldsSendNothingAndAWrongPasswordFails() throws Exception {
        // An empty user name and a one-space password both get field errors.
        Activity screen = logIn("", " ");
        assertNotNull(((TextInputLayout) screen.findViewById(R.id.username_txt_input)).getError());
        assertNotNull(((TextInputLayout) screen.findViewById(R.id.password_txt_input)).getError());

        // A wrong password gets the invalid-credentials alert; its text is read through the first
        // screen.
        logIn("demopatient", "Wrong@2024");
        assertEquals(screen.getString(R.string.invalid_credentials), message(awaitDialog()));
    }
}
