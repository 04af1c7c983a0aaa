/*
 * Closes the file browser dialog when the view it is attached to is clicked; it keeps no other
 * state.
 */
package com.pelnobex.campusm.dialog;

import android.view.View;

class FileBrowserDismissListener implements View.OnClickListener {
    final FileBrowserDialog fileBrowserDialog;

    FileBrowserDismissListener(FileBrowserDialog fileBrowserDialog) {
        this.fileBrowserDialog = fileBrowserDialog;
    }

    public void onClick(View v) {
        this.fileBrowserDialog.dismiss();
    }
}
