/*
 * Reads the timetabled classes tied to a detected beacon and builds type 0 check-in entries
 * labelled with the room's description. First it refreshes the timetable through TTMain, then it
 * queries rows for the beacon's UUID, major and minor. One handler post either adds the entries to
 * the fragment or, when there are none, starts BeaconLocationTask on a new thread, which in turn
 * starts BeaconRoomCalendarTask.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.timetable.main.TTMain;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.altbeacon.beacon.Beacon;

class BeaconTimetableTask implements Runnable {
    final BeaconRegisterFragment fragment;

    final Beacon beacon;

    final String yourClassLabel;

    BeaconTimetableTask(BeaconRegisterFragment accessor, Beacon mDetectedBeacon) {
        this.fragment = accessor;

        // The label is resolved once when the task is built, so run() does not need the fragment's
        // resources.
        this.yourClassLabel = accessor.getString(R.string.lp_yourClass);

        this.beacon = mDetectedBeacon;
    }

    @Override
    public void run() {
        BeaconRegisterFragment.BeaconInfo beaconInfo = fragment.new BeaconInfo(beacon);
        if (!beaconInfo.isValidBeacon()) {
            return;
        }

        final ArrayList<BeaconRegisterFragment.CheckInItem> items = new ArrayList<>();

        // Location
        ArrayList<HashMap<String, Object>> locations = fragment.app.dh.getLocationWithBeacon(fragment.app.profileId, beaconInfo.getUuid(), beaconInfo.getMajor(), beaconInfo.getMinor());
        // The title is the first matching location's desc; with no match it is an empty string.
        final String locationTitle = (locations.size() > 0) ? (String) locations.get(0).get("desc") : "";

        // Timetable
        fragment.app.dh.getCalendarRootData(fragment.app.profileId);
        TTCalendarUtilKt.getStartOfWeek(Calendar.getInstance()).getTime();
        TTCalendarUtilKt.getEndOfWeek(Calendar.getInstance()).getTime();

        // The timetable refresh runs on this thread and finishes before the query below reads
        // timetable rows for the beacon.
        TTMain.INSTANCE.timeTableStartupRefresh(fragment.app);

        // Get timetabled classes at the location.
        ArrayList<HashMap<String, String>> calItems = fragment.app.dh.getTimetableDataForBeacon(fragment.app.profileId, beaconInfo.getUuid(), beaconInfo.getMajor(), beaconInfo.getMinor(), true);
        Dbg.i("BEACON", "Calendar Items: " + calItems.size());
        for (HashMap<String, String> item : calItems) {
            Dbg.i("BEACON", "EventRef: " + item.get("eventRef"));
            String id = item.get("id");
            String subject = item.get("desc1");
            String lecturer = DataHelper.getDatabaseString(yourClassLabel);
            String itemStart = item.get("start");
            // parseTimestamp and timeFormat turn the stored start and end into a display range.
            // This happens for every row, even when auto check-in keeps the row from being listed.
            String itemStartFormatted = fragment.timeFormat.format(fragment.parseTimestamp(itemStart));
            String itemEnd = item.get("end");
            String itemEndFormatted = fragment.timeFormat.format(fragment.parseTimestamp(itemEnd));
            String times = itemStartFormatted + " - " + itemEndFormatted;

            // Only list timetabled classes if auto check-in is off.
            if (!fragment.isAutoCheckInEnabled()) {
                BeaconRegisterFragment.CheckInItem checkIn = fragment.new CheckInItem(id,
                        subject,
                        lecturer,
                        locationTitle,
                        times,
                        0,
                        beacon,
                        item.get("eventRef"));
                // Timetabled entries are marked as in range when they are created.
                checkIn.setInRange(true);
                items.add(checkIn);
            }
        }

        fragment.handler.post(new Runnable() {
            public void run() {
                // Entries go in with addItem(i, false), the same flag BeaconLocationTask uses.
                if (items.size() > 0) {
                    for (BeaconRegisterFragment.CheckInItem i : items) {
                        fragment.addItem(i, false);
                    }
                } else {
                    // No timetabled classes, look up locations for the beacon instead.
                    if (beacon != null) {
                        // The fallback starts only for a non-null beacon and runs on its own
                        // thread.
                        new Thread(new BeaconLocationTask(fragment, beacon)).start();
                    }
                }
            }
        });
    }
}
