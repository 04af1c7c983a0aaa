package com.pelnobex.campusm.util.timetable.services

import android.os.Bundle

/**
 * Interface that needs be implemented in order to listen to the web service listeners.
 *
 */
interface TTServiceListenerInterface {

	/**
	 * To notify of any errors
	 *
	 */
	fun handleError(aErrorMessage: String?, title: String? = null)

	/**
	 * To notify of any authentication error from the service
	 *
	 */
	fun onReauthRequired() {
		// This default passes a null serviceAccessId, so implementers only override the
		// one-argument form.
		onReauthRequired(null)
	}

	fun onReauthRequired(serviceAccessId: String?)

	/**
	 * To notify when the data has finished parsing
	 *
	 */
	fun finishedParsingData(data: Map<String, Any>?) {
		// Forwards with null extras, for callers that have no Bundle to pass.
		finishedParsingData(data, null)
	}

    fun finishedParsingData(data: Map<String, Any>?, extras: Bundle?)

	/**
	 * To notify of a redirect URL
	 *
	 */
	fun receiveRedirectURL(url: String?)

	/**
	 * To pass on the SSO URL
	 *
	 */
	fun setSSOUrl(url: String)

}
