/*
 * Drives the login screen's sign-up flow the way a user does: startSignUp fills the name and
 * account steps, and each test then either goes on through the state, password and summary steps
 * or stops at the server's refusal. The controller, screen and form fields are reassigned on every
 * startSignUp call, so a second call in one test works on a fresh screen. After submitting, the
 * test logs in through the API to check what the server stored and which mail it sent. The last
 * test holds answers back by stopping the shared request queue and starts it again after the
 * screen is recreated or sent to the background.
 */
package com.zalvaza.niva.account;

import android.content.DialogInterface;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvaza.niva.App;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.util.LinkClickHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The five sign-up steps create an unverified account; a taken e-mail or user name stops step two. */
public class SignUpTest extends AccountTest {

    private ActivityController<LoginActivity> controller;
    private Activity screen;
    private View form;

    /** Opens sign-up and sends the name and e-mail steps. */
    private void startSignUp(String email, String username) {
        // setup() takes the activity through create, start and resume, so the sign-up button can
        // be clicked at once.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        screen = controller.get();
        // Every later lookup in the steps goes through this container, so it is kept for the
        // helpers and tests.
        form = screen.findViewById(R.id.signUpContainer);
        click(root(screen), R.id.sign_up_btn);
        type(form, R.id.first_name_edit_txt, "Ana");
        type(form, R.id.last_name_edit_txt, "Lopez");
        click(form, R.id.next_btn);
        type(form, R.id.email_edit_txt, email);
        type(form, R.id.user_name_edit_txt, username);
        // This second next sends the e-mail and user name check; whatever follows, the next step
        // or a refusal dialog, comes with the server's answer.
        click(form, R.id.next_btn);
    }

    /** Opens a policy link as a tap on it does (the tap itself is util.AppStateTest's), then returns. */
    private String policy(String link) {
        ((LinkClickHandler) ((TextView) form.findViewById(R.id.linkText)).getMovementMethod()).onLinkClick(link);
        idle();
        String text = ((TextView) form.findViewById(R.id.messageText)).getText().toString();
        // Going back returns to the summary, so both policy links can be opened in turn from the
        // same step.
        screen.onBackPressed();
        idle();
        return text;
    }

    @Test
    public void fiveStepsCreateAnUnverifiedAccount() throws Exception {
        startSignUp("ana@example.com", "analopez");
        // The state spinner exists only once the check sent by startSignUp has been answered,
        // hence the wait.
        waitUntil(() -> form.findViewById(R.id.states_spinner) != null);
        // Index 5 is the entry the summary then shows as California and the server stores as "CA",
        // as the asserts below check.
        select(form, R.id.states_spinner, 5);
        click(form, R.id.next_btn);
        type(form, R.id.password_edit_txt, "Ana@2024x");
        type(form, R.id.confirm_password_edit_txt, "Ana@2024x");
        // Back to the state step and on again: the state chosen is kept.
        click(form, R.id.previous_btn);
        click(form, R.id.next_btn);
        // The first next returns to the password step, still filled, and the second goes on to the
        // summary.
        click(form, R.id.next_btn);

        String summary = ((TextView) form.findViewById(R.id.user_signup_info)).getText().toString();
        assertTrue(summary, summary.contains("Ana Lopez") && summary.contains("California") && summary.contains("analopez"));
        assertEquals(Html.fromHtml(screen.getString(R.string.privacy_policy_text)).toString(), policy("privacyPolicy"));
        assertEquals(Html.fromHtml(screen.getString(R.string.terms_of_usage_text)).toString(), policy("termsOfUsage"));
        click(form, R.id.submit_btn);
        // Submitting before the terms box is ticked only shows the error message, and no dialog
        // comes.
        assertEquals(View.VISIBLE, form.findViewById(R.id.errorMsg).getVisibility());
        ((CheckBox) form.findViewById(R.id.cbTermsAndCondition)).setChecked(true);
        click(form, R.id.submit_btn);
        AlertDialog dialog = awaitDialog();
        assertEquals(screen.getString(R.string.sign_successful), message(dialog));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        awaitStarted(LoginActivity.class, screen);

        JSONObject user = login("analopez", "Ana@2024x").getJSONObject("currentUserDetails");
        assertEquals("CA", user.getString("state"));
        // The account exists but stays unverified until the mailed code is entered, which
        // VerifyAccountTest covers.
        assertFalse(user.getBoolean("userVerificationStatus"));
        assertTrue(server.lastMail("ana@example.com").startsWith("Verification code: "));
    }

    @Test
    public void aTakenEmailOrUserNameIsRefused() throws Exception {
        startSignUp("demo@example.com", "analopez");
        // The seeded demo account's e-mail is taken, so the e-mail message is shown even though
        // the user name is free.
        assertEquals(screen.getString(R.string.sign_up_failed_message_email), message(awaitDialog()));
        startSignUp("ana@example.com", "demopatient");
        // A free e-mail with a taken user name gets the general failure message instead.
        assertEquals(screen.getString(R.string.sign_up_failed_message), message(awaitDialog()));
    }

    @Test
    public void checksAnsweredAfterTheScreenWasRotatedOrLeftAreTakenIn() throws Exception {
        // Rotated while the e-mail check is on its way: the old screen has nothing to show it on.
        App.getInstance().getRequestQueue().stop();
        startSignUp("ana@example.com", "analopez");
        // recreate replaces the activity while the check is held in the stopped queue; its answer
        // then arrives after the old screen is gone, and the test passes as long as nothing fails
        // on it.
        controller.recreate();
        App.getInstance().getRequestQueue().start();
        waitForAnswers();

        // The app left while the checks are on their way: the next step shows on return.
        App.getInstance().getRequestQueue().stop();
        startSignUp("ana@example.com", "analopez");
        // Paused and stopped before the queue starts, so the checks answer while the screen is in
        // the background.
        controller.pause().stop();
        App.getInstance().getRequestQueue().start();
        waitForAnswers();
        controller.restart().resume();
        // form still points to the same screen, since restart and resume do not recreate it.
        waitUntil(() -> form.findViewById(R.id.states_spinner) != null);
    }
}
