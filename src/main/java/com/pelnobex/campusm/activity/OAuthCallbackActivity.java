package com.pelnobex.campusm.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.browser.customtabs.CustomTabsIntent;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;

//this activity is used for the OAuth callback after opening the OAuth url
// in a custom tab.
public class OAuthCallbackActivity extends Activity {

	/**
	 * The first resume follows onCreate; later resumes mean the user returned from the custom tab.
	 */
	private boolean firstResume = false;
	
	private boolean authLaunched = false;
	
	@Override
	public void onBackPressed() {		
		// Clearing this flag on back keeps the paused marker from outliving this activity.
		PreferenceManager.getDefaultSharedPreferences(OAuthCallbackActivity.this).edit().remove("_combiCalActivityPaused").apply();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Dbg.v("OA", "create");
		
		Intent i = getIntent();
		String authUrl = i.getStringExtra("authUrl");
		
		if (authUrl != null) {
			CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		    CustomTabsIntent customTabsIntent = builder.build();

		    customTabsIntent.launchUrl(this, Uri.parse(authUrl));
		
		    authLaunched = true;
		}
	}
	
	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		
		Dbg.v("OA", "new intent : "+authLaunched);
		
		setIntent(intent);
		
		cmApp app = (cmApp)getApplication();
		
		//check the action and data of the intent. call the listener of the app to notify
		//that OAuth callback is back. Close get back to app screen.
		if(Intent.ACTION_VIEW.equals(getIntent().getAction())){
			// Cleared before the delayed check in onResume runs, so a real callback is not closed
			// as a cancellation.
			authLaunched = false;
			
			Uri intentUri = getIntent().getData();

			// The URI is only passed on when a listener is registered and accepts it as a valid
			// callback.
			if(app.oaListener != null && app.oaListener.isOauthCallBackURLValid(intentUri,this)){
		    	app.oaListener.authorisationSuccessful(intentUri,this);
			}
			
			finish();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Dbg.v("OA", "resume : "+authLaunched);
		
		if(!firstResume){
			firstResume = true;
		} else{
			// Waits 500 ms so a callback arriving via onNewIntent can clear authLaunched first; if
			// it is still set, the user left the tab without finishing sign-in.
			new Handler(Looper.getMainLooper()).postDelayed(
					  new Runnable() {
					    @Override
					    public void run() {
					    	if(authLaunched)
								finish();
					    }
		    		  }, 500);
		}
		
	}

}
