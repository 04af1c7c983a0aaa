/*
 * Shows an indeterminate progress dialog on the prompting activity, titled through DataHelper, and
 * stores it in cmApp.progressDialog so DismissProgressRunnable can close it; it is posted to the
 * UI thread before verification starts.
 */
package com.pelnobex.campusm;

import android.app.ProgressDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class ShowProgressRunnable implements Runnable {
        final PasswordSubmitListener submitListener;
        ShowProgressRunnable(PasswordSubmitListener _submitListener) {
                submitListener=_submitListener;
        }
        @Override
        public void run() {
                cmApp app = submitListener.promptTask.app;
                app.progressDialog=ProgressDialog.show(submitListener.promptTask.activity, DataHelper.getDatabaseString(app.getString(R.string.lp_pleaseWait)),DataHelper.getDatabaseString(submitListener.promptTask.app.getString(R.string.lp_loading)),true);
        }
}
