/*
 * Builds a swipeable pager for the profile's maps: one CatalogListFragment per map, then a
 * favourites page and an around-here page, with action-bar tabs kept in step with the pager. Setup
 * waits on location permission. Either the permission-result callback or onResume calls
 * loadMapEntries and then setupTabs, and tabsInitialised blocks a second build until onPause
 * clears it. The selected tab index is saved in the instance state and clamped if the number of
 * maps shrinks. Each page change sends a page hit and refreshes a live catalog page.
 */
package com.pelnobex.campusm.fragment.map;

import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.MapsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ListMapFavFragment extends Fragment {

    private cmApp app;
    /**
     * Live page fragments by pager position. instantiateItem adds them and destroyItem removes
     * them, so onPageSelected touches only pages that still exist.
     */
    private SparseArray<Fragment> fragments = new SparseArray<>();
    private Handler handler;
    private boolean tabsInitialised = false;
    private DataHelper dataHelper;
    private View rootView;
    private String title;
    /**
     * Replaced by a new adapter on each setupTabs call.
     */
    MapPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Index into tabTitles. It is restored from "savedTabPos", updated by tab clicks and clamped
     * in setupTabs.
     */
    int selectedTab = 0;
    private String[] tabTitles;
    /**
     * Map codes and descriptions in page order. Its size fixes every page position, so it must be
     * loaded before the adapter is used.
     */
    private ArrayList<ListMapFavFragment.MapEntry> mapEntries = new ArrayList<>();

    private class MapPagerAdapter extends FragmentPagerAdapter {
        public MapPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public void destroyItem(ViewGroup viewGroup, int i, Object obj) {
            ListMapFavFragment.this.fragments.remove(i);
            super.destroyItem(viewGroup, i, obj);
        }

        public int getCount() {
            // Two fixed pages follow the maps. Example: 3 maps give 5 pages, with 0 to 2 as
            // catalog lists, 3 as favourites and 4 as around here.
            return ListMapFavFragment.this.mapEntries.size() + 2;
        }

        public Fragment getItem(int i) {
            // Map pages pass their map code and showOnMapAvailable to the catalog list.
            if (i < ListMapFavFragment.this.mapEntries.size()) {
                Bundle bundle = new Bundle();
                bundle.putString("code", ((ListMapFavFragment.MapEntry) ListMapFavFragment.this.mapEntries.get(i)).getCode());
                bundle.putBoolean("showOnMapAvailable", true);
                Fragment catalogListFragment = new CatalogListFragment();
                catalogListFragment.setArguments(bundle);
                return catalogListFragment;
            } else if (i == ListMapFavFragment.this.mapEntries.size()) {
                return new FavListFragment();
            } else {
                Bundle bundle = new Bundle();
                // Coordinates are added only when a current location is known; otherwise the
                // around-here page gets no latitude or longitude keys.
                if (cmApp.currentLocation != null) {
                    bundle.putFloat("latitude", (float) cmApp.currentLocation.getLatitude());
                    bundle.putFloat("longitude", (float) cmApp.currentLocation.getLongitude());
                }
                bundle.putBoolean("instance", false);
                bundle.putBoolean("_setTitle", false);
                Fragment aroundHereFragment = new AroundHereFragment();
                aroundHereFragment.setArguments(bundle);
                return aroundHereFragment;
            }
        }

        public CharSequence getPageTitle(int i) {
            // Only index 1 gets the favourites title and all others get the map title. The strip
            // that would show these is hidden in setupTabs, and the action-bar tabs use tabTitles
            // instead.
            String str = DataHelper.getDatabaseString(getString(R.string.lp_map));
            if (i == 1) {
                return DataHelper.getDatabaseString(getString(R.string.lp_favorites));
            }
            return str;
        }

        public Object instantiateItem(ViewGroup viewGroup, int i) {
            // The base class may hand back an existing fragment; either way it is recorded at its
            // position.
            Fragment fragment = (Fragment) super.instantiateItem(viewGroup, i);
            ListMapFavFragment.this.fragments.put(i, fragment);
            return fragment;
        }
    }

    private class MapEntry {
        private String code;
        private String desc;

        public MapEntry(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }

    private void loadMapEntries() {
        // Cleared first so that rebuilding after each onPause does not duplicate entries.
        mapEntries.clear();
        // Page order is whatever MapsHelper.sortMapsByLocation returns for the profile's maps.
        Iterator it = MapsHelper.sortMapsByLocation(dataHelper.getMaps(app.profileId), app).iterator();
        while (it.hasNext()) {
            HashMap hashMap = (HashMap) it.next();
            ListMapFavFragment.MapEntry mapEntry = new ListMapFavFragment.MapEntry((String) hashMap.get("code"), (String) hashMap.get("desc"));
            mapEntries.add(mapEntry);
        }
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        rootView = layoutInflater.inflate(R.layout.fragment_map_fav_list, null);
        handler = new Handler();
        app = (cmApp) getActivity().getApplication();
        dataHelper = app.dh;
        title = DataHelper.getDatabaseString(getString(R.string.lp_locations));
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // Runs when a permission request is answered. It refreshes the location if granted (0 is
        // PERMISSION_GRANTED), then builds the tabs unless onResume already did.
        OnPermissionRequestListener onPermissionRequestListener = new OnPermissionRequestListener() {
            public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                // Clearing the flag lets onResume build the tabs on later resumes even without the
                // permission.
                SharedPreferencesHelper.saveBoolean(getActivity(), "_shouldCheckLocation", false);
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    app.updateCurrentLocation();
                }
                if (!tabsInitialised) {
                    loadMapEntries();
                    setupTabs();
                }
            }
        };
        // The return value is ignored: when the permission is already held, onResume does the
        // build.
        PermissionsHelper.checkPermissions(getActivity(), "android.permission.ACCESS_FINE_LOCATION", "_shouldCheckLocation", getActivity().getString(R.string.location_default_permission_rationale), onPermissionRequestListener);
        if (bundle != null) {
            // Restores the tab chosen before the state was saved; setupTabs clamps it to the
            // current tab count.
            selectedTab = bundle.getInt("savedTabPos", 0);
        }
        String hitType = cmApp.INSIGHT_HIT_PAGE;
        String description = title;
        Dbg.d("LiveMapFavFragment:onCreateView", "Sending a hit to insight with this hit type:" + hitType + "and desc: " + description);
        app.addHitToInsight(hitType, description);
        ((FragmentHolder) getActivity()).getSupportActionBar().setTitle(title);
        return rootView;
    }

    public void onPause() {
        super.onPause();
        ((FragmentHolder) getActivity()).resetActionBar(false);
        // With this cleared, the next onResume reloads the maps and rebuilds the tabs and the
        // adapter.
        tabsInitialised = false;
    }

    public void onResume() {
        super.onResume();
        Boolean hasPermission = Boolean.valueOf(PermissionsHelper.checkPermissionsNoPrompt(getActivity(), "android.permission.ACCESS_FINE_LOCATION"));
        Boolean shouldCheckLocation = SharedPreferencesHelper.getBoolean(getActivity(), "_shouldCheckLocation");
        // Builds only when nothing is built yet and either the permission is held or the stored
        // _shouldCheckLocation flag is false. Otherwise the permission callback does the build.
        if (!tabsInitialised && (hasPermission.booleanValue() || !shouldCheckLocation.booleanValue())) {
            if (hasPermission.booleanValue()) {
                app.updateCurrentLocation();
            }
            loadMapEntries();
            setupTabs();
        }
    }

    public void onSaveInstanceState(Bundle bundle) {
        bundle.putInt("savedTabPos", selectedTab);
        super.onSaveInstanceState(bundle);
    }

    public void setupTabs() {
        tabsInitialised = true;
        // The titles mirror getCount: the map descriptions, then favourites, then around me.
        tabTitles = new String[(mapEntries.size() + 2)];
        for (int i = 0; i < mapEntries.size(); i++) {
            tabTitles[i] = ((ListMapFavFragment.MapEntry) mapEntries.get(i)).getDesc();
        }
        tabTitles[mapEntries.size()] = DataHelper.getDatabaseString(getString(R.string.lp_favourites));
        tabTitles[mapEntries.size() + 1] = DataHelper.getDatabaseString(getString(R.string.lp_around_me));
        // Example: a saved index of 6 with 2 maps (4 tabs) becomes 3, the last tab.
        if (selectedTab >= tabTitles.length) {
            selectedTab = tabTitles.length - 1;
        }
        ((FragmentHolder) getActivity()).setActionBarTabs(tabTitles, new ActionBar.TabListener() {
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            }

            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                // Tab clicks move the pager and record the index for onSaveInstanceState.
                viewPager.setCurrentItem(tab.getPosition(), true);
                selectedTab = tab.getPosition();
            }

            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            }
        }, selectedTab);
        // Uses the child fragment manager, so the pages belong to this fragment.
        pagerAdapter = new MapPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Removes the listener from an earlier build, so repeated setupTabs calls do not stack
        // listeners or send duplicate hits.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int i) {
            }

            public void onPageScrolled(int i, float offset, int offsetPixels) {
            }

            public void onPageSelected(int i) {
                String hitType = cmApp.INSIGHT_HIT_PAGE;
                String description = tabTitles[i];
                Dbg.d("ListMapFavFragment:onPageSelected", "Sending a hit to insight with this hit type:" + hitType + "and desc: " + description);
                app.addHitToInsight(hitType, description);
                ((FragmentHolder) getActivity()).getSupportActionBar().setSelectedNavigationItem(i);
                // Only map pages hold a CatalogListFragment, and the cast runs only when that
                // page's fragment is live.
                if (i < mapEntries.size() && pagerAdapter != null && fragments.get(i) != null) {
                    ((CatalogListFragment) fragments.get(i)).onUpdateView();
                }
            }
        });
        String hitType = cmApp.INSIGHT_HIT_PAGE;
        // selectedTab comes from the saved state. It was limited above to the current number of
        // tabs, in case the number of maps has shrunk since then.
        String description = tabTitles[selectedTab];
        Dbg.d("ListMapFavFragment:onPageScrolled", "Sending a hit to insight with this hit type:" + hitType + "and desc: " + description);
        app.addHitToInsight(hitType, description);
        ((PagerTabStrip) rootView.findViewById(R.id.pagerheader)).setVisibility(View.GONE);
        viewPager.setCurrentItem(selectedTab);
        // The menu is invalidated now and again after 80 ms; the delayed call is skipped if the
        // fragment has left its activity by then.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    ((FragmentHolder) getActivity()).supportInvalidateOptionsMenu();
                }
            }
        }, 80);
        ((FragmentHolder) getActivity()).supportInvalidateOptionsMenu();
    }
}
