package com.zalvaza.niva.model;

/**
 * One choice of a form field: the name sent to the server, its label and the message code of
 * its translated text.
 */
public class Option {

    private String label;
    private String name;
    private String messageCode;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(String messageCode) {
        this.messageCode = messageCode;
    }
}
