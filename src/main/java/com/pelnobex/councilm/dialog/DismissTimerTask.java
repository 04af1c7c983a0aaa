/*
 * Timer task that dismisses the dialog with state loss allowed, so firing after state is saved
 * doesn't throw.
 */
package com.pelnobex.councilm.dialog;

import java.util.TimerTask;

class DismissTimerTask extends TimerTask
{
	final AutomaticPostCodeDialog dialog;

	DismissTimerTask(AutomaticPostCodeDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void run()
	{
		dialog.dismissAllowingStateLoss();
	}
}
