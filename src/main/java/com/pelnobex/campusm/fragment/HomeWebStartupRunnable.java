/*
 * Runnable that reruns the application's startup sequence for the home page's current activity,
 * passing the flags false and true.
 */
package com.pelnobex.campusm.fragment;

class HomeWebStartupRunnable implements Runnable
{
    final HomeWeb home;

    HomeWebStartupRunnable(HomeWeb web)
    {
        this.home = web;
    }

    @Override
    public void run()
    {
        home.app.doStartup(home.getActivity(), false, true);
    }
}
