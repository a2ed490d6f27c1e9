/*
 * A time slot offered for booking: a time string, the consultants free at that time, and a flag
 * for whether the user picked this slot.
 */
package com.zalvaza.niva.model;

import java.util.ArrayList;

public class AvailableTimeSlot {

    private String time = null;
    private ArrayList<Consultant> consultants = null;
    private boolean timeSlotSelectedByUser;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * A null or empty list is replaced with a new ArrayList that the field keeps, so callers never
     * get null and items they add stay in this slot.
     */
    public ArrayList<Consultant> getConsultants() {
        if (this.consultants == null || this.consultants.isEmpty()) {
            this.consultants = new ArrayList<>();
        }
        return consultants;
    }

    public void setConsultants(ArrayList<Consultant> consultants) {
        this.consultants = consultants;
    }

    public boolean isTimeSlotSelectedByUser() {
        return timeSlotSelectedByUser;
    }

    public void setTimeSlotSelectedByUser(boolean timeSlotSelectedByUser) {
        this.timeSlotSelectedByUser = timeSlotSelectedByUser;
    }

}
