/*
 * Asks the ROOMCAL web service for the calendar of the room tied to a detected beacon and shows
 * each returned event as a check-in entry. run() finds the location row for the beacon's UUID,
 * major and minor, then builds a retrieveCalendar XML request holding the credentials, the
 * location reference and a padded time window, and sends it through ServiceConnect. Each calendar
 * map in the reply becomes a CalendarItem wrapped in a CheckInItem. A single handler post then
 * swaps these into the fragment's class list. A missing location, service URL, credentials map or
 * reply ends the task without any UI change.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.altbeacon.beacon.Beacon;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

class BeaconRoomCalendarTask implements Runnable {
    final BeaconRegisterFragment fragment;

    final Beacon beacon;

    BeaconRoomCalendarTask(BeaconRegisterFragment accessor, Beacon mDetectedBeacon) {
        this.fragment = accessor;

        this.beacon = mDetectedBeacon;
    }

    @Override
    public void run() {
        BeaconRegisterFragment.BeaconInfo beaconInfo = fragment.new BeaconInfo(beacon);
        // Look up the beacon to get the location code.
        ArrayList<HashMap<String, Object>> locations = fragment.app.dh.getLocationWithBeacon(fragment.app.profileId, beaconInfo.getUuid(), beaconInfo.getMajor(), beaconInfo.getMinor());
        // Only the first matching location is used; with no match nothing happens.
        if (locations.size() > 0) {
            HashMap<String, Object> room = locations.get(0);
            // Get classes for this room.
            HashMap<String, String> credentialsMap = fragment.app.getCredentialsForService("ROOMCAL");
            HashMap<String, String> detailsMap = fragment.app.getDetailsForService("ROOMCAL");
            // Without a non-empty serviceURL for ROOMCAL the whole lookup is skipped and no
            // request is built.
            if (detailsMap.containsKey("serviceURL") && !detailsMap.get("serviceURL").equals("")) {
                final String locationTitle = (String) room.get("desc");
                // A null credentials map also ends the task without a request.
                if (credentialsMap != null) {
                    ServiceConnect service = new ServiceConnect();
                    Document dom4j = DocumentHelper.createDocument();
                    Element doc = dom4j.addElement(new QName("retrieveCalendar", new Namespace("", "http://gateway.example/service")));
                    // Both paddings default to five minutes, written in milliseconds as 5 * 60000
                    // = 300000.
                    long timeToEnd = 5 * 60000;
                    long timeFromStart = 5 * 60000;
                    // Only the presence of attendanceStartPadding is checked, but
                    // attendanceEndPadding is read in the same try. The values are in seconds, so
                    // 120 becomes 120000 ms. If the start value parses but the end value fails,
                    // the start padding is taken from the defaults while the end padding stays at
                    // five minutes. A bad start value leaves both at five minutes.
                    if (fragment.app.defaults.containsKey("attendanceStartPadding")) {
                        try {
                            // Seconds
                            timeFromStart = Long.parseLong((String) fragment.app.defaults.get("attendanceStartPadding")) * 1000;
                            timeToEnd = Long.parseLong((String) fragment.app.defaults.get("attendanceEndPadding")) * 1000;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                    // With current time T and the default padding, start is T + 5 min and end is T
                    // - 5 min. Each line reads the clock separately, so the two can differ by a
                    // few extra milliseconds.
                    long startPadded = System.currentTimeMillis() + timeFromStart;
                    long endPadded = System.currentTimeMillis() - timeToEnd;
                    // The request children are added to retrieveCalendar in the order username,
                    // password, locationRef, start, end.
                    NetworkHelper.createdom4jElementWithContent(doc, "username", credentialsMap.get("username"));
                    NetworkHelper.createdom4jElementWithContent(doc, "password", credentialsMap.get("password"));
                    // Location code.
                    NetworkHelper.createdom4jElementWithContent(doc, "locationRef", (String) room.get("locRef"));
                    // Date range.
                    NetworkHelper.createdom4jElementWithContent(doc, "start", DateHelper.getTimeStamp(startPadded));
                    NetworkHelper.createdom4jElementWithContent(doc, "end", DateHelper.getTimeStamp(endPadded));

                    // ServiceConnect gets the app, the payload and the proxy fields from the
                    // ROOMCAL details, with uniProxy switched on.
                    service.app = fragment.app;
                    service.dom4jpayload = dom4j;
                    service.proxyAddress = detailsMap.get("proxyAddress");
                    service.proxyKey = detailsMap.get("proxyKey");
                    service.proxyUrl = detailsMap.get("proxyUrl");
                    service.uniProxy = true;
                    // Basic authentication is set only when both authUser and authPass are
                    // present.
                    if (detailsMap.get("authUser") != null && detailsMap.get("authPass") != null) {
                        service.basicAuthUser = detailsMap.get("authUser");
                        service.basicAuthPassword = detailsMap.get("authPass");
                    }
                    if (detailsMap.containsKey("serviceURL") && !detailsMap.get("serviceURL").equals("")) {
                        service.url = detailsMap.get("serviceURL");
                    } else {
                        service.url = fragment.app.defaults.getProperty("baseURL") + "/" + "retrieveCalendar";
                    }

                    HashMap<String, Object> data = service.callService();
                    // A null reply, or one without roomCalendarResponse, ends the task.
                    if (data != null) {
                        HashMap<String, Object> roomCalendar = (HashMap<String, Object>) data.get("roomCalendarResponse");
                        if (roomCalendar != null) {
                            ArrayList<HashMap<String, String>> calendarItems = null;
                            Object items = roomCalendar.get("calendar");
                            // The calendar value may be a list of item maps, or a single map whose
                            // calitem entry is the one item. Any other shape leaves calendarItems
                            // null, and nothing is shown.
                            if (items instanceof ArrayList) {
                                calendarItems = (ArrayList<HashMap<String, String>>) items;
                            } else if (items instanceof HashMap) {
                                calendarItems = new ArrayList<>();
                                calendarItems.add((HashMap<String, String>) ((HashMap<String, Object>) items).get("calitem"));
                            }

                            if (calendarItems != null && calendarItems.size() > 0) {
                                final ArrayList<BeaconRegisterFragment.CheckInItem> items1 = new ArrayList<>();
                                // Each item map is copied field by field into a CalendarItem. The
                                // date fields are parsed with DateHelper.getCalFromString, and a
                                // parse failure in these setters is not caught, so it propagates
                                // out of run().
                                for (int i = 0; i < calendarItems.size(); i++) {
                                    HashMap<String, String> item = calendarItems.get(i);
                                    // Build a calendar item from the service data.
                                    CalendarItem calendarItem = new CalendarItem();
                                    calendarItem.setCalDate(DateHelper.getCalFromString((String) item.get("calDate")).getTime());
                                    calendarItem.setDesc1((String) item.get("desc1"));
                                    Dbg.i("BEACON", "Desc1: " + calendarItem.getDesc1() + ", Service Desc1: " + item.get("desc1"));
                                    calendarItem.setDesc2((String) item.get("desc2"));
                                    calendarItem.setDesc3((String) item.get("desc3"));
                                    calendarItem.setDuration((String) item.get("duration"));
                                    calendarItem.setDurationUnit((String) item.get("durationUnit"));
                                    calendarItem.setEnd(DateHelper.getCalFromString((String) item.get("end")).getTime());
                                    calendarItem.setLegendCol((String) item.get("legendCol"));
                                    calendarItem.setLocAdd1((String) item.get("locAdd1"));
                                    calendarItem.setLocAddPostCode((String) item.get("locAddPostCode"));
                                    calendarItem.setLocCode((String) item.get("locCode"));
                                    calendarItem.setLocWorkTel((String) item.get("locWorkTel"));
                                    calendarItem.setStart(DateHelper.getCalFromString((String) item.get("start")).getTime());
                                    calendarItem.setTeacherEmail((String) item.get("teacherEmail"));
                                    calendarItem.setTeacherName((String) item.get("teacherName"));
                                    calendarItem.setEventRef((String) item.get("eventRef"));
                                    calendarItem.setLocRef((String) item.get("locRef"));
                                    calendarItem.setAttendanceExclude((String) item.get("attendanceExclude"));
                                    // The start offset is derived separately from the raw start
                                    // string by CombiCalendarHelper.
                                    calendarItem.setStartOffset(CombiCalendarHelper.getOffsetFromString((String) item.get("start")));
                                    calendarItem.setLocUrl((String) item.get("locUrl"));
                                    String id = (String) item.get("id");
                                    String subject = (String) item.get("desc1");
                                    String itemStartFormatted;
                                    // Unlike the setters above, a failure here is caught and only
                                    // blanks that half of the time text. A bad end value gives the
                                    // start time followed by " - ".
                                    try {
                                        Calendar dStart = DateHelper.getCalFromString((String) item.get("start"));
                                        itemStartFormatted = fragment.timeFormat.format(dStart.getTime());
                                    } catch (Exception e) {
                                        itemStartFormatted = "";
                                        e.printStackTrace();
                                    }
                                    String itemEndFormatted;
                                    try {
                                        Calendar dEnd = DateHelper.getCalFromString((String) item.get("end"));
                                        itemEndFormatted = fragment.timeFormat.format(dEnd.getTime());
                                    } catch (Exception e) {
                                        itemEndFormatted = "";
                                        e.printStackTrace();
                                    }
                                    String times = itemStartFormatted + " - " + itemEndFormatted;
                                    // The lecturer field stays empty for entries built from the
                                    // room calendar.
                                    String lecturer = "";
                                    // Entries built here use type 1, against 0 in
                                    // BeaconTimetableTask and 2 in BeaconLocationTask. The event
                                    // reference comes from the CalendarItem.
                                    BeaconRegisterFragment.CheckInItem checkIn = fragment.new CheckInItem(id,
                                            subject,
                                            lecturer,
                                            locationTitle,
                                            times,
                                            1,
                                            beacon,
                                            calendarItem.getEventRef());
                                    // The location code is copied so the swap below can match it
                                    // against entries already in classItems.
                                    checkIn.setCalendarItem(calendarItem);
                                    checkIn.setLocCode(calendarItem.getLocCode());
                                    items1.add(checkIn);
                                }
                                if (items1.size() > 0) {
                                    // All list changes for this beacon run through the fragment's
                                    // handler in one post.
                                    fragment.handler.post(new Runnable() {
                                        public void run() {
                                            // Remove class items with a matching location code before adding
                                            // each room calendar item.
                                            ArrayList<BeaconRegisterFragment.CheckInItem> roomsToRemove = new ArrayList<>();
                                            // Matches are collected first and removed after the
                                            // inner loop, so classItems is not changed while it is
                                            // being iterated. roomsToRemove is never cleared, so
                                            // later passes remove earlier matches again, which
                                            // changes nothing. The equals call is made on the
                                            // existing entry's code, so every entry in classItems
                                            // needs a non-null location code.
                                            for (BeaconRegisterFragment.CheckInItem i : items1) {
                                                Dbg.i("BEACON", "Compare Item: " + i.getLocCode());
                                                for (BeaconRegisterFragment.CheckInItem c : fragment.classItems) {
                                                    Dbg.i("BEACON", "Comp Subject: " + c.getLocCode());
                                                    if (c.getLocCode().equals(i.getLocCode())) {
                                                        roomsToRemove.add(c);
                                                    }
                                                }
                                                for (BeaconRegisterFragment.CheckInItem itemToRemove : roomsToRemove) {
                                                    fragment.classItems.remove(itemToRemove);
                                                }
                                                // Room calendar entries go in with the flag true,
                                                // where the timetable and location tasks pass false.
                                                fragment.addItem(i, true);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }

                }
            }
        }
    }
}
