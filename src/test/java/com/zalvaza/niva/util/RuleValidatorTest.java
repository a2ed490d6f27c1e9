/*
 * Feeds ValidationRule lists, parsed by Gson from lenient single-quoted JSON, into
 * RuleValidator.validateField and checks the message it returns, where an empty string means the
 * input passed. Each check passes a field description, the raw input, a LinearLayout standing in
 * for the form, and the context. Group rules look up other inputs in that layout by view tag, so
 * formField adds tagged EditTexts to the one shared form. The expected messages come either from a
 * rule's own text or from string resources.
 */
package com.zalvaza.niva.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.zalvaza.niva.R;
import com.zalvaza.niva.model.medicalcharts.UiFields;
import com.zalvaza.niva.model.medicalcharts.ValidationRule;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The medical chart's field rules, read from JSON the way the form asset is.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RuleValidatorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by every formField call within a test, so fields added earlier stay visible to later
     * group checks.
     */
    private final LinearLayout form = new LinearLayout(context);

    private static List<ValidationRule> rules(String json) {
        return Arrays.asList(new Gson().fromJson(json, ValidationRule[].class));
    }

    private static UiFields field(String name, String inputType) {
        UiFields field = new UiFields();
        field.setName(name);
        field.setInputType(inputType);
        return field;
    }

    private String check(UiFields field, String input, List<ValidationRule> rules) {
        return RuleValidator.validateField(field, input, form, rules, context);
    }

    private EditText formField(String tag, String text) {
        EditText editText = new EditText(context);
        editText.setTag(tag);
        editText.setText(text);
        form.addView(editText);
        return editText;
    }

    @Test
    public void rulesRunInOrderAndTheFirstFailureGivesTheMessage() {
        // The expected results below are the rules' literal message texts, not a resource looked
        // up from i18nMessageCode.
        List<ValidationRule> rules = rules("[{ruleName:'required', i18nMessageCode:'no_such', message:'Age is required'},"
                + "{ruleName:'maxlength', value:'2', i18nMessageCode:'no_such', message:'Too long'},"
                + "{ruleName:'range', value:'[18,65]'}]");
        UiFields age = field("age", "TEXTFIELD");
        // Blank input trims to empty and fails "required" first, before maxlength is tried.
        assertEquals("Age is required", check(age, "  ", rules));
        // "100" has three characters, one over the maximum of 2, so the range rule is never
        // reached.
        assertEquals("Too long", check(age, "100", rules));
        // "70" passes the length rule and fails the range. That rule has no message, so the text
        // is built from the bounds in brackets.
        assertEquals("Please enter value between 18 and 65", check(age, "70", rules));
        // 65 passes, so the upper bound is inclusive.
        assertEquals("", check(age, "65", rules));
    }

    @Test
    public void numbersDatesAndQuotesAreCheckedByTheirRules() {
        UiFields weight = field("weight", "TEXTFIELD");
        assertEquals(context.getString(R.string.number_message), check(weight, "12a", rules("[{ruleName:'number'}]")));
        // An empty value passes the digits rule, while 12.5 fails it because of the decimal point.
        assertEquals("", check(weight, "", rules("[{ruleName:'digits'}]")));
        assertEquals(context.getString(R.string.digits_message), check(weight, "12.5", rules("[{ruleName:'digits'}]")));

        UiFields birthDate = field("birthDate", "DATEFIELD");
        List<ValidationRule> notFuture = rules("[{ruleName:'KRX_Not_Future_Date'}]");
        // A leap-day date in yyyy-MM-dd form passes and a far-future one gets the resource
        // message. A date in another pattern gets a fixed invalid-date text instead.
        assertEquals("", check(birthDate, "2000-02-29", notFuture));
        assertEquals(context.getString(R.string.KRX_Not_Future_Date_message), check(birthDate, "2999-01-01", notFuture));
        assertEquals("Please enter valid date.", check(birthDate, "29/02/2000", notFuture));

        // Here a quote in the middle of the value fails.
        assertEquals(context.getString(R.string.KRX_DOUBLE_QUOTES_VALIDATOR_message),
                check(weight, "7\"5", rules("[{ruleName:'KRX_DOUBLE_QUOTES_VALIDATOR'}]")));
    }

    @Test
    public void groupRulesReadTheTaggedFieldsOfTheForm() {
        formField("homePhone", "");
        EditText cellPhone = formField("cellPhone", "");
        List<ValidationRule> oneOf = rules("[{ruleName:'KRX-ONEOF', fieldGroup:['homePhone','cellPhone'],"
                + " i18nMessageCode:'no_such', message:'One phone number is needed'}]");
        UiFields homePhone = field("homePhone", "TEXTFIELD");
        // Both grouped fields are empty, so the group fails. Filling the other member clears the
        // failure even though this field is still empty.
        assertEquals("One phone number is needed", check(homePhone, "", oneOf));
        cellPhone.setText("5551234");
        assertEquals("", check(homePhone, "", oneOf));

        formField("minAge", "30");
        EditText maxAge = formField("maxAge", "20");
        // The value names two tagged fields, and the rule fails when the first's number is above
        // the second's: 30 against 20 fails, and 30 against 30 passes.
        List<ValidationRule> lessOrEqual = rules("[{ruleName:'KRX_lessThanOrEqualTo', value:'[minAge,maxAge]',"
                + " i18nMessageCode:'no_such', message:'Minimum above maximum'}]");
        assertEquals("Minimum above maximum", check(field("minAge", "TEXTFIELD"), "30", lessOrEqual));
        maxAge.setText("30");
        assertEquals("", check(field("minAge", "TEXTFIELD"), "30", lessOrEqual));
    }
}
