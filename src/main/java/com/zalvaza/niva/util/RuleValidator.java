/*
 * Runs a field's rules in order and returns the message left by them, or an empty string if none
 * fails. Each rule is chosen by its name. Many rules look up a string resource by the rule's i18n
 * code and fall back to the rule's own message, while others use fixed resources or literal text.
 * Cross-field rules read sibling EditTexts from the layout by their tags. The loop ends at the
 * first rule that sets stopValidation, while any other rule lets later rules run and possibly
 * overwrite the message.
 */
package com.zalvaza.niva.util;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalvaza.niva.R;
import com.zalvaza.niva.model.medicalcharts.UiFields;
import com.zalvaza.niva.model.medicalcharts.ValidationRule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Runs validation rules against individual fields in the UI.
 */
public final class RuleValidator {
    /**
     * Rule names that match no case are ignored. An empty rule list returns an empty string.
     */
    public static String validateField(UiFields field, String input, LinearLayout layout,
                                       List<ValidationRule> rules, Context context) {
        String message = "";
        for (ValidationRule rule : rules) {
            // set when a rule fails and the remaining rules are skipped
            boolean stopValidation = false;
            switch (rule.getRuleName()) {
                case "required":
                    // For KRX-ONEOF-typed "required" rules, the field passes if it has text itself
                    // or if any tagged field in its group has text. Otherwise the message is set,
                    // but validation does not stop.
                    if(rule.getType()!=null && rule.getType().equals("KRX-ONEOF")) {
                        EditText editText =  (EditText)layout.findViewWithTag(field.getName());
                        // The layout must contain an EditText tagged with the field's name, and
                        // every group name must tag an EditText too, otherwise the cast or the
                        // text lookup fails.
                        if(editText.getText().length() > 0){
                            message = "";
                        }else{
                            List<String> fieldGroup = rule.getFieldGroup();
                            for(int i=0; i<fieldGroup.size(); i++){
                                EditText editTextField = (EditText)layout.findViewWithTag(fieldGroup.get(i));
                                if(editTextField.getText().length() > 0){
                                    message = "";
                                    break;
                                }else{

                                    // The resource id is looked up by name in the app package; 0
                                    // means no such string, so the rule's own message is used.
                                    int resourceId = context.getResources().getIdentifier(rule.getI18nMessageCode(), "string", "com.zalvaza.niva");
                                    if (resourceId > 0) {
                                        message = context.getResources().getString(resourceId);
                                    } else {
                                        message = rule.getMessage();
                                    }

                                }
                            }
                        }
                    }else if(rule.getType()!=null && rule.getType().equals("KRX-ALL-OR-IGNORE")) {
                        // KRX-ALL-OR-IGNORE required rules always pass here.
                        message = "";
                    }else if (input.trim().length() < 1) {
                        int resourceId = context.getResources().getIdentifier(rule.getI18nMessageCode(), "string", "com.zalvaza.niva");
                        if (resourceId > 0) {
                            message = context.getResources().getString(resourceId);
                        } else {
                            message = rule.getMessage();
                        }
                        stopValidation = true;
                    } else if (input.trim().length() < 1) {
                        int resourceId = context.getResources().getIdentifier(rule.getI18nMessageCode(), "string", "com.zalvaza.niva");
                        if (resourceId > 0) {
                            message = context.getResources().getString(resourceId);
                        } else {
                            message = rule.getMessage();
                        }
                        stopValidation = true;
                    }
                    break;
                case "maxlength":
                    // The rule value must parse as an integer. For example, with value "5", a
                    // 6-character input fails, and the comparison uses the untrimmed length.
                    if (input.length() > Integer.parseInt(rule.getValue())) {
                        int resourceId = context.getResources().getIdentifier(rule.getI18nMessageCode(), "string", "com.zalvaza.niva");
                        if (resourceId > 0) {
                            message = context.getResources().getString(resourceId);
                        } else {
                            message = rule.getMessage();
                        }
                        stopValidation = true;
                    }
                    break;
                case "number":
                    try {
                        // Only whether the input parses as an int matters; empty input, decimals
                        // and values outside the int range all fail with number_message.
                        int number = Integer.parseInt(input);
                    } catch (NumberFormatException e) {
                        message = context.getResources().getString(R.string.number_message);
                        stopValidation = true;
                    }
                    break;
                case "digits":
                    try {
                        // Empty input passes. Anything else must parse as a long, so an optional
                        // leading sign is allowed but decimals are not.
                        if (input != null) {
                            if (input.length() > 0) {
                                Long digit = Long.parseLong(input);
                            }
                        }
                    } catch (NumberFormatException e) {
                        message = context.getResources().getString(R.string.digits_message);
                        stopValidation = true;
                    }
                    break;
                case "range":
                    try {
                        int number = Integer.parseInt(input);
                        // The value holds bounds in brackets. For example, "[1,10]" with input
                        // "12" gives range {"1","10"}; since 12 > 10, the message becomes "Please
                        // enter value between 1 and 10" and validation stops.
                        String rangeString = rule.getValue().substring(rule.getValue().indexOf("[") + 1, rule.getValue().indexOf("]"));
                        String[] range = rangeString.split(",");
                        if (!(number >= Integer.parseInt(range[0]) && number <= Integer.parseInt(range[1]))) {
                            message = "Please enter value between " + range[0] + " and " + range[1];
                            stopValidation = true;
                        }
                    } catch (Exception e) {
                        if ("required".equals(rule.getRuleName())) {
                            message = context.getResources().getString(R.string.required_message);
                            stopValidation = true;
                        }
                    }
                    break;


                case "KRX_lessThanOrEqualTo":
                    try {


                        // The bracketed list names field tags rather than numbers. For example,
                        // "[min,max]" reads the first view tagged "min" and the first tagged
                        // "max", and the rule fails when the first number exceeds the second. Only
                        // the first two names are compared.
                        String rangeString = rule.getValue().substring(rule.getValue().indexOf("[") + 1, rule.getValue().indexOf("]"));
                        String[] range = rangeString.split(",");
                        List<Integer> list = new ArrayList<>();
                        for (String fieldName : range) {
                            EditText fieldEditText = (EditText) AppUtils.findViewsByTag(layout, fieldName).get(0);
                            int number = Integer.parseInt(String.valueOf(fieldEditText.getText()));
                            list.add(number);
                        }

                        if (list.get(0) > list.get(1)) {

                            int resourceId = context.getResources().getIdentifier(rule.getI18nMessageCode(), "string", "com.zalvaza.niva");
                            if (resourceId > 0) {
                                message = context.getResources().getString(resourceId);
                            } else {
                                message = rule.getMessage();
                            }
                            stopValidation = true;
                        }
                    } catch (Exception e) {
                        if ("required".equals(rule.getRuleName())) {
                            message = context.getResources().getString(R.string.required_message);
                            stopValidation = true;
                        }
                    }
                    break;


                case "KRX_Not_Future_Date":
                    SimpleDateFormat sdf;
                    // DATEFIELD inputs are parsed as a date only, which is midnight in the default
                    // zone; other fields need a full date and time. Any parse failure gives the
                    // literal "Please enter valid date." message.
                    if (field.getInputType().equals("DATEFIELD"))
                        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    else
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    try {
                        Date date = sdf.parse(input);
                        // Compares against the current instant, so a date-only value for today
                        // passes because its midnight is already in the past.
                        if (date.getTime() > System.currentTimeMillis()) {
                            message = context.getResources().getString(R.string.KRX_Not_Future_Date_message);
                            stopValidation = true;
                        }
                    } catch (ParseException e) {
                        message = "Please enter valid date.";
                        e.printStackTrace();
                        stopValidation = true;
                    }
                    break;

                case "KRX-ONEOF":
                    // Passes as soon as any field in the group has text. Each empty field before
                    // it sets the message again, and the loop breaks at the first filled one,
                    // which resets the message to empty. This rule never stops validation.
                    List<String> fieldGroup = rule.getFieldGroup();

                    for(int i=0; i<fieldGroup.size(); i++){
                        EditText editTextField = (EditText)layout.findViewWithTag(fieldGroup.get(i));
                        if(editTextField.getText().length() > 0){
                            message = "";
                            break;
                        }else{
                            int resourceId = context.getResources().getIdentifier(rule.getI18nMessageCode(), "string", "com.zalvaza.niva");
                            if (resourceId > 0) {
                                message = context.getResources().getString(resourceId);
                            } else {
                                message = rule.getMessage();
                            }
                        }
                    }
                    break;
                case "KRX_MAX_LENGTH":
                    // Uses the field's own max length rather than the rule value, and compares the
                    // untrimmed input length.
                    if (input.length() > field.getMaxLength()) {
                        int resourceId = context.getResources().getIdentifier(rule.getI18nMessageCode(), "string", "com.zalvaza.niva");
                        if (resourceId > 0) {
                            message = context.getResources().getString(resourceId);
                        } else {
                            message = rule.getMessage();
                        }
                        stopValidation = true;
                    }
                    break;
                // KRX_ALL_OR_NONE and dateISO always pass here.
                case "KRX_ALL_OR_NONE":
                    break;
                case "dateISO":
                    break;
                case "KRX_DOUBLE_QUOTES_VALIDATOR":
                    // A double quote anywhere in the input fails, unlike containsDoubleQuote in
                    // InputValidator, which needs quotes at both ends.
                    if (input.contains("\"")) {
                        message = context.getResources().getString(R.string.KRX_DOUBLE_QUOTES_VALIDATOR_message);
                        stopValidation = true;
                    }
                    break;
            }

            // A rule that did not fail, or that only set a message without stopping, lets the next
            // rule run.
            if (!stopValidation) {
                continue;
            }
            break;
        }
        return message;
    }
}
