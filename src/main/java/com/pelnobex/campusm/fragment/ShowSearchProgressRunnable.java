/*
 * Runnable that shows the search suggestions layout; 0 is View.VISIBLE.
 */
package com.pelnobex.campusm.fragment;

class ShowSearchProgressRunnable implements Runnable {

    final Search search;

    ShowSearchProgressRunnable(Search search2) {
        search = search2;
    }

    public void run() {
        search.suggestionsLayout.setVisibility(0);
    }
}
