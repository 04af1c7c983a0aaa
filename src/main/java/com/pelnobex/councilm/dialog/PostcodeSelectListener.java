/*
 * Dialog button listener that reports stored coordinates to PhotoInputDialog's postcodeListener as
 * a CouncilAddress, then dismisses the clicked dialog whether or not a listener exists.
 */
package com.pelnobex.councilm.dialog;

import android.content.DialogInterface;

import com.pelnobex.councilm.object.CouncilAddress;

class PostcodeSelectListener implements DialogInterface.OnClickListener
{
	final PhotoInputDialog dialog;
	final float[] coords;

	PostcodeSelectListener(PhotoInputDialog dialog, float[] coords)
	{
		this.dialog = dialog;
		this.coords = coords;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if(this.dialog.postcodeListener != null)
		{
			// coords needs at least two entries; elements 0 and 1 fill the seventh and eighth
			// arguments, the rest being null or 0.0.
			CouncilAddress address = new CouncilAddress(null, null, null, null, 0.0, coords[0], coords[1], null);
			this.dialog.postcodeListener.onPostcodeSelected(address, null);
		}

		dialog.dismiss();
	}
}
