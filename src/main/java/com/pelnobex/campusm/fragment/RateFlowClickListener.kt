/*
 * Love-it button handler that asks the dialog's host to start the rating flow.
 */
package com.pelnobex.campusm.fragment

import android.view.View

class RateFlowClickListener(val dialog: RateUsDialog): View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.rateHost.launchRateFlow()
    }

}
