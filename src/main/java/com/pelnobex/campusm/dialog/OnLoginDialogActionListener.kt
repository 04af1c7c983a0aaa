/*
 * Callback through which HttpLoginDialog reports that the user abandoned the login prompt.
 */
package com.pelnobex.campusm.dialog

interface OnLoginDialogActionListener {

    fun onCancel()

}
