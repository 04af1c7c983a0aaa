/*
 * Runnable that hides the search suggestions layout; 8 is View.GONE, so it takes no space.
 */
package com.pelnobex.campusm.fragment;

class HideSearchProgressRunnable implements Runnable {

    final Search search;

    HideSearchProgressRunnable(Search search2) {
        search = search2;
    }

    public void run() {
        search.suggestionsLayout.setVisibility(8);
    }
}
