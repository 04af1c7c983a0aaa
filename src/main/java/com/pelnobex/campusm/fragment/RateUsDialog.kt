/*
 * Bottom-sheet prompt that asks the user to rate the app or leave feedback. Each button only
 * forwards to a RateDialogHost, which the caller supplies through invoke before the fragment is
 * created. onCreateDialog attaches BottomSheetShowListener so the sheet opens expanded.
 * onCreateView fills every label from DataHelper and hides the feedback rows when
 * FeedbackTypeManager rules them out of the menu. When the user cancels the sheet, onCancel resets
 * RateUsManager's last-opened count, unless clear() has already set doNotReset.
 */
package com.pelnobex.campusm.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelnobex.campusm.bigskyu.R
import com.pelnobex.campusm.util.DataHelper
import com.pelnobex.campusm.util.FeedbackTypeManager
import com.pelnobex.campusm.util.RateUsManager

class RateUsDialog() : BottomSheetDialogFragment() {

    /**
     * Set by invoke. A sheet that the system restores (after a rotation or a process restart) is
     * made with the no-argument constructor and has no host, so it closes in onCreate.
     */
    lateinit var rateHost: RateDialogHost

    lateinit var title: TextView
    lateinit var subTitle: TextView
    lateinit var button: TextView
    lateinit var makeItBetter: TextView
    lateinit var feedbackButton: TextView
    lateinit var notSatisfied: TextView
    lateinit var closeButton: View

    /**
     * Only clear() sets this flag. Once it is true, onCancel skips the RateUsManager reset.
     */
    var doNotReset: Boolean = false

    interface RateDialogHost {
        fun launchRateFlow()
        fun dismiss()
        fun writeFeedback()
    }

    companion object {
        /**
         * Lets callers write RateUsDialog(host); the system needs the no-argument constructor.
         */
        operator fun invoke(host: RateDialogHost): RateUsDialog {
            val dialog = RateUsDialog()
            dialog.rateHost = host
            return dialog
        }
    }

    /**
     * Closes the sheet through the fragment's own dismiss rather than the host's. The flag is set
     * first, so a cancel that arrives afterwards leaves the last-opened count as it is.
     */
    fun clear() {
        doNotReset = true
        super.dismiss()
    }

    /**
     * The count is reset only when the sheet is cancelled, not when it is dismissed in code.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        if(!doNotReset){
            RateUsManager.clearLastOpenedCount()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!::rateHost.isInitialized) {
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast holds because BottomSheetDialogFragment creates a BottomSheetDialog. The show
        // listener needs that type to find the sheet container.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener(BottomSheetShowListener(dialog))
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment attaches the returned view itself.
        val view = inflater.inflate(R.layout.dialog_rate_us, container, false)

        title = view.findViewById(R.id.enjoyingApp)
        subTitle = view.findViewById(R.id.rateUs)
        button = view.findViewById(R.id.loveItButton)
        makeItBetter = view.findViewById(R.id.makeItBetter)
        closeButton = view.findViewById(R.id.closeButton)
        feedbackButton = view.findViewById(R.id.writeFeedback)
        notSatisfied = view.findViewById(R.id.notSatisfied)

        title.text = DataHelper.getDatabaseString(context, R.string.lpEnjoyingApp)
        subTitle.text = DataHelper.getDatabaseString(context, R.string.lpRateOrLeaveFeedback)
        button.text = DataHelper.getDatabaseString(context, R.string.lpLoveIt)
        notSatisfied.text = DataHelper.getDatabaseString(context, R.string.lpNotSatisfied)
        feedbackButton.text = DataHelper.getDatabaseString(context, R.string.lpWriteFeedback)
        makeItBetter.text = DataHelper.getDatabaseString(context, R.string.lpMakeCampusmBetter)

        // The listeners keep this fragment and read rateHost only when a button is clicked.
        button.setOnClickListener(RateFlowClickListener(this))
        closeButton.setOnClickListener(CloseClickListener(this))
        feedbackButton.setOnClickListener(FeedbackClickListener(this))

        // All three feedback views are hidden together, so only the rating prompt and the close
        // button remain.
        if(!FeedbackTypeManager.shouldShowInMenu()){
            notSatisfied.visibility = View.GONE
            feedbackButton.visibility = View.GONE
            makeItBetter.visibility = View.GONE
        }
        return view
    }
}
