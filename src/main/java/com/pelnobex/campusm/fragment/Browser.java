/*
 * Hosts an in-app WebView page. It reads the target URL and display flags from the fragment
 * arguments, configures the WebView, then loads the page by GET or POST or restores it from saved
 * state. A WebViewClient keeps the back, forward and stop/refresh toolbar buttons in step with
 * loading. The same client diverts token callbacks, openURL actions, intent, mail, phone, YouTube
 * and audio links to other handlers instead of loading them. Downloads go to DownloadManager, and
 * when the broadcast for the tracked download arrives the file is opened in a matching viewer app.
 * BrowserChromeClient handles alerts, geolocation and file choosing, and shares filePathCallback
 * and activityResultListener with this fragment.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.dialog.HttpLoginDialog;
import com.pelnobex.campusm.dialog.OnLoginDialogActionListener;
import com.pelnobex.campusm.iaap.TokenManager;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import org.apache.http.util.EncodingUtils;

/**
 * Also serves as the click listener for the toolbar buttons and as the WebView's download
 * listener, both wired up in setupWebView.
 */
public class Browser extends Fragment implements View.OnClickListener,
DownloadListener
{

  public static final  String ARG_URL           = "url";
  private static final String LOG_TAG           = Browser.class.getSimpleName();
  /**
   * Request code used to start the file chooser activity; FileChooserResultListener only acts on
   * results that carry it.
   */
  public static final int FILE_CHOOSER_SELECT_FILE = 1020;
  private WebView       webView;
  private View          rootView;
  private ProgressBar   progressBar;
  private Handler       handler;
  private String        url;
  private boolean       hideLoadingSpinner      = false;
  private boolean       pageHitLogged           = false;
  /**
   * Pending WebView file chooser callback, set by BrowserChromeClient and cleared once answered so
   * it is answered at most once.
   */
  ValueCallback<Uri[]> filePathCallback;
  /**
   * Listener added to FragmentHolder for file chooser results; it is kept here so it can be
   * replaced by the next chooser or removed in onDestroy.
   */
  FragmentHolder.OnActivityResultListener  activityResultListener = null;
  /**
   * Id of the most recently enqueued download; each new download overwrites it, so only that one
   * is opened when it completes.
   */
  long                                     downloadId;
  String                                   downloadFileName;
  /**
   * Set once any loaded resource URL contains youtube.com, and from then on it allows onPause and
   * onResume to pause and resume the WebView.
   */
  private boolean youtubeLoaded   = false;
  private boolean useWideViewPort = false;
  private ImageButton backButton, forwardButton, stopRefreshButton, shareButton;
  private LinearLayout toolbar;
  /**
   * An argument value of "Y" in any case hides the toolbar, while only the exact string "N" turns
   * on built-in zoom controls, so a value such as "n" leaves the toolbar shown and zoom controls
   * off.
   */
  String                          noAndroidToolbar     = "N";
  DownloadManager                 downloadManager      = null;
  DownloadManager.Request         downloadRequest      = null;
  /**
   * Receiver for Download File Complete
   */
  public BroadcastReceiver onDownloadFileComplete = new BroadcastReceiver()
  {
    // A missing id extra reads as 0, and any id other than the stored downloadId is ignored, so an
    // older download finishing after a newer one started does nothing. On a successful status the
    // file opens with ACTION_VIEW and a read grant, or a toast appears when no app resolves; other
    // statuses do nothing, and exceptions are only logged.
    @Override
    public void onReceive(Context context, Intent intent)
    {
      try
      {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
        {
          long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
              0);
          if (downloadId != Browser.this.downloadId)
            return;
          DownloadManager.Query query = new DownloadManager.Query();
          query.setFilterById(downloadId);
          Browser.this.downloadManager = (DownloadManager) getActivity().getSystemService(
              Context.DOWNLOAD_SERVICE);
          Cursor c = Browser.this.downloadManager.query(query);
          if (c.moveToFirst())
          {
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex))
            {
              Uri uri = Browser.this.downloadManager.getUriForDownloadedFile(downloadId);
              String mimeType = Browser.this.downloadManager.getMimeTypeForDownloadedFile(downloadId);
              PackageManager packageManager = getActivity().getPackageManager();
              Intent target = new Intent(Intent.ACTION_VIEW);
              target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              target.setDataAndType(uri, mimeType);
              if (target.resolveActivity(packageManager) != null)
              {
                startActivity(target);
              } else
              {
                Toast.makeText(
                    context,
                    DataHelper.getDatabaseString(getActivity().getString(
                        R.string.lp_cannot_find_app_to_open_file_type)),
                    Toast.LENGTH_SHORT).show();
              }
            }
          }
        }
      } catch (Exception e)
      {
        AppHelpers.logError(e, AppHelpers.newStringBuilder(""),
            "Browser : onReceive : ");
      }
    }
  };
  /**
   * Passed to HttpLoginDialog; cancelling the login leaves this page by pressing back on the
   * activity.
   */
  private OnLoginDialogActionListener loginDialogListener = new OnLoginDialogActionListener()
  {
    @Override
    public void onCancel()
    {
      getActivity().onBackPressed();
    }
  };

  public static String decodeURL(String url)
  {
    String decodedURL = url;

    try
    {
      String[] split = url.split("\\?");
      decodedURL = URLDecoder.decode(split[0], "utf8");
      if (split.length > 1)
      {
        for (int i = 1; i < split.length; i++)
        {
          decodedURL += "?" + split[i];
        }
      }
    } catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }

    return decodedURL;
  }

  /**
   * Dispatches on the tag string set in setupWebView; the stop/refresh button swaps its tag
   * between "STOP" and "REFRESH" as pages start and finish.
   */
  @Override
  public void onClick(View v)
  {
    if (v.getTag().equals("BACK"))
    {
      webView.goBack();
    } else if (v.getTag().equals("FORWARD"))
    {
      webView.goForward();
    } else if (v.getTag().equals("STOP"))
    {
      webView.stopLoading();
    } else if (v.getTag().equals("REFRESH"))
    {
      webView.reload();
    } else if (v.getTag().equals("SHARE"))
    {
      // Sharing uses the current URL, then the original URL, then the argument URL, whichever is
      // first non-null and non-empty.
      String shareUrlOrig = webView.getUrl();
      String shareUrl = null;
      if (shareUrlOrig != null && !shareUrlOrig.equals(""))
      {
        shareUrl = shareUrlOrig;
      } else
      {
        shareUrlOrig = webView.getOriginalUrl();
        if (shareUrlOrig != null && !shareUrlOrig.equals(""))
        {
          shareUrl = shareUrlOrig;
        } else
        {
          shareUrl = url;
        }
      }
      Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
      emailIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
      emailIntent.setType("text/plain");
      startActivity(Intent.createChooser(emailIntent, "Share"));
    }
  }

  /**
   * Builds the view, registers the download receiver (which onDestroy unregisters), reads the
   * arguments, configures the WebView and starts the first load.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    String postParams = null;
    String hideSpinner = null;

    this.rootView = inflater.inflate(R.layout.fragment_browser, null);
    this.handler = new Handler();

    webView = (WebView) rootView.findViewById(R.id.webview);
    backButton = (ImageButton) rootView.findViewById(R.id.back);
    forwardButton = (ImageButton) rootView.findViewById(R.id.forward);
    stopRefreshButton = (ImageButton) rootView.findViewById(R.id.stoprefresh);
    shareButton = (ImageButton) rootView.findViewById(R.id.share);

    progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
    toolbar = (LinearLayout) rootView.findViewById(R.id.toolbar);
    useWideViewPort = false;

    // Register receiver for download completed
    IntentFilter intentFilter = new IntentFilter(
        DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    getActivity().registerReceiver(onDownloadFileComplete, intentFilter);

    // The wide viewport is turned on only when the argument is the exact string "true".
    if (getArguments() != null
        && getArguments().getString(ActionBroker.SET_USE_WIDE_VIEW_PORT) != null)
    {
      if (getArguments().getString(ActionBroker.SET_USE_WIDE_VIEW_PORT).equals("true"))
      {
        useWideViewPort = true;
      }
    }

    if (getArguments() != null)
    {
      // The url argument passes through decodeURL before any use.
      this.url = decodeURL(getArguments().getString(Browser.ARG_URL));

      if (getArguments().containsKey("post_params"))
      {
        postParams = getArguments().getString("post_params");
      }

      // used for showing or hiding toolbar on the screen
      if (getArguments().containsKey("noAndroidToolbar"))
      {
        noAndroidToolbar = getArguments().getString("noAndroidToolbar");
      }

      if (getArguments().containsKey("hideLoadingSpinner"))
      {
        hideSpinner = getArguments().getString("hideLoadingSpinner");
      }
    }

    // Must come after the argument reads above, because setupWebView reads useWideViewPort and
    // noAndroidToolbar.
    setupWebView();

    if (noAndroidToolbar != null && noAndroidToolbar.equalsIgnoreCase("Y"))
    {
      toolbar.setVisibility(View.GONE);
    }

    if (hideSpinner != null && hideSpinner.equalsIgnoreCase("Y"))
    {
      this.hideLoadingSpinner = true;
    }

    // If we are going to a YouTube video, go back and let the
    // youtube app handle opening the media
    if (this.url.contains("youtube.com"))
    {
      Intent displayVideoIntent = new Intent(Intent.ACTION_VIEW,
          Uri.parse(this.url));
      startActivity(displayVideoIntent);
      // The back press is posted to the handler so it runs after onCreateView returns, closing
      // this fragment once the external viewer has started.
      this.handler.post(new Runnable()
      {

        @Override
        public void run()
        {
          try
          {
            getActivity().onBackPressed();
          } catch (Exception e)
          {
            e.printStackTrace();
          }
        }

      });
    }

    // Only navigate if this is a new fragment - if being restored don't
    // re-load the page
    if (savedInstanceState == null)
    {
      // A null or empty URL loads nothing.
      if (this.url != null && !this.url.equals(""))
      {
        if (postParams != null)
        { // a post request
          // When post_params is present, the page is fetched by POST with those bytes as the body;
          // otherwise it is a plain GET.
          webView.postUrl(this.url,
              EncodingUtils.getBytes(postParams, "base64"));
        } else
        { // a normal get request
          webView.loadUrl(this.url);
        }
      }
    } else
    {
      // Pairs with webView.saveState in onSaveInstanceState.
      webView.restoreState(savedInstanceState);
    }

    // The fragment instance, with its WebView and other fields, is kept across configuration
    // changes.
    setRetainInstance(true);

    return rootView;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // Unregisters the file chooser listener from FragmentHolder so the activity stops calling back
    // into this fragment.
    if (this.activityResultListener != null)
    {
      ((FragmentHolder) this.getActivity())
      .removeOnActivityResultListener(this.activityResultListener);
      this.activityResultListener = null;
    }

    // Unregister Download receiver
    getActivity().unregisterReceiver(onDownloadFileComplete);
  }

  /**
   * Names the file from the URL and MIME type and saves it to the public Downloads folder. It
   * sends the WebView's user agent, plus any cookies held for the URL, so the server sees the same
   * session as the page. The returned id is stored for the completion receiver, and any exception
   * is only logged.
   */
  @Override
  public void onDownloadStart(String url, String userAgent,
      String contentDisposition, String mimetype, long contentLength)
  {
    try
    {
      downloadFileName = URLUtil.guessFileName(url, null, mimetype);
      downloadRequest = new DownloadManager.Request(Uri.parse(url));
      downloadRequest.setTitle(downloadFileName).setMimeType(mimetype).setNotificationVisibility(
          DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setDestinationInExternalPublicDir(
              Environment.DIRECTORY_DOWNLOADS, downloadFileName).addRequestHeader(
                  "User-Agent", webView.getSettings().getUserAgentString()).setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
      // If download needs cookie header
      String cookies = CookieManager.getInstance().getCookie(url);
      if (cookies != null && cookies.length() > 0)
      {
        downloadRequest.addRequestHeader("Cookie", cookies);
      }

      downloadManager = (DownloadManager) getActivity().getSystemService(
          Context.DOWNLOAD_SERVICE);
      downloadId = downloadManager.enqueue(downloadRequest);
    } catch (Exception e)
    {
      AppHelpers.logError(e, AppHelpers.newStringBuilder(""),
          "Browser : onDownloadStart : ");
    }

  }

  @Override
  public void onPause()
  {
    super.onPause();
    // only pause the web view once YouTube content has been loaded
    if (this.youtubeLoaded)
    {
      webView.onPause();
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // only resume the web view once YouTube content has been loaded
    if (this.youtubeLoaded && webView != null)
    {
      webView.onResume();
    }
  }

  /**
   * WebView history is written into the bundle before the superclass saves its own state.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    try
    {
      webView.saveState(outState);
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    super.onSaveInstanceState(outState);
  }

  /**
   * Needs the views found in onCreateView and the argument flags already set. Applies the WebView
   * settings, wires the toolbar buttons, and installs the WebViewClient and BrowserChromeClient.
   */
  @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
  public void setupWebView()
  {

    // WebSettings Start
    WebSettings settings = webView.getSettings();

    settings.setSupportZoom(true);
    settings.setJavaScriptEnabled(true);
    if (useWideViewPort)
    {
      settings.setUseWideViewPort(true);
    }
    else
    {
      settings.setUseWideViewPort(false);
    }

    if (noAndroidToolbar.equals("N"))
    {
      settings.setBuiltInZoomControls(true);
    }
    else
    {
      settings.setBuiltInZoomControls(false);
    }

    settings.setDomStorageEnabled(true);
    // Compatibility mode lets a secure page load some insecure content under WebView's mixed
    // content rules.
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

    // Back, forward and stop/refresh start disabled at half opacity until onPageStarted and
    // onPageFinished update them.
    backButton.setEnabled(false);
    forwardButton.setEnabled(false);
    stopRefreshButton.setEnabled(false);
    backButton.setAlpha(0.5f);
    forwardButton.setAlpha(0.5f);
    stopRefreshButton.setAlpha(0.5f);
    backButton.setTag("BACK");
    backButton.setOnClickListener(this);
    forwardButton.setTag("FORWARD");
    forwardButton.setOnClickListener(this);
    stopRefreshButton.setTag("REFRESH");
    stopRefreshButton.setImageResource(R.drawable.ic_refresh);
    stopRefreshButton.setOnClickListener(this);
    shareButton.setTag("SHARE");
    shareButton.setOnClickListener(this);

    webView.setDownloadListener(this);

    // WebViewClient Start
    webView.setWebViewClient(new WebViewClient()
    {
      @Override
      public void onLoadResource(WebView view, String url)
      {
        super.onLoadResource(view, url);

        if (url.contains("youtube.com"))
        {
          Browser.this.youtubeLoaded = true;
        }
      }

      // Enables back and forward to match the history, switches the stop button back to refresh,
      // and hides the spinner. It also injects a script whose alert carries the page title behind
      // a "TITLEBACK::" prefix, which BrowserChromeClient.onJsAlert turns into the activity title.
      @Override
      public void onPageFinished(WebView v, String url)
      {
        if (webView.canGoBack())
        {
          backButton.setEnabled(true);
          backButton.setAlpha(1.0f);
        } else
        {
          backButton.setEnabled(false);
          backButton.setAlpha(0.5f);
        }
        if (webView.canGoForward())
        {
          forwardButton.setEnabled(true);
          forwardButton.setAlpha(1.0f);
        } else
        {
          forwardButton.setEnabled(false);
          forwardButton.setAlpha(0.5f);
        }

        stopRefreshButton.setEnabled(true);
        stopRefreshButton.setAlpha(255);
        stopRefreshButton.setTag("REFRESH");
        stopRefreshButton.setImageResource(R.drawable.ic_refresh);

        // add javascript to grab page title in an alert
        webView.loadUrl("javascript:(function() {"
            + "alert('TITLEBACK::' + document.title);"
            + "})()");

        try
        {
          ((FragmentHolder) getActivity()).setPullToRefreshComplete();
        } catch (Exception e)
        {
          e.printStackTrace();
        }
        progressBar.setVisibility(View.GONE);

        try
        {
          if (webView.getTitle() != null)
          {
            ((FragmentHolder) getActivity()).getSupportActionBar().setTitle(
                webView.getTitle());
          }
          // Only the first finished page of this fragment is reported as an insight hit.
          if (!pageHitLogged)
          {
            ((cmApp) getActivity().getApplication()).addHitToInsight(
                cmApp.INSIGHT_HIT_PAGE, webView.getTitle());
            pageHitLogged = true;
          }

        } catch (Exception e)
        {
          e.printStackTrace();
        }

      }

      // Turns the refresh button into a stop button while a page loads; the spinner shows unless
      // hideLoadingSpinner was set from the arguments.
      @Override
      public void onPageStarted(WebView v, String url, Bitmap favicon)
      {
        stopRefreshButton.setEnabled(true);
        stopRefreshButton.setAlpha(1.0f);
        stopRefreshButton.setTag("STOP");
        stopRefreshButton.setImageResource(R.drawable.ic_cancel);

        if (!hideLoadingSpinner)
          progressBar.setVisibility(View.VISIBLE);
      }

      // Hands the HttpAuthHandler to HttpLoginDialog together with loginDialogListener.
      @Override
      public void onReceivedHttpAuthRequest(WebView view,
          HttpAuthHandler handler, String host, String realm)
      {
        if (getContext() == null)
        {
          Log.e(LOG_TAG, "onReceivedHttpAuthRequest: Null Context");
        }
        (new HttpLoginDialog(getContext(),
            loginDialogListener)).showLoginDialog(handler);
      }

      // Returning true stops the WebView from loading the URL because another handler has taken
      // it. Returning false lets the WebView load it normally, as happens for .mp4, .3gp and every
      // unmatched URL.
      @Override
      public boolean shouldOverrideUrlLoading(WebView v, String url)
      {
        // A token callback URL is stored by TokenManager, then FragmentHolder is notified and a
        // back key press is dispatched to leave the page.
        if (url.contains("campusm://token="))
        {
          TokenManager tm = new TokenManager();
          tm.saveMoodleToken(getActivity().getApplicationContext(), url);
          ((FragmentHolder) getActivity()).notifyMoodleTokenSaved();
          getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
              KeyEvent.KEYCODE_BACK));
          return true;
        }
        // openURL: links are parsed into an ActionBroker action and run by the hosting
        // FragmentHolder.
        if (url.startsWith("openURL:"))
        {
          ActionBroker.ActionInstance action = new ActionBroker(getActivity()).parseUrlAction(url);
          ((FragmentHolder) getActivity()).performAction(action);
          return true;
        } else if (url.startsWith("intent:"))
        {
          PackageManager packageManager = getContext().getPackageManager();
          try
          {
            // Adding the browsable category and clearing the component and selector makes the
            // intent resolve by its action, data and categories, not by an explicit target named
            // inside the URL.
            Intent intnt= Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intnt.addCategory(Intent.CATEGORY_BROWSABLE);
            intnt.setComponent(null);
            intnt.setSelector(null);
            if(intnt.resolveActivity(packageManager) != null)
              getActivity().startActivity(intnt);
            else
            {
              AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
              builder.setMessage(DataHelper.getDatabaseString(getContext(), R.string.lp_appNotInstalled));
              builder.setPositiveButton(DataHelper.getDatabaseString(getContext(), R.string.lp_OK), null);
              builder.show();
            }
            return true;
          } catch (URISyntaxException e)
          {
            e.printStackTrace();
          }

          // An intent URL that cannot be parsed falls through to the WebView.
          return false;
        } else if (url.startsWith("mailto:"))
        {
          String[] toaddr = new String[1];
          // Everything after the prefix is used as the single recipient, and a missing mail app is
          // caught and ignored.
          url = url.replaceFirst("mailto:", "").trim();
          toaddr[0] = url;
          Intent mailintent = new Intent(Intent.ACTION_SEND);
          mailintent.setType("text/plain").putExtra(Intent.EXTRA_EMAIL, toaddr);
          try {
            startActivity(mailintent);
          } catch (android.content.ActivityNotFoundException e) { e.printStackTrace(); }
          return true;
        } else if (url.startsWith("tel:"))
        {
          Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
          startActivity(intent);
          return true;
        } else if (url.startsWith("vnd.youtube:"))
        {
          // 12 is the length of "vnd.youtube:", so the video id is the text from there up to the
          // first '?'. For example, "vnd.youtube:abc123?x=1" opens watch?v=abc123. A URL with no
          // '?' opens nothing but is still consumed.
          int startids = 12;
          int endids = url.indexOf("?");
          if (endids > 0)
          {
            String videoID = url.substring(startids, endids); // YouTube Video ID
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://www.youtube.com/watch?v=%s", videoID)));
            startActivity(intent);
          }
          return true;
        } else if (url.endsWith(".mp3"))
        {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(Uri.parse(url), "audio/*");
          startActivity(intent);
          return true;
        } else if (url.endsWith(".mp4"))
        {
          //use default webview to load the video
        } else if (url.endsWith(".3gp"))
        {
          //use default webview to load the video
        }

        return false;
      }
    }); // WebViewClient End

    // WebChromeClient Start
    webView.setWebChromeClient(new BrowserChromeClient(this));
    webView.requestFocus(View.FOCUS_DOWN);
  }
}
