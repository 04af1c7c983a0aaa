/*
 * Switches the UnderMenu pager to page 1, the TouchPoints page, which exists only when pageCount
 * is 2.
 */
package com.pelnobex.campusm.fragment;

import android.view.View;

class TouchPointsTabClickListener implements View.OnClickListener{
    final UnderMenu underMenu;

    TouchPointsTabClickListener(UnderMenu underMenu) {
        this.underMenu = underMenu;
    }

    @Override
    public void onClick(View v) {
        underMenu.viewPager.setCurrentItem(1);
    }
}
