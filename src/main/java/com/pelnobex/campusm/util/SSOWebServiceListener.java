/*
 * Declares the callbacks an SSO-driven screen implements: web-page login completion, the login
 * URL, a URL to load in a web view, parsed data with its bundle, and errors as code and text.
 */
package com.pelnobex.campusm.util;

import android.os.Bundle;

import com.pelnobex.campusm.util.timetable.services.TTServiceListenerInterface;

import java.util.HashMap;

public abstract class SSOWebServiceListener implements TTServiceListenerInterface {
	public abstract void finishedWebPageAuthorising();
	public abstract void setSSOURL(String loginUrl);
	public abstract void ssoWebViewLoadURL(String url);
	public abstract void finishedParsingData(HashMap<String, Object> dataObj, Bundle bundle);
	@Override
	public abstract void handleError(String errorCode, String errorText);
}
