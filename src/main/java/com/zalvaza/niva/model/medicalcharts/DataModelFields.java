package com.zalvaza.niva.model.medicalcharts;

/**
 * The data type of one form field (STRING, INTEGER, NUMBER, DECIMAL, PHONE); filled by Gson.
 */
public class DataModelFields {

    private String name;
    private String type;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
