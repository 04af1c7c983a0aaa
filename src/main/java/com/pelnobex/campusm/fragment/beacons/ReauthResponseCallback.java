/*
 * Handles a timetable response for the beacon fragment as a Kotlin Function1: when reauthorisation
 * is required it runs a PasswordPromptRunnable on the UI thread, and any error text is shown as a
 * long toast, each only while the fragment is attached.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.widget.Toast;

import com.pelnobex.campusm.util.timetable.data.TTResponse;

import kotlin.jvm.functions.Function1;

class ReauthResponseCallback implements Function1 {
    final BeaconRegisterFragment fragment;

    ReauthResponseCallback(BeaconRegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object invoke(Object o) {
        // Raw Function1, so any other argument type throws ClassCastException here.
        TTResponse ttResponse = (TTResponse) o;
        boolean reAuth = ttResponse.getReauthRequired();
        // isAdded guards against using a null activity after detach. The error toast below has the
        // same guard.
        if(reAuth && fragment.isAdded()){
            fragment.getActivity().runOnUiThread(new PasswordPromptRunnable(this));
        }
        String error = ttResponse.getError();

        if(error != null && fragment.isAdded()){
            Toast.makeText(fragment.getActivity(),error,Toast.LENGTH_LONG).show();
        }

        return null;
    }
}
