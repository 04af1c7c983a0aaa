/*
 * Gives the TTServiceListenerInterface callbacks shown here empty bodies, so subclasses override
 * only what they need. The no-argument onReauthRequired forwards to the one-argument form with
 * null, and finishedParsingData(map) defers to the interface's own implementation.
 */
package com.pelnobex.campusm.util.timetable.services

import android.os.Bundle

abstract class TTWebServiceListener : TTServiceListenerInterface{
    override fun onReauthRequired(serviceId: String?) {

    }

    override fun finishedParsingData(data: Map<String, Any>?, extras: Bundle?) {

    }

    override fun handleError(aErrorMessage: String?, title: String?) {

    }

    override fun setSSOUrl(url: String) {

    }

    override fun receiveRedirectURL(url: String?) {

    }

    override fun finishedParsingData(map: Map<String, Any>?) {
        super.finishedParsingData(map)
    }

    override fun onReauthRequired(){
        this.onReauthRequired(null)
    }


}
