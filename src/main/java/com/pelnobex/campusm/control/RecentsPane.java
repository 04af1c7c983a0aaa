/*
 * Sliding pane that lets drags start only from a strip along its left edge, whose width in pixels
 * comes from the sliding_panel_touch_width dimension. With setSlidingEnabled(false) it claims
 * every touch it sees and passes it to its second child, so that child keeps getting input.
 */
package com.pelnobex.campusm.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.pelnobex.campusm.bigskyu.R;

public class RecentsPane extends SlidingPaneLayout {

	private float touchWidth				= 0.0f;
	private boolean slidingEnabled			= true;

	public RecentsPane(Context context) {
		super(context);

		readTouchWidth(context);
	}

	public RecentsPane(Context context, AttributeSet attrs) {
		super(context, attrs);

		readTouchWidth(context);
	}

	public RecentsPane(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		readTouchWidth(context);
	}

	private void readTouchWidth(Context context) {
		touchWidth = context.getResources().getDimension(R.dimen.sliding_panel_touch_width);
	}

	public boolean isSlidingEnabled() {
		return slidingEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Only allow the left edge of the slider to be used to slide open/closed
		if(event.getAction() != MotionEvent.ACTION_DOWN && event.getX() > touchWidth) {
			return false;
		}

		boolean baseResult		= false;

		try {
			baseResult = super.onInterceptTouchEvent(event);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return (slidingEnabled? baseResult: true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!slidingEnabled) {
			getChildAt(1).dispatchTouchEvent(event);

			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	public void setSlidingEnabled(boolean slidingEnabled) {
		this.slidingEnabled = slidingEnabled;
	}
}
