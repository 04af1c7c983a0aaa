/*
 * Shows one tutorial page in a WebView, set up from a TutorialPage.TutorialData passed as the
 * "data" argument. When getEmptyHtml is 1 the content string is loaded as a URL; otherwise it is
 * rendered as HTML against the app's web host. The WebView is destroyed along with the fragment.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.startup.TutorialPage;

public class Tutorial extends Fragment {

	private WebView webView;
	private View rootView;


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater,container,savedInstanceState);
		TutorialPage.TutorialData data = null;
		rootView = inflater.inflate(R.layout.fragment_tutorial,null);

		if(getArguments() != null){
			data = (TutorialPage.TutorialData) getArguments().getSerializable("data");
		}

		// Without data the layout is returned blank and webView stays null, which onDestroy checks
		// for.
		if(data!=null){
			String htmlContent = data.getHtmlContent();
			Long emptyHtml = data.getEmptyHtml();

			webView = (WebView)rootView.findViewById(R.id.webView);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setJavaScriptEnabled(true);

			// Compatibility mode lets a secure page load some insecure content, such as images.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);

			if (emptyHtml == 1) {webView.loadUrl(htmlContent);}
			else {
				cmApp application = (cmApp)getActivity().getApplication();
				// The web host base URL lets relative links in the HTML resolve against it.
				webView.loadDataWithBaseURL(cmApp.getWebHost(application), htmlContent, "text/html", "utf-8", null);
			}
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			if (webView != null) {
				webView.destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
