/*
 * When a planning radius is chosen, saves it for the page at index through savePlanningRadius,
 * which also switches that page's first service on, then advances the flow one page.
 */
package com.pelnobex.councilm.activity;

import com.pelnobex.councilm.dialog.PlanningApplicationDialog;

class PlanningRadiusListener extends PlanningApplicationDialog.OnRadiusSelectedListener {
    final StartupFlowContainer container;
    final int index;

    PlanningRadiusListener(StartupFlowContainer c, int i) {
        this.container = c;
        this.index = i;
    }

    @Override
    public void onRadiusSelected(double radius) {
        StartupFlowContainer.savePlanningRadius(
                container, index, radius);
        container.showNextPage();
    }
}
