/*
 * ViewPager whose swiping can be switched off. While swipeable is false, both touch handlers
 * return false without calling ViewPager, so drags neither change pages nor get intercepted from
 * child views.
 */
package com.pelnobex.campusm.GUIElement;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoSwipeViewPager extends ViewPager
{
  private Boolean swipeable = true;

  public NoSwipeViewPager(Context context) {
    super(context);
  }
  public NoSwipeViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  //Touch event to intercept the swipe gesture

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (swipeable)
    {
      return super.onInterceptTouchEvent(ev);
    }
		return false;
	}

  @Override
  public boolean onTouchEvent(MotionEvent ev)
  {
    if (swipeable)
    {
      return super.onTouchEvent(ev);
    }
    return false;
  }

	/**
	 * Pass a non-null value, because both touch handlers unbox it.
	 */
	public void setSwipeable(Boolean swipeable) {
    this.swipeable = swipeable;
  }
}
