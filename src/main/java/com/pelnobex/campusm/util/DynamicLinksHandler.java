/*
 * Asks Firebase Dynamic Links for the link data carried by an incoming intent. The lookup runs
 * asynchronously, and its success and failure listeners are tied to the supplied activity.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.pelnobex.campusm.Dbg;

public class DynamicLinksHandler {

	/**
	 * Returns before the lookup finishes, so callers cannot read the result here; listeners scoped
	 * to the activity are dropped when it stops.
	 */
	public void handleDynamicLinks(Activity activity, Intent intent) {
		FirebaseDynamicLinks.getInstance()
				.getDynamicLink(intent)
				.addOnSuccessListener(activity, new OnSuccessListener<PendingDynamicLinkData>() {
					@Override
					public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
						// Get deep link from result (may be null if no link is found)
						if (pendingDynamicLinkData != null) {
							pendingDynamicLinkData.getLink();
						}

					}
				})
				.addOnFailureListener(activity, new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						// The exception's toString gives its class name and message for the error
						// log.
						Dbg.e("handleDynamicLinks", new StringBuilder("error getting dynamic link data: ").append(e.toString()).toString());
					}
				});

	}
}
