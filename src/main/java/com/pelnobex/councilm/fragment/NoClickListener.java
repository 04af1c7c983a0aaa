package com.pelnobex.councilm.fragment;

import android.view.View;

class NoClickListener implements View.OnClickListener
{
	final FlowWrapper wrapper;

	NoClickListener(FlowWrapper wrapper)
	{
		this.wrapper = wrapper;
	}

	/*
	 * Clear the choice of the current flow step
	 */
	@Override
	public void onClick(View v)
	{
		// Goes through the wrapper's static helper rather than an instance method.
		FlowWrapper.clearFlowChoice(wrapper);
	}
}
