/*
 * When the bottom-sheet dialog appears, looks up its Material sheet container and sets the sheet's
 * behavior to fully expanded.
 */
package com.pelnobex.campusm.fragment

import android.content.DialogInterface
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pelnobex.campusm.bigskyu.R

class BottomSheetShowListener(private val sheet: BottomSheetDialog): DialogInterface.OnShowListener {

    override fun onShow(dialog: DialogInterface?) {
        // The !! throws if the dialog's content has no view with the id design_bottom_sheet.
        val bottomSheet = sheet.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
        BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
    }
}
