/*
 * Extends a calendar item with attendance check-in details read from a cursor row. Each
 * constructor first runs one of the partial CalendarItem cursor constructors for the event
 * columns. It then reads the check-in columns inside its own try block and logs any failure
 * through Dbg.e. The constructor with two ints reads more columns than the one with a single int,
 * and fields a constructor does not read stay null until their setters are called. The one-time
 * code is exposed through getOtc and setOtc.
 */
package com.pelnobex.campusm.calendar;

import android.database.Cursor;

import com.pelnobex.campusm.Dbg;

import java.io.Serializable;
import java.util.Date;

public class CalendarItemV2 extends CalendarItem implements Serializable {

    private String oneTimeCode;
    private String checkinStatus;
    /**
     * Read from checkin_time as epoch milliseconds inside its own try, so a failure there leaves
     * it null without stopping the reads that follow.
     */
    private Date checkinTime; 
    private String deviceId;
    private String ipAddress;
    private String password;
    private String personId;
    private String checkinType;
    /**
     * Filled from column stud_email only by the constructor with two ints; the single-int
     * constructor also leaves this field and every field below it null.
     */
    private String studEmail;
    private String deviceTime;
    private String isOffline;
    private String latitude;
    private String longitude;
    private String locationAccuracy;
    private String beaconInfo;
    private String absenceReason;
    
    /**
     * Reads the event subset through super(c, 1), then the check-in status, time, one-time code,
     * device, IP address, password, person and check-in type; i is not used.
     */
    public CalendarItemV2(Cursor c, int i) {
        super(c, 1); // partial-column constructor; the int only selects it
        // An exception on any column here stops the reads that follow; the message is logged and
        // the object is returned partly filled.
        try
        {
          this.checkinStatus = c.getString(c.getColumnIndex("checkin_status"));
            try
            {
                this.checkinTime = new Date(c.getLong(c.getColumnIndex("checkin_time")));
            } catch (Exception e)
            {
                Dbg.e("CalendarItemV2 : CalendarItemV2() checkinTime:", e.getMessage());
            }
          this.oneTimeCode = c.getString(c.getColumnIndex("oneTimeCode"));
          this.deviceId = c.getString(c.getColumnIndex("deviceId"));
          this.ipAddress = c.getString(c.getColumnIndex("ipAddress"));
          this.password = c.getString(c.getColumnIndex("password"));
          this.personId = c.getString(c.getColumnIndex("personId"));
          this.checkinType = c.getString(c.getColumnIndex("checkinType"));
          c.getString(c.getColumnIndex("teacherName"));
        } catch (Exception e)
        {
            Dbg.e("CalendarItemV2 : CalendarItemV2() :", e.getMessage());
        }
    }

    public String getAbsenceReason()
    {
        return absenceReason;
    }
    public String getBeaconInfo()
    {
        return beaconInfo;
    }
    public String getCheckinStatus()
    {
        return checkinStatus;
    }
    public Date getCheckinTime()
    {
        return checkinTime;
    }
    public String getCheckinType()
    {
        return checkinType;
    }
    public String getDeviceId()
    {
        return deviceId;
    }
    public String getDeviceTime()
    {
        return deviceTime;
    }
    public String getIpAddress()
    {
        return ipAddress;
    }
    
    public String getIsOffline()
    {
        return isOffline;
    }
    public String getLatitude()
    {
        return latitude;
    }
    public String getLocationAccuracy()
    {
        return locationAccuracy;
    }   
    public String getLongitude()
    {
        return longitude;
    }

    public String getOtc() {
        return oneTimeCode;
    }
    
    public String getPassword()
    {
        return password;
    }   
    public String getPersonId()
    {
        return personId;
    }
    
    public String getStud_email()
    {
        return studEmail;
    }     
    public void setAbsenceReason(String absenceReason)
    {
        this.absenceReason = absenceReason;
    }
    public void setBeaconInfo(String beaconInfo)
    {
        this.beaconInfo = beaconInfo;
    }
    public void setCheckinStatus(String checkinStatus)
    {
        this.checkinStatus = checkinStatus;
    }
    public void setCheckinTime(Date checkinTime)
    {
        this.checkinTime = checkinTime;
    }
    public void setCheckinType(String checkinType)
    {
        this.checkinType = checkinType;
    }   
    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }
    public void setDeviceTime(String deviceTime)
    {
        this.deviceTime = deviceTime;
    }
    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }
    
    public void setIsOffline(String isOffline)
    {
        this.isOffline = isOffline;
    }
    public void setLatitude(String latitude)
    {
        this.latitude = latitude;
    }   
    public void setLocationAccuracy(String locationAccuracy)
    {
        this.locationAccuracy = locationAccuracy;
    }
    public void setLongitude(String longitude)
    {
        this.longitude = longitude;
    }   

    public void setOtc(String otc) {
        oneTimeCode = otc;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }   

    public void setPersonId(String personId)
    {
        this.personId = personId;
    }     
    public void setStud_email(String email)
    {
        this.studEmail = email;
    }     
    /**
     * Uses the four-argument superclass constructor, so a failure on an event text column reaches
     * the caller before any check-in column is read; i and i1 are not used.
     */
    public CalendarItemV2(Cursor c, int i, int i1) {
        super(c, 1, 1, 1);
        try
        {
          // Column names mix snake case, as in checkin_status, checkin_time and stud_email, with
          // camel case, so each must be spelled exactly as written here.
          this.checkinStatus = c.getString(c.getColumnIndex("checkin_status"));
          try
          {
              this.checkinTime = new Date(c.getLong(c.getColumnIndex("checkin_time")));
          } catch (Exception e)
          {
              Dbg.e("CalendarItemV2 : CalendarItemV2() checkinTime:", e.getMessage());
          }
          this.oneTimeCode = c.getString(c.getColumnIndex("oneTimeCode"));
          this.deviceId = c.getString(c.getColumnIndex("deviceId"));
          this.ipAddress = c.getString(c.getColumnIndex("ipAddress"));
          this.password = c.getString(c.getColumnIndex("password"));
          this.personId = c.getString(c.getColumnIndex("personId"));
          this.checkinType = c.getString(c.getColumnIndex("checkinType"));
          this.studEmail = c.getString(c.getColumnIndex("stud_email"));
          this.deviceTime = c.getString(c.getColumnIndex("deviceTime"));
          this.isOffline = c.getString(c.getColumnIndex("isOffline"));
          this.latitude = c.getString(c.getColumnIndex("latitude"));
          this.longitude = c.getString(c.getColumnIndex("longitude"));
          this.locationAccuracy = c.getString(c.getColumnIndex("locationAccuracy"));
          this.beaconInfo = c.getString(c.getColumnIndex("beaconInfo"));
          this.absenceReason = c.getString(c.getColumnIndex("absenceReason"));
        } catch (Exception e)
        {
            Dbg.e("CalendarItemV2 : CalendarItemV2() :", e.getMessage());
        }
    }

}
