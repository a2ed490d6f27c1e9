/*
 * Runs the verification-code step of sign-up. The user types a code, and the verify button posts
 * it to the server's activateUser endpoint; the resend button asks for a new code by email after a
 * confirmation dialog. Before verifying, the access token from AppConstants is saved to
 * preferences, and it is removed again if the server does not report the user as verified. On
 * success the screen moves to DashboardActivity or LoginActivity, depending on the userLoginFlag
 * argument. Both server callbacks check isAdded first, so their dialogs are only built while the
 * fragment is still attached.
 */
package com.zalvaza.niva.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.callback.DialogCallback;
import com.zalvaza.niva.model.SignUpModel;
import com.zalvaza.niva.service.ApiClient;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.AppUtils;
import com.zalvaza.niva.util.InputValidator;
import com.zalvaza.niva.util.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpOtpFragment extends Fragment {

    private TextInputLayout otpInputLayout;
    private EditText otpEditText;
    /**
     * Chooses where a successful verification leads: true opens DashboardActivity, and false
     * resets the sign-up model and opens LoginActivity. It is read once from the arguments in
     * onCreateView and stays false when the argument is absent.
     */
    private boolean userLoginFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sign_up_otpvalidation, container, false);
        // Loaded from assets each time the view is built, then applied to the input layout, the
        // edit text and both buttons.
        Typeface type = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Roboto-Regular.ttf");

        // getArguments() returns null when the fragment was created without a bundle; the
        // NullPointerException that follows is caught here and the flag keeps its false default.
        try {
            userLoginFlag = getArguments().getBoolean("userLoginFlag", false);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        Button resendBtn = (Button) v.findViewById(R.id.resend_btn);
        resendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked before the confirmation dialog and again once it is
                // confirmed, so a connection lost while the dialog is open is also caught; when
                // either check fails, this code does nothing more.
                if (ApiClient
                        .isNetworkAvailable(getActivity())) {
                    AppUtils.showConfirmDialog(getActivity(),
                            getResources().getString(R.string.resend_verification_code_title),
                            getResources().getString(R.string.resend_verification_code_confirm_msg),
                            getResources().getString(R.string.yes),
                            getResources().getString(R.string.no), false,
                            (new DialogCallback() {
                                @Override
                                public void onResult(boolean confirmed) {
                                    if (confirmed) {
                                        // The resend request body is an empty JSON object: no code
                                        // or other field is sent.
                                        JSONObject jsonObject = new JSONObject();
                                        if (ApiClient.isNetworkAvailable(getActivity())) {
                                            new ApiClient
                                                    (new ApiClient.ResponseCallback() {
                                                        @Override
                                                        public void onResponse(String response) {
                                                            // A screen left before the answer came has no
                                                            // activity to show it on.
                                                            if (!isAdded()) {
                                                                return;
                                                            }
                                                            // The response text is never read, so any response
                                                            // that reaches this callback shows the same "code
                                                            // resent" dialog.
                                                            AlertDialog dialog =
                                                                    new AlertDialog.Builder(getActivity())
                                                                    .setTitle(getResources().getString
                                                                            (R.string.resend_verification_code_title))
                                                                    .setMessage(getResources()
                                                                            .getString(R.string
                                                                                    .resend_verification_code_message))
                                                                    .setPositiveButton(R.string.ok, null)
                                                                    .create();
                                                            // Styling is applied after create() and before
                                                            // show(), so it takes effect before the dialog is
                                                            // displayed.
                                                            AppUtils.styleDialogButtons(dialog,
                                                                    getContext());
                                                            dialog.show();
                                                        }
                                                    }, getActivity()).requestJson(
                                                    Request.Method.POST,
                                                    "restEntityProvisioning/sendVerificationEmail",
                                                    jsonObject,
                                                    true,
                                                    getResources().getString
                                                            (R.string.request_to_server_to_resend_OTP));
                                        }
                                    }
                                }
                            }));
                }
            }
        });

        otpInputLayout = (TextInputLayout) v.findViewById(R.id.verification_code_txt_input);
        otpInputLayout.setTypeface(type);
        otpEditText = (EditText) v.findViewById(R.id.verification_code_edit_txt);
        otpEditText.setTypeface(type);

        Button verifyBtn = (Button) v.findViewById(R.id.verify_btn);
        verifyBtn.setTypeface(type);
        verifyBtn.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isValid;
                // A false return from isFieldEmpty is taken as the field being filled: the
                // error is cleared and the check passes. A true return leaves the error shown and
                // stops the request.
                isValid = new InputValidator().isFieldEmpty(otpEditText, otpInputLayout,
                        getResources().getString(R.string.error_verification_code_not_entered));
                if (!isValid) {
                    otpInputLayout.setErrorEnabled(false);
                    isValid = true;
                } else
                    isValid = false;
                // The text is sent as typed, with no trimming here; only emptiness was checked
                // above.
                final String otp = otpEditText.getText().toString();
                if (isValid && ApiClient.isNetworkAvailable
                        (getActivity())) {
                    // Stored before the request is made. A response that is not verified removes
                    // it again, while a verified response, or one that fails to parse, leaves it
                    // stored.
                    new PreferenceStore
                            (getActivity()).putString("accessToken",
                            AppConstants.accessToken);
                    // The body holds a single field; for example, typing 123456 sends
                    // {"otp":"123456"}.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("otp", otp);
                        new ApiClient(new ApiClient.ResponseCallback() {
                            @Override
                            public void onResponse(String response) {
                                if (!isAdded()) {
                                    return;
                                }
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // "verified" is read as a string, so any value other than
                                    // "true" in any case counts as not verified, and so does a
                                    // missing key: the stored token is removed and the failure
                                    // dialog shows.
                                    boolean loginSuccess = Boolean.parseBoolean(jsonObject.optString("verified"));
                                    if (loginSuccess) {
                                        // Both branches show the same success title and message
                                        // and differ only in what the OK button does.
                                        if (userLoginFlag) {
                                            AlertDialog dialog =
                                                    new AlertDialog.Builder(getActivity())
                                                            .setTitle(getResources().getString
                                                                    (R.string.otp_login_success_title))
                                                            .setMessage(getResources().getString
                                                                    (R.string.verification_code_login_success_message))
                                                            .setPositiveButton(R.string.ok, new
                                                                    DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick
                                                                                (DialogInterface dialog, int which) {
                                                                            dialog.dismiss();
                                                                            // Finishing the host activity after starting
                                                                            // DashboardActivity takes the verification screen
                                                                            // out of the task, so Back does not return to it.
                                                                            Intent intent =
                                                                                    new Intent
                                                                                            (getActivity(), DashboardActivity.class);
                                                                            startActivity(intent);
                                                                            getActivity().finish();
                                                                        }
                                                                    })
                                                            .create();
                                            AppUtils.styleDialogButtons(dialog, getActivity());
                                            dialog.show();
                                        } else {
                                            AlertDialog dialog =
                                                    new AlertDialog.Builder(getActivity())
                                                            .setTitle
                                                                    (getResources().getString(R.string.otp_login_success_title))
                                                            .setMessage(getResources().getString(R.string.verification_code_login_success_message))
                                                            .setPositiveButton(R.string.ok,
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            // A new SignUpModel replaces the static one that the
                                                                            // earlier sign-up steps wrote into, so the values
                                                                            // typed during this sign-up are dropped before
                                                                            // LoginActivity opens.
                                                                            LoginActivity.signUpModel = new SignUpModel();
                                                                            getFragmentManager().popBackStackImmediate();
                                                                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                                                                            startActivity(intent);
                                                                            getActivity()
                                                                                    .finish();
                                                                        }
                                                                    })
                                                            .create();
                                            AppUtils.styleDialogButtons(dialog,
                                                    getActivity());
                                            dialog.show();
                                        }
                                    } else {
                                        // Only this not-verified branch removes the token stored
                                        // just before the request.
                                        new PreferenceStore(getActivity()).remove("accessToken");
                                        AlertDialog dialog =
                                                new AlertDialog.Builder(getActivity())
                                                        .setTitle(getResources().getString(R.string.otp_login_failed_title))
                                                        .setMessage(getResources().getString(R.string.verification_code_login_failed_message))
                                                        .setPositiveButton(R.string.ok, null)
                                                        .create();
                                        AppUtils.styleDialogButtons(dialog, getActivity());
                                        dialog.show();
                                    }
                                } catch (JSONException e) {
                                    // A response that is not valid JSON ends here: no dialog is
                                    // shown and the stored token is kept.
                                    e.printStackTrace();
                                }
                            }
                        }, getActivity()).requestJson(Request.Method.POST, "restEntityProvisioning/activateUser", object, true,
                                getResources().getString(R.string.request_to_server_to_authenticate_otp));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }));
        resendBtn.setTypeface(type);
        return v;
    }
}
