/*
 * Shows the first step of reporting a check-in problem: a title, a subtitle and an intro text
 * loaded into a web view, all taken from the language pack. The source and detected beacon ids
 * arrive as optional arguments and are kept in fields. The Next button copies them unchanged into
 * a new bundle for the selection step, which the hosting activity opens. The web view is destroyed
 * with the fragment.
 */
package com.pelnobex.campusm.fragment.beacons.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;

/**
 * Intro of the check-in problem report (screen 51): explains the report in a web view, whose links
 * go to the app's action handling, and moves on to the selection step (screen 52) with the source
 * and detected beacon ids it was given.
 */
public class AttendanceReportIntroFragment extends Fragment {

    /**
     * Same keys as AttendanceReportSelectionFragment, so the arguments pass straight on.
     */
    public static String ARG_SOURCE = "_SOURCE";
    public static String ARG_DETECT_BEACON = "_DETECT_BEACON";

    /**
     * Where the report was opened from; sent to the server as the report's source.
     */
    public static String SOURCE_FIND_ROOMS_PAGE = "FIND_ROOMS_PAGE";
    public static String SOURCE_CONFIGURATION_PROBLEM_PAGE = "CONFIGURATION_PROBLEM_PAGE";

    /**
     * Kept in a field so onDestroy can reach it.
     */
    private WebView webView;
    private String source;
    /**
     * Read once in onCreateView and only forwarded, never changed here.
     */
    private ArrayList<String> detectBeaconIds;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(
                R.layout.fragment_attendance_report_intro,
                container,
                false);

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(DataHelper.getDatabaseString(getString(R.string.lp_reportProblem_with_checkin)));

        TextView tvSubTitle = view.findViewById(R.id.tvSubTitle);
        tvSubTitle.setText(DataHelper.getDatabaseString(getString(R.string.lp_pleaseTellUs_aboutProblem)));

        // Arguments are optional; without them source and detectBeaconIds stay null and are
        // forwarded as null.
        if (getArguments() != null) {
            source = getArguments().getString(ARG_SOURCE);
            detectBeaconIds = getArguments().getStringArrayList(ARG_DETECT_BEACON);
        }

        // The intro text comes from the language pack, so it may hold markup and links; links are
        // handled by AttendanceReportIntroWebViewClient instead of loading in the web view.
        webView = view.findViewById(R.id.webView);
        webView.setWebViewClient(new AttendanceReportIntroWebViewClient(this));
        cmApp app = (cmApp) getActivity().getApplication();
        // With the web host as base URL, relative links in the intro text resolve against that
        // host.
        webView.loadDataWithBaseURL(cmApp.getWebHost(app),
                DataHelper.getDatabaseString(getString(R.string.lp_reportProblem_intro)),
                "text/html", "utf-8", null);

        Button button = view.findViewById(R.id.btnNext);
        button.setText(DataHelper.getDatabaseString(getString(R.string.lp_next)));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString(AttendanceReportSelectionFragment.ARG_SOURCE, source);
                bundle.putStringArrayList(AttendanceReportSelectionFragment.ARG_DETECT_BEACON, detectBeaconIds);
                ((FragmentHolder) getActivity()).navigate(52, bundle);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null if onDestroy runs without onCreateView having built the view.
        if (webView != null) {
            // Frees the web view's resources; the field still holds it, so it must not be used
            // after this.
            webView.destroy();
        }
    }

}
