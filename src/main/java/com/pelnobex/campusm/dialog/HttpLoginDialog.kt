/*
 * Shows a modal prompt that collects a user name and password in answer to a WebView HTTP
 * authentication challenge. showLoginDialog builds an AlertDialog whose title, hints and button
 * labels come from DataHelper.getDatabaseString. The positive button passes the typed values to
 * the HttpAuthHandler through LoginClickListener. The negative button, and any other cancel such
 * as the back key, go through cancelLogin, which cancels the challenge and notifies the optional
 * listener.
 */
package com.pelnobex.campusm.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.webkit.HttpAuthHandler
import android.widget.EditText
import com.pelnobex.campusm.bigskyu.R
import com.pelnobex.campusm.util.DataHelper

class HttpLoginDialog(
    private val context: Context,
    private val actionListener: OnLoginDialogActionListener? = null
) {

    fun showLoginDialog(handler: HttpAuthHandler) {
        val dialogBuilder = AlertDialog.Builder(context)
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        dialogBuilder.setTitle(DataHelper.getDatabaseString(context, R.string.lp_Log_in))
        // The layout is inflated with no parent, because the AlertDialog hosts it through setView.
        val dialogContent = layoutInflater.inflate(R.layout.login_dialog, null)
        val username = dialogContent.findViewById<EditText>(R.id.username)
        val password = dialogContent.findViewById<EditText>(R.id.password)
        username.hint = DataHelper.getDatabaseString(context, R.string.lp_username)
        password.hint = DataHelper.getDatabaseString(context, R.string.lp_password)
        dialogBuilder.setView(dialogContent)

        dialogBuilder.setPositiveButton(DataHelper.getDatabaseString(context, R.string.lp_Log_in), LoginClickListener(username, password, handler))
        // The negative button only cancels the dialog, which fires the cancel listener below, so
        // both ways out reach cancelLogin once.
        dialogBuilder.setNegativeButton(DataHelper.getDatabaseString(context, R.string.lp_Cancel)) { dialog, _ -> dialog.cancel() }
        dialogBuilder.setOnCancelListener { dialog -> cancelLogin(handler, this, dialog, DialogInterface.BUTTON_NEGATIVE) }
        dialogBuilder.show()
    }

    companion object {
        /**
         * Cancels the HttpAuthHandler so the pending WebView request ends without credentials. It
         * then calls onCancel only when a listener was passed to the constructor.
         */
        private fun cancelLogin(handler: HttpAuthHandler, loginDialog: HttpLoginDialog, dialog: DialogInterface, which: Int) {
            dialog.cancel()
            handler.cancel()
            loginDialog.actionListener?.onCancel()
        }
    }

}
