/*
 * Close button handler that forwards to the host's dismiss, not the fragment's.
 */
package com.pelnobex.campusm.fragment

import android.view.View

class CloseClickListener(val dialog: RateUsDialog): View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.rateHost.dismiss()
    }

}
