/*
 * Shows the organisation's terms of use in a WebView and waits for the user to accept or decline.
 * Accepting opens LoginNativeSetupUser and finishes this screen; declining acts like pressing
 * Back. The page address is the "termsOfUse" default with the organisation code appended directly,
 * with no separator. Links opened from the page go to an external viewer, and a loading dialog
 * covers each page load.
 */
package com.pelnobex.campusm.startup;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

@SuppressLint("SetJavaScriptEnabled")
public class LoginTermsOfUse extends AppCompatActivity implements View.OnClickListener
{
	private WebView webView;
	/**
	 * Created in onPageStarted and set back to null in onPageFinished, so the next load can create
	 * a fresh dialog.
	 */
	private ProgressDialog loadingDialog = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_logintermsofuse);

		final cmApp theApp = ((cmApp)getApplication());

		webView = findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		// JavaScript, mixed content and third-party cookies are enabled so the hosted page can
		// load its scripts and resources.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				//open links in an external viewer
				Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				LoginTermsOfUse.this.startActivity(openLink);
				// Returning true keeps the WebView from loading the link itself; only the external
				// activity handles it.
				return true;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// The null check stops dialogs from stacking when onPageStarted fires again before
				// the page finishes, for example on a redirect.
				if(loadingDialog==null){
					loadingDialog = ProgressDialog.show(LoginTermsOfUse.this, DataHelper.getDatabaseString( getString(R.string.lp_pleaseWait) ), DataHelper.getDatabaseString( getString( R.string.lp_loading )  ), true );
				}
			}
			public void onPageFinished(WebView view, String url)
			{
				if(loadingDialog!=null ){
					try {
					loadingDialog.dismiss();
					loadingDialog=null;
					}catch (Exception e) {
						//dismissing dialog has gone wrong
					}
				}
			}
		});

		String strTermsOfUse = theApp.defaults.getProperty("termsOfUse") + cmApp.getOrgCode(theApp);
		webView.loadUrl(strTermsOfUse);

		//Accept
		Button accept = findViewById(R.id.acceptcontactContainer);
		accept.setTag("ACCEPT");
		accept.setOnClickListener(this);
		Button decline = findViewById(R.id.decline);
		decline.setTag("DECLINE");
		decline.setOnClickListener(this);
	}

	public void onClick(View view)
	{
		if(view.getTag() == "ACCEPT")
		{
			Intent intent = new Intent(this, LoginNativeSetupUser.class);

			startActivity(intent);
			
			// Finishing means Back from the setup screen does not return to the terms.
			finish();
		}
		else if(view.getTag() == "DECLINE")
		{
			// Declining reuses the Back behaviour, so the activity closes without starting setup.
			onBackPressed();
		}
	}
}
