/*
 * Plain record of a consultant's name and user ID, a consult ID, and the scheduled time held both
 * as text and as milliseconds.
 */
package com.zalvaza.niva.model;

public class Ratings {

    private String consultantName;
    private String consultantUserId;
    private String consultId;
    private String scheduleTime;
    /**
     * Kept apart from scheduleTime, so setting one does not change the other, and this field reads
     * 0 until set.
     */
    private long scheduleTimeMillis;

    public String getConsultantName() {
        return consultantName;
    }

    public void setConsultantName(String consultantName) {
        this.consultantName = consultantName;
    }

    public String getConsultantUserId() {
        return consultantUserId;
    }

    public void setConsultantUserId(String consultantUserId) {
        this.consultantUserId = consultantUserId;
    }

    public String getConsultId() {
        return consultId;
    }

    public void setConsultId(String consultId) {
        this.consultId = consultId;
    }
    public String getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(String scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public long getScheduleTimeMillis() {
        return scheduleTimeMillis;
    }

    public void setScheduleTimeMillis(long scheduleTimeMillis) {
        this.scheduleTimeMillis = scheduleTimeMillis;
    }

}
