/*
 * Calls a PC availability service with connection settings read from a parameter map, and reports
 * the returned map to an optional listener.
 */
package com.pelnobex.campusm.fragment.map;

import android.app.Activity;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;

import java.util.HashMap;

public class PcAvailableService {

    private HashMap<String, String> params;
    private IPcAvailableServiceListener listener;
    private Activity activity;

    public PcAvailableService(HashMap<String, String> params, Activity activity) {
        this.params = params;
        this.activity = activity;
    }

    /**
     * Runs the call on the calling thread. A result is posted to the UI thread, but an error
     * reaches the listener on the calling thread, and without a listener the result is discarded.
     */
    public void callServiceAndUpdateData() {

        ServiceConnect connect = new ServiceConnect();
        connect.proxyUrl = params.get("proxyUrl");
        connect.proxyAddress = params.get("proxyAddress");
        connect.proxyKey = params.get("proxyKey");
        connect.url = params.get("serviceURL");
        connect.basicAuthUser = params.get("authUser");
        connect.basicAuthPassword = params.get("authPass");
        connect.app = (cmApp)activity.getApplication();

        try {
            // The whole parameter map is passed along as well, so keys beyond the connection
            // settings also reach the service call.
            final HashMap result = connect.callPCAvailabilityService(params);
            if (listener != null && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccessfullUpdate(result);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (listener !=null) {
                listener.error(e.getMessage());
            }
        }
    }

    /**
     * Must be set before callServiceAndUpdateData in order to receive its outcome.
     */
    public void setPcAvailableServiceListener(IPcAvailableServiceListener listener) {
        this.listener = listener;
    }


}
