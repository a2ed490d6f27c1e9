package com.zalvaza.niva.model;

/**
 * One row of the options menu. The controllerId names the screen or action the row opens and is
 * also the fragment tag.
 */
public class OptionMenuListModel {

    private int index;
    private String title;
    private String imageName;
    private String controllerId;

    public OptionMenuListModel(int index, String title, String imageName, String controllerId) {
        this.index = index;
        this.title = title;
        this.imageName = imageName;
        this.controllerId = controllerId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Name of the drawable shown beside the title.
     */
    public String getImageName() {
        return imageName;
    }

    public String getFragmentTagId() {
        return controllerId;
    }
}
