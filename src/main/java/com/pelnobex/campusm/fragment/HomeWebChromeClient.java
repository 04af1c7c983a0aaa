/*
 * WebChrome client for the home web view that answers any exceeded web database quota by granting
 * a fixed new quota.
 */
package com.pelnobex.campusm.fragment;

import android.webkit.WebChromeClient;
import android.webkit.WebStorage;

class HomeWebChromeClient extends WebChromeClient
{
    HomeWebChromeClient(HomeWeb homeWeb)
    {

    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
        // 1024 * 1024 * 5 = 5,242,880 bytes (5 MiB), the same value whatever size the page
        // requested.
        quotaUpdater.updateQuota(1024 * 1024 * 5);
    }
}
