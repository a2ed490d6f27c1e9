/*
 * Collects the sign-up email address and user name, checks both on the device, then asks the
 * server whether each one is free before moving on to the state step. Values are read from and
 * written to the shared LoginActivity.signUpModel, so text entered here is kept when the user
 * moves back to the name step and returns. On Next, the local checks run first. Only if both
 * fields pass does the click update the model and chain two POST requests: the email check first,
 * then the user-name check from inside its callback. Only a unique email followed by a free user
 * name replaces this fragment with SignUpStateFragment; either conflict shows a dialog instead.
 */
package com.zalvaza.niva.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.service.ApiClient;
import com.zalvaza.niva.util.AppUtils;
import com.zalvaza.niva.util.InputValidator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * To take username and email for Sign Up process.
 */

public class SignUpEmailFragment extends Fragment {
    /**
     * These views and error layouts are assigned in onCreateView and then read by the button
     * listeners and populateFields, so none of them may be used before the view has been created.
     */
    private EditText emailEditText;
    private EditText userNameEditText;
    private TextInputLayout emailInputLayout;
    private TextInputLayout userNameInputLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflating the UI elements
        final View rootView = inflater.inflate(R.layout.fragment_sign_up_email_user_name, container, false);

        // The font is loaded from the assets each time the view is built, and then applied to the
        // text fields, the welcome text, the input layouts and both buttons below.
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf");

        //finding and registering elements on layout
        emailEditText = (EditText) rootView.findViewById(R.id.email_edit_txt);
        userNameEditText = (EditText) rootView.findViewById(R.id.user_name_edit_txt);
        emailEditText.setTypeface(font);
        userNameEditText.setTypeface(font);

        //Setting user name in welcome text.
        TextView userNameTextView = (TextView) rootView.findViewById(R.id.tv_username);
        // Both names come from the earlier name step through the shared model. The welcome line
        // includes them only when both are non-empty after trimming. For example, "Ana" and "Ruiz"
        // give the welcome text, a space, then "Ana Ruiz,". An empty last name leaves the plain
        // welcome text.
        String firstName = LoginActivity.signUpModel.getFirstName().trim();
        String lastName = LoginActivity.signUpModel.getLastName().trim();
        if(firstName != null && ! TextUtils.isEmpty(firstName) && lastName != null
                && !TextUtils.isEmpty(lastName)) {
            userNameTextView.setText(getString(R.string.txt_welcome) + " " + firstName + " " +
                    lastName + ",");
        }else{
            userNameTextView.setText(getString(R.string.txt_welcome));
        }
        userNameTextView.setTypeface(font);

        //Finding and registering the textInputLayout for email and Username
        emailInputLayout = (TextInputLayout) rootView.findViewById(R.id.email_txt_input);
        userNameInputLayout = (TextInputLayout) rootView.findViewById(R.id.user_name_txt_input);
        emailInputLayout.setTypeface(font);

        // Must run after both edit texts are found, because it writes the model's stored email and
        // user name into them.
        populateFields();
        userNameInputLayout.setTypeface(font);

