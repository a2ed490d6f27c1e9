/*
 * Gathers a user's booking choices as the flow runs: grid position, date, consultant and
 * afflictions. clearAllFields resets these choices for the next booking.
 */
package com.zalvaza.niva.model;

import java.util.Calendar;
import java.util.Map;

public class BookAppointmentDetails {

    private int gridItemPosition = 0;
    /**
     * Starts as the current date and time in the default time zone, as Calendar.getInstance()
     * gives it, not as an empty date.
     */
    private Calendar date = Calendar.getInstance();
    private Consultant consultant = null;
    private Map<String, String> afflictions = null;

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public Map<String, String> getAfflictions() {
        return afflictions;
    }

    public void setAfflictions(Map<String, String> afflictions) {
        this.afflictions = afflictions;
    }

    public int getGridItemPosition() {
        return gridItemPosition;
    }

    public void setGridItemPosition(int gridItemPosition) {
        this.gridItemPosition = gridItemPosition;
    }

    public Consultant getConsultant() {
        return consultant;
    }

    public void setConsultant(Consultant consultant) {
        this.consultant = consultant;
    }

    /**
     * Position goes back to 0 and the date to the current moment. An empty afflictions map is left
     * as it is, while a non-empty one is set to null.
     */
    public void clearAllFields() {
        gridItemPosition = 0;
        date = Calendar.getInstance();
        if(consultant !=null){
            consultant = null;
        }
        if(afflictions !=null && !afflictions.isEmpty()){
            afflictions = null;
        }

    }

}
