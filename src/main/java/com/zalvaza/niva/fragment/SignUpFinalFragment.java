/*
 * Shows a summary of the collected sign-up data, requires the terms box to be ticked, and submits
 * the shared LoginActivity.signUpModel to the server as a new patient. The typeface is loaded once
 * in onCreate and reused for the views built in onCreateView. Links in the terms text open
 * PolicyFragment on the back stack, and Previous returns to the password step. Submit posts seven
 * fields and answers with either a success or a failure dialog. Confirming the success dialog
 * clears the model and restarts LoginActivity, which ends the flow.
 */
package com.zalvaza.niva.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.model.SignUpModel;
import com.zalvaza.niva.service.ApiClient;
import com.zalvaza.niva.util.AppUtils;
import com.zalvaza.niva.util.LinkClickHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This Fragment is used to show final sign up information.
 */

public class SignUpFinalFragment extends Fragment {

    /**
     * These fields are assigned in onCreateView and read by the listeners and by
     * showConfirmationText, which needs signUpInfoView to be set before it runs.
     */
    private TextView signUpInfoView;
    private CheckBox termsCheckBox;
    private TextView errorText;
    private Typeface typeface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once per fragment instance. onCreate runs before onCreateView, so the field is
        // set before any view uses it.
        typeface = Typeface.createFromAsset(getContext().getAssets(), getString(R.string.roboto_font_txt));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflating layout
        final View rootView = inflater.inflate(R.layout.fragment_sign_up_final_page, container, false);

        AppUtils.hideKeyboard(getActivity());

