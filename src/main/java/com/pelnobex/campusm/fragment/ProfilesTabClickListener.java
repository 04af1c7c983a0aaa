/*
 * Tab button handler that switches the UnderMenu pager to page 0, the Recents page.
 */
package com.pelnobex.campusm.fragment;

import android.view.View;

class ProfilesTabClickListener implements View.OnClickListener {
    final UnderMenu underMenu;

    ProfilesTabClickListener(UnderMenu underMenu) {
        this.underMenu = underMenu;
    }

    @Override
    public void onClick(View v) {
        underMenu.viewPager.setCurrentItem(0);
    }
}
