/*
 * Sends every link tapped in the attendance-report intro's WebView through ActionBroker, which
 * parses the URL into an action that the hosting FragmentHolder activity performs for the intro
 * fragment.
 */
package com.pelnobex.campusm.fragment.beacons.report;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.object.ActionBroker;

class AttendanceReportIntroWebViewClient extends WebViewClient {

    final AttendanceReportIntroFragment introFragment;

    AttendanceReportIntroWebViewClient(AttendanceReportIntroFragment fragment) {
        super();
        this.introFragment = fragment;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        ActionBroker ab = new ActionBroker(this.introFragment.getActivity());
        ActionBroker.ActionInstance instance = ab.parseUrlAction(url);

        ((FragmentHolder) this.introFragment.getActivity()).performAction(instance, this.introFragment);
        // Returning true stops the WebView from loading the URL itself.
        return true;
    }

}
