/*
 * Handles the "action2" button of a web app dialog. It prefixes the path with the app's "webHost",
 * runs it through buildRequestUrl with credentials when the service needs them, and then either
 * opens a new web app screen or reloads this WebApp with it. Nothing happens if "action2" is
 * missing or empty, or if required credentials are not available.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;
import android.os.Bundle;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;

import java.util.HashMap;

class WebAppAction2Listener implements DialogInterface.OnClickListener
{
    final WebApp webApp;
    final HashMap params;

    WebAppAction2Listener(WebApp app, HashMap params)
    {
        this.webApp = app;
        this.params = params;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Returning here leaves the dialog's default dismissal as the only effect.
        if (!params.containsKey("action2") || ((String) params.get("action2")).equals(""))
            return;

        HashMap credentials = null;

        // Credentials are fetched only for a positive serviceAccessId, and a null result stops the
        // action; a non-numeric id throws NumberFormatException.
        if (webApp.serviceAccessId != null && Integer.parseInt(webApp.serviceAccessId) > 0)
        { //the service needs credentials
            credentials = webApp.app.getCredentialsForServiceWithUserId(webApp.serviceAccessId, webApp.getActivity());
            if (credentials == null)
                return;
        }

        // e.g. webHost "H" and action2 "/q" give "H/q" before buildRequestUrl rewrites it with the
        // credentials and flag "N".
        String action2 = (String) webApp.app.startupData.get("webHost") + (String) params.get("action2");
        action2 = webApp.buildRequestUrl(action2, credentials, "N");

        // Only target "new" opens a separate screen, marking this WebApp suspended; every other
        // value loads the URL in place.
        if (params.containsKey("target") && ((String) params.get("target")).equals("new"))
        {
            webApp.isSuspended = true;
            Bundle bundle = new Bundle();
            bundle.putString("code", this.webApp.code);
            bundle.putString("desc", this.webApp.desc);
            bundle.putString("url", action2);
            bundle.putString("serviceAccessId", webApp.serviceAccessId);
            bundle.putString("hasToolbar", "N");
            ((FragmentHolder) webApp.getActivity()).navigate(16, bundle);
            ((FragmentHolder) webApp.getActivity()).resetActionBar(true);
            Dbg.e("WEBAPP", "Launching new WebApp");
        }
        else
        {
            // The new URL replaces inurl before loadPage is called.
            webApp.inurl = action2;
            webApp.loadPage();
        }
    }
}
