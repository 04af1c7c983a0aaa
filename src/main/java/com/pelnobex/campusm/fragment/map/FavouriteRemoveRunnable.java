/*
 * Refreshes the favourites after a position is removed and updates the first action label to
 * match. It then tells any registered delete listener about the position code from the fragment
 * arguments and refreshes the action list's adapter. The favourites refresh runs on the calling
 * thread, while the label edit and the adapter notification are queued to the main thread.
 */
package com.pelnobex.campusm.fragment.map;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;

class FavouriteRemoveRunnable implements Runnable {
    final PositionDetailFragment fragment;

    FavouriteRemoveRunnable(PositionDetailFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        final String removeLabel = fragment.getString(R.string.lp_removeFavorite);
        final String addLabel = fragment.getString(R.string.lp_addToFavourites);
        fragment.updatingFavourite = true;
        fragment.app.updateFavourites(fragment.getActivity());
        fragment.updatingFavourite = false;
        // Unlike the add path, isFavourite is checked inside this posted block, so the label is
        // chosen on the main thread when the block runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            public void run() {
                fragment.actionArray.remove(0);
                ArrayList arraylist = fragment.actionArray;
                String s;
                if(fragment.isFavourite())
                    s = removeLabel;
                else
                    s = addLabel;
                arraylist.add(0, DataHelper.getDatabaseString(s));
            }
        });
        // The listener receives the "posCode" argument and is called on the calling thread, not
        // the main thread.
        if(fragment.deletefavlisner != null)
            fragment.deletefavlisner.deleteFav((String)fragment.getArguments().get("posCode"));
        Activity activity = fragment.getActivity();
        // With no activity attached, no notification is sent, but the queued label swap still
        // changes actionArray.
        if(activity != null)
            activity.runOnUiThread(new Runnable() {

                public void run() {
                    ArrayAdapter arrayadapter = (ArrayAdapter)fragment.actionList.getAdapter();
                    if(arrayadapter != null)
                        arrayadapter.notifyDataSetChanged();
                }
            });
    }

}
