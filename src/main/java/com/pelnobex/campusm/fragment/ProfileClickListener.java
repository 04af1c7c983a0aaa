/*
 * Click handler that starts a profile update, or just goes back when the device is being driven by
 * the monkey test tool.
 */
package com.pelnobex.campusm.fragment;

import android.app.ActivityManager;
import android.view.View;

class ProfileClickListener implements View.OnClickListener {

	final SettingsProfile profile;

	ProfileClickListener(SettingsProfile profile) {
		this.profile = profile;
	}

	public void onClick(View v) {
		// ActivityManager.isUserAMonkey() is true during automated monkey testing, so random taps
		// there never submit profile changes.
		if (!ActivityManager.isUserAMonkey())
			profile.attemptUpdate();
		else {
			profile.getActivity().onBackPressed();
		}
	}
}
