/*
 * Keeps the two tab buttons in step with the pager. Page 0 gives the profiles button the tab
 * background and the touch points button the generic one, and any other page swaps them. Scroll
 * callbacks are ignored.
 */
package com.pelnobex.campusm.fragment;

import androidx.viewpager.widget.ViewPager;

import com.pelnobex.campusm.bigskyu.R;

class TabPageChangeListener implements ViewPager.OnPageChangeListener {

    final UnderMenu menu;

    TabPageChangeListener(UnderMenu menu2) {
        menu = menu2;
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageSelected(int position) {
        if (position == 0) {
            menu.profilesButton.setBackgroundResource(R.drawable.selector_tab);
            menu.touchPointsButton.setBackgroundResource(R.drawable.selector_generic);
        } else {
            menu.profilesButton.setBackgroundResource(R.drawable.selector_generic);
            menu.touchPointsButton.setBackgroundResource(R.drawable.selector_tab);
        }
    }
}
