/*
 * Dialog button listener that simply closes whichever dialog delivered the click.
 */
package com.pelnobex.councilm.dialog;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener
{
	CancelClickListener(PhotoInputDialog dialog)
	{
    }

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
