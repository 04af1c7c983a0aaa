/*
 * Runnable that shows the "fault" text from a web app reply map in a dialog with one OK button,
 * labelled through DataHelper.getDatabaseString.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class ShowFaultDialogRunnable implements Runnable {

    final WebApp app;
    final HashMap map;

    ShowFaultDialogRunnable(WebApp app2, HashMap map2) {
        app = app2;
        map = map2;
    }

    public void run() {
        String msg = (String) map.get("fault");
        new AlertDialog.Builder(app.getActivity()).setMessage(msg)
                .setPositiveButton(DataHelper.getDatabaseString(app.getString(R.string.lp_OK)), null).show();
    }
}
