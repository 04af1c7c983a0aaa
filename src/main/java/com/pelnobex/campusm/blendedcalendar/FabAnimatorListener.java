/*
 * Listens to the speed dial's closing animation. It sets the fragment's animating flag while the
 * animation runs and sets the dial layout to GONE once it finishes.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.animation.Animator;
import android.view.View;

class FabAnimatorListener implements Animator.AnimatorListener {

    final CombiCalendarFragment fragment;

    FabAnimatorListener(CombiCalendarFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onAnimationStart(Animator animator) {
        fragment.animating = true;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        //hide the layout once the animation completes
        fragment.animating = false;
        fragment.speedDialLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // On cancel only the flag is cleared, so the dial layout keeps its current visibility.
        fragment.animating = false;
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        //ignore
    }
}
