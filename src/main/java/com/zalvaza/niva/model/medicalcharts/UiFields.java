/*
 * One input field of a chart form: flags, length and date limits, label, input type, name,
 * localization code, an option list and child fields. Because subFields holds SubFields, which
 * extend UiFields, a field can contain fields to any depth, each with the same attributes. Every
 * setter only assigns its value, with no checks between fields.
 */
package com.zalvaza.niva.model.medicalcharts;

import java.util.List;

public class UiFields {
    /**
     * The boolean flags default to false and the int limits maxLength, maxDate, minYear and
     * maxYear default to 0 until set.
     */
    private boolean mandatoryField;
    private boolean composite;
    private boolean encrypt;
    private boolean multiline;
    private int maxLength;
    private String label;
    private String inputType;
    private String name;
    private String sz;
    private int maxDate;
    private int minYear;
    private int maxYear;
    private boolean setCurrentTime;
    private String i18nMessageCode;
    private List<Options> options;
    private List<SubFields> subFields;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public boolean isComposite() {
        return composite;
    }

    public void setComposite(boolean composite) {
        this.composite = composite;
    }

    public boolean isMandatoryField() {
        return mandatoryField;
    }

    public void setMandatoryField(boolean mandatoryField) {
        this.mandatoryField = mandatoryField;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public String getSz() {
        return sz;
    }

    public void setSz(String sz) {
        this.sz = sz;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(int maxDate) {
        this.maxDate = maxDate;
    }

    public boolean isSetCurrentTime() {
        return setCurrentTime;
    }

    /**
     * The name repeats "set" because the field itself is called setCurrentTime, following the
     * usual getter and setter naming.
     */
    public void setSetCurrentTime(boolean setCurrentTime) {
        this.setCurrentTime = setCurrentTime;
    }

    public int getMinYear() {
        return minYear;
    }

    public void setMinYear(int minYear) {
        this.minYear = minYear;
    }

    public int getMaxYear() {
        return maxYear;
    }

    public void setMaxYear(int maxYear) {
        this.maxYear = maxYear;
    }

    /**
     * Null until set. Each SubFields element may carry its own subFields, so code walking this
     * list must recurse to reach every level.
     */
    public List<SubFields> getSubFields() {
        return subFields;
    }

    public void setSubFields(List<SubFields> subFields) {
        this.subFields = subFields;
    }

    public List<Options> getOptions() {
        return options;
    }

    public void setOptions(List<Options> options) {
        this.options = options;
    }

    public boolean isMultiline() {
        return multiline;
    }

    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    public String getI18nMessageCode() {
        return i18nMessageCode;
    }

    public void setI18nMessageCode(String i18nMessageCode) {
        this.i18nMessageCode = i18nMessageCode;
    }
}
