package com.pelnobex.councilm.dialog;

import android.view.View;

/**
 * A listener to dismiss the {@link ReportItDialog} when clicked
 *
 * Does nothing other than dismissing the dialog
 *
 * @see DismissClickListener2
 */
class CancelClickListener2 implements View.OnClickListener {
    final ReportItDialog reportItDialog;
    CancelClickListener2(ReportItDialog reportItDialog) {
        this.reportItDialog = reportItDialog;
    }
    @Override
    public void onClick(View v) {
        // Behaves the same as DismissClickListener2.
        reportItDialog.dismiss();
    }
}
