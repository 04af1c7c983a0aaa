/*
 * Keeps a process-wide set of enabled feedback types and maps each type to its label. At startup
 * every type except PRESELECT is enabled. The toolbar labels and the menu check both skip
 * PRESELECT even after it is enabled.
 */
package com.pelnobex.campusm.util

import android.content.Context

import com.pelnobex.campusm.bigskyu.R

object FeedbackTypeManager {

    /**
     * Starts as a HashSet, so the label order follows hash order.
     */
    private var enabledTypes: Collection<FeedbackType> = enumValues<FeedbackType>()
            .filter { it != FeedbackType.PRESELECT }
            .toHashSet()

    fun disableType(type: FeedbackType) {
            // Removes the type by filtering, which turns the set into a List.
            enabledTypes = enabledTypes.filter {
                    it != type
            }
    }

    fun enableType(type: FeedbackType) {
        if (!enabledTypes.contains(type)) {
            enabledTypes += type
        }
    }

    fun getItemsLabelsForToolbar(context: Context): Array<CharSequence> {
        // PRESELECT is left out here even when it is enabled.
        return enabledTypes.filter { it != FeedbackType.PRESELECT }.map { getTypeLabel(context, it) }.toTypedArray()
    }

    fun getTypeLabel(context: Context, type: FeedbackType): String = DataHelper.getDatabaseString(
        context, when (type) {
        FeedbackType.FEEDBACK -> R.string.lp_send_feedback
        FeedbackType.ERROR -> R.string.lp_report_problem
        FeedbackType.IDEAS -> R.string.lp_tellUs_anyIdeas
        // PRESELECT shares its label with ERROR.
        FeedbackType.PRESELECT -> R.string.lp_report_problem
    })

    fun isTypeEnabled(feedbackType: FeedbackType) = enabledTypes.contains(feedbackType)

    fun shouldShowInMenu() = enabledTypes.any { it != FeedbackType.PRESELECT  }

}
