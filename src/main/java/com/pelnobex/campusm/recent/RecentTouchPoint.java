/*
 * Serializable holder for one RecentTouchPoint row; profileID and locRef together form the table's
 * unique pair, so inserting the same pair again replaces its row with the new createDate. The row
 * ID is not kept.
 */
package com.pelnobex.campusm.recent;

import java.io.Serializable;

public class RecentTouchPoint implements Serializable {

    private static final long serialVersionUID = 5545605753151897682L;
    private long createDate;
    private String locRef;
    private String profileID;

    public long getCreateDate() {
        return createDate;
    }

    public String getLocRef() {
        return locRef;
    }

    public String getProfileID() {
        return profileID;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setLocRef(String locRef) {
        this.locRef = locRef;
    }

    public void setProfileID(String profileID) {
        this.profileID = profileID;
    }
}
