/*
 * Positive-button handler that reads both fields at click time. It passes their text to the
 * HttpAuthHandler, which retries the request with those credentials.
 */
package com.pelnobex.campusm.dialog

import android.content.DialogInterface
import android.webkit.HttpAuthHandler
import android.widget.EditText

class LoginClickListener(val usernameField: EditText, val passwordField: EditText, val handler: HttpAuthHandler): DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        handler.proceed(usernameField.text.toString(), passwordField.text.toString())
    }

}
