/*
 * Three strings describing a license, namely title, type and description, all set by the
 * constructor and changeable later through setters.
 */
package com.zalvaza.niva.model;

public class License {

    /**
     * These fields have no access modifier, so any class in this package can read or write them
     * directly without the setters.
     */
    String licenseTitle;
    String licenseType;
    String licenseDescription;

    public License(String licenseTitle, String licenseType, String licenseDescription) {
        this.licenseTitle = licenseTitle;
        this.licenseType = licenseType;
        this.licenseDescription = licenseDescription;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public String getLicenseTitle() {
        return licenseTitle;
    }

    public void setLicenseTitle(String licenseTitle) {
        this.licenseTitle = licenseTitle;
    }

    public String getLicenseDescription() {
        return licenseDescription;
    }

    public void setLicenseDescription(String licenseDescription) {
        this.licenseDescription = licenseDescription;
    }

}
