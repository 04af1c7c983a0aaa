/*
 * Opens the speed dial on CombiCalendarFragment. It shows the dial layout at zero alpha, rotates
 * the more button, gives both option layouts a scale-in animation, then fades the dial in over 200
 * ms. The fragment's animating flag is true while the fade runs and is cleared on end or cancel.
 * When the fade ends with accessibility enabled, focus moves to the go-to-today layout.
 * FabAnimatorListener handles the matching close.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.animation.Animator;
import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelnobex.campusm.bigskyu.R;

class FabAnimationRunnable implements Runnable {

    final CombiCalendarFragment fragment;

    FabAnimationRunnable(CombiCalendarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        //must be set invisible to animate the view in
        fragment.speedDialLayout.setAlpha(0f);
        fragment.speedDialLayout.setVisibility(View.VISIBLE);

        // rotationBy adds 90 degrees to the current rotation instead of setting an absolute angle.
        fragment.moreButton.animate().setDuration(200).rotationBy(90f).start();

        Animation scaleAnimation = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.fab_speed_dial_appear);
        // The same Animation instance is set on both layouts, so they scale together.
        fragment.dateSelectLayout.setAnimation(scaleAnimation);
        fragment.calendarSelectLayout.setAnimation(scaleAnimation);

        fragment.speedDialLayout.animate().setDuration(200).alpha(1f).setListener(

                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        fragment.animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                        fragment.animating = false;
                        // The fragment may be detached by the time the fade ends. getActivity
                        // would then be null, so focus handling is skipped, but the flag is still
                        // cleared.
                        if (!fragment.isAdded()) {
                            return;
                        }

                        AccessibilityManager accessibilityManager = (AccessibilityManager) fragment.getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
                        if (accessibilityManager.isEnabled()) {
                            //with accessibility enabled send focus to the today button
                            fragment.gotoTodayLayout.requestFocusFromTouch();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        // On cancel only the flag is cleared; focus is not moved.
                        fragment.animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
    }
}
