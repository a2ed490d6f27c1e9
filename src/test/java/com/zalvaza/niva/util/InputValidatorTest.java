/*
 * Checks InputValidator's rules on real EditText and PasswordEditText views, with a
 * TextInputLayout that receives the error text. The context wraps the application in the app theme
 * before the layout is built. Each test reuses one layout across several calls, so an assertion on
 * getError reads the message left by the most recent failing call. Most checks trim the input
 * first, and several cases rely on that; the password match check is the exception.
 */
package com.zalvaza.niva.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import com.maksim88.passwordedittext.PasswordEditText;
import com.zalvaza.niva.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The sign-up, log-in and password screens' input rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InputValidatorTest {

    private final InputValidator validator = new InputValidator();
    private Context context;
    private TextInputLayout layout;

    @Before
    public void setUp() {
        // TextInputLayout is a design-library widget that needs its theme attributes, so it is
        // built from the themed wrapper and not from the bare application.
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        layout = new TextInputLayout(context);
    }

    private EditText field(String text) {
        EditText editText = new EditText(context);
        editText.setText(text);
        return editText;
    }

    private PasswordEditText password(String text) {
        PasswordEditText editText = new PasswordEditText(context, null);
        editText.setText(text);
        return editText;
    }

    @Test
    public void passwordNeedsEightToFifteenCharactersWithDigitLetterAndSymbol() {
        // Lengths of 9 and 15 both pass, so the upper limit of 15 is inclusive. Each passing value
        // has a letter, a digit and a symbol.
        assertTrue(validator.validatePasswordStrength(password("abc12345!"), layout, context));
        assertTrue(validator.validatePasswordStrength(password("Abcdefg1234567!"), layout, context));
        // With no symbol, the failure sets the generic strength message, not the length message.
        assertFalse(validator.validatePasswordStrength(password("abcdefgh1"), layout, context));
        assertEquals(context.getString(R.string.error_valid_password_not_entered), layout.getError().toString());
        assertFalse(validator.validatePasswordStrength(password("12345678!"), layout, context));
        assertFalse(validator.validatePasswordStrength(password("abcdefgh!"), layout, context));
        // Sixteen characters fail even though a letter, a digit and a symbol are all present.
        assertFalse(validator.validatePasswordStrength(password("Abcdefg12345678!"), layout, context));
        // The trimmed text is only five characters long, so it fails with the length message,
        // though the untrimmed text would be nine.
        assertFalse(validator.validatePasswordStrength(password("  ab1!x  "), layout, context));
        assertEquals(context.getString(R.string.error_valid_password_length), layout.getError().toString());
    }

    @Test
    public void confirmationMustMatchExactlyAndANewPasswordMustDiffer() {
        assertTrue(validator.validatePasswordsMatch(password("abc12345!"), password("abc12345!"), layout, "mismatch"));
        // A trailing space makes the confirmation differ, so matching compares the text without
        // trimming.
        assertFalse(validator.validatePasswordsMatch(password("abc12345!"), password("abc12345! "), layout, "mismatch"));
        assertEquals("mismatch", layout.getError().toString());

        TextInputLayout newLayout = new TextInputLayout(context);
        assertTrue(validator.validatePasswordsDiffer(password("old1234!a"), layout, password("new1234!a"), newLayout, "same"));
        // Surrounding spaces do not make the new password different, so this check trims. The
        // error goes on the new password's layout.
        assertFalse(validator.validatePasswordsDiffer(password("old1234!a"), layout, password(" old1234!a "), newLayout, "same"));
        assertEquals("same", newLayout.getError().toString());
    }

    @Test
    public void namesRejectSpacesSymbolsAndDotOrUnderscoreAtEitherEnd() {
        // Outer spaces are trimmed. Inside the name, dots, underscores, digits and @ are allowed,
        // and a pass leaves the layout's error disabled.
        assertTrue(validator.validateUsername(field(" john.doe_1@x "), layout, "bad name"));
        assertFalse(layout.isErrorEnabled());
        assertFalse(validator.validateUsername(field("john doe"), layout, "bad name"));
        assertEquals("bad name", layout.getError().toString());
        // An apostrophe counts as a forbidden symbol, and a leading underscore or trailing dot
        // fails as well.
        assertFalse(validator.validateUsername(field("o'neil"), layout, "bad name"));
        assertFalse(validator.validateUsername(field("_bob"), layout, "bad name"));
        assertFalse(validator.validateUsername(field("bob."), layout, "bad name"));
    }

    @Test
    public void emptyQuotedAndShortInputsAreFlaggedAfterTrimming() {
        // Returns true only for empty input, and then sets the message; three spaces trim to
        // nothing.
        assertTrue(validator.isFieldEmpty(field("   "), layout, "empty"));
        assertEquals("empty", layout.getError().toString());
        assertFalse(validator.isFieldEmpty(field(" x "), layout, "empty"));
        // A value wrapped in quotes after trimming is flagged, while a single inner quote is not.
        assertTrue(validator.containsDoubleQuote(field(" \"bob\" "), layout, "quoted"));
        assertFalse(validator.containsDoubleQuote(field("bo\"b"), layout, "quoted"));
        // " abcde " trims to five characters, below the minimum of 6, so it is out of range, while
        // exactly six is accepted.
        assertTrue(validator.isLengthOutOfRange(field(" abcde "), layout, "short", 6));
        assertFalse(validator.isLengthOutOfRange(field("abcdef"), layout, "short", 6));
    }

    @Test
    public void emailNeedsALocalPartADomainAndATopLevelPartOfTwoToSixLetters() {
        // A plus sign and dotted subdomains are accepted once the outer spaces are trimmed.
        assertTrue(validator.validateEmail(field(" jane.doe+x@mail.example.org "), layout, "bad email"));
        assertFalse(layout.isErrorEnabled());
        assertFalse(validator.validateEmail(field("jane@localhost"), layout, "bad email"));
        assertEquals("bad email", layout.getError().toString());
        // "example" is seven letters, over the six-letter cap on the last part; the case before
        // fails for having no dot after @, and the next for a space in the local part.
        assertFalse(validator.validateEmail(field("jane@mail.example"), layout, "bad email"));
        assertFalse(validator.validateEmail(field("jane doe@mail.org"), layout, "bad email"));
    }
}
