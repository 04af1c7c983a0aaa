/*
 * Serializable holder for one row of the RecentMenuItem table: RecentManager fills it from a
 * cursor, binds every field when writing it, and compares every field in hasRecentMenuItem. The
 * database row ID is not kept, so an item is known only by its profileID and mCode, the table's
 * unique pair.
 */
package com.pelnobex.campusm.recent;

import java.io.Serializable;

public class RecentMenuItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private String code;
    private String aekcode;
    private String sid;
    private String mapcode;
    private String locationCode;
    /**
     * Written to create_date; RecentManager sorts by it, and hasRecentMenuItem compares it
     * exactly.
     */
    private long date;
    private String gridImage;
    private String desc;
    private String profileID;
    /**
     * Written to the mcode column; with profileID, it forms the key that replaces an older row on
     * insert and that deleteMenuItem matches.
     */
    private String mCode;

    public String getAekcode() {
        return aekcode;
    }

    public String getCode() {
        return code;
    }

    public long getDate() {
        return date;
    }

    public String getDesc() {
        return desc;
    }

    public String getGridImage() {
        return gridImage;
    }

    public String getLocationCode() {
        return locationCode;
    }
    public String getMCode() {
        return mCode;
    }
    public String getMapcode() {
        return mapcode;
    }
    public String getProfileID() {
        return profileID;
    }
    public String getSid() {
        return sid;
    }
    public void setAekcode(String aekcode) {
        this.aekcode = aekcode;
    }
    public void setCode(String code) {
        this.code = code;
    }

    public void setDate(long date) {
        this.date = date;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setGridImage(String gridImage) {
        this.gridImage = gridImage;
    }
    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }
    public void setMCode(String mCode) {
        this.mCode = mCode;
    }
    public void setMapcode(String mapcode) {
        this.mapcode = mapcode;
    }

    public void setProfileID(String profileID) {
        this.profileID = profileID;
    }
    public void setSid(String sid) {
        this.sid = sid;
    }
}
