package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmActionBroker;
import com.pelnobex.campusm.object.ActionBroker;

import java.net.URLDecoder;

class HomeWebViewClient extends WebViewClient
{
    final HomeWeb home;
    /**
     * Set to every URL that shouldOverrideUrlLoading handles, apart from those returning early.
     */
    private String lastUrl = null;

    HomeWebViewClient(HomeWeb web)
    {
        super();
        this.home = web;
    }

    @Override
    @SuppressLint("NewApi")
    public void onPageFinished(WebView view, String url)
    {
        Dbg.d("HOMEWEB", "Finished Loading url:" + url);
        // The flag is cleared before the reload is scheduled, so the reload's own onPageFinished
        // does not schedule another one.
        if (home.app.isNeedReloadHomePage)
        {
            home.app.isNeedReloadHomePage = false;
            if (home.webView != null)
            {
                // The 5-second wait runs on a separate thread so the UI thread is not blocked;
                // only the reload itself is posted back to the UI thread.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Thread.sleep(5000);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        Dbg.d("HOMEWEB", "Do update HomeWeb");
                        final Activity activity = home.getActivity();
                        // The fragment may have been detached during the wait, so a null activity
                        // ends the attempt, and isAdded is checked again on the UI thread before
                        // webView is touched.
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!home.isAdded()) return;
                                home.webView.reload();
                            }
                        });
                    }
                }).start();
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap bitmap)
    {
        if (!home.isAdded()) return;
        Dbg.d("HOMEWEB", "Loading URL: " + url);
        if (url.startsWith("campusm://"))
        {   view.stopLoading();
            Bundle extras = cmActionBroker.getBundleFromURL(url);
            home.handleAction(extras);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Returning false lets the web view load the URL itself.
        if (!home.isAdded()) return false;
        Dbg.d("HOMEWEB", "Overriding url: " + url);
        // Decoding first finds a tel: link nested in an encoded URL, and the text from the last
        // "tel:" is dialled, e.g. "x?next=tel%3A123" decodes to "x?next=tel:123" and dials
        // "tel:123".
        String decodedUrl = URLDecoder.decode(url);
        if (decodedUrl.contains("tel:"))
        {
            try
            {
                String str = decodedUrl.substring(decodedUrl.lastIndexOf("tel:"));
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(str));
                home.startActivity(intent);
                return true;
            }
            catch (Exception ex)
            {
                // If building or starting the dial intent fails, the error is logged and the URL
                // falls through to the checks below.
                Dbg.e(HomeWeb.TAG, ex.toString(), ex);
            }
        }

        if (url.equals(this.lastUrl))
        {
        }
        // Attendance pages are blocked with a toast while ATM2_ENABLED is false, and true is
        // returned so the web view does not load them.
        if (url.contains("productscreen/attendance"))
        {
            if (!home.app.ATM2_ENABLED)
            {
                Toast.makeText(home.app, "Attendance is disabled. Please contact your administrator.", Toast.LENGTH_LONG).show();
                return true;
            }
        }
        if (url.contains("campusm://"))
        {
            // parseUrlAction is tried first, and parseUrlActionLegacy is used only when it returns
            // null.
            ActionBroker.ActionInstance action = home.actionBroker.parseUrlAction(url, true);
            if (action == null)
            {
                action = home.actionBroker.parseUrlActionLegacy(url);
            }
            try
            {
                ((FragmentHolder) home.getActivity()).refreshRecents();
            }
            catch (Exception e)
            {
            }
            if (action != null)
            {
                // Types 7, 8, 13 and 14 are answered inside this fragment, and any other type is
                // passed to the activity's performAction.
                if (action.getType() == 7)
                {
                    // Type 7 acts only on the "ready" type, sending the "setState" extra back to
                    // the page; a missing "type" extra throws here.
                    if (action.getExtras().getString("type").equals("ready"))
                    {
                        String stateForWeb = action.getExtras().getString("setState");
                        home.sendStateToWeb(stateForWeb);
                    }
                }
                else if (action.getType() == 8)
                {
                    if (action.getExtras().getString("type").equals("credentials"))
                    {
                        String callback = action.getExtras().getString("callback");
                        String authId = null;
                        String serviceName = null;
                        // authID takes precedence over serviceName, and at most one of them is
                        // passed non-null, e.g. authID "" and serviceName "lib" passes (null,
                        // "lib"); both stay null when both are empty.
                        if (action.getExtras().getString("authID") != null && !"".equals(action.getExtras().getString("authID")))
                        {
                            authId = action.getExtras().getString("authID");
                        }
                        else if (action.getExtras().getString("serviceName") != null && !"".equals(action.getExtras().getString("serviceName")))
                        {
                            serviceName = action.getExtras().getString("serviceName");
                        }
                        HomeWeb.sendCredentials(home, callback, authId, serviceName);
                    }
                }
                else if (action.getType() == 13)
                {
                    // The callback is stored on the fragment first, where sendAttendanceUpdate can
                    // read it; type 14 does the same for Bluetooth status.
                    home.attendanceCallback = action.getExtras().getString("callback");
                    home.sendAttendanceUpdate();
                }
                else if (action.getType() == 14)
                {
                    home.bluetoothCallback = action.getExtras().getString("callback");
                    home.sendBluetoothStatus();
                }
                else
                {
                    try
                    {
                        ((FragmentHolder) (home.getActivity())).performAction(action);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        else
        {
            // about:blank is left to the web view; any other non-action URL is loaded explicitly
            // and reported as handled.
            if(url.equals("about:blank"))
            {
                return false;
            }
            home.webView.loadUrl(url);
        }
        // Both handled branches end here, and returning true stops the web view's own load because
        // the URL was either acted on or loaded above.
        lastUrl = url;
        return true;
    }
}
