package com.zalvaza.niva.model;

import java.util.ArrayList;

/**
 * One field of a medical form: its input type, its label and, for choices, its options.
 */
public class FormField {

    private String type;
    private String label;
    private ArrayList<Option> options;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ArrayList<Option> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<Option> options) {
        this.options = options;
    }
}
