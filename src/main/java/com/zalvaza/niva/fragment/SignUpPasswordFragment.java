/*
 * Runs the password step of the multi-screen sign-up and keeps its values in the static
 * LoginActivity.signUpModel, which the other steps share. onCreateView fills both fields from that
 * model. The next button validates the password and its confirmation and, when both pass, saves
 * them and swaps in SignUpFinalFragment. The previous button saves them without any checks and
 * swaps back to SignUpStateFragment. Both swaps empty the constraint_layout container and replace
 * its fragment without adding the transaction to the back stack.
 */
package com.zalvaza.niva.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.util.InputValidator;
import com.maksim88.passwordedittext.PasswordEditText;

public class SignUpPasswordFragment extends Fragment {

    private PasswordEditText passwordEditText;
    private PasswordEditText confirmPasswordEditText;
    private TextInputLayout passwordInputLayout;
    private TextInputLayout confirmPasswordInputLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_sign_up_password, container, false);
        Typeface type = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf");
        passwordEditText = (PasswordEditText) v.findViewById(R.id.password_edit_txt);
        passwordEditText.setTypeface(type);
        confirmPasswordEditText = (PasswordEditText) v.findViewById(R.id.confirm_password_edit_txt);
        confirmPasswordEditText.setTypeface(type);
        TextView title = (TextView) v.findViewById(R.id.image_label_txt_view);
        title.setTypeface(type);
        passwordInputLayout = (TextInputLayout) v.findViewById(R.id.password_txt_input);
        confirmPasswordInputLayout = (TextInputLayout) v.findViewById(R.id.confirm_password_txt_input);
        passwordInputLayout.setTypeface(type);

        // Must come after the findViewById calls above, since it writes into both password fields.
        restoreFieldValues();

        confirmPasswordInputLayout.setTypeface(type);
        Button nextBtn = (Button) v.findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isValid, isConfirmValid;
                InputValidator inputValidator = new InputValidator();
                // isFieldEmpty and containsDoubleQuote report failure with true, while
                // validatePasswordStrength reports success with true. Each result is flipped or
                // used as is to match. Strength and quotes are checked only once the field is
                // non-empty, and each check runs only if the one before it passed.
                isValid = inputValidator.isFieldEmpty(passwordEditText,
                        passwordInputLayout,
                        getResources().getString(R.string.error_password_not_created));
                if (!isValid) {
                    passwordInputLayout.setErrorEnabled(false);
                    isValid = inputValidator.validatePasswordStrength(passwordEditText,
                            passwordInputLayout, getContext());
                    if (isValid) {
                        passwordInputLayout.setErrorEnabled(false);
                        isValid = !inputValidator.containsDoubleQuote(passwordEditText,
                                passwordInputLayout,
                                getResources().getString(R.string.error_double_quote_name_entered));
                        if (isValid) {
                            passwordInputLayout.setErrorEnabled(false);
                            isValid = true;
                        } else
                            isValid = false;
                    } else
                        isValid = false;
                } else
                    isValid = false;

                // The confirmation is checked even when the password failed, so both fields can
                // show their errors from one tap; matching is tested only once the confirmation is
                // non-empty.
                isConfirmValid = inputValidator.isFieldEmpty(confirmPasswordEditText,
                        confirmPasswordInputLayout,
                        getResources().getString(R.string.error_confirm_password_not_entered));
                if (!isConfirmValid) {
                    confirmPasswordInputLayout.setErrorEnabled(false);
                    isConfirmValid = true;
                } else
                    isConfirmValid = false;
                if (isConfirmValid) {
                    // validatePasswordsMatch returns true on a match, so its result is used as is;
                    // for example, a password abc1 with a confirmation abc2 leaves isConfirmValid
                    // false, and no navigation happens.
                    isConfirmValid = inputValidator.validatePasswordsMatch(confirmPasswordEditText,
                            passwordEditText,
                            confirmPasswordInputLayout,
                            getResources().getString(R.string.error_valid_confirm_password_not_entered));
                    if (isConfirmValid) {
                        confirmPasswordInputLayout.setErrorEnabled(false);
                        isConfirmValid = true;
                    } else
                        isConfirmValid = false;
                } else
                    isConfirmValid = false;
                if (isValid && isConfirmValid) {
                    String password = passwordEditText.getText().toString();
                    String confirmPassword = confirmPasswordEditText.getText().toString();
                    // The model is written only once every check has passed, so a failed tap
                    // leaves the saved values unchanged.
                    LoginActivity.signUpModel.setPassword(password);
                    LoginActivity.signUpModel.setConfirmPassword(confirmPassword);

                    SignUpFinalFragment signUpFinalFragment = new SignUpFinalFragment();
                    RelativeLayout relativeLayout = (RelativeLayout) v.findViewById(R.id.constraint_layout);
                    // Clears this step's views from the container before the transaction puts the
                    // next fragment into it.
                    relativeLayout.removeAllViews();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.constraint_layout, signUpFinalFragment);
                    // No addToBackStack call, so this replacement is not recorded on the back
                    // stack.
                    ft.commit();
                }
            }
        });

        nextBtn.setTypeface(type);

        Button previousBtn = (Button) v.findViewById(R.id.previous_btn);
        previousBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saved without validation, so whatever is typed, even empty or mismatched text,
                // reappears through restoreFieldValues when this step is shown again.
                String password = passwordEditText.getText().toString();
                String confirmPassword = confirmPasswordEditText.getText().toString();
                LoginActivity.signUpModel.setPassword(password);
                LoginActivity.signUpModel.setConfirmPassword(confirmPassword);

                SignUpStateFragment signUpStateFragment = new SignUpStateFragment();
                RelativeLayout relativeLayout = (RelativeLayout) v.findViewById(R.id.constraint_layout);
                relativeLayout.removeAllViews();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.constraint_layout,  signUpStateFragment);
                ft.commit();
            }
        });

        previousBtn.setTypeface(type);

        return v;
    }

    /**
     * Called from onCreateView, so values saved by the next or previous button are put back each
     * time this step is rebuilt.
     */
    private void restoreFieldValues() {
        passwordEditText.setText(LoginActivity.signUpModel.getPassword());
        confirmPasswordEditText.setText(LoginActivity.signUpModel.getConfirmPassword());
    }
}
