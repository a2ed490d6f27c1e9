/*
 * Top-level layout of a patient registration form: a column count plus lists of validation rules,
 * field dependencies, data model fields, field groups and notes, each stored as the list passed
 * in.
 */
package com.zalvaza.niva.model.medicalcharts;

import java.util.List;

public class PatientRegistrationForm {
    /**
     * Reads 0 until set.
     */
    private int columns;
    private List<ValidationRule> fieldValidationRules;
    private List<FieldDependencies> fieldDependencies;
    private List<DataModelFields> dataModelFields;
    private List<FieldGroups> fieldGroups;
    private List<Notes> notes;

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public List<DataModelFields> getDataModelFields() {
        return dataModelFields;
    }

    public void setDataModelFields(List<DataModelFields> dataModelFields) {
        this.dataModelFields = dataModelFields;
    }

    public List<FieldDependencies> getFieldDependencies() {
        return fieldDependencies;
    }

    public void setFieldDependencies(List<FieldDependencies> fieldDependencies) {
        this.fieldDependencies = fieldDependencies;
    }

    public List<FieldGroups> getFieldGroups() {
        return fieldGroups;
    }

    public void setFieldGroups(List<FieldGroups> fieldGroups) {
        this.fieldGroups = fieldGroups;
    }

    public List<Notes> getNotes() {
        return notes;
    }

    public void setNotes(List<Notes> notes) {
        this.notes = notes;
    }


    /**
     * The accessors say validationRules while the field is fieldValidationRules, so anything that
     * finds properties by getter and setter names sees validationRules.
     */
    public List<ValidationRule> getValidationRules() {
        return fieldValidationRules;
    }

    public void setValidationRules(List<ValidationRule> fieldValidationRules) {
        this.fieldValidationRules = fieldValidationRules;
    }

}
