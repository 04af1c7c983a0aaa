/*
 * Key listener for a dialog over the home page: the back key finishes the activity along with the
 * activities below it in the same affinity, and other keys are left to the dialog.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;
import android.view.KeyEvent;

class HomeWebKeyListener implements DialogInterface.OnKeyListener
{
    final HomeWeb home;

    HomeWebKeyListener(HomeWeb home)
    {
        this.home = home;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            home.getActivity().finishAffinity();

            // Returning true consumes the back press, so the dialog never handles it itself.
            return true;
        }
        return false;
    }
}
