/*
 * Loads an SSO sign-in page in a WebView hosted by FragmentHolder. NavigateToSSOReauth packs the
 * page URL and the request URL into the arguments, sets the listener directly on the new instance,
 * and navigates to it. onCreateView then reads the arguments, configures cookies, mixed content
 * and JavaScript, and passes page events to SSOAuthoriseWebViewClient, which is given this
 * fragment.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;

/**
 * Webview to provide SSO Authentication
 *
 */
public class SSOAuthoriseWebFragment extends Fragment {

	private WebView webView;
	private View rootView;
	private String url;
	String requestUrl;
	/**
	 * Set only through setWebServiceListener; it is not stored in the arguments bundle.
	 */
	AuthorizingFragmentListener listener;

	public static final String ARG_URL = "inURL";
	public static final String REQUEST_URL = "requestURL";
	public static final String SSOLISTENER = "listener";
	ProgressBar progressBar;

	public SSOAuthoriseWebFragment() {
		// Empty constructor required for fragment subclasses
	}

	public static void NavigateToSSOReauth(FragmentHolder fragmentHolder,String url, String requestUrl, AuthorizingFragmentListener listener){
		Bundle b = AppHelpers.bundleWithTwoStrings(ARG_URL, url, REQUEST_URL, requestUrl);
		
		SSOAuthoriseWebFragment ssoAuthoriseWebFragment = new SSOAuthoriseWebFragment();
		ssoAuthoriseWebFragment.setWebServiceListener(listener);
		
		fragmentHolder.navigate(32, ssoAuthoriseWebFragment, b);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.sso_authorise_web_fragment, null);

		// Both URLs are read only when arguments were supplied; otherwise url stays null when
		// passed to loadUrl.
		if(getArguments() != null)
		{
			url = getArguments().getString(ARG_URL);
			requestUrl = getArguments().getString(REQUEST_URL);
		}

		CookieManager.getInstance().flush();
		webView = (WebView)rootView.findViewById(R.id.webView);
		
		/* persist cookies */
		CookieManager.getInstance().flush();
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
	    // The progress bar is made visible before the first page load starts.
	    progressBar.setVisibility(View.VISIBLE);
	    
		webView.setWebViewClient(new SSOAuthoriseWebViewClient(this));
		
		WebSettings ws = webView.getSettings();

		// Compatibility mode lets the WebView load some insecure subresources on secure pages
		// instead of blocking all of them.
		ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		
		//Allow 3rd party cookies
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		
		// JavaScript and third-party cookies are both enabled before loadUrl, so the first request
		// already uses these settings.
		webView.getSettings().setJavaScriptEnabled(true);  

		webView.loadUrl(url);
		
		return rootView;
	}
	
	public void setWebServiceListener(final AuthorizingFragmentListener listener){
		this.listener = listener;
	}
}
