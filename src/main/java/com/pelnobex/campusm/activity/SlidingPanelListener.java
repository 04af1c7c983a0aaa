/*
 * Reacts to the sliding pane. While the pane is open past 65%, the action bar shows the app name,
 * and the earlier title is restored once the pane slides back below that point. On a full close or
 * open, it also hides or exposes the back content to accessibility services.
 */
package com.pelnobex.campusm.activity;

import android.view.View;
import android.widget.FrameLayout;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.pelnobex.campusm.bigskyu.R;

class SlidingPanelListener implements SlidingPaneLayout.PanelSlideListener {

    final FragmentHolder holder;

    /**
     * previousTitle holds the last title that was neither empty nor the app name, and it starts
     * empty. panelExpanded records which side of the threshold the pane was last on.
     */
    String previousTitle;
    boolean panelExpanded;

    SlidingPanelListener(FragmentHolder holder) {
        this.holder = holder;

        previousTitle = "";
        panelExpanded = false;
    }

    @Override
    public void onPanelClosed(View panel) {

        FrameLayout fvBackContent = holder.findViewById(R.id.fvBackContent);
        // When the pane is closed, fvBackContent and all its descendants are hidden from
        // accessibility services.
        fvBackContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

    }

    @Override
    public void onPanelOpened(View panel) {

        FrameLayout fvBackContent = (FrameLayout) holder.findViewById(R.id.fvBackContent);
        fvBackContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {

        // For example, a slide from offset 0.6 to 0.7 switches the title once. Later events at 0.8
        // do nothing, because panelExpanded is already true.
        if (slideOffset >= 0.65) {

            if (!panelExpanded) {
                String actionBarTitle = "";

                if (holder.getSupportActionBar() != null && holder.getSupportActionBar().getTitle() != null) {
                    actionBarTitle = holder.getSupportActionBar().getTitle().toString();
                }

                // Skipping empty titles and the app name keeps previousTitle from being
                // overwritten, so the real earlier title is what gets restored later.
                if (!actionBarTitle.equals(holder.app.appName) && !actionBarTitle.equals("")) {

                    previousTitle = holder.getSupportActionBar().getTitle().toString();
                }

                FragmentHolder.setPanelTitle(holder, true, holder.app.appName);
            }

            panelExpanded = true;
        } else {

            if (panelExpanded) {

                FragmentHolder.setPanelTitle(holder, false, previousTitle);
            }
            panelExpanded = false;
        }
    }

}