        //Button for next fragment
        final Button nextButton = (Button) rootView.findViewById(R.id.next_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are checked on every click, even when the user name fails, so the
                // results for the two fields come from a single press of Next.
                boolean isUserNameValid = false;
                boolean isFormValidate = false;

                //Used for validating user entery
                InputValidator inputValidatorForUserName = new InputValidator();


                //Used for validation of user name
                if (!inputValidatorForUserName.isFieldEmpty(userNameEditText, userNameInputLayout,
                        getResources().getString(R.string.error_user_name_not_entered))) {
                    // Turning the error state off here hides a message left from an earlier
                    // empty-field failure before the remaining checks run.
                    userNameInputLayout.setErrorEnabled(false);
                    // The user-name checks form a chain: empty, length range with the value 6,
                    // double quote, then format. A failing step skips the later ones, and
                    // isUserNameValid becomes true only when all four pass.
                    if (!inputValidatorForUserName.isLengthOutOfRange(userNameEditText, userNameInputLayout,
                            getResources().getString(R.string.error_user_name_not_in_range),
                            6)) {
                        if (!inputValidatorForUserName.containsDoubleQuote(userNameEditText, userNameInputLayout,
                                getResources().getString(R.string.error_double_quote_name_entered))) {
                            if (inputValidatorForUserName.validateUsername(userNameEditText, userNameInputLayout,
                                    getResources().getString(R.string.error_user_name_not_valid))) {
                                userNameInputLayout.setErrorEnabled(false);
                                isUserNameValid = true;
                            }
                        }
                    }
                }
                //Used for validation of email
                if (!inputValidatorForUserName.isFieldEmpty(emailEditText, emailInputLayout,
                        getResources().getString(R.string.error_email_not_entered))) {
                    emailInputLayout.setErrorEnabled(false);
                    if (inputValidatorForUserName.validateEmail(emailEditText, emailInputLayout,
                            getResources().getString(R.string.error_valid_email_not_entered))) {
                        emailInputLayout.setErrorEnabled(false);
                        // The form passes only when this email check and the earlier user-name
                        // chain both pass. For example, a valid email with an invalid user name
                        // still leaves isFormValidate false.
                        isFormValidate = isUserNameValid;
                    } else {
                        emailInputLayout.setErrorEnabled(true);
                    }
                }
                //If form is validated - go to next fragment
                if (isFormValidate) {
                    // The trimmed values are stored in the model before the network check, so they
                    // are kept even when no request goes out.
                    String email = emailEditText.getText().toString().trim();
                    String userName = userNameEditText.getText().toString().trim();
                    LoginActivity.signUpModel.setEmail(email);
                    LoginActivity.signUpModel.setUserName(userName);
                    // The next fragment is created here but only committed from the second
                    // callback. When isNetworkAvailable reports no connection, the click ends
                    // after this line with no request and no message.
                    final Fragment signUpStateFragment = new SignUpStateFragment();
                    //To check if entered email address is already registered, call api.
                    if (ApiClient.isNetworkAvailable(getActivity())) {
                        try {
                            final JSONObject params = new JSONObject();
                            // params starts with only the email address. The same object is later
                            // extended and sent again for the user-name request.
                            params.put("emailAddress", LoginActivity.signUpModel.getEmail());
                            new ApiClient(new ApiClient.ResponseCallback() {
                                @Override
                                public void onResponse(String response) {
                                    // A screen left (rotated or closed) before the answer came
                                    // has no activity to show it on.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    try {
                                        JSONObject jObj = new JSONObject(response);
                                        // getString throws when "isUnique" is missing, which lands
                                        // in the outer catch: the error is printed, and neither a
                                        // dialog nor a step change follows. Only the text "true",
                                        // in any letter case, counts as unique.
                                        String strResponse = jObj.getString("isUnique");
                                        boolean blnIsUnique = Boolean.parseBoolean(strResponse);
                                        if (blnIsUnique) {
                                            //To check if entered username is already taken, call api.
                                            params.put("username", LoginActivity.signUpModel.getUserName());
                                            new ApiClient(new ApiClient.ResponseCallback() {
                                                @Override
                                                public void onResponse(String response) {
                                                    if (!isAdded()) {
                                                        return;
                                                    }
                                                    try {
                                                        JSONObject jObj = new JSONObject(response);
                                                        // A reply without "entityNameAlreadyExists" throws
                                                        // here and ends in the catch below, with no dialog
                                                        // and no step change.
                                                        String strResponse = jObj.getString("entityNameAlreadyExists");
                                                        // True here means the user name is
                                                        // already taken. The next step opens only when this
                                                        // value is not the text "true".
                                                        boolean userNameTaken = Boolean.parseBoolean(strResponse);
                                                        if (!userNameTaken) {
                                                            //Remove all UI elements from RelativeLayout and replace fragment.
                                                            RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.constraint_layout);
                                                            relativeLayout.removeAllViews();

                                                            // The replace is not added to the back stack, so
                                                            // pressing Back does not return to this step.
                                                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                                            transaction.replace(R.id.constraint_layout, signUpStateFragment);
                                                            // The answer may come after the activity saved its
                                                            // state (the user left the app): the step still moves on.
                                                            transaction.commitAllowingStateLoss();
                                                        } else {//Show username already exist prompt.
                                                            // The OK button has no listener, so it only closes
                                                            // the dialog. The fields keep what was entered,
                                                            // ready for another try.
                                                            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                                                    .setTitle(getResources().getString(R.string.username_already_message))
                                                                    .setMessage(getResources().getString(R.string.sign_up_failed_message))
                                                                    .setPositiveButton(R.string.ok, null)
                                                                    .create();
                                                            AppUtils.styleDialogButtons(dialog, getActivity());
                                                            //Displaying the alert dialog
                                                            dialog.show();
                                                        }
                                                    } catch (JSONException e2) {
                                                        e2.printStackTrace();
                                                    }
                                                }
                                            }, getActivity()).requestJson(Request.Method.POST, "api/guest/patient/entityNameAlreadyExistForEntity"
                                                    , params, true, getResources().getString(R.string.request_to_server_to_authenticate_user));
                                        } else {//Show email id already exist prompt.
                                            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                                    .setTitle(getResources().getString(R.string.email_already_message))
                                                    .setMessage(getResources().getString(R.string.sign_up_failed_message_email))
                                                    .setPositiveButton(R.string.ok, null)
                                                    .create();
                                            AppUtils.styleDialogButtons(dialog, getActivity());
                                            //Displaying the alert dialog
                                            dialog.show();
                                        }
                                    } catch (JSONException e1) {
                                        // A malformed email reply is only printed, leaving the
                                        // user on this step with no message.
                                        e1.printStackTrace();
                                    }
                                }
                            }, getActivity()).requestJson(Request.Method.POST, "api/guest/patient/CheckEmailAddressAlreadyExistOrNot", params, true, getResources().getString(R.string.request_to_server_to_authenticate_user));
                        } catch (JSONException e) {
                        }
                    }
                }
            }
        });
        nextButton.setTypeface(font);

        Button previousButton = (Button) rootView.findViewById(R.id.previous_btn);
        // Going back stores the current text without running any check, so partial or invalid
        // input reappears through populateFields when this step is shown again.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Remove all UI elements from layout and replace fragment.
                String email = emailEditText.getText().toString().trim();
                String userName = userNameEditText.getText().toString().trim();
                LoginActivity.signUpModel.setEmail(email);
                LoginActivity.signUpModel.setUserName(userName);
                Fragment fragment = new SignUpNameFragment();
                RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.constraint_layout);
                relativeLayout.removeAllViews();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.constraint_layout, fragment);
                transaction.commit();
            }
        });
        previousButton.setTypeface(font);

        return rootView;
    }

    /**
     * This method is used to populate email and user name.
     */
    private void populateFields() {
        // Restores what either button last stored in the shared model, so coming back to this step
        // shows the earlier entries.
        emailEditText.setText(LoginActivity.signUpModel.getEmail());
        userNameEditText.setText(LoginActivity.signUpModel.getUserName());
    }

}
