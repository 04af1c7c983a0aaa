/*
 * Holds a school's id, name and address, plus distance and coordinates. Only id, name and address
 * go through toContentValues and the Cursor constructor. Distance, latitude and longitude
 * therefore stay at 0.0 after loading from a cursor until set.
 */
package com.pelnobex.councilm.object;

import android.content.ContentValues;
import android.database.Cursor;

public class School {

    /**
     * A string, so it is written to _id as text, not as a number.
     */
    private String id;
    private String name;
    private String address;
    private double distance;
    private double latitude;
    private double longitude;

    public School(String id, String name, String address) {
        this.id = id;
        this.name = name;
        this.address = address;
    }

    public String getAddress() {
        return this.address;
    }

    public double getDistance() {
        return distance;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }


    /**
     * Writes _id unconditionally, even when id is null.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", getId());
        cv.put("_name", getName());
        cv.put("_address", getAddress());
        return cv;
    }

    @Override
    public String toString() {
        // Returns the name, so any display that relies on toString shows the school name, or null
        // if none is set.
        return this.getName();
    }

    /**
     * Reads columns 0, 1 and 2 as id, name and address, matching the order in toContentValues.
     */
    public School(Cursor c) {
        id = c.getString(0);
        name = c.getString(1);
        address = c.getString(2);
    }
}
