/*
 * Lets the user drag the child view downward to dismiss it, using ViewDragHelper: touches are
 * intercepted and passed to the helper, which moves the captured child vertically but never above
 * its resting top of 0. On release the child either settles at the bottom edge (top equal to this
 * view's height) or returns to 0, animated through computeScroll, and once its top reaches the
 * height the collapse listener is called. The half-height threshold is recomputed on every size
 * change, and enableDrag can switch dragging off.
 */
package com.pelnobex.campusm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnobex.campusm.Dbg;

public class CollapsingView extends FrameLayout {
    private ViewDragHelper dragHelper;
    private CollapseListener collapseListener;

    private int height, minHeight;
    private boolean dragEnabled = true;

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            if ( !dragEnabled ) return false;
            // When the child is a LinearLayout holding a RecyclerView, a drag only starts while
            // that list is scrolled to its top, so pulling down inside a scrolled list scrolls the
            // list instead; only the first RecyclerView found decides.
            if ( child instanceof LinearLayout ) {
                LinearLayout ll = (LinearLayout) child;
                for (int i=0; i<ll.getChildCount(); i++) {
                    if ( ll.getChildAt(i) instanceof RecyclerView ) {
                        return !((RecyclerView) ll.getChildAt(i)).canScrollVertically(-1);
                    }
                }
            }
            return true;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Only the upper bound is clamped, so the child can be dragged down freely but never
            // above its resting position.
            return top <= 0 ? 0 : top;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            // This runs on every position change at or beyond the full height, so the listener can
            // be called more than once per collapse.
            if (top >= height && collapseListener != null)
                collapseListener.onCollapse();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A non-zero range lets the helper treat vertical movement as a drag and scales the
            // settle duration.
            return getMeasuredHeight();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            // yvel is in pixels per second, positive downward; e.g. with height 1200, minHeight is
            // 600, so a slow release at top 650 settles at 1200 and one at 400 returns to 0.
            if ( yvel >= 800 || releasedChild.getTop() >= minHeight ) {
                dragHelper.settleCapturedViewAt(releasedChild.getLeft(), height);
            } else {
                dragHelper.settleCapturedViewAt(releasedChild.getLeft(), 0);
            }
            invalidate();
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
        minHeight = h/2;
        Dbg.d("COLLAPSINGVIEW","Height: "+height+" / Min Height: "+minHeight);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        dragHelper = ViewDragHelper.create(this, .8f, new DragCallback());
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Moves the settle animation one step and asks for another frame until it has finished.
        if ( dragHelper.continueSettling(true) ) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if ( dragHelper.shouldInterceptTouchEvent(event) )
            return true;
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Always claims the event so the helper keeps receiving the rest of the gesture.
        return true;
    }

    public CollapsingView(Context context) {
        super(context);
    }

    public CollapsingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapsingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCollapseListener(CollapseListener collapseListener) {
        this.collapseListener = collapseListener;
    }
    public void enableDrag(boolean enabled) {
        dragEnabled = enabled;
    }

    public interface CollapseListener {
        void onCollapse();
    }
}
