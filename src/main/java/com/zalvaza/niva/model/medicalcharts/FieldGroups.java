package com.zalvaza.niva.model.medicalcharts;

import java.util.List;

/**
 * A group of sections of the form; filled by Gson, so field names are the JSON keys.
 */
public class FieldGroups {

    private List<Sections> sections;

    public List<Sections> getSections() {
        return sections;
    }
}
