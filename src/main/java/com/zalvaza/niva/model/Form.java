/*
 * Mutable holder with a setter for each field, but only version, contents, submitted and editMode
 * can be read back; type and label can be set here and never read.
 */
package com.zalvaza.niva.model;

import org.json.JSONObject;

/**
 * A medical form as last received for a consult: its version, its values and how it is shown.
 */
public class Form {

    private long version;
    /**
     * getContents returns this same object, so changes made to the returned JSONObject change this
     * form's values.
     */
    private JSONObject contents;
    private int type;
    private boolean submitted;
    private boolean editMode;
    private String label;

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public JSONObject getContents() {
        return contents;
    }

    public void setContents(JSONObject contents) {
        this.contents = contents;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
