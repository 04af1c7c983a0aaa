/*
 * Rebuilds the calendar pager through setUpPager on the fragment held by the given
 * CombiCalendarFragment.ReloadRunnable.
 */
package com.pelnobex.campusm.blendedcalendar;

class RefreshRunnable implements Runnable {

  final CombiCalendarFragment.ReloadRunnable fragment;

  RefreshRunnable(CombiCalendarFragment.ReloadRunnable fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    //update calendar pager
    fragment.fragment.setUpPager();
  }
}
