package com.pelnobex.councilm.fragment;

import android.view.View;

/**
 * Listener class that forwards yes clicks to the flow wrapper
 */
class YesClickListener implements View.OnClickListener
{
	final FlowWrapper wrapper;

	YesClickListener(FlowWrapper wrapper)
	{
		this.wrapper = wrapper;
	}

	@Override
	public void onClick(View v)
	{
		// Hands the click to the wrapper, which decides what a yes means for the current step.
		wrapper.onYesClicked();
	}
}
