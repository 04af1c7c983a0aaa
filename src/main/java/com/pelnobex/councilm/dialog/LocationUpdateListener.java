/*
 * Location listener that turns a fix into a postcode lookup on the dialog. It first cancels the
 * shared timer, so no task still scheduled on it will run, and acts only while the dialog's
 * autoLookup flag is set.
 */
package com.pelnobex.councilm.dialog;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.Timer;

class LocationUpdateListener implements LocationListener
{
	final AutomaticPostCodeDialog dialog;
	final Timer timer;
	
	LocationUpdateListener(AutomaticPostCodeDialog dialog, Timer timer)
	{
		this.dialog = dialog;
		this.timer = timer;
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		timer.cancel();

		if(dialog.autoLookup)
		{
			if(location != null)
			{
				dialog.latitude = location.getLatitude();
				dialog.longitude = location.getLongitude();
				dialog.new PostcodeLookupTask().execute(new Void[0]);
			}

			// The flag is cleared even for a null location, so only the first callback can start a
			// lookup.
			dialog.autoLookup = false;
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
}
