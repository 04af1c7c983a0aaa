/*
 * Terms-of-use screen that loads the organisation's terms page into a WebView and shows a progress
 * dialog while pages load. Any link followed from that page is sent to an external viewer. Accept
 * passes the selected profile ID and the guest-switching flag on to RegisterAnonUser and closes
 * this screen. Decline shows an alert and leaves the user here.
 */
package com.pelnobex.campusm.activity.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;

/**
 * The lint warning is suppressed because the WebView below runs with JavaScript enabled.
 */
@SuppressLint("SetJavaScriptEnabled")
public class TermAndConditionUse extends AppCompatActivity implements View.OnClickListener {
	private WebView webView;
	private ProgressDialog progressDialog = null;
	/**
	 * This field and the next are read from the incoming intent and passed on unchanged to
	 * RegisterAnonUser on accept.
	 */
	private String selectProfileId;
	private boolean isForSwitchingGuestProfile;

	@Override
	public void onClick(View v) {
		// The two buttons are told apart by the tag strings set in onCreate; a view with any other
		// tag does nothing.
		if (v.getTag() == "ACCEPT") {
			Intent newIntent = new Intent(TermAndConditionUse.this,
					RegisterAnonUser.class);
			newIntent.putExtra("selectProfileID", selectProfileId);
			newIntent.putExtra("isForSwithchingGuestProfile",
					isForSwitchingGuestProfile);
			startActivity(newIntent);
			// finish removes this screen, so Back from registration does not return to the terms.
			finish();

		} else if(v.getTag() == "DECLINE")
		{
			// The screen stays open after the alert, so the user can still accept.
			new AlertDialog.Builder(TermAndConditionUse.this)
            .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_acceptTerms_beforeUsingCampusM)))
            .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
            .show();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logintermsofuse);

        ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());

		selectProfileId = getIntent().getStringExtra("selectProfileID");
		// The key must match the one read back in RegisterAnonUser.
		isForSwitchingGuestProfile = getIntent().getBooleanExtra("isForSwithchingGuestProfile", false);
		this.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_terms_of_use)));
			String url = "";
			cmApp app = ((cmApp) this.getApplication());
			webView = (WebView) findViewById(R.id.webview);
	
	        webView.getSettings().setJavaScriptEnabled(true);
	        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			
	        // Set WebViewClient to allow us to show the progress icon while loading
			webView.setWebViewClient(new WebViewClient() {
			    // Every navigation started from the page goes to ACTION_VIEW, so links open
			    // outside the app; returning true stops the WebView loading them. The first
			    // loadUrl call does not pass through here.
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    	startActivity(intent);
			        return true;
			    }
	
			    @Override
		        public void onPageStarted(WebView view, String url, Bitmap favicon) {
		            
		        	// The null check stops a second dialog from opening when another page starts
		        	// before the first finishes; onPageFinished dismisses it and clears it.
		        	if(progressDialog == null)
          		  	{
		        		progressDialog = ProgressDialog.show(TermAndConditionUse.this,DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)),true);        
          		  	}

		        }
			    
			    @Override
		        public void onPageFinished(WebView view, String url) {
			    	if(progressDialog != null)
			    	{
			    		// Exceptions from dismiss are ignored, and the field is reset only when
			    		// dismiss succeeds.
			    		try {
			    		progressDialog.dismiss();
			    		progressDialog = null;
			    		}  catch(Exception e) {
							// Do nothing
						}
			    	}
			    }
			});
	
			// The org code is appended directly, with no separator: a termsOfUse value T and an
			// org code X give TX.
			url = app.defaults.getProperty("termsOfUse") + cmApp.getOrgCode(app);
			webView.loadUrl(url);
			
			// The tag strings set here are the ones onClick compares against.
			Button accept = (Button) findViewById(R.id.acceptcontactContainer);
			accept.setTag("ACCEPT");
			accept.setOnClickListener(this);
			accept.setText(DataHelper.getDatabaseString(getString(R.string.lp_accept)));

		    Button decline = (Button) findViewById(R.id.decline);
			decline.setTag("DECLINE");
			decline.setOnClickListener(this);
			decline.setText(DataHelper.getDatabaseString(getString(R.string.lp_decline)));

	}
}
