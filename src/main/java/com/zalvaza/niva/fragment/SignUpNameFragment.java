package com.zalvaza.niva.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.util.InputValidator;

/**
 * <p>
 * To set the first and last name of User.
 */

public class SignUpNameFragment extends Fragment {

    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private TextInputLayout lastNameInputLayout;
    private TextInputLayout firstNameInputLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Pan the window so the focused field stays visible when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflating UI elements
        final View rootView = inflater.inflate(R.layout.fragment_sign_up_first_last_name, container, false);

        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf");

        //Finding and registering firstName, lastName EditText elements in the UI layout
        firstNameEditText = (EditText) rootView.findViewById(R.id.first_name_edit_txt);
        firstNameEditText.setTypeface(font);

        lastNameEditText = (EditText) rootView.findViewById(R.id.last_name_edit_txt);
        lastNameEditText.setTypeface(font);

        //Finding and registering the textInputLayout of firstName, lastName.
        firstNameInputLayout = (TextInputLayout) rootView.findViewById(R.id.first_name_txt_input);
        lastNameInputLayout = (TextInputLayout) rootView.findViewById(R.id.last_name_txt_input);

        firstNameInputLayout.setTypeface(font);
        lastNameInputLayout.setTypeface(font);

        // Refills both fields from the shared model, so the names survive going to the email step
        // and back.
        populateNames();
        //Next button used to goto next fragment in sign up process.
        Button nextButton = (Button) rootView.findViewById(R.id.next_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts true, and any failing check sets it false. Both fields are checked on
                // every click, so both can show errors at once.
                boolean isFormValidate = true;
                //Used for checking the first name and last name validation.
                InputValidator inputValidatorForFirstAndLastName = new InputValidator();

                // First name checks run in the order empty, double quote, valid name, stopping at
                // the first failure. There is no length check here.
                if (inputValidatorForFirstAndLastName.isFieldEmpty(firstNameEditText, firstNameInputLayout,
                        getResources().getString(R.string.error_first_name_not_entered)))
                    isFormValidate = false;
                    //Condition check for double quote in first name
                else if (inputValidatorForFirstAndLastName.containsDoubleQuote(firstNameEditText, firstNameInputLayout,
                        getResources().getString(R.string.error_double_quote_name_entered)))
                    isFormValidate = false;
                    //Condition check for text in first name.
                else if (inputValidatorForFirstAndLastName.validateUsername(firstNameEditText, firstNameInputLayout,
                        getResources().getString(R.string.error_name_not_valid)))
                    firstNameInputLayout.setErrorEnabled(false);
                else
                    isFormValidate = false;
                //Condition check for blank last name
                if (!inputValidatorForFirstAndLastName.isFieldEmpty(lastNameEditText, lastNameInputLayout,
                        getResources().getString(R.string.error_last_not_entered))) {
                    //Condition check for double quotes
                    if (inputValidatorForFirstAndLastName.containsDoubleQuote(lastNameEditText, lastNameInputLayout,
                            getResources().getString(R.string.error_double_quote_name_entered)))
                        isFormValidate = false;
                        //Condition check for text
                    else if (inputValidatorForFirstAndLastName.validateUsername(lastNameEditText, lastNameInputLayout,
                            getResources().getString(R.string.error_last_name_not_valid)))
                        lastNameInputLayout.setErrorEnabled(false);
                    else
                        isFormValidate = false;

                } else
                    isFormValidate = false;
                //If form is validated - go to next fragment
                if (isFormValidate) {
                    // Names are stored trimmed, and the email step builds its welcome text from
                    // them.
                    String strFirstName = firstNameEditText.getText().toString().trim();
                    String strLastName = lastNameEditText.getText().toString().trim();

                    LoginActivity.signUpModel.setFirstName(strFirstName);
                    LoginActivity.signUpModel.setLastName(strLastName);
                    SignUpEmailFragment signupEmailFragment = new SignUpEmailFragment();
                    RelativeLayout relativeLayout = (RelativeLayout) rootView
                            .findViewById(R.id.constraint_layout);
                    // Clears this step's views before the replace so they do not remain under the
                    // email step. No back stack entry is added.
                    relativeLayout.removeAllViews();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.constraint_layout, signupEmailFragment);
                    transaction.commit();
                }

            }
        });
        nextButton.setTypeface(font);

        //Login button used to navigate LoginActivity.
        Button loginButton = (Button) rootView.findViewById(R.id.login_btn);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Landing to loginActivity
                LoginActivity.signUpModel.resetObject();

                // The intent is built from the application context, and the current activity is
                // finished right after starting it.
                Intent intent = new Intent(getActivity().getApplicationContext(),
                        LoginActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });
        loginButton.setTypeface(font);
        return rootView;
    }

    /**
     * This method is used to populate first and last name of user.
     */
    private void populateNames() {
        firstNameEditText.setText(LoginActivity.signUpModel.getFirstName());
        lastNameEditText.setText(LoginActivity.signUpModel.getLastName());
    }
}
