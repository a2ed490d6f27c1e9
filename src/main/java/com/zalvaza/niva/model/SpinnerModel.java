package com.zalvaza.niva.model;

/**
 * One spinner row: the key sent to the server and the value shown to the user.
 */
public class SpinnerModel {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
