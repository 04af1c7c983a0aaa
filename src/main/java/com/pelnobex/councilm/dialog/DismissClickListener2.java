package com.pelnobex.councilm.dialog;

import android.view.View;

/**
 * A listener that dismisses the {@link ReportItDialog} when clicked.
 *
 * @see CancelClickListener2
 */
class DismissClickListener2 implements View.OnClickListener {
    final ReportItDialog reportItDialog;
    DismissClickListener2(ReportItDialog reportItDialog) {
        this.reportItDialog = reportItDialog;
    }
    @Override
    public void onClick(View v) {
        // Closing here discards every value entered.
        reportItDialog.dismiss();
    }
}
