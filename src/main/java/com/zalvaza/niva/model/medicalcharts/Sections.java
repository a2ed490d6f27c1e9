/*
 * One named section of a chart form, with its fields, columns, label, localization code, column
 * count and header flag.
 */
package com.zalvaza.niva.model.medicalcharts;

import java.util.List;

public class Sections {
    private List<UiFields> fields;
    /**
     * Typed as List<?>, so callers read elements only as Object and can add nothing but null
     * through this reference.
     */
    private List<?> sectionColumns;
    private String name;
    private String i18nMessageCode;
    private String label;
    /**
     * noOfColumns reads 0 and showHeader reads false until set.
     */
    private int noOfColumns;
    private boolean showHeader;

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

    public int getNoOfColumns() {
        return noOfColumns;
    }

    public void setNoOfColumns(int noOfColumns) {
        this.noOfColumns = noOfColumns;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    /**
     * Returns the stored list, not a copy, so edits through it change this section.
     */
    public List<UiFields> getFields() {
        return fields;
    }

    public void setFields(List<UiFields> fields) {
        this.fields = fields;
    }

    public List<?> getSectionColumns() {
        return sectionColumns;
    }

    public void setSectionColumns(List<?> sectionColumns) {
        this.sectionColumns = sectionColumns;
    }

    public String getI18nMessageCode() {
        return i18nMessageCode;
    }

    public void setI18nMessageCode(String i18nMessageCode) {
        this.i18nMessageCode = i18nMessageCode;
    }
}
