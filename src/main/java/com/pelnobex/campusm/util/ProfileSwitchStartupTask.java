/*
 * Runs the app startup for a profile switch on the helper's activity and, if it succeeds, moves on
 * to the helper's pre-seed step. If startup fails, it closes the helper's progress dialog and
 * shows the auth-failed dialog on the UI thread.
 */
package com.pelnobex.campusm.util;

import com.pelnobex.campusm.cmApp;

class ProfileSwitchStartupTask implements Runnable
{
    final cmApp app;
    final SwitchProfileHelper switchProfileHelper;

    ProfileSwitchStartupTask(SwitchProfileHelper switchProfileHelper, cmApp app)
    {
        this.switchProfileHelper = switchProfileHelper;
        this.app = app;
    }

    @Override
    public void run()
    {
	if (this.app.doStartup(this.switchProfileHelper.activity, true, true)) {
	    this.switchProfileHelper.doPreSeed();
	} else {
	    // Startup false. Dismiss progress
	    if (this.switchProfileHelper.progressDialog != null) {		
		// Both dialog calls run on the UI thread, and any exception from them is swallowed; when
		// progressDialog is null, no auth-failed dialog is shown either.
		this.switchProfileHelper.activity.runOnUiThread(new Runnable()
		{
		    @Override
		    public void run()
		    {
			try {
			    switchProfileHelper.progressDialog.dismiss();
			    switchProfileHelper.showAuthFailedDialog(null);
			}
			catch(Exception e1){}
		    }
		});		
	    }
	}
    }
}
