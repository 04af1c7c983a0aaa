/*
 * Dialog button handler that closes the dialog it was clicked in; the attendance screen passed to
 * the constructor is not kept.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

class DismissDialogClickListener implements android.content.DialogInterface.OnClickListener {

    DismissDialogClickListener(final SettingsAttendance attendance) {
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
