/*
 * Shows the battery level of each known beacon after a timed LE scan. The scan starts when the
 * view is made; after SCAN_LENGTH milliseconds it is stopped and the list is filled. The data
 * helper gives the current profile's positions, each position's uuid, major and minor map to
 * beacon ids, and each id is looked up in the manager's scan results.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.BeaconBatteryData;
import com.pelnobex.campusm.util.BeaconBatteryManager;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.beacon.BeaconServiceHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Beacon battery information (screen 44, the beacon menu's battery item): the id of each beacon
 * of the profile's beacon positions with the battery level it reports during a short LE scan.
 */
public class BeaconBatteryFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_beacon_battery, container, false);
		final cmApp app = (cmApp) getActivity().getApplication();
		final ListView list = (ListView) view.findViewById(R.id.lvList);
		final BeaconBatteryManager bbm = new BeaconBatteryManager(getActivity());
		bbm.startScan();
		// The Handler is made on the thread running onCreateView, so the list is filled on that
		// same UI thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				bbm.stopScan();
				// The scan is stopped before this check, so it ends even if the fragment has gone;
				// getActivity and getString below need it attached.
				if (!isAdded()) {
					return;
				}
				ArrayList<String> rows = new ArrayList<String>();
				for (HashMap<String, String> position : app.dh.getAllPositionsWithBeacons(app.profileId)) {
					for (String beaconId : app.dh.getBeaconID(app.profileId, position.get("uuid"), position.get("major"), position.get("minor"))) {
						BeaconBatteryData bbd = bbm.getBatteryData(beaconId);
						// A beacon not heard during the scan has no data, so "abc: 87%" is shown
						// for a heard beacon and "abc: " plus the no-reading text otherwise.
						rows.add(beaconId + ": " + (bbd != null ? bbd.getBatteryValue() + "%" : DataHelper.getDatabaseString(getString(R.string.lp_noBatteryReading))));
					}
				}
				list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
			}
		}, BeaconServiceHelper.SCAN_LENGTH);
		return view;
	}
}
