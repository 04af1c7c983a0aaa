/*
 * Builds and shows the change-password dialog on the given activity, wiring PasswordSubmitListener
 * to Ok, LogoutClickListener to the logout button and PasswordPromptKeyListener to key presses.
 * The created dialog is stored in cmApp.loginDialog, where DismissProgressRunnable later closes
 * it. Run it on the UI thread, since it inflates views and shows a dialog.
 */
package com.pelnobex.campusm;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class PasswordPromptTask implements Runnable {
        final cmApp app;
        final Activity activity;

        PasswordPromptTask(cmApp _app,Activity _activity) {
                app=_app;
                activity=_activity;
        }
        @Override
        public void run() {
                LayoutInflater factory = LayoutInflater.from(activity);
                // The inflated view is kept so the submit listener can find the password field in
                // it later.
                final View textEntryView = factory.inflate(R.layout.dialog_change_password_prompt, null);

                // setCancelable(false) stops outside touches and back from closing the dialog on
                // their own; back is handled by the key listener instead.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                .setTitle(DataHelper.getDatabaseString(app.getString(R.string.lp_password_change)))
                                .setMessage(DataHelper.getDatabaseString(app.getString(R.string.lp_pleaseInput_newPassword)))
                                .setView(textEntryView)
                                .setPositiveButton("Ok", new PasswordSubmitListener(PasswordPromptTask.this,textEntryView) )
                                .setNegativeButton( DataHelper.getDatabaseString(app.getString(R.string.lp_log_out)) , new LogoutClickListener(PasswordPromptTask.this ))
                                .setOnKeyListener(new PasswordPromptKeyListener(PasswordPromptTask.this ))
                                .setCancelable(false);
                // When the activity is finishing the dialog is neither created nor stored, so
                // loginDialog keeps its previous value.
                if(!activity.isFinishing()) {
                	app.loginDialog = builder.create();
                	app.loginDialog.show();
                }
        }
}
