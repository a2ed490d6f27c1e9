/*
 * One consultant's ID, practice, name, price and picture URL, the type that a time slot lists and
 * a booking stores.
 */
package com.zalvaza.niva.model;

public class Consultant {

	private String consultantID;
	private String practiceUid;
    private String consultantName;
    /**
     * Plain int price; the code gives it no unit or range and it reads 0 until set.
     */
    private int consultantPrice;
    private String consultantProfilePictureUrl;

    /**
     * Leaves every String field null and the price 0 for the setters to fill.
     */
    public Consultant(){

    }
	/**
	 * The profile picture URL is not a parameter here, so it stays null until
	 * setConsultantProfilePictureUrl is called.
	 */
	public Consultant(String consultantID, String practiceUid, String consultantName, int consultantPrice) {
		this.consultantID = consultantID;
		this.practiceUid =practiceUid;
		this.consultantName = consultantName;
		this.consultantPrice = consultantPrice;
	}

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

    public String getConsultantProfilePictureUrl() {
        return consultantProfilePictureUrl;
    }

    public void setConsultantProfilePictureUrl(String consultantProfilePictureUrl) {
        this.consultantProfilePictureUrl = consultantProfilePictureUrl;
    }
}
