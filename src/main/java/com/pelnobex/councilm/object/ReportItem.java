/*
 * Tracks one item of a report being filled in. Its title, mandatory flag and type are copied from
 * a ReportItOption when it is built. The collected data and a completed flag are then set
 * separately.
 */
package com.pelnobex.councilm.object;

public class ReportItem {

    public static final String TYPE_DESC = "DESC";
    /**
     * The string value of this constant is "ADDRESS", not "LOCATION".
     */
    public static final String TYPE_LOCATION = "ADDRESS";
    public static final String TYPE_PHOTO = "PHOTO";

    private String title;
    /**
     * Untyped, so readers must cast it to whatever kind the caller stored. It stays null until
     * setData is called.
     */
    private Object data;
    private boolean completed;
    private boolean mandatory;
    private String type;

    /**
     * Copies values once, so later changes to the option do not reach this item. completed starts
     * false.
     */
    public ReportItem(ReportItOption option) {
        this.title = option.getDescription();
        this.mandatory = option.isMandatory();
        this.type = option.getType();
    }

    public Object getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }
}
