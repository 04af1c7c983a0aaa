package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.helpers.AppHelpers;

import com.google.gson.JsonObject;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.GUIElement.ILocationPickupListener;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.SetupCredentialsCMAUTHViewController;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.dialog.HttpLoginDialog;
import com.pelnobex.campusm.filemanager.FileData;
import com.pelnobex.campusm.filemanager.FileManager;
import com.pelnobex.campusm.iaap.TokenManager;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.dom4j.io.SAXReader;
import org.json.JSONObject;

/**
 * A web app (AEK) screen, screen id 16: the page of a web UI toolbar/component code, or the "url"
 * argument, shown in a WebView. The page is fetched here first, so that a service reply (a
 * returnStatus or a SOAP fault) is shown as a dialog or a password prompt instead of a page, and
 * so that pages of services without credentials can be shown from the webCache table while
 * offline. If the fetch fails, the WebView loads the URL itself (LoadErrorPageRunnable).
 * Credentials of the serviceAccessId are added to the request URL (buildRequestUrl); a CMAUTH
 * service sends its token instead. campusm:// links go to ActionBroker, except
 * campusm://filestore (file store download, asking first when the file is already there) and
 * campusm://dialog?message=&title=&button1=&action1=&button2=&action2=&target= (a dialog whose
 * buttons open the action path of the web host, target=new in a new web app).
 */
public class WebApp extends Fragment {

	/** Set while a password prompt is open, so only one is shown; cmApp clears it when answered. */
	public static boolean hasrun = false;

	private static final String TAG = "WEBAPP";
	/** Path on the web host of a code's page when its toolbar/component entry gives no "url". */
	private static final String AEK_PATH = "/campusm/aek/";
	private static final String DIALOG_ACTION = "campusm://dialog";
	private static final String FILESTORE_ACTION = "campusm://filestore";
	private static final int REQUEST_SCAN = 800;
	private static final int MENU_REFRESH = Menu.FIRST;

