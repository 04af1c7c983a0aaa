/*
 * Runnable that shows a login status description from a response map in an alert with one OK
 * button.
 */
package com.pelnobex.campusm.startup;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class ShowLoginStatusDialog implements Runnable {
    final LoginUserInput activity;
    final HashMap map;

    ShowLoginStatusDialog(LoginUserInput loginUserInput, HashMap map) {
        this.activity = loginUserInput;
        this.map = map;
    }

    @Override
    public void run() {
        // Reads map["returnStatus"]["desc"]; a missing "returnStatus" entry makes the inner get
        // throw NullPointerException.
        new AlertDialog.Builder(this.activity).setMessage((String) ((HashMap) this.map.get("returnStatus")).get("desc")).setPositiveButton(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_OK)), null).show();
    }
}
