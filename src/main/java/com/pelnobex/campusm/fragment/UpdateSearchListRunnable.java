/*
 * Runnable that refreshes the search results grid and enables fast scrolling once there are more
 * than 60 items; it is never disabled here.
 */
package com.pelnobex.campusm.fragment;

class UpdateSearchListRunnable implements Runnable {

    final Search search;

    UpdateSearchListRunnable(Search search2) {
        search = search2;
    }

    public void run() {
        if (search.items.size() > 60) {
            search.gridView.setFastScrollEnabled(true);
        }
        search.resultAdapter.notifyDataSetChanged();
    }
}
