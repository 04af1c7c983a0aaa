/*
 * Shows one alert: its title, formatted date, a delete button, and the message rendered as HTML in
 * a WebView, wrapped in a link when the alert has an action. Opening an unread alert while online
 * marks it read locally, then sends the update in the background. Deletion likewise removes the
 * alert from the local database first, runs the remote delete and saveState on a background
 * thread, and navigates back.
 */
package com.pelnobex.campusm.fragment;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AlertsDetail extends Fragment {
	cmApp app;
	/**
	 * Stays empty when no alert arrives; used for the insight hit and the action bar title.
	 */
	private String title = "";
	Alert alert;
	private View rootView;

	private Runnable readRunnable;

	public AlertsDetail() {
	}

	/**
	 * Invoked from the delete button's listener. It needs a connection, otherwise it only shows
	 * the not-connected dialog, and it does nothing for automated UI exercisers.
	 */
	public void deleteAlert() {
		if (!ActivityManager.isUserAMonkey()) {
			if (NetworkHelper.isNetworkConnected(getActivity())) {

				app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,"DeleteAlert");
				ArrayList<Alert> deleteAL = new ArrayList<Alert>();
				deleteAL.add(alert);
				// The local database drops the alert before the fragment pops back, while the
				// app-level delete and saveState run on the background thread.
				app.dh.removeAlerts(deleteAL);

				deleteRunnable = new Runnable() {
					@Override
					public void run() {
						app.deleteAlert(alert);
						app.saveState();
					}
				};

				Thread thread = new Thread(null, deleteRunnable, "DeleteAlertBackground");
				thread.start();

				((FragmentHolder) getActivity()).onBackPressed();
			} else {
				new AlertDialog.Builder(getActivity()).setTitle(DataHelper.getDatabaseString(getString(R.string.lp_not_connected))).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_mustBe_connectedtoInternet_toDeleteAlerts)))
					.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
			}
		} else {
			Dbg.e("ALERTS", "User is a UI Monkey. Do not delete alert.");
		}
	}

	private Runnable deleteRunnable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_alert_detail, null);

		app = (cmApp) (this.getActivity()).getApplication();

		// Either argument works; if both are present, selectedCode wins because its lookup runs
		// second and overwrites alert.
		if (this.getArguments() != null) {
			if (this.getArguments().containsKey("alert")) {
				alert = (Alert) this.getArguments().getSerializable("alert");
			}
			if (this.getArguments().containsKey("selectedCode")) {
				alert = app.dh.getAlert(this.getArguments().getString("selectedCode"));
			}
		}
		// Without an alert the layout is returned unfilled and the title stays empty.
		if (alert != null) {
			title = alert.getTitle();
			TextView titleView = (TextView) rootView.findViewById(R.id.msgtitle);
			if (titleView != null) {
				titleView.setText(alert.getTitle());
			}

			TextView dateView = (TextView) rootView.findViewById(R.id.msgdate);
			if (dateView != null) {
				// Formatted the same way as the list rows, so both screens show the same date
				// text.
				Calendar mCal = DateHelper.getCalFromStringIncludeTimeZone(alert.getFormattedDate());
				Date date = new Date(mCal.getTimeInMillis());
				String formattedDate = app.getDateFormat("timeDateFormat", date, getActivity().getBaseContext());
				dateView.setText(formattedDate);
			}

			ImageButton IBDelete = (ImageButton) rootView.findViewById(R.id.deletealert);
			if (IBDelete != null) {
				IBDelete.setTag("DEL");
				IBDelete.setOnClickListener(new DeleteAlertClickListener(AlertsDetail.this));
				IBDelete.setContentDescription(DataHelper.getDatabaseString(getString(R.string.lp_deleteAlert)));
			}

			WebView webView = (WebView) rootView.findViewById(R.id.webview);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true );

			String notificationLink = alert.getAction();
			String notificationMessage = alert.getMessage();
			StringBuilder messageBody = new StringBuilder();
			messageBody.append("<head><style>body {background-color:#f2f2f2; font-family:Helvetica,sans-serif;vertical-align: middle;}</style></head>");

			// With an action, the whole message becomes the text of a single link to it; otherwise
			// the message is inserted as HTML as it stands.
			if (notificationLink != null) {

				messageBody.append("<a href='");

				messageBody.append(notificationLink);
				messageBody.append("'>");
				messageBody.append(notificationMessage);
				messageBody.append("</a>");

			} else {
				messageBody.append(notificationMessage);
			}

			webView.loadDataWithBaseURL("http://www.app-host.example", messageBody.toString(), "text/html", "UTF-8", "");

			// If the alert is not already marked as read and we have a network connection at the time
			// we allow it to be marked as read and update the alert
			if (!alert.isRead()) {
				if (NetworkHelper.isNetworkConnected(getActivity())) {
					// The read flag is saved locally and the unread count refreshed before
					// ReadAlertRunnable runs on a background thread, so the screens show the
					// change at once.
					alert.setRead(true);
					ArrayList<Alert> al = new ArrayList<Alert>();
					al.add(alert);
					app.dh.updateAlerts(al);
					app.doRefreshUpdateAlertsCount();
					readRunnable = new ReadAlertRunnable(AlertsDetail.this);
					new Thread(null, readRunnable, "ReadAlertBackground").start();
				}
			}
			// Link taps inside the message are handled by AlertsDetailWebViewClient.
			webView.setWebViewClient(new AlertsDetailWebViewClient(AlertsDetail.this));
		}

		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,title);

		return rootView;
	}

	/**
	 * Re-applies the title on every resume, since the holder activity's action bar is set by
	 * whichever fragment resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((FragmentHolder) this.getActivity()).getSupportActionBar().setTitle(title);
	}

}
