/*
 * View click listener that dismisses the AutomaticPostCodeDialog passed in at construction.
 */
package com.pelnobex.councilm.dialog;

import android.view.View;

class DismissClickListener implements View.OnClickListener
{
	final AutomaticPostCodeDialog dialog;

	DismissClickListener(AutomaticPostCodeDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		dialog.dismiss();
	}
}
