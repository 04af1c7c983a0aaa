package com.pelnobex.councilm.dialog;

import android.view.View;
import android.widget.Toast;

import com.pelnobex.councilm.object.ReportItem;

/**
 * A submit listener for the {@link ReportItDialog}, which checks the mandatory
 * fields and simulates submitting the report.
 *
 */
class SubmitClickListener implements View.OnClickListener {
    final ReportItDialog reportItDialog;
    SubmitClickListener(ReportItDialog reportItDialog) {
        this.reportItDialog = reportItDialog;
    }
    @Override
    public void onClick(View v) {
        // First, check that all mandatory fields have been completed
        boolean canProceed = true;

        // Any mandatory item still holding null data blocks submission; empty text or an empty
        // photo list counts as filled.
        for (ReportItem item : reportItDialog.items) {
            if (item.isMandatory()) {
                if (item.getData() == null) {
                    canProceed = false;
                }
            }
        }
        if (canProceed) {
            // Proceed:
            // remove the layout,
            reportItDialog.contentLayout.setVisibility(View.GONE);
            // show the loading bar,
            reportItDialog.loadingBar.setVisibility(View.VISIBLE);
            // and simulate the report upload
            reportItDialog.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reportItDialog.loadingBar.setVisibility(View.GONE);
                    reportItDialog.thanksLayout.setVisibility(View.VISIBLE);
                }
            }, 2000);
        }
        else {
            // If the user hasn't completed all mandatory fields, show a message saying this
            Toast.makeText(reportItDialog.getActivity(),
                    "Please complete all mandatory fields", Toast.LENGTH_LONG).show();
        }
    }
}
