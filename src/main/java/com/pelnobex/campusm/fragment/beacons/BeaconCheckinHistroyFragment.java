/*
 * Holds the week's check-in list as a child fragment and swaps in a tapped class's details on the
 * child back stack. The list is placed on first creation and placed again once the week's
 * check-ins are fetched. The second placement happens only while no details are open and state is
 * not saved, since a commit after saving throws IllegalStateException.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarDetailsFragment;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarListFragment;
import com.pelnobex.campusm.blendedcalendar.OnUpdateListener;
import com.pelnobex.campusm.util.timetable.main.TTMain;

import java.util.Calendar;

import kotlin.Pair;

/**
 * Check-in history (screen 50): this week's classes with their check-in state, shown by a
 * CombiCalendarListFragment in check-in mode. A tapped class opens its details over the list.
 */
public class BeaconCheckinHistroyFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_beacon_checkin_history, container, false);
		// After recreation the child fragment manager restores the list, and any details, itself.
		if (savedInstanceState == null) {
			showList();
		}
		// The week's check-ins come from the server (getMyAttendanceCheckInsRequest); the list,
		// which reads them once when created, is shown again when they are stored.
		Pair<Calendar, Calendar> week = TTMain.INSTANCE.getRangeForWeekView(Calendar.getInstance());
		CombiCalendarHelper.retrieveAttendanceCheckinItems(getActivity(), new OnUpdateListener() {
			@Override
			public void onPasswordRequired(String password) {
			}

			@Override
			public void onUpdateComplete() {
				// A back stack count of zero means the list is the visible child; replacing it
				// while details are open would drop the details.
				if (isAdded() && !getChildFragmentManager().isStateSaved() && getChildFragmentManager().getBackStackEntryCount() == 0) {
					showList();
				}
			}

			@Override
			public void onError(String error) {
				// On failure the list shown at creation stays as it is.
				Dbg.e("BeaconCheckinHistroyFragment", "check-ins not fetched: " + error);
			}
		}, week.getFirst().getTime(), week.getSecond().getTime());
		return view;
	}

	private void showList() {
		Bundle args = new Bundle();
		args.putLong(CombiCalendarListFragment.ARG_START_TIME, TTMain.INSTANCE.getRangeForWeekView(Calendar.getInstance()).getFirst().getTimeInMillis());
		args.putBoolean(CombiCalendarListFragment.ARG_SHOW_CHECKIN, true);
		Fragment list = new CombiCalendarListFragment();
		list.setArguments(args);
		// Replace rather than add, so a second call swaps the old list out instead of stacking
		// another; with no back stack entry, back does not return to an earlier list.
		getChildFragmentManager().beginTransaction().replace(R.id.fvContent, list).commit();
	}

	// Called by the list with the tapped class ("_calendarItem", "_colour"); back returns to the list.
	public void showDetail(Bundle bundle) {
		Fragment details = new CombiCalendarDetailsFragment();
		details.setArguments(bundle);
		// Back pops this fragment's own stack first only while it is the primary navigation fragment.
		getParentFragmentManager().beginTransaction().setPrimaryNavigationFragment(this).commit();
		// The back stack entry makes back remove the details and restore the list they replaced.
		getChildFragmentManager().beginTransaction().replace(R.id.fvContent, details).addToBackStack(null).commit();
	}
}
