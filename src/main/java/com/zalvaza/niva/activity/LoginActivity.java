/*
 * Shows the log-in screen and lays the sign-up, forgot-password, password-reset and OTP steps over
 * it as fragments in signUpContainer. The log-in button checks both fields and posts the
 * credentials with the device's push token. The response takes one of three paths: a forced
 * password reset, the dashboard for a verified user, or a dialog leading to the OTP fragment. User
 * details from the response go into static AppConstants fields and into PreferenceStore, and only
 * a verified user's access token is stored. onBackPressed chooses a confirmation dialog by which
 * tagged fragment is showing.
 */
package com.zalvaza.niva.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zalvaza.niva.R;
import com.zalvaza.niva.fragment.ForgotPasswordFragment;
import com.zalvaza.niva.fragment.ResetPasswordFragment;
import com.zalvaza.niva.fragment.SignUpNameFragment;
import com.zalvaza.niva.fragment.SignUpOtpFragment;
import com.zalvaza.niva.callback.DialogCallback;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.AppUtils;
import com.zalvaza.niva.util.InputValidator;
import com.zalvaza.niva.util.PreferenceStore;
import com.zalvaza.niva.model.SignUpModel;
import com.zalvaza.niva.service.ApiClient;
import com.maksim88.passwordedittext.PasswordEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private EditText userNameEditText;
    private PasswordEditText passwordEditText;
    private TextInputLayout userNameInputLayout;
    private TextInputLayout passwordInputLayout;
    private Button loginButton;
    private Button signUpButton;
    private Button forgotPasswordButton;
    private Typeface typeface;
    private FrameLayout signUpContainer;

    /**
     * Static, so one instance outlives any single activity instance; the sign-up button calls
     * resetObject before each new flow so entries from an earlier attempt do not carry over.
     */
    public static SignUpModel signUpModel = new SignUpModel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Loaded before bindViews, which applies it to the fields, input layouts and two of the
        // buttons.
        typeface = Typeface.createFromAsset(getAssets(), getString(R.string.roboto_font_txt));
        // Must run before the listeners below are set, since the button fields stay null until
        // bindViews finds them.
        bindViews();
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.signUpModel.resetObject();
                // Pan mode makes the keyboard shift the window over the overlay instead of
                // resizing the layout beneath it.
                LoginActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                // The container stays visible until the Yes handler in onBackPressed hides it
                // again.
                signUpContainer.setVisibility(View.VISIBLE);
                SignUpNameFragment acceptNameFragment = new SignUpNameFragment();
                FragmentManager fragmentManager = LoginActivity.this.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The tag is what onBackPressed looks up to pick the sign-up exit dialog; replace
                // leaves only this fragment in the container, and nothing is added to the back
                // stack.
                fragmentTransaction.replace(R.id.signUpContainer, acceptNameFragment, "AcceptNameFragment");
                fragmentTransaction.commit();
            }
        });
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                signUpContainer.setVisibility(View.VISIBLE);
                ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
                FragmentManager fragmentManager = LoginActivity.this.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Tagged so onBackPressed can show the forgot-password exit dialog instead of the
                // generic one.
                fragmentTransaction.replace(R.id.signUpContainer, forgotPasswordFragment, "ForgotPasswordFragment");
                fragmentTransaction.commit();
            }
        });


        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are checked even when the first fails, so each shows its own error;
                // the flag then gates the request.
                boolean error = false;
                InputValidator validator = new InputValidator();
                // a true result means the field failed validation
                if (validator.isFieldEmpty(userNameEditText, userNameInputLayout, getResources().getString(R.string.error_user_name_not_entered))) {
                    error = true;
                } else
                    userNameInputLayout.setErrorEnabled(false);
                if (validator.isFieldEmpty(passwordEditText, passwordInputLayout, getResources().getString(R.string.error_password_not_entered))) {
                    error = true;
                } else
                    passwordInputLayout.setErrorEnabled(false);
                // Both values are trimmed, so leading or trailing spaces in the password are not
                // sent.
                final String username = userNameEditText.getText().toString().trim();
                final String password = passwordEditText.getText().toString().trim();
                // The request goes out only when both fields passed and a network is available;
                // otherwise the handler ends here.
                if (!error && ApiClient.isNetworkAvailable(LoginActivity.this)) {
                    try {
                        // The same token is later saved to preferences on the non-reset path.
                        final String deviceToken = FirebaseInstanceId.getInstance().getToken();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("username", username);
                        jsonObject.put("password", password);
                        jsonObject.put("deviceType", "00000000-0000-0000-0000-000000005001");
                        jsonObject.put("deviceToken", deviceToken);
                        jsonObject.put("appType", "niva");
                        new ApiClient(new ApiClient.ResponseCallback() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // A missing currentUserDetails or access_token throws here and
                                    // ends in the catch below, which only logs, leaving the user
                                    // on this screen.
                                    JSONObject currentObject = jsonObject.getJSONObject("currentUserDetails");
                                    // Set before the branch, so requests made by either the reset
                                    // fragment or the later steps can read it from memory.
                                    AppConstants.accessToken = jsonObject.getString("access_token");
                                    // optBoolean gives false when the flag is absent, so a
                                    // response without it takes the normal path.
                                    if (currentObject.optBoolean("forceUserToResetPassword")) {
                                        // The token stays in memory only, where the reset's
                                        // requests read it; the finished reset stores it as a
                                        // log-in does. A launch before that finds no stored token
                                        // and asks for a log-in, not the dashboard.
                                        signUpContainer.setVisibility(View.VISIBLE);
                                        Bundle bundle = new Bundle();
                                        // The whole raw response is passed, so the reset fragment
                                        // reads the user details itself rather than getting them
                                        // from AppConstants.
                                        bundle.putString("currentUserJson", response);
                                        Fragment fragment = new ResetPasswordFragment();
                                        fragment.setArguments(bundle);
                                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                        // Uses add, not replace, so the reset fragment sits on top
                                        // of whatever the container already holds.
                                        fragmentTransaction.add(R.id.signUpContainer, fragment);
                                        // The answer may arrive while the app is in the
                                        // background, after the state was saved.
                                        fragmentTransaction.commitAllowingStateLoss();
                                    } else {
                                        // parseBoolean is true only for the text "true" in any
                                        // case, so any other value such as "1" counts as
                                        // unverified.
                                        boolean userVerified = Boolean.parseBoolean(currentObject.getString("userVerificationStatus"));
                                        AppConstants.userFullName = currentObject.getString("userFullName");
                                        AppConstants.timeZone = currentObject.getString("timeZone");
                                        AppConstants.userID = currentObject.getString("userID");
                                        PreferenceStore prefs = new PreferenceStore(getBaseContext());
                                        // These details are saved for verified and unverified
                                        // users alike; only the access token write below depends
                                        // on verification.
                                        prefs.putString("deviceToken", deviceToken);
                                        prefs.putString("userFullName", AppConstants.userFullName);
                                        prefs.putString(getString(R.string.time_zone_key), AppConstants.timeZone);
                                        prefs.putString("userID", AppConstants.userID);
                                        prefs.putString("state", currentObject.getString("state"));
                                        if (userVerified) {
                                            // SplashActivity checks this stored token on the next
                                            // launch to go straight to the dashboard.
                                            prefs.putString("accessToken", AppConstants.accessToken);
                                            Intent intent = new Intent(LoginActivity.this, DashboardActivity.class);
                                            startActivity(intent);
                                            // Finishing removes the log-in screen, so back from
                                            // the dashboard does not return to it.
                                            LoginActivity.this.finish();
                                        } else {
                                            // Only an OK label is given; the OTP step starts only
                                            // when the callback reports true.
                                            AppUtils.showConfirmDialog(LoginActivity.this, LoginActivity.this.getString(R.string.user_not_verified_title_dialog), LoginActivity.this.getString(R.string.user_not_verified_msg), LoginActivity.this.getString(R.string.ok), null, false, new DialogCallback() {
                                                @Override
                                                public void onResult(boolean status) {
                                                    if (status) {
                                                        LoginActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                                                        RelativeLayout layout = (RelativeLayout) findViewById(R.id.main_layout);
                                                        // Every child of main_layout, the log-in form
                                                        // included, is removed, so the OTP fragment placed
                                                        // there next is the only content shown.
                                                        layout.removeAllViews();
                                                        Bundle bundle = new Bundle();
                                                        bundle.putBoolean("userLoginFlag",true);
                                                        Fragment signUpOtp = new SignUpOtpFragment();
                                                        signUpOtp.setArguments(bundle);
                                                        FragmentManager fragmentManager = LoginActivity.this.getSupportFragmentManager();
                                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                                        fragmentTransaction.replace(R.id.main_layout,signUpOtp);
                                                        fragmentTransaction.commit();
                                                    }
                                                }
                                            });
                                        }
                                    }

                                } catch (JSONException e) {
                                    // Parse failures are only logged; no message reaches the user.
                                    e.printStackTrace();
                                }
                            }
                        }, LoginActivity.this).requestJson(Request.Method.POST, "api/login", jsonObject, true, LoginActivity.this.getResources().getString(R.string.request_to_server_to_authenticate_user));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Must run after setContentView, since each lookup searches that layout.
     */
    private void bindViews() {
        userNameEditText = (EditText) findViewById(R.id.user_name_edit_txt);
        userNameEditText.setTypeface(typeface);
        passwordEditText = (PasswordEditText) findViewById(R.id.password_edit_txt);
        passwordEditText.setTypeface(typeface);
        userNameInputLayout = (TextInputLayout) findViewById(R.id.username_txt_input);
        passwordInputLayout = (TextInputLayout) findViewById(R.id.password_txt_input);
        signUpContainer = (FrameLayout) findViewById(R.id.signUpContainer);
        userNameInputLayout.setTypeface(typeface);
        loginButton = (Button) findViewById(R.id.login_btn);
        signUpButton = (Button) findViewById(R.id.sign_up_btn);
        forgotPasswordButton = (Button) findViewById(R.id.forgot_password_btn);
        passwordInputLayout.setTypeface(typeface);
        loginButton.setTypeface(typeface);
        signUpButton.setTypeface(typeface);
        TextView appVersion = (TextView) findViewById(R.id.appVersion);
        setAppVersion(appVersion);
    }

    private void setAppVersion(TextView appVersion) {
        try {
            // The shown text comes from the app_version format string filled with a fixed
            // argument; any failure, such as a missing resource, is only logged.
            appVersion.setText(getResources().getString(R.string.app_version, "1.3.1"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * super.onBackPressed is never called, so back either pops a fragment or shows a dialog, and
     * the activity closes only through Yes on the exit dialog.
     */
    @Override
    public void onBackPressed() {
        Fragment acceptNameFragment = getSupportFragmentManager().findFragmentByTag("AcceptNameFragment");
        Fragment privacyPolicyFragment = getSupportFragmentManager().findFragmentByTag("PrivacyPolicyFragment");
        Fragment forgotPasswordFragment = getSupportFragmentManager().findFragmentByTag("ForgotPasswordFragment");
        // The privacy-policy check comes first and pops it with no dialog; isVisible also requires
        // the fragment to be added and not hidden, so a fragment found by tag but not on screen
        // falls through to the next check.
        if (privacyPolicyFragment != null && privacyPolicyFragment.isVisible())
            getSupportFragmentManager().popBackStack();
        else if (acceptNameFragment != null && acceptNameFragment.isVisible()) {
            AlertDialog exitConfirmationDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.sign_up_application_alert_title))
                    .setMessage(getResources().getString(R.string.exit_signup_alert_message))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes whatever fragment currently fills the container, which may
                            // be a later sign-up step, since each step replaces the one before.
                            getSupportFragmentManager().beginTransaction()
                                    .remove(getSupportFragmentManager().findFragmentById(R.id.signUpContainer))
                                    .commit();
                            // Hiding the container and clearing both field errors returns the
                            // log-in form to a clean state.
                            signUpContainer.setVisibility(View.GONE);
                            userNameInputLayout.setErrorEnabled(false);
                            passwordInputLayout.setErrorEnabled(false);
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .create();
            // Styling is applied after create and before show.
            AppUtils.styleDialogButtons(exitConfirmationDialog, this);
            exitConfirmationDialog.show();
        } else if (forgotPasswordFragment != null && forgotPasswordFragment.isVisible()) {
            AlertDialog exitConfirmationDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.forgot_password_application_alert_title))
                    .setMessage(getResources().getString(R.string.exit_forgot_password_alert_message))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getSupportFragmentManager().beginTransaction()
                                    .remove(getSupportFragmentManager().findFragmentById(R.id.signUpContainer))
                                    .commit();
                            signUpContainer.setVisibility(View.GONE);
                            userNameInputLayout.setErrorEnabled(false);
                            passwordInputLayout.setErrorEnabled(false);
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .create();
            AppUtils.styleDialogButtons(exitConfirmationDialog, this);
            exitConfirmationDialog.show();
        } else {
            // Covers the plain log-in screen and any other container content, such as the reset
            // fragment.
            AlertDialog exitConfirmationDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.exit_application_alert_title))
                    .setMessage(getResources().getString(R.string.exit_application_alert_message))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .create();
            AppUtils.styleDialogButtons(exitConfirmationDialog, this);
            exitConfirmationDialog.show();
        }
    }
}
