/*
 * Shows an authorisation page from the given URL in a WebView whose page events go to a
 * CMAUTHAuthoriseWebViewClient that is given this fragment. NavigateToCMAUTHReauth puts the URL
 * and service access id in the arguments and sets the listener directly on the new instance.
 * onCreateView then reads the arguments, configures the WebView and starts loading the URL.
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

public class CMAUTHAuthoriseWebFragment extends Fragment {

	public static final String ARG_URL = "inURL";
	public static final String SERVICEACCESSID = "serviceAccessId";
	public static final String CMAUTHLISTENER = "listener";
	AuthorizingFragmentListener listener;
	ProgressBar progressBar;
	String serviceAccessId;
	private String url;
	private WebView webView;
	private View rootView;
	/**
	 * The listener is kept only in the field and not in the bundle, so a fragment the system
	 * rebuilds from its arguments starts with it null.
	 */
	public static void NavigateToCMAUTHReauth(FragmentHolder act, String Url, String inServiceAccessId, AuthorizingFragmentListener inListener) {
		Bundle extras = AppHelpers.bundleWithTwoStrings(ARG_URL, Url, SERVICEACCESSID, inServiceAccessId);
		Fragment anew = new CMAUTHAuthoriseWebFragment();
		((CMAUTHAuthoriseWebFragment) anew).listener = (AuthorizingFragmentListener) inListener;
		act.navigate(55, anew, extras);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		/*
		 *	We need to pick up our URL from where we were called.
		 */
		rootView = inflater.inflate(R.layout.sso_authorise_web_fragment, null);
		url = this.getArguments().getString(ARG_URL);
		serviceAccessId = this.getArguments().getString(SERVICEACCESSID);
		// This covers that case: the CMAUTHLISTENER argument is read and cast, and the listener
		// stays null if the key is absent.
		if (listener == null)
			listener = (AuthorizingFragmentListener) this.getArguments().get(CMAUTHLISTENER);

		CookieManager.getInstance().flush();

		webView = (WebView) rootView.findViewById(R.id.webView);
		CookieManager.getInstance().flush();

		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
		progressBar.setVisibility(View.VISIBLE);

		webView.setWebViewClient(new CMAUTHAuthoriseWebViewClient(this));

		WebSettings settings = webView.getSettings();
		// JavaScript, Web SQL and DOM storage are enabled, with database files kept under the
		// app's private databases directory; mixed-content compatibility mode lets an HTTPS page
		// load some HTTP resources.
		settings.setJavaScriptEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDatabasePath(getActivity().getApplicationContext().getDir("databases", 0).getPath());
		settings.setDomStorageEnabled(true);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		// Cookies from other domains are accepted, for this WebView only.
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

		// Loading comes last so the client and the settings already apply to the first request.
		webView.loadUrl(url);

		return rootView;
	}
	
	
	
}
