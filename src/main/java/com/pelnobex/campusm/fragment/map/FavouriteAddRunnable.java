package com.pelnobex.campusm.fragment.map;

import android.widget.ArrayAdapter;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;

class FavouriteAddRunnable implements Runnable {
    final PositionDetailFragment fragment;

    FavouriteAddRunnable(PositionDetailFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Runs off the UI thread. The flag covers the blocking favourites refresh. Entry 0 of actions
     * is always the favourite toggle label, so it is swapped for the current state.
     */
    public void run() {
        fragment.updatingFavourite = true;
        fragment.app.updateFavourites(fragment.getActivity());
        fragment.updatingFavourite = false;
        fragment.actionArray.remove(0);
        ArrayList arraylist = fragment.actionArray;
        String s;
        if(fragment.isFavourite())
            s = fragment.getString(R.string.lp_removeFavorite);
        else
            s = fragment.getString(R.string.lp_addToFavourites);
        arraylist.add(0, DataHelper.getDatabaseString(s));
        // The list refresh is skipped if the fragment has already left its activity.
        if(fragment.getActivity() != null)
            fragment.getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    ArrayAdapter arrayadapter = (ArrayAdapter)fragment.actionList.getAdapter();
                    if(arrayadapter != null)
                        arrayadapter.notifyDataSetChanged();
                }
            });
    }

}
