/*
 * Handles Ok on the password prompt: shows a progress dialog on the UI thread and starts
 * verification on a new thread so the network call stays off the UI thread.
 */
package com.pelnobex.campusm;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.pelnobex.campusm.bigskyu.R;

class PasswordSubmitListener implements DialogInterface.OnClickListener {
        final PasswordPromptTask promptTask;
        final View view;
        PasswordSubmitListener(PasswordPromptTask _promptTask,View _view) {
                promptTask=_promptTask;
                view=_view;
        }
        @Override
        public void onClick(DialogInterface dialog,int which) {// do the app.password authentication against the server
                // The EditText itself, not its text, is handed to the verifier, which reads the
                // password on the worker thread.
                EditText password = (EditText)view.findViewById(R.id.password);
                promptTask.activity.runOnUiThread(new ShowProgressRunnable(PasswordSubmitListener.this));
                new Thread(new PasswordVerifier(PasswordSubmitListener.this,password)).start();
        }
}
