package com.pelnobex.campusm.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;

/**
 * Swipe-to-refresh wrapper around a WebView, found either from the constructor or as the first
 * child.
 */
public class WebviewSwipeRefreshLayout extends SwipeRefreshLayout
{
	private WebView				webView				= null;

	public WebviewSwipeRefreshLayout(Context context) {
		super(context);
	}

	public WebviewSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebviewSwipeRefreshLayout(Context context, WebView webV){
		super(context);
		// In edit mode the WebView is never stored, so the layout acts as if none were present.
		if(isInEditMode()) return;

		webView = webV;
		
	}
	
	@Override
	public boolean canChildScrollUp(){
		
		// While a WebView is known and scrolled away from the top, the child is reported as unable
		// to scroll up.
		if (!checkScrollWithinBoundary()) {
			 return false;
		}
		else {
			return super.canChildScrollUp();
		}
	}

	/**
	 * Returns whether a set WebView is scrolled to the top, after logging its root view and scroll
	 * position; true when none is known.
	 */
	public boolean checkScrollWithinBoundary() {
		if (webView != null) {
			View topmost = webView.getRootView();
			if(topmost != null)
			{
				Dbg.i("WEBVIEWSWIPE", "topmost wasn't null!");
				Dbg.i("WEBVIEWSWIPE", topmost.toString());
				Dbg.i("WEBVIEWSWIPE", "topmost: "+topmost.getClass().getName());
			}
			Dbg.i("WEBVIEWSWIPE",AppHelpers.newStringBuilder("Scroll position: ").append(webView.getScrollY()).toString());
			return webView.getScrollY() == 0;
		}
		return true;
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// A WebView given to the constructor takes priority; otherwise only a WebView at child 0
		// is used.
		if(webView == null && getChildCount() > 0)
		{
			if(getChildAt(0) instanceof WebView)
			{
				webView	= (WebView)getChildAt(0);
			}
			else
			{
				Dbg.e("WEBVIEWSWIPE", "Child at position 0 is not a WebView. Aborting.");
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		
		// Same check as canChildScrollUp: with a WebView scrolled away from the top, touches are
		// not intercepted here.
		if (!checkScrollWithinBoundary()) {
			return false;
		}
		
		return super.onInterceptTouchEvent(event);
	}
}
