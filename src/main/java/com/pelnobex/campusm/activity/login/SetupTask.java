/*
 * Runs app.doSetup off the UI thread with the user details gathered at login. On the UI thread it
 * then either shows the splash, puts up a determinate "configuring" dialog and starts StartupTask
 * on a new thread, or calls selectProfile to go back to the starting profile. profileId holds the
 * starting profile, not the newly chosen one.
 */
package com.pelnobex.campusm.activity.login;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

class SetupTask extends AsyncTask<Void, Void, Void>
{
	final cmApp app;
	final String profileId;
	final ProfileSelector profileSelector;


	SetupTask(ProfileSelector profileSelector, cmApp app, String startingProfileID)
	{
		this.profileSelector = profileSelector;
		this.app = app;
		this.profileId = startingProfileID;
	}
	
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background write
	 * visible on the UI thread.
	 */
	boolean setupSucceeded = false;

	protected Void doInBackground(Void... params)
	{
		// rolesLoadFailed is parsed back from its stored string, and true is passed as a fixed
		// flag.
		setupSucceeded = app.doSetup(profileSelector.credentials, (String) profileSelector.credentials.userAttributes.get("first_name"), (String) profileSelector.credentials.userAttributes.get("last_name"),
				(String) profileSelector.credentials.userAttributes.get("mail"), (String) profileSelector.credentials.userAttributes.get("randompassword"),true,Boolean.valueOf((String)profileSelector.credentials.userAttributes.get("rolesLoadFailed")));

		return null;
	}

	protected void onPostExecute(Void nothing)
	{
		if (setupSucceeded)
		{	
			if (this.profileSelector.credentials.progressDialog != null)
			{
				try
				{
					this.profileSelector.credentials.progressDialog.dismiss();
					this.profileSelector.credentials.progressDialog = null;
				}
				catch (Exception e)
				{
				}
			}

			this.profileSelector.credentials.runOnUiThread(this.profileSelector.credentials.showSplashRunnable);

			// A horizontal, non-cancelable dialog starting at 0 replaces the previous one in the
			// activity's shared field.
			this.profileSelector.credentials.progressDialog = new ProgressDialog(this.profileSelector.credentials);

			this.profileSelector.credentials.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			this.profileSelector.credentials.progressDialog.setTitle(DataHelper.getDatabaseString(this.profileSelector.credentials.getString(R.string.lp_pleaseWait)));
			this.profileSelector.credentials.progressDialog.setMessage(DataHelper.getDatabaseString(this.profileSelector.credentials.getString(R.string.lp_configuring_app)));

			this.profileSelector.credentials.progressDialog.setCancelable(false);
			this.profileSelector.credentials.progressDialog.setProgress(0);
			this.profileSelector.credentials.progressDialog.show();

			Thread thread = new Thread(new StartupTask(this.profileSelector, this.app));
			thread.start();
		}
		else
		{
			// When setup fails, the starting profile is restored and its recent entry for the new
			// profile is removed.
			this.profileSelector.selectProfile(this.app, this.profileId);
		}
	}
}
