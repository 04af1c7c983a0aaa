/*
 * When a dialog button is pressed, this checks the device location settings against a
 * high-accuracy request using the Play Services settings client. If the check fails with a
 * resolvable error, it launches the system resolution prompt over the holder activity. A
 * successful check produces no action, and so does any other failure.
 */
package com.pelnobex.campusm.activity;

import android.content.DialogInterface;
import android.content.IntentSender;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

class LocationSettingsClickListener implements DialogInterface.OnClickListener {

    final FragmentHolder holder;

    LocationSettingsClickListener(FragmentHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        LocationRequest locationRequest = new LocationRequest();

        // The zero intervals matter only for the settings check, because this request is passed
        // nowhere else here.
        locationRequest.setInterval(0);
        locationRequest.setFastestInterval(0);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        final Task<LocationSettingsResponse> locationSettings =
                LocationServices.getSettingsClient(holder.getApplicationContext())
                        .checkLocationSettings(builder.build());

        // Passing the holder activity scopes the failure listener to that activity's lifecycle, so
        // it is removed when the activity stops.
        locationSettings.addOnFailureListener(holder, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if(e instanceof ResolvableApiException) {

                    try {
                        ResolvableApiException exception = (ResolvableApiException) e;
                        // The outcome of the resolution prompt is delivered to the holder's
                        // onActivityResult with request code 5003, so that code must match there.
                        exception.startResolutionForResult(holder,5003);
                    } catch (IntentSender.SendIntentException sendEx) {

                    }
                }
            }
        });
    }
}
