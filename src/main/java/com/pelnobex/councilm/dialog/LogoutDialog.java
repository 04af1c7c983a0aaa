/*
 * Builds a logout confirmation. While the app is downloading data in the background, it shows only
 * a message and an OK button with no action. Otherwise, Yes loads an empty page into a hidden
 * WebView from the layout, using the app's web host as base URL. Once that page finishes, it
 * clears local storage, cache, form data and history, then calls app.doLogout. No calls
 * createPasswordPromptForStartupNotAuthorising on the application instead. Every visible string
 * passes through DataHelper.getDatabaseString.
 */
package com.pelnobex.councilm.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

public class LogoutDialog extends DialogFragment {

	Activity            		 activity;
	cmApp                  app;
	AlertDialog         		 dialog;
	
	@Override
	public Dialog onCreateDialog(Bundle b) {
		app = (cmApp) getActivity().getApplication();

		LayoutInflater inflater = getActivity().getLayoutInflater();

		activity = (Activity) getActivity();

        // Checked once, when the dialog is created. A download that starts later does not switch
        // the dialog to the other form.
        if (cmApp.isDownloadingInBackground()) {
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(DataHelper.getDatabaseString(getString(R.string.lp_logout)))
                    .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_cannotLogout_waitTillAppLoadsData)))
                    .setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.ok)),null).show();
        }else {

            dialog = new AlertDialog.Builder(getActivity())
                    .setView(inflater.inflate(R.layout.dialog_logoutdialog, null))
                    .setTitle(DataHelper.getDatabaseString(getString(R.string.lp_are_you_sure)))
                    .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_areYouSure_youWantto_logoutofApp)))
                    .setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.yes)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The click parameter named dialog shadows the field, so the outer
                            // reference is used to find the hidden WebView inside the inflated
                            // view.
                            WebView webview = (WebView) LogoutDialog.this.dialog.findViewById(R.id.hiddenwebview);
                            webview.setVisibility(View.VISIBLE);
                            // JavaScript must be on for the localStorage.clear call below, and DOM
                            // storage must be on for that storage to exist in this WebView.
                            webview.getSettings().setJavaScriptEnabled(true);
                            webview.getSettings().setDomStorageEnabled(true);
                            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                            CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
                            webview.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    // Runs only after the page has loaded, so the script executes
                                    // under the base URL's origin and clears that origin's
                                    // storage. doLogout comes last, after the clearing calls are
                                    // issued.
                                    view.loadUrl("javascript:localStorage.clear();");
                                    view.clearCache(true);
                                    view.clearFormData();
                                    view.clearHistory();
                                    app.doLogout(activity);
                                }
                            });
                            // An empty document with webHost as base URL gives the page the same
                            // origin as the site whose storage is being cleared. Its load
                            // completing is what triggers onPageFinished above.
                            webview.loadDataWithBaseURL(app.startupData.get("webHost"), "<html></html>", "text/html", "utf-8", null);

                        }
                    }).setNegativeButton(DataHelper.getDatabaseString(getString(android.R.string.no)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((cmApp) getActivity().getApplication()).createPasswordPromptForStartupNotAuthorising(getActivity());
                        }
                    }).show();
        }
		return dialog;
	}
}
