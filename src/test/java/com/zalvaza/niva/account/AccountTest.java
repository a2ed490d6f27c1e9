package com.zalvaza.niva.account;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvaza.niva.AppTest;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.util.AppConstants;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account screens against the stand-in server, which holds a verified, an unverified and a
 * force-reset patient; helpers type, click, answer dialogs and follow started screens.
 */
public abstract class AccountTest extends AppTest {

    private final Locale locale = Locale.getDefault();
    private Dialog seen;

    @Override
    protected String seed() {
        return "{\"patients\": [" + patient("demopatient", "Demo@2024", "demo", true, false) + ","
                + patient("newpatient", "New@2024x", "new", false, false) + ","
                + patient("resetpatient", "Reset@2024", "reset", true, true) + "]}";
    }

    private static String patient(String username, String password, String mail, boolean verified, boolean reset) {
        return "{\"username\": \"" + username + "\", \"password\": \"" + password + "\", \"email\": \"" + mail
                + "@example.com\", \"firstName\": \"Dana\", \"lastName\": \"Miller\", \"state\": \"NY\", "
                + "\"timeZone\": \"UTC\", \"verified\": " + verified + ", \"forceUserToResetPassword\": " + reset + "}";
    }

    /** Choosing a language changes process-wide values, and later tests start from English. */
    @After
    public void tidyUp() {
        Locale.setDefault(locale);
        AppConstants.languageCode = "en";
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** Picks a row of a spinner (row 0 is a MaterialSpinner's hint). */
    protected static void select(View root, int id, int row) {
        ((Spinner) root.findViewById(id)).setSelection(row);
        idle();
    }

    protected static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** A fresh log-in screen with the user name and password sent. */
    protected static Activity logIn(String username, String password) {
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(root(screen), R.id.user_name_edit_txt, username);
        type(root(screen), R.id.password_edit_txt, password);
        click(root(screen), R.id.login_btn);
        return screen;
    }

    /** The dashboard of the signed-in demo patient (who allowed microphone and camera), opened on Settings. */
    protected DashboardActivity settings() throws Exception {
        signIn("demopatient", "Demo@2024");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class).putExtra("Settings", "true");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        idle();
        return dashboard;
    }

    /** Waits for an alert shown after the last one this test looked at. */
    protected AlertDialog awaitDialog() throws Exception {
        waitUntil(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest instanceof AlertDialog && latest != seen && latest.isShowing();
        });
        seen = ShadowDialog.getLatestDialog();
        return (AlertDialog) seen;
    }

    /** Waits until the activity starts another, checks which, and returns the intent. */
    protected static Intent awaitStarted(Class<?> expected, Activity activity) throws Exception {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected JSONObject login(String username, String password) throws Exception {
        return post("api/login", null, new JSONObject().put("username", username).put("password", password));
    }

    /** What follows the colon of the last mail to the address: a code or a temporary password. */
    protected String mailed(String address) {
        String mail = server.lastMail(address);
        return mail.substring(mail.indexOf(':') + 1).trim();
    }
}
