/*
 * Shows the organisation's terms of use in a title-less dialog that holds a WebView. The page
 * address is the "termsOfUse" default with the org code appended. A progress bar tracks each page
 * load, and any link the user follows opens in an outside viewer app. A localized Done button
 * closes the dialog, and opening it records an analytics page hit.
 */
package com.pelnobex.campusm.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

public class TermsOfUseDialog extends DialogFragment {

    private cmApp app;

    private View rootView;

    private ProgressBar loadingProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.dialog_terms, null);

        app = (cmApp) getActivity().getApplication();

        loadingProgressBar = rootView.findViewById(R.id.pbLoading);

        WebView webview = (WebView)rootView.findViewById(R.id.webview);

        WebSettings webSettings = webview.getSettings();
        // Compatibility mode lets a secure page load some insecure content, such as images,
        // instead of blocking all of it.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        CookieManager manager = CookieManager.getInstance();
        // Third-party cookies are allowed for this WebView only, for pages that depend on cookies
        // from other domains.
        manager.setAcceptThirdPartyCookies(webview, true);
        // The org code is joined straight onto the configured value with no separator added, so
        // that value must already end where the code belongs.
        webview.loadUrl(app.defaults.getProperty("termsOfUse") + cmApp.getOrgCode(this.app));

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the progress bar once a page finishes; onPageStarted shows it again for
                // each new page.
                loadingProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the link itself; the ACTION_VIEW
                // intent hands the URL to whichever app handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        });

        Button dismissButton = rootView.findViewById(R.id.btnOK);
        dismissButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_done)));
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Terms of Use");

        return rootView;
    }
}
