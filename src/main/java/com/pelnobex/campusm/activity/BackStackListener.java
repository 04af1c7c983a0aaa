/*
 * On each back stack change, this picks the visible fragment that is neither HomeWeb nor UnderMenu
 * as the holder's current fragment. Only that fragment contributes to the options menu. The
 * listener then rebuilds the menu, resumes that fragment if the activity is resumed, and finally
 * calls holder.updateAfterBackStackChange.
 */
package com.pelnobex.campusm.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelnobex.campusm.fragment.HomeWeb;
import com.pelnobex.campusm.fragment.UnderMenu;

class BackStackListener implements FragmentManager.OnBackStackChangedListener {

    final FragmentHolder holder;
    BackStackListener(FragmentHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onBackStackChanged() {

        // The reset means currentFragment stays null when no qualifying fragment is visible.
        holder.currentFragment = null;
        for (final Fragment f : holder.fragmentManager.getFragments()) {
            if (f != null) {
                f.setHasOptionsMenu(false);

                // If several qualifying fragments are visible, the last one in getFragments order
                // wins.
                if (!(f instanceof HomeWeb) && !(f instanceof UnderMenu)) {
                    if (f.isVisible())
                        holder.currentFragment = f;
                }
            }
        }

        if (holder.currentFragment != null) holder.currentFragment.setHasOptionsMenu(true);

        holder.supportInvalidateOptionsMenu();

        // onResume is invoked by hand only while the activity itself is resumed.
        if (holder.activityResumed && holder.currentFragment != null) {
            holder.currentFragment.onResume();
        }

        holder.updateAfterBackStackChange();
    }
}
