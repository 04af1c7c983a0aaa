/*
 * Sends a click to the org select activity's normal back handling.
 */
package com.pelnobex.campusm.universalApp

import android.view.View

class OrgSelectBackClickListener(private val activity: OrgSelectActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.onBackPressed()
    }
}
