/*
 * Linear layout manager whose smooth scroll brings the target item to the top of the list rather
 * than to the nearest edge. Positions outside the adapter's range are ignored.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.content.Context;
import android.graphics.PointF;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CombiLinearLayoutManager extends LinearLayoutManager {

  public CombiLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    super(context, orientation, reverseLayout);
  }

  @Override
  public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
    RecyclerView.SmoothScroller smoothScroller = new CombiSmoothScroller(recyclerView.getContext());

    // An out-of-range target is dropped without scrolling. For example, with 10 items, position 10
    // or -1 does nothing.
    if (position >= 0 && position < recyclerView.getAdapter().getItemCount()) {
      smoothScroller.setTargetPosition(position);
      startSmoothScroll(smoothScroller);
    }
  }

  private class CombiSmoothScroller extends LinearSmoothScroller {

    public CombiSmoothScroller(Context context) {
      super(context);
    }

    @Override
    protected int getVerticalSnapPreference() {
      //snap the target item to the top
      return SNAP_TO_START;
    }

    /**
     * The scroll direction comes from the outer layout manager, which knows the orientation and
     * reverse setting.
     */
    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
      return CombiLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
    }
  }
}
