/*
 * Handles two flows on one form: setting a new password after an OTP, and changing the password
 * from settings, chosen by the "isChangePassword" argument. The reset button validates all three
 * fields, then posts the first field's text to the current-password check. Only when that reply's
 * "result" is true does updatePassword send the new password. After a 200 reply the change flow
 * shows a success dialog and goes back. The reset flow reads "currentUserJson" from the arguments
 * and passes it to saveUserDetails, which fills AppConstants and PreferenceStore and opens the
 * dashboard for a verified user.
 */
package com.zalvaza.niva.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.ConsultActivity;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.callback.DialogCallback;
import com.zalvaza.niva.service.ApiClient;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.AppUtils;
import com.zalvaza.niva.util.InputValidator;
import com.zalvaza.niva.util.PreferenceStore;
import com.maksim88.passwordedittext.PasswordEditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for Setting OTP and New Password
 */

public class ResetPasswordFragment extends Fragment {

    private TextInputLayout otpLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout confirmPasswordLayout;
    private PasswordEditText otpEdit;
    private PasswordEditText passwordEdit;
    private PasswordEditText confirmPasswordEdit;
    private Button cancelButton;
    private Button resetButton;
    private TextView titleText;
    /**
     * Set once from the arguments in onCreateView. It picks the first field's error text, the
     * extra new-versus-current check, the labels and what cancel does.
     */
    private boolean isChangePassword = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_password, container, false);

        try {
            // With no arguments getArguments() is null, so the call throws; the catch leaves the
            // flag false and the reset flow is used.
            isChangePassword = getArguments().getBoolean("isChangePassword", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        initViews(view);

        // Runs after initViews because it writes to the views found there.
        if (isChangePassword) applyChangePasswordUi();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // The same title is used in both flows.
        if (activity instanceof DashboardActivity) {
            ((DashboardActivity) activity).setActionBarTitle(getString(R.string.change_password_title));
        } else if (activity instanceof ConsultActivity) {
            ((ConsultActivity) activity).setActionBarTitle(getString(R.string.change_password_title));
        }
    }

    /**
     * In the change flow the first field is relabelled as the current password, and the title and
     * button text change; the inner check repeats the caller's.
     */
    private void applyChangePasswordUi() {
        try {
            if (isChangePassword) {
                titleText.setText(getString(R.string.change_password_title));
                otpLayout.setHint(getString(R.string.current_password_hint));
                resetButton.setText(getString(R.string.btn_change_password));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews(View view) {
        otpLayout = (TextInputLayout) view.findViewById(R.id.txtInputOtp);
        passwordLayout = (TextInputLayout) view.findViewById(R.id.txtInputPassword);
        confirmPasswordLayout = (TextInputLayout) view.findViewById(R.id.txtInputConfirmPassword);
        otpEdit = (PasswordEditText) view.findViewById(R.id.edtTxtOtp);
        passwordEdit = (PasswordEditText) view.findViewById(R.id.edtTxtPassword);
        confirmPasswordEdit = (PasswordEditText) view.findViewById(R.id.edtTxtConfirmPassword);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);
        resetButton = (Button) view.findViewById(R.id.btnResetPassword);
        titleText = (TextView) view.findViewById(R.id.password_title);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset flow restarts at the login screen and finishes this activity; the
                // change flow just returns to the previous screen.
                if (!isChangePassword) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    getActivity().onBackPressed();
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the new password is used after validation. It is final so the response
                // callback can pass it on, while otp's text is what the first request sends.
                String otp = otpEdit.getText().toString();
                final String password = passwordEdit.getText().toString();
                String confirmPassword = confirmPasswordEdit.getText().toString();

                if (validateInputs()) {
                    if (ApiClient.isNetworkAvailable(getActivity())) {
                        JSONObject request = new JSONObject();
                        try {
                            // The first field's text goes under the key "password" to the endpoint
                            // that checks the current password.
                            request.put("password", otp);
                            ApiClient apiClient = new ApiClient(new ApiClient.ResponseCallback() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject json = new JSONObject(response);
                                        boolean result = json.optBoolean("result");
                                        String localisedMessage = json.optString("message");

                                        // The message is tried as a string resource name; when no
                                        // resource has that name, getIdentifier returns 0 and the
                                        // raw text is kept.
                                        int stringResourceId = getActivity()
                                                .getResources()
                                                .getIdentifier(localisedMessage, "string", "com.zalvaza.niva");

                                        if(stringResourceId > 0)
                                            localisedMessage = getActivity().getResources().getString(stringResourceId);

                                        // A true result starts the second request. A false or
                                        // missing one, which optBoolean reports as false, shows
                                        // the message in a dialog with only an OK button.
                                        if (result) {
                                            updatePassword(password);
                                        } else {
                                            AppUtils.showConfirmDialog(getActivity(), getString(R.string.change_password_title),
                                                    localisedMessage,
                                                    getString(R.string.ok), null, false,
                                                    new DialogCallback() {
                                                        @Override
                                                        public void onResult(boolean confirmed) {

                                                        }
                                                    });
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, getActivity());

                            apiClient.requestJson(Request.Method.POST,
                                    "restEntityProvisioning/validateUsersCurrentPassword", request,
                                    true,
                                    getResources().getString(R.string.request_to_server_to_verify_otp));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true only when every field passes. Each field is checked on its own, so all their
     * errors can show at once. isFieldEmpty returns true when the field fails.
     */
    private boolean validateInputs() {
        boolean validInput = true;
        InputValidator inputValidator = new InputValidator();

        String otpErrorMsg = getResources().getString(R.string.error_otp_not_created);

        // The empty-field error for the first field depends on the flow.
        if (isChangePassword) {
            otpErrorMsg = getResources().getString(R.string.error_current_password_not_entered);
        }
        // Check if valid Otp is Entered
        if (inputValidator.isFieldEmpty(otpEdit, otpLayout,
                otpErrorMsg))
            validInput = false;
        else {
            otpLayout.setErrorEnabled(false);
        }
        // The new-password checks run in order and stop at the first failure, so this field shows
        // one error at a time: empty, then (change flow only) same as the current password, then
        // strength, then a double quote. Example: in the change flow, a non-empty new password
        // equal to the current one fails the second check, and strength is never tested.
        if (inputValidator.isFieldEmpty(passwordEdit, passwordLayout,
                getResources().getString(R.string.error_password_not_created))) {
            validInput = false;
        } else if (isChangePassword && !inputValidator.validatePasswordsDiffer(otpEdit, otpLayout,
                passwordEdit, passwordLayout, getString(R.string.current_and_new_password_same_error))) {
            validInput = false;
        } else if (!inputValidator.validatePasswordStrength(passwordEdit, passwordLayout, getContext())) {
            validInput = false;
        } else {
            passwordLayout.setErrorEnabled(false);
            // The field's error is turned off once the earlier checks pass; the double-quote test
            // comes last and can still fail the form.
            if (inputValidator.containsDoubleQuote(passwordEdit, passwordLayout,
                    getResources().getString(R.string.error_double_quote_name_entered))) {
                validInput = false;
            } else {
                passwordLayout.setErrorEnabled(false);
            }
        }
        // The confirm field is first tested for being empty, and only then compared with the new
        // password.
        if (inputValidator.isFieldEmpty(confirmPasswordEdit, confirmPasswordLayout,
                getResources().getString(R.string.error_confirm_password_not_entered))) {
            validInput = false;
        } else {
            confirmPasswordLayout.setErrorEnabled(false);
            if (!inputValidator.validatePasswordsMatch(confirmPasswordEdit, passwordEdit,
                    confirmPasswordLayout, getResources().getString(R.string.error_valid_confirm_password_not_entered))) {
                validInput = false;
            } else {
                confirmPasswordLayout.setErrorEnabled(false);
            }
        }
        return validInput;
    }

    /**
     * Second step, called only after the current-password check succeeds. It posts the new
     * password under "newPassword"; any status other than 200 leaves the screen as it is.
     */
    public void updatePassword(String password) {
        if (ApiClient.isNetworkAvailable(getActivity())) {
            JSONObject request = new JSONObject();
            try {
                request.put("newPassword", password);
                ApiClient apiClient = new ApiClient(new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            int status = json.optInt("status");
                            if (status == 200) {
                                if (isChangePassword) {
                                    AppUtils.showConfirmDialog(getActivity(), getString(R.string.change_password_title),
                                            getString(R.string.change_password_success),
                                            getString(R.string.ok), null, false,
                                            new DialogCallback() {
                                                @Override
                                                public void onResult(boolean confirmed) {
                                                    getActivity().onBackPressed();
                                                }
                                            });
                                } else {
                                    // Without arguments, the reset flow stops here after a 200
                                    // reply and nothing is saved.
                                    if (getArguments() != null) {
                                        JSONObject jsonObject = new JSONObject(getArguments().getString("currentUserJson"));
                                        saveUserDetails(jsonObject);

                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, getActivity());
                apiClient.requestJson(Request.Method.POST, "restEntityProvisioning/updateUserPassword", request,
                        true,
                        getResources().getString(R.string.request_to_server_to_set_password));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads access_token from the top level and the user fields from "currentUserDetails", then
     * copies them into the static AppConstants fields and PreferenceStore, together with the
     * Firebase device token. A missing key throws JSONException at that point, and the catch stops
     * further saving, so entries written before it remain.
     */
    public void saveUserDetails(JSONObject jsonObject) {
        String deviceToken = FirebaseInstanceId.getInstance().getToken();
        try {
            JSONObject jsonObjectUser = jsonObject.getJSONObject("currentUserDetails");
            // The status is read as a string and parsed, so only the text "true", in any letter
            // case, counts as verified.
            boolean userVerificationStatus = Boolean.parseBoolean(jsonObjectUser.getString("userVerificationStatus"));
            AppConstants.accessToken = jsonObject.getString("access_token");
            AppConstants.userFullName = jsonObjectUser.getString("userFullName");
            AppConstants.timeZone = jsonObjectUser.getString("timeZone");
            AppConstants.userID = jsonObjectUser.getString("userID");
            PreferenceStore preferenceStore = new PreferenceStore(getActivity());
            preferenceStore.putString("deviceToken", deviceToken);
            preferenceStore.putString("userFullName", AppConstants.userFullName);
            preferenceStore.putString( getString(R.string.time_zone_key), AppConstants.timeZone);
            preferenceStore.putString("userID", AppConstants.userID);
            preferenceStore.putString("state", jsonObjectUser.getString("state"));
            // The access token is persisted and the dashboard opened only for a verified user;
            // otherwise the other values are saved and the screen stays.
            if (userVerificationStatus) {
                preferenceStore.putString("accessToken", AppConstants.accessToken);
                Intent intent = new Intent(getActivity(), DashboardActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
