/*
 * Holds one option of a report entry, with its own id, the id it stores as _entryId, sort order,
 * type, description, link and mandatory flag. toContentValues and the Cursor constructor convert
 * it to and from a database row. Unset ids stay at -1.
 */
package com.pelnobex.councilm.object;

import android.content.ContentValues;
import android.database.Cursor;

public class ReportItOption {

    /**
     * -1 means not yet stored, and toContentValues then omits _id.
     */
    private int dbId = -1;
    private int entryId = -1;
    private int sortOrder = 0;

    private String link;
    private String description;
    private String type;
    /**
     * Written as a boolean value under _mandatory. The Cursor constructor reads it back from
     * column 5 as an int.
     */
    private boolean mandatory = false;

    public ReportItOption() {

    }

    public int getDbId() {
        return dbId;
    }

    public String getDescription() {
        return description;
    }

    public int getEntryId() {
        return entryId;
    }

    public String getLink() {
        return link;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getType() {
        return type;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEntryId(int entryId) {
        this.entryId = entryId;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        if (this.dbId >= 0) {
            cv.put("_id", dbId);
        }
        cv.put("_entryId", this.entryId);
        cv.put("sortOrder", this.sortOrder);
        cv.put("_type", this.type);
        cv.put("description", this.description);
        cv.put("_mandatory", this.mandatory);
        cv.put("_link", this.link);

        return cv;
    }

    /**
     * Column positions: 0 id, 1 entry id, 2 sort order, 3 type, 4 description, 5 mandatory, 6
     * link. A query returning a different column order would fill the wrong fields.
     */
    public ReportItOption(Cursor c) {
        dbId = c.getInt(0);
        entryId = c.getInt(1);
        sortOrder = c.getInt(2);
        type = c.getString(3);
        description = c.getString(4);
        // Zero gives false and any other number gives true.
        if (c.getInt(5) == 0) {
            this.mandatory = false;
        } else {
            this.mandatory = true;
        }
        link = c.getString(6);
    }
}
