/*
 * Checks text fields, password fields and spinners, and writes an error message onto the matching
 * TextInputLayout or spinner when a check fails. The return value has a different meaning by
 * method: isFieldEmpty, containsDoubleQuote, isLengthOutOfRange and isPlaceholderSelected return
 * true when the input is invalid, while the validate methods return true when it is valid. Most
 * checks trim the text first. Two static regex helpers back the email and username checks.
 */
package com.zalvaza.niva.util;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.maksim88.passwordedittext.PasswordEditText;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides validation for user inputted data.
 */
public class InputValidator {
    /**
     * Compiles the pattern on every call and requires the entire text to match.
     */
    public static boolean matchesFully(final String text, final String pattern) {
        return Pattern.compile(pattern).matcher(text).matches();
    }

    /**
     * True if the pattern occurs anywhere in the text, unlike matchesFully.
     */
    public static boolean findsPattern(final String text, final String pattern) {
        return Pattern.compile(pattern).matcher(text).find();
    }

    /**
     * Returns true, meaning invalid, when the trimmed text is empty. The error is set on failure
     * but never cleared on success, so the caller must reset it.
     */
    public boolean isFieldEmpty(final EditText editText, final TextInputLayout textInputLayout,
                                    final String errorMessage) {
        boolean invalid;
        final String inputtedValue = editText.getText().toString().trim();
        if (inputtedValue == null || inputtedValue.equalsIgnoreCase("")) {
            invalid = true;
            textInputLayout.setError(errorMessage);
        } else {
            invalid = false;
        }
        return invalid;
    }

     /**
      * True only when the trimmed text both starts and ends with a double quote. A lone `"`
      * counts, since one character is both the first and the last, while a quote in the middle
      * does not.
      */
     public boolean containsDoubleQuote(final EditText editText, final TextInputLayout textInputLayout,
                                    final String errorMessage) {
        boolean invalid=false;
        final String inputtedValue = editText.getText().toString().trim();
        if (inputtedValue.startsWith("\"") && inputtedValue.endsWith("\"")) {
            invalid = true;
            textInputLayout.setError(errorMessage);
        } else {
            invalid = false;
        }
        return invalid;
    }


    /**
     * Checks only a minimum length after trimming. For example, "abc" with minLength 4 is reported
     * as invalid.
     */
    public boolean isLengthOutOfRange(final EditText editText, final TextInputLayout textInputLayout,
                                     final String errorMessage, final int minLength) {
        boolean invalid;
        final String inputtedValue = editText.getText().toString().trim();
        if (inputtedValue.length() < minLength) {
            invalid = true;
            textInputLayout.setError(errorMessage);
        } else {
            invalid = false;
        }
        return invalid;
    }


    public boolean validateEmail(final EditText editText, final TextInputLayout textInputLayout,
                                 final String errorMessage) {
        boolean valid = true;
        final String inputtedValue = editText.getText().toString().trim();
        textInputLayout.setErrorEnabled(false);

        final String emailValidationRegex = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}$";
        final boolean emailValid = matchesFully(inputtedValue, emailValidationRegex);
        if (!emailValid) {
            valid = false;
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(errorMessage);
        }

