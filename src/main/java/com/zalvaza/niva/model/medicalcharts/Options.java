package com.zalvaza.niva.model.medicalcharts;

/**
 * One choice of a combo box: the name sent to the server and the string resource name of its
 * text; filled by Gson.
 */
public class Options {

    private String name;
    private String i18nMessageCode;

    public String getName() {
        return name;
    }

    public String getI18nMessageCode() {
        return i18nMessageCode;
    }
}
