/*
 * Dialog button handler that opens the system Bluetooth settings screen from the attendance screen
 * and then dismisses the dialog.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;
import android.content.Intent;

class OpenBluetoothSettingsClickListener implements android.content.DialogInterface.OnClickListener {

    final SettingsAttendance attendance;

    OpenBluetoothSettingsClickListener(SettingsAttendance attendance2) {
        attendance = attendance2;
    }

    public void onClick(DialogInterface dialog, int which) {
        attendance.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
        dialog.dismiss();
    }
}
