/*
 * Click handler that navigates the hosting FragmentHolder to destination 51. It passes arguments
 * for AttendanceReportIntroFragment that name the source page and list the beacons the owning
 * fragment currently detects.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.os.Bundle;
import android.view.View;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.fragment.beacons.report.AttendanceReportIntroFragment;

import java.util.ArrayList;

import org.altbeacon.beacon.Beacon;

class AttendanceReportClickListener implements View.OnClickListener {
    final BeaconRegisterFragment.ClassListAdapter host;

    AttendanceReportClickListener(BeaconRegisterFragment.ClassListAdapter owner) {
        host = owner;
    }

    @Override
    public void onClick(View v) {
        Bundle args = new Bundle();
        // Indicate that we are loading the report from the Find Rooms screen.
        args.putString(AttendanceReportIntroFragment.ARG_SOURCE,
                AttendanceReportIntroFragment.SOURCE_FIND_ROOMS_PAGE);
        // A failure while building the beacon list is only logged. Navigation still happens, and
        // ARG_DETECT_BEACON is then absent from the bundle.
        try {
            // Pass the identities of the beacons that are currently detected.
            ArrayList<String> identifiers = new ArrayList<>();
            for (Beacon b : host.fragment.detectedBeacons) {
                // Each key joins the beacon's three identifiers with underscores, so identifiers
                // A, 1 and 2 give the key A_1_2.
                String beaconKey =
                        b.getId1().toString() + "_" + b.getId2().toString() + "_" +
                        b.getId3().toString();
                identifiers.add(beaconKey);
            }
            args.putStringArrayList(AttendanceReportIntroFragment.ARG_DETECT_BEACON, identifiers);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ((FragmentHolder) host.fragment.getActivity()).navigate(51, args);
    }
}
