/*
 * Asks for a user name, checks it with InputValidator and posts it with a fixed appName to the
 * guest reset-password endpoint. The reply's message is shown in a dialog: status 200 leads back
 * to LoginActivity when OK is pressed, and any other reply keeps the user here to try again.
 * Cancel goes back to login at once.
 */
package com.zalvaza.niva.fragment;

import android.content.DialogInterface;
import android.content.Intent;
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
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.service.ApiClient;
import com.zalvaza.niva.util.AppUtils;
import com.zalvaza.niva.util.InputValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends Fragment {

    private EditText userNameEdit;
    private Button resetButton, cancelButton;
    private TextInputLayout userNameLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        bindViews(viewLayout);
        // Must follow bindViews, as the listeners are set on the buttons it finds.
        setClickListeners();
        return viewLayout;
    }

    /**
     * Set click listeners
     */
    private void setClickListeners() {
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPasswordReset();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToLogin();
            }
        });
    }

    /**
     * Navigate to login page
     */
    private void navigateToLogin() {
        // Starts LoginActivity and finishes the hosting activity, so back does not return to this
        // screen.
        Intent intent = new Intent(getActivity().getApplicationContext(),
                LoginActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Validate the user name and request a password reset
     */
    private void requestPasswordReset() {
        InputValidator inputValidator = new InputValidator();
        // isValid turns false only when the validator reports the field empty, and then no request
        // goes out; a filled field clears any earlier error on its layout.
        boolean isValid = true;
        if (!inputValidator.isFieldEmpty(userNameEdit, userNameLayout,
                getResources().getString(R.string.error_user_name_not_entered))) {
            userNameLayout.setErrorEnabled(false);
        } else {
            isValid = false;
        }
        if (isValid) {
            // Surrounding spaces are trimmed, so "  user1 " is sent as "user1".
            String userName = userNameEdit.getText().toString().trim();
            // validate network connection
            if (ApiClient.isNetworkAvailable(getActivity())) {
                try{
                    // prepare request parameters
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username", userName);
                    jsonObject.put("appName", "niva");

                    ApiClient.ResponseCallback responseCallback = new ApiClient.ResponseCallback() {
                        @Override
                        public void onResponse(String response) {
                            // A screen left before the answer came has no context to show it in.
                            if (!isAdded()) {
                                return;
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String message;
                                // The message text is first tried as the name of a string resource
                                // in the app package; getIdentifier returns 0 when there is none,
                                // and the raw text is shown instead. A reply without a message
                                // gives an empty string from optString.
                                int resourceId = getContext().getResources().getIdentifier(jsonObject.optString("message"), "string", "com.zalvaza.niva");
                                if (resourceId > 0) {
                                    message = getResources().getString(resourceId);
                                } else {
                                    message = jsonObject.optString("message");
                                }
                                // Status 200 shows a dialog whose OK returns to login. Any other
                                // status (400), or none, shows a dialog and stays here.
                                if (jsonObject.has("status") && jsonObject.getInt("status") == 200) {
                                    final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                            .setTitle(getResources().getString(R.string.reset_password))
                                            .setMessage(message)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // OK on the success dialog runs navigateToLogin,
                                                    // which also finishes the activity.
                                                    navigateToLogin();
                                                }
                                            }).create();
                                    AppUtils.styleDialogButtons(dialog, getActivity());
                                    dialog.show();
                                } else {
                                    final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                            .setTitle(getResources().getString(R.string.reset_password))
                                            .setMessage(message)
                                            .setPositiveButton(R.string.ok, null).create();
                                    AppUtils.styleDialogButtons(dialog, getActivity());
                                    dialog.show();
                                }
                            } catch (JSONException e) {
                                // An unparsable reply is only printed; no dialog appears.
                                e.printStackTrace();
                            }
                        }
                    };
                    ApiClient apiClient = new ApiClient(responseCallback,getActivity());
                    // Passed true and a server-request message, the same two arguments
                    // loadConsultants passes as showDialog and its own text.
                    apiClient.requestJson(Request.Method.POST, "api/guest/patient/resetPassword", jsonObject,
                            true, getResources().getString(R.string.request_to_server_to_authenticate_user));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Initialize views
     */
    private void bindViews(View rootView) {
        // Views are found once per inflated layout; the listeners set afterwards depend on these
        // fields.
        userNameEdit = (EditText) rootView.findViewById(R.id.user_name_edit_txt);
        userNameLayout = (TextInputLayout) rootView.findViewById(R.id.user_name_txt_input);
        resetButton = (Button) rootView.findViewById(R.id.reset_password_btn);
        cancelButton = (Button) rootView.findViewById(R.id.cancel_btn);
    }
}
