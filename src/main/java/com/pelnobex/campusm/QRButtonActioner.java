/*
 * Starts a ZXing barcode scan from the held activity when the view is clicked, with request code
 * 900 for that activity's onActivityResult; a null activity makes the click do nothing.
 */
package com.pelnobex.campusm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;

public class QRButtonActioner implements View.OnClickListener
{
	private Activity activity;
	
	public QRButtonActioner(Activity act)
	{
		activity = act;
	}
	@Override
	public void onClick(View arg0)
	{
		if(activity != null)
		{
			Intent intent = new IntentIntegrator(activity).createScanIntent();
		    activity.startActivityForResult(intent, 900);
		}
		
	}
	
}
