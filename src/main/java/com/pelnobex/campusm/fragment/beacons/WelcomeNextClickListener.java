/*
 * When next is tapped, this calls forceHomeScreenOnTop on the hosting activity and then navigates
 * to 38. The activity must be a FragmentHolder.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.view.View;

import com.pelnobex.campusm.activity.FragmentHolder;

class WelcomeNextClickListener implements View.OnClickListener {
	
	final BeaconWelcomeFragment fragment;
	
	WelcomeNextClickListener(BeaconWelcomeFragment fragment) {
		this.fragment=fragment;
	}
	
	@Override
	public void onClick(View v) {
		((FragmentHolder)fragment.getActivity()).forceHomeScreenOnTop();
		((FragmentHolder)fragment.getActivity()).navigate(38,null);
	}
	
}
