/*
 * Declares the callbacks an OAuth calendar client implements: errors as code plus text, a missing
 * token with the user id, and parsed data with the request's bundle; the listener is Serializable.
 */
package com.pelnobex.campusm.util;

import android.os.Bundle;

import com.pelnobex.campusm.util.timetable.services.TTServiceListenerInterface;

import java.io.Serializable;
import java.util.HashMap;

public abstract class OAuthWebServiceListener implements Serializable, TTServiceListenerInterface {
	@Override
	public abstract void handleError(String errorCode, String errorText);
	public abstract void handleNoToken(String userid);
	public abstract void finishedParsingData(HashMap<String, Object> dataObj, Bundle bundle);
}
