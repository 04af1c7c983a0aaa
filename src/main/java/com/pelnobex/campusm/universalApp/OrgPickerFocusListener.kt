/*
 * Any focus change, whether gained or lost, runs the welcome activity's click handler with the org
 * picker field, as though it had been tapped.
 */
package com.pelnobex.campusm.universalApp

import android.view.View
import android.widget.EditText
import com.pelnobex.campusm.bigskyu.R

class OrgPickerFocusListener(val activity: MasterAppWelcomeActivity) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        activity.onClick.onClick(activity.findViewById<EditText>(R.id.orgPicker))
    }
}
