package com.pelnobex.campusm;

import android.app.IntentService;
import android.content.Intent;

/**
 * Sends the stored insight records to the insight service in the background. Started by
 * cmApp.doInsightIntent when the app goes to the background; each start runs one upload on the
 * service's worker thread, and the service stops itself when the queue of starts is empty.
 */
public class insightIntentService extends IntentService {

	public insightIntentService() {
		super("insightIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Dbg.d("insightIntentService", "Uploading insight records");
		((cmApp) getApplication()).uploadInsightRecords();
	}
}
