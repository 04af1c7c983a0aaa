/*
 * Forwards activity results delivered through FragmentHolder's listener hook to the WebApp
 * fragment's onActivityResult, passing the request code, result code and data unchanged.
 */
package com.pelnobex.campusm.fragment;

import android.content.Intent;

import com.pelnobex.campusm.activity.FragmentHolder;

class WebAppActivityResultListener extends FragmentHolder.OnActivityResultListener
{
    final WebApp webApp;

    WebAppActivityResultListener(WebApp app)
    {
        this.webApp = app;
    }

    @Override
    public void onActiviyResult(int requestCode, int resultCode, Intent data)
    {
        webApp.onActivityResult(requestCode, resultCode, data);
    }
}
