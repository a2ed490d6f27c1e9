package com.zalvaza.niva.model.medicalcharts;

import java.util.List;

/**
 * One validation rule of the form; filled by Gson. value holds the rule's argument as text, such
 * as a length or a range "[a,b]".
 */
public class ValidationRule {

    private String field;
    private String ruleName;
    private String type;
    private List<String> fieldGroup;
    private String i18nMessageCode;
    private String message;
    private String value;

    public String getField() {
        return field;
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getType() {
        return type;
    }

    public List<String> getFieldGroup() {
        return fieldGroup;
    }

    public String getI18nMessageCode() {
        return i18nMessageCode;
    }

    public String getMessage() {
        return message;
    }

    public String getValue() {
        return value;
    }
}
