/*
 * Backs a ViewPager with fragments from the abstract getItem. It caches them in a list whose index
 * is the page position. Adds and removes in one pager update share a single FragmentTransaction,
 * which finishUpdate commits and runs at once. saveState puts each added fragment into a Bundle,
 * but restoreState ignores it, so pages are rebuilt through getItem. setPrimaryItem moves menu
 * visibility and the user-visible hint to the current page.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter that keeps its Fragments in a list indexed by position
 * and does not restore them from saved state.
 */
public abstract class FragmentAltPagerAdapter extends PagerAdapter {

  private final FragmentManager fragmentManager;
  /**
   * Opened lazily by the first instantiateItem or destroyItem of an update pass and shared until
   * finishUpdate commits it.
   */
  private FragmentTransaction currentTransaction = null;

  private ArrayList<Fragment> fragmentList = new ArrayList<>();

  private Fragment currentFragment = null;

  public FragmentAltPagerAdapter(FragmentManager fragmentManager) {
    this.fragmentManager = fragmentManager;
  }

  public abstract Fragment getItem(int position);

  @Override
  public void startUpdate(@NonNull ViewGroup container) {

  }

  @Override
  public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    Fragment fragment = (Fragment) object;

    if (currentTransaction == null) {
      currentTransaction = fragmentManager.beginTransaction();
    }

    // The slot is set to null instead of removed, so the indexes of later pages do not shift. The
    // next instantiateItem at this position calls getItem again.
    fragmentList.set(position, null);
    currentTransaction.remove(fragment);
  }


  @Override
  public void finishUpdate(@NonNull ViewGroup container) {
    if (currentTransaction != null) {
      // commitAllowingStateLoss avoids an exception when committing after the state has been
      // saved. executePendingTransactions attaches the fragment views right away so
      // isViewFromObject can match them.
      currentTransaction.commitAllowingStateLoss();
      currentTransaction = null;
      fragmentManager.executePendingTransactions();
    }
  }


  @NonNull
  @Override
  public Object instantiateItem(ViewGroup container, int position) {

    // A cached fragment is returned without opening a transaction.
    if (fragmentList.size() > position) {
      Fragment currentFragment = fragmentList.get(position);
      if (currentFragment != null) {
        return currentFragment;
      }
    }

    if (currentTransaction == null) {
      currentTransaction = fragmentManager.beginTransaction();
    }

    Fragment fragment = getItem(position);

    // Pads with nulls up to the position. For example, size 2 and position 4 adds three nulls,
    // giving size 5.
    while (fragmentList.size() <= position) {
      fragmentList.add(null);
    }

    // New pages start hidden; setPrimaryItem turns menu visibility and the hint on for the page
    // being shown.
    fragment.setMenuVisibility(false);
    fragment.setUserVisibleHint(false);

    fragmentList.set(position, fragment);
    currentTransaction.add(container.getId(), fragment);

    return fragment;
  }

  @Override
  public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
    return ((Fragment) object).getView() == view;
  }


  @Nullable
  @Override
  public Parcelable saveState() {

    Bundle state = null;

    for (int i = 0; i < fragmentList.size(); i++) {
      Fragment f = fragmentList.get(i);
      if (f != null && f.isAdded()) {
        if (state == null) {
          state = new Bundle();
        }
        // Keys follow the page index, for example "f3". If no fragment is added, the method
        // returns null.
        String key = "f" + i;
        fragmentManager.putFragment(state, key, f);
      }
    }

    return state;
  }


  @Override
  public void restoreState(@Nullable Parcelable state, @Nullable ClassLoader loader) {

  }

  @Override
  public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    Fragment fragment = (Fragment) object;
    // Acts only when the primary page changes, so repeated calls for the same page do nothing.
    if (fragment != this.currentFragment) {
      if (this.currentFragment != null) {
        this.currentFragment.setMenuVisibility(false);
        this.currentFragment.setUserVisibleHint(false);
      }
      if (fragment != null) {
        fragment.setMenuVisibility(true);
        fragment.setUserVisibleHint(true);
      }

      this.currentFragment = fragment;
    }
  }
}
