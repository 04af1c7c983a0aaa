// Stand-in for com.google.firebase:firebase-dynamic-links (not served here). It reads the link
// from the intent itself instead of asking Firebase: a dynamic link's address carries the deep
// link in its "link" query parameter.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

	private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

	public static FirebaseDynamicLinks getInstance() {
		return INSTANCE;
	}

	/** A finished task holding the link data, or null when the intent carries no dynamic link. */
	public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
		Uri data = intent != null ? intent.getData() : null;
		String link = null;
		if (data != null && data.isHierarchical()) {
			link = data.getQueryParameter("link");
		}
		return Tasks.forResult(link != null && link.length() > 0 ? new PendingDynamicLinkData(Uri.parse(link)) : null);
	}
}
