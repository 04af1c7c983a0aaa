/*
 * Dialog button handler that sets the host's student check-in status to "none" through the shared
 * data helper, then redraws the student screen so the change shows.
 */
package com.pelnobex.campusm.attendanceV2;

import android.content.DialogInterface;

class ClearStatusClickListener implements DialogInterface.OnClickListener {
    final StudentActionContext host;

    ClearStatusClickListener(StudentActionContext sc) {
        this.host = sc;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Update Student status to none
        host.client.dataHelper.updateCheckinStatusForStudent(host.student, "none");
        host.client.updateStudentScreen();
    }
}
