/*
 * Holds the nine sign-up strings as plain getter and setter pairs, and the constructor delegates
 * to resetObject, so a new object and a reset one start in the same state. Setters store whatever
 * they are given: a null passed in replaces the "" and breaks the trim-without-checking rule.
 */
package com.zalvaza.niva.model;

/**
 * What the sign-up steps collect. Every value starts as "", so the steps can trim it unchecked.
 */
public class SignUpModel {

    private String firstName;
    private String lastName;
    private String email;
    private String userName;
    private String state;
    /**
     * Set on its own apart from state; nothing in this class keeps the two in step.
     */
    private String stateDisplayName;
    private String password;
    /**
     * Held apart from password; this class never compares the two.
     */
    private String confirmPassword;
    private String timeZone;

    public SignUpModel() {
        // Starting values live only in resetObject, so a field added without a line there would
        // start as null instead of "".
        resetObject();
    }

    /**
     * Empties every value, for a new sign-up.
     */
    public void resetObject() {
        firstName = "";
        lastName = "";
        email = "";
        userName = "";
        state = "";
        stateDisplayName = "";
        password = "";
        confirmPassword = "";
        timeZone = "";
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStateDisplayName() {
        return stateDisplayName;
    }

    public void setStateDisplayName(String stateDisplayName) {
        this.stateDisplayName = stateDisplayName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getConfirmPassword() {
        return confirmPassword;
    }

    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
