/*
 * Refreshes the favourites after a position is added and updates the detail screen's first action
 * label to match. The favourites refresh runs on the calling thread. The list edit and the adapter
 * notification are both queued to the main thread.
 */
package com.pelnobex.campusm.fragment.map;

import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class FavouriteAddRunnable implements Runnable {
    final PositionDetailFragment fragment;

    FavouriteAddRunnable(PositionDetailFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        String removeLabel = fragment.getString(R.string.lp_removeFavorite);
        String addLabel = fragment.getString(R.string.lp_addToFavourites);
        // The flag is true only while the favourites refresh runs and is reset right after it
        // returns.
        fragment.updatingFavourite = true;
        fragment.app.updateFavourites(fragment.getActivity());
        fragment.updatingFavourite = false;
        // The label is chosen here, after the refresh, so isFavourite reflects the updated
        // favourites: the remove text if the position is now a favourite, else the add text.
        final String s = DataHelper.getDatabaseString(fragment.isFavourite() ? removeLabel : addLabel);
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            public void run() {
                fragment.actionArray.remove(0);
                fragment.actionArray.add(0, s);
            }
        });
        // Skipped when the fragment has no activity, for example after it has been detached; the
        // label swap is still queued.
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
