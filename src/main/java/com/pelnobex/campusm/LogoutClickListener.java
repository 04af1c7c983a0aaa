/*
 * Handles the password prompt's logout button by showing a LogoutDialog fragment on the prompting
 * activity.
 */
package com.pelnobex.campusm;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.councilm.dialog.LogoutDialog;

class LogoutClickListener implements DialogInterface.OnClickListener {
        final PasswordPromptTask promptTask;
        LogoutClickListener(PasswordPromptTask _promptTask) {
                promptTask=_promptTask;
        }
        @Override
        public void onClick(DialogInterface dialog,int which) {
		    DialogFragment newFragment = new LogoutDialog();
		    newFragment.setStyle(R.style.DialogTheme, R.style.DialogTheme);
		    // The cast needs the prompt task's activity to be a FragmentActivity; the fragment is
		    // added under the tag "_LOGOUT" in its support fragment manager.
		    newFragment.show(((FragmentActivity)promptTask.activity).getSupportFragmentManager(), "_LOGOUT");        	
        }
}
