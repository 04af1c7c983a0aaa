/*
 * Shows the first-run attendance welcome screen with database-localised texts and marks that
 * screen as seen. Building the view sets the app's welcome-shown flag and saves state at once, so
 * the flag is stored even if the user leaves without pressing next. The next area hands control to
 * WelcomeNextClickListener.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

public class BeaconWelcomeFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_beacon_welcome,container,false);
		
		((TextView)view.findViewById(R.id.tvWelcomeTitle)).setText(DataHelper.getDatabaseString(getString(R.string.lp_welcomeTo_attendanceCapture)));
		((TextView)view.findViewById(R.id.tvMessage)).setText(DataHelper.getDatabaseString(getString(R.string.lp_quicklyCaptureAttendance))+DataHelper.getDatabaseString(getString(R.string.lp_attendanceAutoRecord_whenYouEnter))+DataHelper.getDatabaseString(getString(R.string.lp_PNconfirming_yourAttendance)));
		((TextView)view.findViewById(R.id.tvFindoutMore)).setText(DataHelper.getDatabaseString(getString(R.string.lp_findHow_AttendanceIsCaptured)));
		
		((TextView)view.findViewById(R.id.tvNext)).setText(DataHelper.getDatabaseString(getString(R.string.lp_next)));
		
		cmApp app=((cmApp)this.getActivity().getApplicationContext());
		app.hasShowAttendanceWelcomePage=true;
		app.saveState();
		
		view.findViewById(R.id.llNext).setOnClickListener(new WelcomeNextClickListener(this));
		
		return view;
	}
	
}
