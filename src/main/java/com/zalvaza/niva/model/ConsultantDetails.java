/*
 * Holds the same ID, practice, name and price fields as Consultant, but with no picture URL and
 * only the default constructor.
 */
package com.zalvaza.niva.model;

public class ConsultantDetails {

	private String consultantID;
	private String practiceUid;
	private String consultantName;
    /**
     * Reads 0 when never set, since an int field can't be null.
     */
    private int consultantPrice;

	public String getConsultantID() {
        return consultantID;
    }

    public void setConsultantID(String consultantID) {
        this.consultantID = consultantID;
    }

	public String getPracticeUid() {
		return practiceUid;
	}

	public void setPracticeUid(String practiceUid) {
		this.practiceUid = practiceUid;
	}

	public String getConsultantName() {
		return consultantName;
	}

	public void setConsultantName(String consultantName) {
		this.consultantName = consultantName;
	}

    public int getConsultantPrice() {
        return consultantPrice;
    }

    public void setConsultantPrice(int consultantPrice) {
        this.consultantPrice = consultantPrice;
    }
}
