/*
 * Dialog button handler that asks the system to turn Bluetooth on by starting the standard
 * enable-request activity from the host client's activity; the result is not read back here.
 */
package com.pelnobex.campusm.attendanceV2;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;

class EnableBluetoothClickListener implements DialogInterface.OnClickListener {
    final StudentActionContext host;

    EnableBluetoothClickListener(StudentActionContext sc) {
        this.host = sc;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Ask the user to turn on Bluetooth
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        host.client.activity.startActivity(enableBtIntent);
    }
}
