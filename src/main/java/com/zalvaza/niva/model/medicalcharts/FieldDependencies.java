package com.zalvaza.niva.model.medicalcharts;

import java.util.List;

/**
 * Fields that depend on another field; filled by Gson.
 */
public class FieldDependencies {

    private String field;
    private List<String> dependentFields;

    public String getField() {
        return field;
    }

    public List<String> getDependentFields() {
        return dependentFields;
    }
}
