/*
 * Shows a "not connected" alert saying the device must be online to switch to a profile it has not
 * used before, using ProfileSelector's activity as the context; selectProfile posts it when there
 * is no network.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class NotConnectedAlert implements Runnable
{
	final ProfileSelector profileSelector;

	NotConnectedAlert(ProfileSelector profileSelector)
	{
		this.profileSelector = profileSelector;
	}

	public void run()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(profileSelector.credentials).setTitle(DataHelper.getDatabaseString(profileSelector.credentials.getString(R.string.lp_not_connected))).setMessage(DataHelper.getDatabaseString(profileSelector.credentials.getString(R.string.lp_must_be_connected_to_internet_to_switch_profile_not_used_before))).setPositiveButton(DataHelper.getDatabaseString(profileSelector.credentials.getString(R.string.lp_OK)), null).show();
	}
}
