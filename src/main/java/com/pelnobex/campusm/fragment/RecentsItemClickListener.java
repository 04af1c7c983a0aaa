package com.pelnobex.campusm.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.recent.RecentMenuItem;
import com.pelnobex.campusm.recent.RecentProfile;

/**
 * Opens a recent menu item, switching profile first when the item belongs to another profile.
 */
class RecentsItemClickListener implements AdapterView.OnItemClickListener {
    final Recents recents;

    RecentsItemClickListener(Recents recents) {
        this.recents = recents;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FragmentHolder fragmentHolder = (FragmentHolder) recents.getActivity();

        RecentMenuItem recentMenuItem = recents.recentMenuItems.get(position);
        // The profile is taken from the spinner selection, not from the clicked row.
        RecentProfile recentProfile = recents.recentProfiles.get(recents.profileSpinner.getSelectedItemPosition());

        // check First if in current profile and not just another profile which we want to switch to
        if (recentProfile.getProfileID().equals(recents.app.profileId)){
            //Currently in the same profile so can just invoke action since all set up.
            if (recentMenuItem.getMCode().equals("_HOME")){
                fragmentHolder.forceHomeScreenOnTop();
            }else{
                ActionBroker ab = new ActionBroker(recents.getActivity());
                int menuIndex = ab.findMenuIndexFromMCode(recentMenuItem.getMCode());
                // The back stack is cleared before the action so back does not return to the
                // previous screen.
                fragmentHolder.voidBackStack();
                fragmentHolder.performAction(ab.doMenuItem(menuIndex,-1));
            }
        }else{
            // User wants to change profile or log in for the first time to campusM as nothing has been setup yet
            Dbg.e("RECENTS","item menucode: "+recentMenuItem.getMCode());
            // Profile switching and login run the item afterwards, and the item is passed along
            // for that.
            Recents.selectProfile(recents,recentProfile.getProfileID(),true,recentMenuItem);
        }
        // Both branches refresh the list and close the sliding menu.
        recents.refreshMenuItems();
        fragmentHolder.closeSlidingMenu();
    }
}
