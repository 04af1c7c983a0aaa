/*
 * Holder for one RecentProfile row: profileID is the table's primary key, and date is the
 * create_date that getAllRecentProfiles sorts by and replaceRecentProfileDate resets.
 */
package com.pelnobex.campusm.recent;

public class RecentProfile  {

    private String profileID;
    private long date;
    private String desc;

    public long getDate() {
        return date;
    }

    public String getDesc() {
        return desc;
    }

    public String getProfileID() {
        return profileID;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setProfileID(String profileID) {
        this.profileID = profileID;
    }



}
