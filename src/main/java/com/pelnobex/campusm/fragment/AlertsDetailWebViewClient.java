/*
 * Routes link taps inside an alert's WebView by trying each URL against a fixed order of handlers,
 * where the first match decides what happens. ActionBroker actions go to the hosting
 * FragmentHolder. Mail, phone, YouTube, media, download and web links launch intents or in-app
 * screens. Resource links are looked up in the app's currentResources and fed back through the
 * same routing. Returning true stops the WebView loading the URL itself; only URLs that match no
 * branch return false.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.HashMap;

class AlertsDetailWebViewClient extends WebViewClient {

    final AlertsDetail detail;

    AlertsDetailWebViewClient(AlertsDetail detail2) {
        detail = detail2;
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Action URLs are tried first, so a URL that ActionBroker recognises is never treated as
        // mail, phone or web.
        ActionBroker.ActionInstance instance = new ActionBroker(detail.getActivity()).parseUrlAction(url, false);
        if (instance != null) {
            ((FragmentHolder) detail.getActivity()).performAction(instance);
            return true;
        } else if (url.startsWith("uniloc://")) {
            if (url.contains("posCode=")) {
                String posCode = url.substring(url.indexOf("posCode=") + 8);
                if (posCode != null && !posCode.equals("")) {
                    HashMap itemToLaunch = detail.app.dh.getLocFromPosCode(posCode, detail.app.profileId);
                    if (itemToLaunch != null) {
                        detail.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Locations");
                        detail.app.linkItem = itemToLaunch;
                    }
                }
            }
            return true;
        } else if (url.startsWith("mailto:")) {
            // The text after the prefix, trimmed, becomes the only recipient of a plain-text send
            // intent; a missing mail app is caught and logged.
            String mailTo = url.replaceFirst("mailto:", "").trim();
            Intent emailIntent = new Intent("android.intent.action.SEND");
            emailIntent.setType("text/plain").putExtra("android.intent.extra.EMAIL", new String[]{mailTo});
            try {
                detail.getActivity().startActivity(emailIntent);
            } catch (android.content.ActivityNotFoundException e) { e.printStackTrace(); }
            return true;
        } else if (url.startsWith("tel:")) {
            detail.startActivity(new Intent("android.intent.action.DIAL", Uri.parse(url)));
            return true;
        } else if (url.contains("youtube.com")) {
            int vIndex = url.indexOf("v=");
            if (vIndex > 0) {
                String videoCode = url.substring(vIndex + 2, url.length());
                if (videoCode.contains("&")) {
                    videoCode = videoCode.substring(0, videoCode.indexOf("&"));
                }
                detail.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(String.format("http://www.youtube.com/v/%s", videoCode))));
            }
            return true;
        } else if (url.startsWith("http:") || url.startsWith("https:")) {
            // The download check comes first, so a downloadable URL ending in .mp3 or .mp4 is
            // downloaded, not played.
            if (NetworkHelper.isFileToDownload(url)) {
                NetworkHelper.downloadAndOpenFileWithURL(url, detail.getActivity());
            } else if (url.endsWith(".mp3")) {
                Intent mp3Intent = new Intent("android.intent.action.VIEW");
                mp3Intent.setDataAndType(Uri.parse(url), "audio/*");
                detail.startActivity(mp3Intent);
            } else if (url.endsWith(".mp4") || url.endsWith(".3gp")) {
                Intent movIntent = new Intent("android.intent.action.VIEW");
                movIntent.setDataAndType(Uri.parse(url), "video/*");
                detail.startActivity(movIntent);
            } else {
                // Any other web page opens in an in-app screen through navigate, with the URL
                // under the "url" key.
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                ((FragmentHolder) detail.getActivity()).navigate(17, bundle);
            }
            return true;
        } else if (!url.startsWith("resource://")) {
            return false;
        } else {
            // The hit is recorded before the id check, so resource links without an id still
            // count.
            detail.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "resource");
            if (url.contains("id=")) {
                String resourceId = url.substring(url.indexOf("id=") + 3);
                if (resourceId == null || resourceId.equals("")) {
                    return true;
                }
                // A null list shows a try-later message; an empty list falls through to the
                // not-found error.
                if (detail.app.currentResources == null) {
                    new AlertDialog.Builder(detail.getActivity())
                            .setMessage(
                                    DataHelper.getDatabaseString(detail.getString(R.string.lp_resourceNotAvailable_tryAfterDownloadComplete)))
                            .setPositiveButton(DataHelper.getDatabaseString(detail.getString(R.string.lp_OK)), null).show();
                    return true;
                }
                String resourceUrl = null;
                int i = 0;
                // Linear scan in which the first entry whose "id" equals resourceId wins.
                while (i < detail.app.currentResources.size()) {
                    HashMap res = (HashMap) detail.app.currentResources.get(i);
                    if (!((String) res.get("id")).equals(resourceId)) {
                        i++;
                    } else {
                        resourceUrl = (String) res.get("url");
                        break;
                    }
                }
                // A matching URL is opened like any other link; a missing id shows an error.
                if (resourceUrl != null) {
                    // The resolved URL gets the same routing, so a resource pointing at an .mp3
                    // opens the audio player; the recursive result is ignored.
                    shouldOverrideUrlLoading(view, resourceUrl);
                } else {
                    new android.app.AlertDialog.Builder(detail.getActivity())
                            .setMessage(
                                    DataHelper.getDatabaseString(detail.getString(R.string.lp_resourceNotAvailable))).setTitle(
                            DataHelper.getDatabaseString(detail.getString(R.string.lp_Error))).setPositiveButton(
                            DataHelper.getDatabaseString(detail.getString(R.string.lp_OK)), null).show();
                }
                return true;
            }
            // Resource URLs without "id=" are consumed with no action.
            return true;
        }
    }
}
