/*
 * Holds one report entry with its ids, sort position, type, description, link and feedback-alerts
 * flag, plus in-memory lists of options and personal details. toContentValues maps the plain
 * fields to column names, and the Cursor constructor reads them back by position. Neither path
 * touches the two lists, so callers fill those through addOption or the setters.
 */
package com.pelnobex.councilm.object;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

public class ReportItEntry {

    /**
     * -1 marks an entry with no database id yet, and toContentValues then leaves out _id.
     */
    private int dbId = -1;
    private int categoryId = -1;
    private int sortOrder = 0;

    private String type;
    private String description;
    private String link;
    /**
     * Starts empty rather than null, so addOption works on a new entry. After setOptions,
     * addOption appends to the caller's list instead.
     */
    private ArrayList<ReportItOption> options = new ArrayList<ReportItOption>();
    private ArrayList<ReportItPersonalDetail> personalDetails = new ArrayList<ReportItPersonalDetail>();
    private boolean feedbackAlerts;

    public ReportItEntry() {

    }

    public void addOption(ReportItOption option) {
        this.options.add(option);
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getDbId() {
        return dbId;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    /**
     * Returns the live list, so a caller's changes to it change this entry.
     */
    public ArrayList<ReportItOption> getOptions() {
        return options;
    }

    public ArrayList<ReportItPersonalDetail> getPersonalDetails() {
        return personalDetails;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getType() {
        return type;
    }

    public boolean isFeedbackAlerts() {
        return feedbackAlerts;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFeedbackAlerts(boolean feedbackAlerts) {
        this.feedbackAlerts = feedbackAlerts;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setOptions(ArrayList<ReportItOption> options) {
        this.options = options;
    }

    public void setPersonalDetails(ArrayList<ReportItPersonalDetail> personalDetails) {
        this.personalDetails = personalDetails;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // Only ids of 0 or more are written, so the default of -1 never reaches the _id column.
        if (this.dbId >= 0) {
            cv.put("_id", dbId);
        }
        cv.put("_categoryId", this.categoryId);
        cv.put("sortOrder", this.sortOrder);
        cv.put("_type", this.type);
        cv.put("description", this.description);
        cv.put("_link", this.link);
        cv.put("feedbackAlerts", this.feedbackAlerts);

        return cv;
    }

    /**
     * The cursor must already be on a row whose columns come in this order: id, category id, sort
     * order, type, description, link, feedback flag.
     */
    public ReportItEntry(Cursor c) {
        dbId = c.getInt(0);
        categoryId = c.getInt(1);
        sortOrder = c.getInt(2);
        type = c.getString(3);
        description = c.getString(4);
        link = c.getString(5);
        // Any non-zero stored value counts as true, so 1 gives true and 0 gives false.
        if (c.getInt(6) == 0) {
            this.feedbackAlerts = false;
        } else {
            this.feedbackAlerts = true;
        }
    }
}
