/*
 * Focuses the org select screen's org picker field and then asks for the soft keyboard.
 */
package com.pelnobex.campusm.universalApp

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.pelnobex.campusm.bigskyu.R

class ShowOrgPickerKeyboardRunnable(val activity: OrgSelectActivity) : Runnable {

    override fun run() {
        // The keyboard is requested only when focus succeeds, and SHOW_IMPLICIT leaves the system
        // free to decline.
        if(activity.findViewById<EditText>(R.id.orgPicker).requestFocus()) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(activity.findViewById<EditText>(R.id.orgPicker), InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
