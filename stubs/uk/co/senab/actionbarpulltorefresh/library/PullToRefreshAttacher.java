// Stand-in for com.github.chrisbanes.actionbarpulltorefresh:library (not served here). A plain
// pull-to-refresh: pulling a registered view down from its top by a set distance starts a refresh
// and calls its listener; the host ends it with setRefreshComplete. No action bar header is drawn.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.WeakHashMap;

public class PullToRefreshAttacher implements View.OnTouchListener {

	public interface OnRefreshListener {
		void onRefreshStarted(View view);
	}

	private static final WeakHashMap<Activity, PullToRefreshAttacher> ATTACHERS = new WeakHashMap<Activity, PullToRefreshAttacher>();

	// Pull distance that starts a refresh, in dp
	private static final float PULL_DISTANCE_DP = 72f;

	private final HashMap<View, OnRefreshListener> views = new HashMap<View, OnRefreshListener>();
	private final float pullDistance;
	private boolean refreshing = false;
	private float startY = -1f;

	public static synchronized PullToRefreshAttacher get(Activity activity) {
		PullToRefreshAttacher attacher = ATTACHERS.get(activity);
		if (attacher == null) {
			attacher = new PullToRefreshAttacher(activity);
			ATTACHERS.put(activity, attacher);
		}
		return attacher;
	}

	protected PullToRefreshAttacher(Activity activity) {
		pullDistance = PULL_DISTANCE_DP * activity.getResources().getDisplayMetrics().density;
	}

	public void addRefreshableView(View view, OnRefreshListener refreshListener) {
		views.put(view, refreshListener);
		view.setOnTouchListener(this);
	}

	public void removeRefreshableView(View view) {
		if (views.remove(view) != null) {
			view.setOnTouchListener(null);
		}
	}

	public final boolean isRefreshing() {
		return refreshing;
	}

	public final void setRefreshing(boolean refreshing) {
		// Only the flag changes here: no header is shown or hidden, and setting true just blocks
		// new pulls until it is cleared.
		this.refreshing = refreshing;
	}

	public final void setRefreshComplete() {
		refreshing = false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startY = view.canScrollVertically(-1) ? -1f : event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// The trigger is a fixed distance: at density 2 it is 144 px, so after a down at Y
				// 10 a refresh starts once a move reaches Y 154.
				if (startY >= 0 && !refreshing && event.getY() - startY >= pullDistance) {
					startY = -1f;
					refreshing = true;
					OnRefreshListener listener = views.get(view);
					if (listener != null) {
						listener.onRefreshStarted(view);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startY = -1f;
				break;
		}
		// The view still gets the touch, so it scrolls as usual
		return false;
	}
}
