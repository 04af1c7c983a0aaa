/*
 * On confirm, starts the importer's copy and then closes the importer dialog, always in that
 * order.
 */
package com.pelnobex.campusm.dialog;

import android.view.View;

class FileImporterConfirmListener implements View.OnClickListener {
    final FileImporterDialog fileImporterDialog;

    FileImporterConfirmListener(FileImporterDialog fileImporterDialog) {
        this.fileImporterDialog = fileImporterDialog;
    }

    public void onClick(View v) {
        this.fileImporterDialog.startCopy();
        this.fileImporterDialog.dismiss();
    }
}
