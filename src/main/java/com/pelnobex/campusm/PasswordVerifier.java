/*
 * Checks the entered password against the server's userLogin service on a background thread and
 * acts on the result. It builds a userLoginRequest XML document with the stored email, the typed
 * password and the orgCode default, posts it through ServiceConnect, and treats a fault, an error
 * status or any exception as failure. It then posts DismissProgressRunnable to the UI thread; on
 * failure it asks cmApp for the prompt again, and on success stores the password, clears the
 * not-authorising-at-startup flag, saves the authenticated status and saves app state.
 */
package com.pelnobex.campusm;

import android.widget.EditText;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.security.BiometricActivity;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

class PasswordVerifier implements Runnable {
        final PasswordSubmitListener submitListener;
        final EditText passwordField;

        PasswordVerifier(PasswordSubmitListener _submitListener,EditText _passwordField) {
                submitListener=_submitListener;
                passwordField=_passwordField;
        }
        @Override
        public void run() {
        	cmApp app = submitListener.promptTask.app;
        	// The text is read here for the request and read again from the field on success.
        	String pass = passwordField.getText().toString();
        	boolean authed = false;
        	try {
        		ServiceConnect svc = new ServiceConnect();
        		Document dom4jPayload = DocumentHelper.createDocument();
                // Every request element is created under this default namespace.
                Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
                Element header = dom4jPayload.addElement(new QName("userLoginRequest",ns));
                NetworkHelper.createdom4jElementWithContent(header,"emailAddress",app.email);
                NetworkHelper.createdom4jElementWithContent(header,"password",pass);
                NetworkHelper.createdom4jElementWithContent(header,"orgCode",app.defaults.getProperty("orgCode"));
        		svc.app = app;
        		svc.dom4jpayload = dom4jPayload;
        		svc.url = app.defaults.getProperty("baseURL")+"/userLogin";
        		// Only the faultstring and returnStatus keys of the returned map decide the
        		// outcome.
        		HashMap hm = svc.callService();
        		// A returnStatus of type "E" counts as an error; with no faultstring, any other
        		// type or no returnStatus at all counts as success.
        		if (hm.get("faultstring") != null || (hm.get("returnStatus")!=null && ((HashMap)hm.get("returnStatus")).get("type").equals("E"))) { // this is a error message - lets not authenticate as a result - we will prompt again
        			authed = false;
        		}
        		else {
        			authed = true;
        		}
        	}
        	catch(Exception e) { // something went wrong here. Let's just leave authed as false - which should mean we try again until we work
        		authed = false;
        	}

            // Dismissal is posted before branching, so the progress and prompt dialogs close in
            // both cases; on failure a fresh prompt is then requested.
            submitListener.promptTask.activity.runOnUiThread(new DismissProgressRunnable(PasswordVerifier.this));
        	if(!authed) {
        		// The user is prompted again after every failed attempt, so the loop only ends on
        		// a successful login or logout.
        		submitListener.promptTask.app.createPasswordPromptForStartupNotAuthorising(submitListener.promptTask.activity);
        	}
        	else {
                submitListener.promptTask.app.password=passwordField.getText().toString();
                FragmentHolder.setNotAuthorisingOnStartUp(false);
                // The application object is taken from the activity and cast to cmApp.
                BiometricActivity.saveUserAuthenticationStatus((cmApp) submitListener.promptTask.activity.getApplication(), true);
        		// State is saved last, after the password and authentication status are updated.
        		submitListener.promptTask.app.saveState();
        	}
        }
}