	cmApp app;
	WebView webView;
	ProgressBar progressBar;
	Handler handler;
	String code;
	String desc;
	String serviceAccessId;
	/** The request URL of the page shown (credentials included). */
	String inurl;
	String baseUrl;
	AlertDialog passwordPrompt;
	Dialog fileDialog;
	HashMap<String, String> fileParams;
	/** Set while the WebView loads inurl itself; its own loads are then not intercepted. */
	boolean ignoreLoads = false;
	/** Set while a web app opened from this one is on top. */
	boolean isSuspended = false;
	private View rootView;
	private String pageUrl;
	private String extraParams;
	private String hasToolbar = "N";
	private boolean altUserAgent = false;
	private String pendingScript;
	private String scanCallback;
	private FragmentHolder.OnActivityResultListener activityResultListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_webapp, null);
		app = (cmApp) getActivity().getApplication();
		handler = new Handler();
		webView = (WebView) rootView.findViewById(R.id.webview);
		progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);

		Bundle args = getArguments();
		if (args != null) {
			code = args.getString("code");
			desc = args.getString("desc");
			serviceAccessId = args.getString("serviceAccessId");
			extraParams = args.getString("extra_params");
			pageUrl = args.getString("url");
			altUserAgent = args.getBoolean("altUserAgent", false);
			if (args.getString("hasToolbar") != null) {
				hasToolbar = args.getString("hasToolbar");
			}
		}
		setupWebView();

		if (activityResultListener == null) {
			activityResultListener = new WebAppActivityResultListener(this);
			((FragmentHolder) getActivity()).addOnActivityResultListener(activityResultListener);
		}
		if (desc != null) {
			((FragmentHolder) getActivity()).getSupportActionBar().setTitle(desc);
		}
		setHasOptionsMenu("Y".equalsIgnoreCase(hasToolbar));

		// Coming back from a screen opened on top, the page last shown is loaded again.
		if (inurl != null) {
			isSuspended = false;
			loadPage();
		} else {
			if (desc != null) {
				app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, desc);
			}
			doShowPage(false, "Y", null);
		}
		return rootView;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		if (altUserAgent) {
			settings.setUserAgentString("Chrome/56.0.0.0 Mobile");
		}
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

		webView.setWebChromeClient(new WebAppChromeClient(this));
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				ignoreLoads = false;
				if (pendingScript != null) {
					view.evaluateJavascript(pendingScript, null);
					pendingScript = null;
				}
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler authHandler, String host, String realm) {
				new HttpLoginDialog(getContext(), null).showLoginDialog(authHandler);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleUrl(url);
			}
		});
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				startDownloadFile(url);
			}
		});
	}

	/**
	 * Deals with a link the page follows; true when it is handled here rather than loaded.
	 */
	private boolean handleUrl(String url) {
		Dbg.d(TAG, "Url: " + url);
		if (url.startsWith(TokenManager.MOODLE_TOKEN_CALLBACK)) {
			new TokenManager().saveMoodleToken(getActivity().getApplicationContext(), url);
			((FragmentHolder) getActivity()).notifyMoodleTokenSaved();
			return true;
		}
		if (url.startsWith(DIALOG_ACTION)) {
			showActionDialog(getQueryParams(url));
			return true;
		}
		if (url.startsWith(FILESTORE_ACTION)) {
			downloadOrOpenFile(url);
			return true;
		}
		if (url.startsWith("campusm://")) {
			performCampusmAction(url);
			return true;
		}
		if (url.startsWith("tel:")) {
			app.removeGoHomeListener();
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
			return true;
		}
		if (MailTo.isMailTo(url)) {
			app.removeGoHomeListener();
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)), "Send Email"));
			return true;
		}
		if (NetworkHelper.isFileToDownload(url)) {
			startDownloadFile(url);
			return true;
		}
		// Pages of the web host are fetched like the first one; other sites load as they are.
		String webHost = getWebHost();
		if (!ignoreLoads && webHost.length() > 0 && (url.equals(webHost) || url.startsWith(webHost + "/"))) {
			inurl = url;
			loadPage();
			return true;
		}
		return false;
	}

	private void performCampusmAction(String url) {
		ActionBroker broker = new ActionBroker(getActivity());
		ActionBroker.ActionInstance action = broker.parseUrlAction(url);
		if (action == null) {
			try {
				action = broker.parseUrlActionLegacy(url);
			} catch (Exception e) {
				AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "WebApp : performCampusmAction : ");
			}
		}
		if (action == null) {
			Dbg.e(TAG, "Action could not be parsed. Url: " + url);
			return;
		}
		Bundle extras = action.getExtras();
		if (extras != null) {
			// The scan result comes back through onActivityResult.
			if (extras.getBoolean("typeScanQR", false)) {
				scanCallback = extras.getString("cb");
			}
			if (url.toLowerCase(Locale.UK).contains("locationpicker")) {
				extras.putParcelable(LocationPicker.ARG_LOCATION_PICKUP_LISTENER, new ILocationPickupListener() {
					@Override
					public void onPickupLocation(Address address, String callback) {
						sendLocationData(callback, address);
					}

					@Override
					public void onCancelLocationPickup(String callback) {
						pendingScript = callback + "(\"cancel\");";
					}
				});
			}
		}
		((FragmentHolder) getActivity()).performAction(action, this);
	}

	/**
	 * Prepares the page's location picker callback; it runs once the page has loaded again.
	 */
	private void sendLocationData(String callback, Address address) {
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			if (i > 0) {
				lines.append(", ");
			}
			lines.append(address.getAddressLine(i));
		}
		JsonObject obj = new JsonObject();
		obj.addProperty("address", lines.toString());
		obj.addProperty("postcode", address.getPostalCode() != null ? address.getPostalCode() : "");
		pendingScript = callback + "(\"complete\"," + address.getLatitude() + "," + address.getLongitude() + "," + obj.toString() + ");";
	}

	/**
	 * Runs a callback of the page (a picker's result): at once while the page is shown, otherwise
	 * once it has loaded again when this screen comes back.
	 */
	public void runPageScript(String script) {
		if (getView() != null && webView != null) {
			webView.evaluateJavascript(script, null);
		} else {
			pendingScript = script;
		}
	}

	private void showActionDialog(HashMap<String, String> params) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(params.get("message"));
		if (params.get("title") != null) {
			builder.setTitle(params.get("title"));
		}
		builder.setPositiveButton(params.get("button1") != null ? params.get("button1") : DataHelper.getDatabaseString(getString(R.string.lp_OK)),
				new WebAppAction1Listener(this, params));
		if (params.get("button2") != null) {
			builder.setNegativeButton(params.get("button2"), new WebAppAction2Listener(this, params));
		}
		builder.show();
	}

	/**
	 * Shows the page of this web app, asking for the service's credentials first if it needs
	 * some and none are stored (the prompt calls this again once answered).
	 *
	 * @param reload        true to stop a load in progress first
	 * @param addExtraParams "Y" to add the extra_params argument to the request
	 * @param credentials   the credentials to send, or null to look them up
	 */
	public void doShowPage(boolean reload, String addExtraParams, HashMap credentials) {
		if (!isAdded() || webView == null) {
			return;
		}
		if (reload) {
			webView.stopLoading();
		}
		if (credentials == null && needsCredentials()) {
			HashMap<String, String> details = app.getDetailsForServiceId(serviceAccessId);
			if (details != null && "CMAUTH".equals(details.get("accessType"))) {
				// The page is requested with the token; without one the user signs in first and
				// the page loads when this screen comes back.
				if (app.getCMAUTHToken(serviceAccessId) == null) {
					inurl = buildRequestUrl(getPageUrl(), null, addExtraParams);
					authoriseCMAUTH();
					return;
				}
			} else {
				credentials = app.getCredentialsForServiceWithUserId(serviceAccessId, getActivity());
				if (credentials == null) {
					promptForCredentials();
					return;
				}
			}
		}
		inurl = buildRequestUrl(getPageUrl(), credentials, addExtraParams);
		loadPage();
	}

	/**
	 * Applies an options menu choice. credentialsEntered is true when the choice is applied again
	 * after a password prompt.
	 */
	public void applyMenuChoice(MenuItem item, boolean credentialsEntered) {
		if (item != null && item.getItemId() == MENU_REFRESH) {
			doShowPage(true, "Y", null);
		}
	}

	private void promptForCredentials() {
		if (hasrun) {
			return;
		}
		hasrun = true;
		passwordPrompt = app.createPasswordPromptForServiceWithUserId(serviceAccessId, this, null);
		if (passwordPrompt == null) {
			hasrun = false;
		} else {
			passwordPrompt.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					hasrun = false;
				}
			});
		}
	}

	private void authoriseCMAUTH() {
		String url = cmApp.getWebHost(app) + SetupCredentialsCMAUTHViewController.kcmAuthSSOPath
				+ app.getCMAUTHProfileGroupFromServiceAccessId(serviceAccessId) + "?redirect=" + SetupCredentialsCMAUTHViewController.kcmAuthCallback;
		CMAUTHAuthoriseWebFragment.NavigateToCMAUTHReauth((FragmentHolder) getActivity(), url, serviceAccessId, new AuthorizingFragmentListener() {
			@Override
			public void finishedWebPageAuthorising() {
				// The page loads with the new token when this screen is shown again.
			}
		});
	}

	boolean needsCredentials() {
		try {
			return serviceAccessId != null && Integer.parseInt(serviceAccessId) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private String getWebHost() {
		String webHost = app.startupData.get("webHost");
		if (webHost == null) {
			return "";
		}
		return webHost.endsWith("/") ? webHost.substring(0, webHost.length() - 1) : webHost;
	}

	/**
	 * The "url" argument, else the "url" of the web UI toolbar or component with this code, else
	 * AEK_PATH + code; a path is taken relative to the web host.
	 */
	private String getPageUrl() {
		if (pageUrl != null && !pageUrl.equals("")) {
			return pageUrl;
		}
		String path = findPagePath(app.webUIToolbars);
		if (path == null) {
			path = findPagePath(app.webUIComponents);
		}
		if (path == null) {
			path = AEK_PATH + code;
		}
		if (path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		return getWebHost() + (path.startsWith("/") ? "" : "/") + path;
	}

	private String findPagePath(ArrayList<?> entries) {
		if (entries == null || code == null) {
			return null;
		}
		for (Object entry : entries) {
			// A single toolbar element arrives wrapped, so its list may sit one level down.
			String path = (entry instanceof ArrayList) ? findPagePath((ArrayList<?>) entry) : null;
			if (path != null) {
				return path;
			}
			if (entry instanceof HashMap && code.equals(((HashMap) entry).get("code")) && ((HashMap) entry).get("url") instanceof String) {
				return (String) ((HashMap) entry).get("url");
			}
		}
		return null;
	}

	/**
	 * Adds to url the extra_params argument (when addExtraParams is "Y") and the service's
	 * username and password (when credentials are given).
	 */
	String buildRequestUrl(String url, HashMap credentials, String addExtraParams) {
		StringBuilder request = new StringBuilder(url);
		String separator = url.contains("?") ? "&" : "?";
		if ("Y".equals(addExtraParams) && extraParams != null && !extraParams.equals("")) {
			request.append(separator).append(extraParams);
			separator = "&";
		}
		if (credentials != null) {
			request.append(separator).append("username=").append(encode((String) credentials.get("username")))
					.append("&password=").append(encode((String) credentials.get("password")));
		}
		return request.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value != null ? value : "", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Loads inurl: fetched on a background thread while online, otherwise from the webCache table
	 * or, with nothing cached, the not-connected message.
	 */
	void loadPage() {
		if (inurl == null || webView == null || !isAdded()) {
			return;
		}
		final String url = inurl;
		// The query (which may hold credentials) is left out of the base of relative links.
		baseUrl = url.split("\\?")[0];
		if (!NetworkHelper.isNetworkConnected(getActivity())) {
			HashMap<String, String> cached = app.dh.getWebCache(url);
			if (cached.get("content") != null) {
				webView.loadDataWithBaseURL(baseUrl, cached.get("content"), "text/html", "utf-8", null);
			} else {
				handler.post(new LoadNoContentRunnable(this));
			}
			return;
		}
		HashMap<String, Object> cmAuthToken = needsCredentials() ? app.getCMAUTHToken(serviceAccessId) : null;
		final String token = (cmAuthToken != null) ? (String) cmAuthToken.get("token") : null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetchPage(url, token);
			}
		}).start();
	}

	private void fetchPage(String url, String token) {
		post(new ShowWebAppProgressRunnable(this));
		String content = null;
		try {
			HttpURLConnection connection = HttpClientGenerator.getHttpURLConnection(url, "GET");
			String cookies = CookieManager.getInstance().getCookie(url);
			if (cookies != null) {
				connection.setRequestProperty("Cookie", cookies);
			}
			if (token != null) {
				connection.setRequestProperty("X-CM-Authorization", token);
			}
			if (serviceAccessId != null) {
				// A CMAUTH token the server sets on the way is stored for this service.
				HttpClientGenerator.serviceaccessId = serviceAccessId;
			}
			content = NetworkHelper.convertStreamToString(HttpClientGenerator.openConnectionCheckRedirects(connection));
		} catch (Exception e) {
			AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "WebApp : fetchPage : ");
		}
		post(new HideWebAppProgressRunnable(this));

		if (content == null || content.trim().length() == 0) {
			post(new LoadErrorPageRunnable(this));
			return;
		}
		HashMap<String, Object> reply = parseServiceReply(content);
		if (reply != null) {
			handleServiceReply(reply);
			return;
		}
		// Pages of services with credentials are personal, so they are not kept.
		if (!needsCredentials()) {
			app.dh.insertWebCache(url, content, String.valueOf(System.currentTimeMillis()), code != null ? code : "");
		}
		final String html = content;
		post(new Runnable() {
			@Override
			public void run() {
				webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
			}
		});
	}

	/**
	 * The reply as a map when it is a service reply (XML with a returnStatus or a SOAP fault),
	 * otherwise null (a page).
	 */
	private HashMap<String, Object> parseServiceReply(String content) {
		String start = content.trim();
		if (!start.startsWith("<?xml") && !start.startsWith("<returnStatus") && !start.startsWith("<soap")) {
			return null;
		}
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			HashMap<String, Object> map = ServiceConnect.parsedom4jXMLDoc(reader.read(new StringReader(content)));
			if (map.containsKey("returnStatus") || map.containsKey("Fault")) {
				return map;
			}
		} catch (Exception e) {
			Dbg.d(TAG, "Reply is not a service reply: " + e.getMessage());
		}
		return null;
	}

	private void handleServiceReply(HashMap<String, Object> reply) {
		// A successful status needs no reaction.
		Runnable reaction = new NoOpRunnable(this);
		Object status = reply.get("returnStatus");
		if (reply.containsKey("Fault")) {
			HashMap<String, Object> fault = new HashMap<String, Object>();
			fault.put("fault", reply.get("faultstring"));
			reaction = new ShowFaultDialogRunnable(this, fault);
		} else if (status instanceof HashMap && ((HashMap) status).get("desc") != null && !"S".equals(((HashMap) status).get("type"))) {
			if (needsCredentials() || "CAL".equals(code)) {
				reaction = new AuthorisationResultRunnable(this, reply);
			} else {
				// Without a service there is no password to ask for, so only the message is shown.
				HashMap<String, Object> message = new HashMap<String, Object>();
				message.put("fault", ((HashMap) status).get("desc"));
				reaction = new ShowFaultDialogRunnable(this, message);
			}
		}
		post(reaction);
	}

	/**
	 * Runs r on the UI thread while this screen is shown (not after it has gone, or while a web
	 * app opened from it is on top).
	 */
	private void post(final Runnable r) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isAdded() && !isSuspended && webView != null) {
					r.run();
				}
			}
		});
	}

	String getNotConnectedMessage() {
		return "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body><p>"
				+ TextUtils.htmlEncode(DataHelper.getDatabaseString(getString(R.string.lp_mustBe_connected_toInternet)))
				+ "</p></body></html>";
	}

	/**
	 * campusm://filestore?url=&path=&desc=&modified=: downloads the file, or, when the file store
	 * already has it, asks whether to download it again or open the stored copy.
	 */
	private void downloadOrOpenFile(String url) {
		fileParams = getQueryParams(url);
		FileData file = null;
		try {
			file = app.getFileManager().getFileDataByPath(getFileStorePath());
		} catch (Exception e) {
			AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "WebApp : downloadOrOpenFile : ");
		}
		if (file == null || file.getCachePath() == null || !new File(file.getCachePath()).exists()) {
			startDownloadFile(fileParams.get("url"));
			return;
		}
		fileDialog = new AlertDialog.Builder(getActivity())
				.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_information)))
				.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_fileDownloaded_downloadAgain)))
				.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_Yes)), new WebAppDownloadListener(this))
				.setNegativeButton(DataHelper.getDatabaseString(getString(R.string.lp_No)), new WebAppDeleteCacheListener(this, file))
				.show();
	}

	/**
	 * The file's place in the file store: /root, the folder names of desc ("|"/"/" separated after
	 * its first 3 characters) or else of path, then the file name.
	 */
	private String getFileStorePath() {
		String path = fileParams.get("path");
		String desc = fileParams.get("desc");
		String[] paths = path.substring(1).split("/");
		String[] descs = paths;
		if (desc != null && desc.length() > 3) {
			ArrayList<String> parts = new ArrayList<String>();
			for (String part : desc.substring(3).split("[|/|]")) {
				if (part.trim().length() > 0) {
					parts.add(part.trim());
				}
			}
			if (parts.size() == paths.length) {
				descs = parts.toArray(new String[0]);
			}
		}
		StringBuilder storePath = new StringBuilder("/root");
		for (int i = 0; i < descs.length - 1; i++) {
			storePath.append("/").append(descs[i]);
		}
		return storePath.append("/").append(path.substring(path.lastIndexOf("/") + 1)).toString();
	}

	void startDownloadFile(String fileUrl) {
		if (fileUrl == null || fileUrl.equals("") || getActivity() == null) {
			return;
		}
		NetworkHelper.downloadAndOpenFileWithURL(fileUrl, getActivity());
	}

	/**
	 * Opens a stored file with an app that handles its type.
	 */
	static void openDownloadedFile(WebApp webApp, String cachePath) {
		Activity activity = webApp.getActivity();
		if (activity == null) {
			return;
		}
		File file = (cachePath != null) ? new File(cachePath) : null;
		if (file == null || !file.exists()) {
			new AlertDialog.Builder(activity).setMessage(DataHelper.getDatabaseString(activity.getString(R.string.lp_cannot_find_download_file)))
					.setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null).show();
			return;
		}
		String extName = cachePath.substring(cachePath.lastIndexOf('.') + 1).toLowerCase(Locale.UK);
		String mimeType = FileManager.MIME_TABELE.get(extName);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file),
				mimeType != null ? mimeType : "application/" + extName);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			webApp.app.removeGoHomeListener();
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			new AlertDialog.Builder(activity).setMessage(DataHelper.getDatabaseString(activity.getString(R.string.lp_cannot_find_app_to_open_file_type)))
					.setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null).show();
		}
	}

	/** The decoded query parameters of a campusm:// URL. */
	private static HashMap<String, String> getQueryParams(String url) {
		HashMap<String, String> params = new HashMap<String, String>();
		int query = url.indexOf('?');
		if (query < 0) {
			return params;
		}
		for (String param : url.substring(query + 1).split("&")) {
			String[] pair = param.split("=", 2);
			try {
				params.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
			} catch (Exception e) {
				Dbg.d(TAG, "Bad parameter " + param);
			}
		}
		return params;
	}

	/**
	 * Passes a QR scan the page asked for (campusm://scanqr?cb=) to its callback.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_SCAN || scanCallback == null || webView == null || !isAdded()) {
			return;
		}
		String contents = (resultCode == Activity.RESULT_OK && data != null) ? data.getStringExtra("SCAN_RESULT") : null;
		String script = (contents == null || contents.equals("")) ? scanCallback + "(\"error\",\"user cancelled\");"
				: scanCallback + "(\"contents\"," + JSONObject.quote(contents) + ");";
		scanCallback = null;
		webView.evaluateJavascript(script, null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, DataHelper.getDatabaseString(getString(R.string.lp_refresh)))
				.setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_REFRESH) {
			applyMenuChoice(item, false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Steps back in the page history; false when there is none.
	 */
	public boolean onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	/**
	 * Back asked for by the page: in the page history, else out of the web app.
	 */
	void performBackPress() {
		if (!onBackPressed() && getActivity() != null) {
			getActivity().onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (activityResultListener != null && getActivity() != null) {
			((FragmentHolder) getActivity()).removeOnActivityResultListener(activityResultListener);
			activityResultListener = null;
		}
		if (passwordPrompt != null && passwordPrompt.isShowing()) {
			passwordPrompt.dismiss();
			hasrun = false;
		}
	}
}
