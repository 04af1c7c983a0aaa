/*
 * Shows a dialog saying an external app can't be launched because it is not installed, and offers
 * to open a download link when one is given.
 */
package com.pelnobex.campusm.object;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

public class LaunchExternalAppHelper{
	public static final String TAG_EXTRA_PROMPT = "prompt";
	public static final String TAG_EXTRA_APP_URL = "android_app_url";
	public static final String TAG_EXTRA_ANDROID_PACKAGE_NAME = "android_package_name";
	public static final String TAG_EXTRA_ANDROID_STORE_URL = "android_store_url";
	public static final String TAG_EXTRA_APP_NAME = "app_name";
	public static void showRedirectDialog(final Context context, String appName, final String url){
		// The %@ placeholder in each translated template is replaced by appName, so a null appName
		// throws here.
		String title = DataHelper.getDatabaseString("Can't Launch %@").replace("%@", appName);
		String errorMessage1 = DataHelper.getDatabaseString("%@ is not installed, do you want to download it from Google Play?").replace("%@", appName);
		String errorMessage2 = DataHelper.getDatabaseString("%@ is not installed.").replace("%@", appName);

		String negativeTitle = DataHelper.getDatabaseString(context.getString(R.string.lp_NO));
		String positiveTitle = DataHelper.getDatabaseString(context.getString(R.string.lp_YES));
		String okButton = DataHelper.getDatabaseString(context.getString(R.string.lp_OK));
		
		AlertDialog alertDialog;
		// A non-empty url gets a Yes/No dialog whose Yes opens the url with ACTION_VIEW; otherwise
		// only an OK button is shown.
		if(url != null && url.length() != 0)
		{
			alertDialog = new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(errorMessage1)
			.setNegativeButton(negativeTitle, null)
			.setPositiveButton(positiveTitle, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which){
					Intent httpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// Starting an activity from a non-Activity context requires
					// FLAG_ACTIVITY_NEW_TASK, which is not added, so context should be an
					// Activity.
					context.startActivity(httpIntent);
				}
			})
			.create();
		}
		else
		{
			alertDialog = new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(errorMessage2)
			.setNegativeButton(okButton, null)
			.create();
		}

		alertDialog.show();
	}
}
