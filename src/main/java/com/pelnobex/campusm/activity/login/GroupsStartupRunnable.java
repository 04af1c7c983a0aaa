/*
 * Runs app startup for the groups activity and, when doStartup returns true, continues straight
 * into the activity's pre-seeding. When startup fails, it posts a UI-thread task that dismisses
 * the activity's progress dialog.
 */
package com.pelnobex.campusm.activity.login;

import com.pelnobex.campusm.cmApp;

class GroupsStartupRunnable implements Runnable 
{
    final HomeViewProfileGroups groups;
    final cmApp app;

    GroupsStartupRunnable(HomeViewProfileGroups groups, cmApp app)
    {
        this.groups = groups;
        this.app = app;
    }

    @Override
    public void run() {
 	   if(app.doStartup(groups, true, true))
 	   {
           groups.doPreSeed();
 	   }
 	   else
 	   {
 		 // Dismiss the progress dialog if its still showing.
            if(groups.progressDialog != null) {
		        // Dialogs must be touched on the UI thread, so the dismissal is posted; the field
		        // is then cleared, so later null checks see no dialog.
		        groups.runOnUiThread(new Runnable() {

		            @Override
		            public void run() {
		                try {
		                	groups.progressDialog.dismiss();
		                	groups.progressDialog = null;
		                } catch(Exception e) {
		                    // Do nothing
		                }
		            }
		        });
            }
 	   }
    }
}