        return valid;
    }

    /**
     * Rejects the trimmed name if it contains any of the listed punctuation or a space, then if
     * hasInvalidEdges finds a bad start or end. Letters, digits, dots and underscores pass, as do
     * characters not listed, such as @. An exception leaves the result false.
     */
    public boolean validateUsername(final EditText editText, final TextInputLayout textInputLayout,
                                    final String errorMessage) {
        boolean valid = false;
        final String inputtedValue = editText.getText().toString().trim();
        textInputLayout.setErrorEnabled(false);

        try {
            if (findsPattern(inputtedValue, "[`~!#\\$%\\^&*()|\\-+\\=?;:'\",\\<\\>\\{\\}\\[\\]/ ]")) {
                textInputLayout.setErrorEnabled(true);
                textInputLayout.setError(errorMessage);
            } else if (hasInvalidEdges(inputtedValue)) {
                textInputLayout.setErrorEnabled(true);
                textInputLayout.setError(errorMessage);
            } else {
                valid = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return valid;
    }

    /**
     * The one-character checks for a leading or trailing "." or "_" already cover the
     * two-character prefixes. For example, "a.b" passes, while "_a" and "a." fail.
     */
    private boolean hasInvalidEdges(String inputtedValue) {
        return inputtedValue.startsWith("._") || inputtedValue.startsWith("_.") ||
                inputtedValue.startsWith("._") || inputtedValue.startsWith("__") ||
                inputtedValue.startsWith(".") || inputtedValue.startsWith("_") ||
                inputtedValue.endsWith(".") || inputtedValue.endsWith("_");
    }


    public boolean validatePasswordStrength(final PasswordEditText editText, final TextInputLayout textInputLayout, Context context) {


        boolean valid = true;
        final String password = editText.getText().toString().trim();
        // Length is checked first with its own message. The regex then requires a digit, a letter
        // and one of @#$%!~^&* in 7 to 15 characters, so accepted passwords are 8 to 15 characters
        // long. For example, "abc12345!" passes, while 16 characters fail with the "not entered"
        // message.
        if (password.length() >= 8) {
            Pattern pattern;
            Matcher matcher;
            String PASSWORD_PATTERN = "((?=.*\\d)(?=.*[A-Za-z])(?=.*[@#$%!~^&*]).{7,15})";
            pattern = Pattern.compile(PASSWORD_PATTERN);
            matcher = pattern.matcher(password);
            if (!matcher.matches()) {
                textInputLayout.setErrorEnabled(true);
                textInputLayout.setError(context.getResources().getString(R.string.error_valid_password_not_entered));
                valid = false;
            }
        } else {
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(context.getResources().getString(R.string.error_valid_password_length));
            valid = false;
        }
        return valid;
    }

    public boolean validatePasswordsMatch(final PasswordEditText editText, final PasswordEditText passwordConfirm, final TextInputLayout textInputLayout,
                                          final String errorMessage) {
        boolean valid;
        // Compares the raw text without trimming, unlike the other checks, so a trailing space
        // makes the two fields differ.
        String confirmPassword = passwordConfirm.getText().toString();
        String password = editText.getText().toString();
        if (confirmPassword.equals(password)) {
            valid = true;
        } else {
            valid = false;
            textInputLayout.setError(errorMessage);
        }
        return valid;
    }

    /**
     * Requests focus on the spinner, then reports invalid when the shown text equals the
     * placeholder or the error message. The selected view must be a TextView for the cast to
     * succeed.
     */
    public boolean isPlaceholderSelected(final MaterialSpinner spinner, final String placeholderString,
                                                 final String errorMessage) {
        boolean invalid;
        final View selectedView = spinner.getSelectedView();
        spinner.requestFocus();
        if (((TextView) selectedView).getText().equals(placeholderString) ||
                ((TextView) selectedView).getText().equals(errorMessage)) {
            invalid = true;
            spinner.setError(errorMessage);
        } else {
            invalid = false;
        }
        return invalid;
    }

    /**
     * Also requests focus as a side effect; true when the selected view's text equals the given
     * value.
     */
    public boolean spinnerHasValue(final MaterialSpinner spinner, final String value) {
        final View selectedView = spinner.getSelectedView();
        spinner.requestFocus();
       return ((TextView) selectedView).getText().equals(value);

    }


    /**
     * Valid when the two trimmed passwords differ. Otherwise the error goes on
     * passwordHintInputLayout only, and that layout's error is cleared when they differ.
     */
    public boolean validatePasswordsDiffer(final PasswordEditText firstPassword,final TextInputLayout newPasswordHintInputLayout,final PasswordEditText secondPassword, final TextInputLayout passwordHintInputLayout,
                                           final String errorMessage) {
        boolean valid = false;
        try {
            if(! firstPassword.getText().toString().trim().contentEquals(secondPassword.getText().toString().trim())) {
                passwordHintInputLayout.setErrorEnabled(false);
                passwordHintInputLayout.setError(null);

                valid = true;
            } else {
                try {
                    passwordHintInputLayout.setErrorEnabled(true);
                    passwordHintInputLayout.setError(errorMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // a failure while comparing or clearing the error counts as passed
            valid = true;
            e.printStackTrace();
        }

        return valid;
    }
}
