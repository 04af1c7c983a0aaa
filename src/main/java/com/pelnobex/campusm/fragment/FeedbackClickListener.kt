/*
 * Write-feedback button handler that forwards the tap to the dialog's host.
 */
package com.pelnobex.campusm.fragment

import android.view.View

class FeedbackClickListener(val dialog: RateUsDialog): View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.rateHost.writeFeedback()
    }

}