        //Getting and registering view objects
        signUpInfoView = (TextView) rootView.findViewById(R.id.user_signup_info);
        signUpInfoView.setTypeface(typeface);
        // Lets the summary scroll inside its own bounds when the text is longer than the view.
        signUpInfoView.setMovementMethod(new ScrollingMovementMethod());
        termsCheckBox = (CheckBox) rootView.findViewById(R.id.cbTermsAndCondition);
        errorText = (TextView) rootView.findViewById(R.id.errorMsg);
        TextView tvLinkView = (TextView) rootView.findViewById(R.id.linkText);
        tvLinkView.setText(Html.fromHtml(getString(R.string.terms_and_condition)));
        tvLinkView.setMovementMethod(new LinkClickHandler() {
            @Override
            public void onLinkClick(String linkURL) {
                Bundle bundle = new Bundle();
                // Only the two known link targets are passed on as "message". Any other link opens
                // PolicyFragment with an empty argument bundle.
                if ("privacyPolicy".equals(linkURL)) {
                    bundle.putString("message", linkURL);
                } else if ("termsOfUsage".equals(linkURL)) {
                    bundle.putString("message", linkURL);
                }
                PolicyFragment policyFragment = new PolicyFragment();
                policyFragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.constraint_layout, policyFragment, "PrivacyPolicyFragment");
                // Unlike the step changes in this flow, this transaction is added to the back
                // stack, so Back returns to this summary.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        //Showing the confirmation text
        showConfirmationText();

        //Previous fragment
        Button previousButton = (Button) rootView.findViewById(R.id.previous_btn);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Go to previous fragment and remove all elements from Relative layout
                SignUpPasswordFragment signUpPasswordFragment = new SignUpPasswordFragment();
                RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.constraint_layout);
                relativeLayout.removeAllViews();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.constraint_layout, signUpPasswordFragment);
                transaction.commit();
            }
        });
        previousButton.setTypeface(typeface);

        termsCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking the box hides the error. Unticking does not show it again; only the next
                // submit does.
                if (isChecked){
                    errorText.setVisibility(View.GONE);
                }
            }
        });
        //Button for submit
        Button submit = (Button) rootView.findViewById(R.id.submit_btn);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                // The else further down belongs to this terms check, not to the network check. So
                // a ticked box with no network does nothing at all.
                if (termsCheckBox.isChecked()){
                //Check if device has internet connectivity and then send request to server for user sign up.
                if (ApiClient.isNetworkAvailable(getActivity())) {
                    // The request body carries seven keys taken from the model: both names, email,
                    // password, user name, time zone and state.
                    final JSONObject params = new JSONObject();
                    try {
                        params.put("firstName", LoginActivity.signUpModel.getFirstName());
                        params.put("lastName", LoginActivity.signUpModel.getLastName());
                        params.put("email", LoginActivity.signUpModel.getEmail());
                        params.put("password", LoginActivity.signUpModel.getPassword());
                        params.put("username", LoginActivity.signUpModel.getUserName());
                        // The time zone comes from a string resource, not from the device. It is
                        // stored in the model before being sent.
                        LoginActivity.signUpModel.setTimeZone(getString(R.string.time_zone));
                        params.put("timeZone", LoginActivity.signUpModel.getTimeZone());
                        params.put("state", LoginActivity.signUpModel.getState());
                        new ApiClient(new ApiClient.ResponseCallback() {
                            @Override
                            public void onResponse(String response) {
                                // A screen left before the answer came has no activity to show
                                // it on.
                                if (!isAdded()) {
                                    return;
                                }
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    String status = jsonObject.optString("status");
                                    // Success only when status is the text "true" in any letter
                                    // case. Anything else, a missing status too, goes to the
                                    // failure dialog.
                                    boolean isStatus = Boolean.parseBoolean(status);

                                    if (isStatus) {

                                        // Only the yes button runs the reset below. Closing the
                                        // dialog any other way leaves the user on this screen with
                                        // the model unchanged.
                                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                                .setTitle(R.string.sign_successful_title)
                                                .setMessage(R.string.sign_successful)
                                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Replaces the shared model with a fresh instance so
                                                        // a later sign-up starts empty, pops the newest
                                                        // back-stack entry if there is one, then opens
                                                        // LoginActivity and finishes this activity.
                                                        LoginActivity.signUpModel = new SignUpModel();
                                                        getFragmentManager().popBackStackImmediate();
                                                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                                                        startActivity(intent);
                                                        getActivity().finish();
                                                    }
                                                })
                                                .create();
                                        AppUtils.styleDialogButtons(dialog, getActivity());
                                        //Displaying the alert dialog
                                        dialog.show();
                                    } else {
                                        // The server message becomes the dialog title; a reply
                                        // without "message" shows the dialog with no title.
                                        String strErrorMessage = jsonObject.optString("message");
                                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                                .setTitle(strErrorMessage)
                                                .setMessage(getResources().getString(R.string.sign_up_failed_message))
                                                .setPositiveButton(R.string.yes, null)
                                                .create();
                                        AppUtils.styleDialogButtons(dialog, getActivity());
                                        //Displaying the alert dialog
                                        dialog.show();
                                    }
                                } catch (JSONException e1) {
                                    // A reply that is not valid JSON is only printed, so no dialog
                                    // appears and the user stays on this screen.
                                    e1.printStackTrace();
                                }
                            }
                        }, getActivity()).requestJson(Request.Method.POST, "api/guest/patient/addPatient", params, true, getResources().getString(R.string.request_to_server_to_authenticate_user));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }}else{
                        // Reached only when Submit is pressed with the terms box unticked.
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(getActivity().getString(R.string.terms_and_condition_error_msg));
                    }
            }
        });
        submit.setTypeface(typeface);
        return rootView;
    }

    /**
     * This method is used to show confirmation text
     */
    private void showConfirmationText() {

            // Each placeholder from {0} to {3} is replaced by a bold HTML value. For example,
            // first name Ana and last name Ruiz turn {0} into <b>Ana Ruiz</b>. The state shown is
            // its display name, not the state value sent on submit. The result is parsed as HTML
            // so the bold tags render.
            String strText = getResources().getString(R.string.confirm_sign_up);
            strText = strText.replace("{0}", "<b>" + LoginActivity.signUpModel.getFirstName()
                    + " " + LoginActivity.signUpModel.getLastName() + "</b>")
                    .replace("{1}", "<b>" + LoginActivity.signUpModel.getStateDisplayName()
                            + "</b>")
                    .replace("{2}", "<b>" + LoginActivity.signUpModel.getEmail()
                            + "</b>")
                    .replace("{3}", "<b>" + LoginActivity.signUpModel.getUserName()
                            + "</b>");
            signUpInfoView.setText(Html.fromHtml(strText));

    }
}
