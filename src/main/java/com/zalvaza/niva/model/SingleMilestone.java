/*
 * One milestone entry with display text, codes, a creation time in two forms, raw JSON content,
 * and a localization code with parameters. The parameters arrive as a JSON array string and are
 * split into a String array by their setter; every other field is stored as given.
 */
package com.zalvaza.niva.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMilestone {

    private int id;
    private String componentName;
    private String componentType;
    private String code;
    private String actionCode;
    private String header;
    private String message;
    private String additionalDesc;
    private String detailInfo;
    private String dateCreated;
    /**
     * Holds the JSONObject reference passed in, so later changes to that object show through
     * getContent.
     */
    private JSONObject content;
    private String i18nMessageCode;
    private String[] i18nMessageParameters;
    /**
     * Separate from dateCreated; nothing here derives one from the other, and it reads 0 until
     * set.
     */
    private long dateCreatedInMilliseconds;

    public String getComponentType() {
        return componentType;
    }

    public void setComponentType(String componentType) {
        this.componentType = componentType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getActionCode() {
        return actionCode;
    }

    public void setActionCode(String actionCode) {
        this.actionCode = actionCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAdditionalDesc() {
        return additionalDesc;
    }

    public void setAdditionalDesc(String additionalDesc) {
        this.additionalDesc = additionalDesc;
    }

    public String getDetailInfo() {
        return detailInfo;
    }

    public void setDetailInfo(String detailInfo) {
        this.detailInfo = detailInfo;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public JSONObject getContent() {
        return content;
    }

    public void setContent(JSONObject content) {
        this.content = content;
    }

    public String getI18nMessageCode() {
        return i18nMessageCode;
    }

    public void setI18nMessageCode(String i18nMessageCode) {
        this.i18nMessageCode = i18nMessageCode;
    }

    /**
     * Returns the stored array itself, so a caller writing into it changes this object's
     * parameters.
     */
    public String[] getI18nMessageParameters() {
        return i18nMessageParameters;
    }

    // Parses a JSON array string into the parameter array; invalid input leaves the field unchanged.
    public void setI18nMessageParameters(String i18nMessageParameters) {
        // Any exception from parsing ends up in the empty outer catch, so nothing is logged for a
        // bad string.
        try {
            // For example "[\"a\",\"b\"]" parses to a two-element array that becomes {"a", "b"}.
            JSONArray jsonArray = new JSONArray(i18nMessageParameters);

            if(null != jsonArray) {
                // Sized to the JSON array, so "[]" stores an empty array rather than null.
                String[] parameters = new String[jsonArray.length()];

                // This try wraps the whole loop. If getString throws, filling stops at that index,
                // later slots stay null, and the partly filled array is still stored below.
                try {
                    for(int index = 0; index < jsonArray.length(); index++) {
                        parameters[index] = jsonArray.getString(index);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.i18nMessageParameters = parameters;
            }
        } catch (Exception e) {

        }
    }

    public long getDateCreatedInMilliseconds() {
        return dateCreatedInMilliseconds;
    }

    public void setDateCreatedInMilliseconds(long dateCreatedInMilliseconds) {
        this.dateCreatedInMilliseconds = dateCreatedInMilliseconds;
    }

}
