package com.pelnobex.campusm.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.GUIElement.ILocationPickupListener;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.HashMap;

public class GuideWeb extends Fragment {

	cmApp app;
	WebView webView;
	ProgressBar progressBar;
	Handler handler;
	private View rootView;
	/**
	 * -1 means no saved position; onPageFinished restores the scroll only when the value is 0 or
	 * more.
	 */
	float scrollPosition = -1;
	private String title = "";
	ILocationPickupListener locationPickupListener;
	// Script to run once the page has finished loading.
	String pendingScript = null;



	/**
	 * Example: top 0, scrollY 500 and content height 2000 give 0.25; with no WebView it returns 0,
	 * and a content height of 0 gives NaN or infinity from the float division rather than an
	 * exception.
	 */
	private float getScrollFraction( WebView webV) {
		if (webV != null) {
			float y = webV.getTop();
			return ((webV.getScrollY() - y) / webV.getContentHeight());
		}
		return 0;
	}

	/**
	 * Returns true only when it stepped back in WebView history; it returns false when there is no
	 * WebView or no page to go back to.
	 */
	public boolean onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_guide_web, null);
		handler = new Handler();
		PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);

		app = (cmApp) getActivity().getApplication();

		// A fraction saved by onSaveInstanceState takes priority over the -1 default.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("lastScroll")) {
				scrollPosition = savedInstanceState.getFloat("lastScroll");
			}
		}
		
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved here because onResume reloads the page, and the new load restores this fraction.
		scrollPosition = getScrollFraction(webView);

	}

	@Override
	public void onResume() {
		super.onResume();
		// The WebView is set up and reloaded on every resume, so settings, the client and the page
		// content are all reapplied each time.
		webView = (WebView) rootView.findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);
		// JavaScript is needed for the page's scripts and for the javascript: URL kept in
		// pendingScript.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptThirdPartyCookies(webView, true);

		final GuideWeb fragment =  GuideWeb.this;
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView webView, String url) {
				progressBar.setVisibility(View.GONE);
				// Example: a fraction of 0.25 with content height 2000 and top 0 scrolls to y =
				// 500, 300 ms after load.
				if(scrollPosition >= 0) {

	        		handler.postDelayed(new Runnable() {
						@Override
						public void run() {
			                
			                float mContentHeight = fragment.webView.getContentHeight() - fragment.webView.getTop();
			                
			                float positionInWV = mContentHeight * scrollPosition;
			                int positionY = Math.round(fragment.webView.getTop() + positionInWV);

			                fragment.webView.scrollTo(0, positionY);
							 
						}
	        			
	        		}, 300);
				}

				// pendingScript is not cleared here, so the same callback runs again after every
				// later page load.
				if (pendingScript != null) {
					fragment.webView.loadUrl(pendingScript);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
			}


			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				Dbg.d("GUIDEWEB", "Url: " + url);

				// Map legacy resource urls to campusm:// ones
				if(url.contains("resource://")){
					url = url.replace("resource://","campusm://resource");
				}

				if(url.contains("uniloc://")){
					url = url.replace("uniloc://","campusm://uniloc");
				}

				//File download url interception
				if(NetworkHelper.isFileToDownload(url)){
					// File links are downloaded and opened instead of being loaded in the WebView.
					NetworkHelper.downloadAndOpenFileWithURL(url,getActivity());
					return true;
				}

				if (url.contains("campusm://")) {
					ActionBroker broker = new ActionBroker(getActivity());
					ActionBroker.ActionInstance action = broker.parseUrlAction(url);
					if (action == null) {
						try {
							action = broker.parseUrlActionLegacy(url);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// The picker receives a listener in its extras; its callbacks go through
					// sendLocationData, which queues the result script.
					if(url.contains("locationPicker") && action != null){
						locationPickupListener = new ILocationPickupListener() {
							@Override
							public void onPickupLocation(Address address, String callback) {
								sendLocationData(callback, address);
							}

							@Override
							public void onCancelLocationPickup(String callback) {
								sendLocationData(callback);
							}
						};
						action.getExtras().putParcelable(LocationPicker.ARG_LOCATION_PICKUP_LISTENER, locationPickupListener);
					}
					if(action!=null){
						// A no-op runnable is posted after a short delay before the action is performed
						if (url.contains("addressPicker") || url.contains("storedAddress")) {
							action.getDescription();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
								}
							}, 500);
						}else{
							action.getDescription();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
								}
							}, 2000);
						}
						// Address and stored-address actions are performed with this fragment
						// passed along; all other actions are performed without it.
						if (url.contains("addressPicker") || url.contains("storedAddress")) {
							((FragmentHolder)getActivity()).performAction(action,GuideWeb.this);
						} else {
							((FragmentHolder)getActivity()).performAction(action);
						}
					} else {
						Dbg.e("POCKETGUIDE_WEB", "Action could not be parsed. Url: " + url);
					}

					return true;
				}
				else if (url.contains("tel:")) {
	                // Phone links open the dialer with the number.
	                app.removeGoHomeListener();
	                Intent intent = new Intent(Intent.ACTION_DIAL);
	                intent.setData(Uri.parse(url));
	                startActivity(intent);
	                return true;
	            } else if (MailTo.isMailTo(url)) {
	            	app.removeGoHomeListener();
	            	// Mail links open a chooser for sending an email.
	            	Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
	            	startActivity(Intent.createChooser(intent, "Send Email"));
	            	return true;
	            } else {
					// Any other URL opens in a new screen with the URL as the "url" argument
					// instead of loading in this WebView.
					Bundle args = new Bundle();
					args.putString("url", url);
					((FragmentHolder)getActivity()).navigate(17, args);
	            	
					return true;
				}
			}
		});

		// Internal PocketGuide only passes content to display in itemHTML
		String itemHtml = getArguments().getString("itemHTML");
		String itemCss = getArguments().getString("itemCSS");
		title = getArguments().getString("title");

		Dbg.d("GuideWeb:onPageFinished", new StringBuilder("Sending a hit to insight with this hit type:").append(cmApp.INSIGHT_HIT_PAGE).append("and desc: ").append(title).toString());
			
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, this.title);
		
		((FragmentHolder)getActivity()).getSupportActionBar().setTitle(title);
		
		getArguments().getBoolean("isAbout");
		String itemNo = getArguments().getString("itemNo");
		

		// grab the header/footer
		HashMap<String, String> dbData = this.app.dh.getContentForDevice("Android", app.profileId);
		// The header and footer default to empty strings when the database returns no map or
		// leaves out either key.
		String header = "";
		String footer = "";
		if (dbData != null) {
			if (dbData.containsKey("header")) {
				header = dbData.get("header");
			}
			if (dbData.containsKey("footer")) {
				footer = dbData.get("footer");
			}
		}
		
		String css = "";

		// CSS is added only when a non-empty itemCSS argument names it, wrapped in a STYLE tag.
		if (itemCss != null && !itemCss.equals("")) {
			css = new StringBuilder("<STYLE type=\"text/css\">").append(this.app.dh.getCssForURL(itemCss, app.profileId)).append("</STYLE>").toString();
		}
		
		String javascript = "";
		// Each script for the item gets its own script tag, appended in the order the database
		// helper returns the URLs.
		if (itemNo != null) {
			for (String url : this.app.dh.getJSURLForItemNo(itemNo, app.profileId)) {
				StringBuilder js = new StringBuilder(javascript).append("<script type=\"text/javascript\">");
				js.append(this.app.dh.getJSForURL(url, app.profileId));
				js.append("</script>");
				javascript = js.toString();
			}
		}
		
	    // The order header, CSS, scripts, item HTML, footer decides where each part appears in the
	    // document.
	    String htmlData = header + css + javascript + itemHtml + footer;


	    Dbg.v("CM", htmlData);
	    
	    String webHost = this.app.startupData.get("webHost");
		// A trailing slash is dropped, so "host/" becomes "host" before being used as the base
		// URL.
		if (webHost.endsWith("/")) {
			webHost = webHost.substring(0, webHost.length() - 1);
		}
		
		// The base URL lets relative links and resources in the generated HTML resolve against the
		// web host.
		webView.loadDataWithBaseURL(webHost, htmlData, "text/html", "UTF-8", "");
        
		
		Dbg.d("GUIDEWEB", new StringBuilder("Title: ").append(title).toString());
		((FragmentHolder)getActivity()).getSupportActionBar().setTitle(title);
	}

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Saves the same fraction that onPause computes, so it survives recreation through the
        // bundle.
        savedState.putFloat("lastScroll", getScrollFraction(webView));
        super.onSaveInstanceState(savedState);
   }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every menu item, marking each one as handled.
        return true; 
	}

	/**
	 * Address lines are joined with ", ": a max line index of 1 gives "line0, line1", and an index
	 * of -1 gives an empty address. The result becomes
	 * callback("complete",lat,lng,{"address":...,"postcode":...}), with a missing postcode sent as
	 * "".
	 */
	public void sendLocationData(String cb, Address address) {
		JsonObject obj = new JsonObject();
		int lines = address.getMaxAddressLineIndex() + 1;
		StringBuilder addressStr = new StringBuilder();

		for (int i = 0; i < lines; i++) {
			if (lines > 0 && i != (lines - 1)) {
				addressStr.append(address.getAddressLine(i) + ", ");
			} else {
				addressStr.append(address.getAddressLine(i));
			}
		}

		addressStr.toString();

		obj.addProperty("address", addressStr.toString());

		String postCode = address.getPostalCode();
		if (postCode == null) {
			postCode = "";
		}

		obj.addProperty("postcode", postCode);

		String cbStr = "javascript:" + cb + "(\"complete\"," + address.getLatitude() + "," + address.getLongitude() + "," + obj.toString() + ");";
		// The script is only stored here; it runs on the next onPageFinished.
		pendingScript = cbStr;
	}

	/**
	 * The cancel case calls the same callback with just "cancel" and no location data.
	 */
	public void sendLocationData(String cb) {
		String cbStr = "javascript:" + cb + "(\"cancel\");";
		pendingScript = cbStr;
	}

}
