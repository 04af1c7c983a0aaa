/*
 * Click handler that makes the profile fragment's activity go back, as if the back key had been
 * pressed.
 */
package com.pelnobex.campusm.fragment;

import android.view.View;

class BackClickListener implements View.OnClickListener {

	final SettingsProfile profile;

	BackClickListener(SettingsProfile profile) {
		this.profile = profile;
	}

	public void onClick(View v) {
		this.profile.getActivity().onBackPressed();
	}
}
