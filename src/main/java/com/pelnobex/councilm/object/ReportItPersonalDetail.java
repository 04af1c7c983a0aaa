/*
 * Holds one personal-detail field of a report entry: a value, an entry text, a mandatory flag and
 * sort order, tied to an entry id. It converts to ContentValues for writing and is rebuilt from a
 * Cursor by column position.
 */
package com.pelnobex.councilm.object;

import android.content.ContentValues;
import android.database.Cursor;

public class ReportItPersonalDetail {

    private int dbId = -1;
    private int entryId = -1;
    private int sortOrder = 0;

    private String value;
    /**
     * Left at the Java default of false until it is set or read from a cursor.
     */
    private boolean mandatory;
    private String entry;

    public ReportItPersonalDetail() {

    }

    public int getDbId() {
        return dbId;
    }

    public String getEntry() {
        return entry;
    }

    public int getEntryId() {
        return entryId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getValue() {
        return value;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public void setEntryId(int entryId) {
        this.entryId = entryId;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // A dbId below 0, such as the default -1, leaves _id out of the values.
        if (this.dbId >= 0) {
            cv.put("_id", dbId);
        }
        cv.put("_entryId", this.entryId);
        cv.put("sortOrder", this.sortOrder);
        cv.put("_value", this.value);
        cv.put("_mandatory", this.mandatory);
        cv.put("_entry", this.entry);

        return cv;
    }

    /**
     * Columns must come as: 0 id, 1 entry id, 2 sort order, 3 value, 4 mandatory, 5 entry.
     */
    public ReportItPersonalDetail(Cursor c) {
        dbId = c.getInt(0);
        entryId = c.getInt(1);
        sortOrder = c.getInt(2);
        value = c.getString(3);
        // A stored 0 gives false, and every non-zero number gives true.
        if (c.getInt(4) != 0) {
            this.mandatory = true;
        } else {
            this.mandatory = false;
        }
        entry = c.getString(5);
    }
}
