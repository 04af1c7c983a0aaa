/*
 * Appends one nearby location to the list held by the search task's outer fragment each time it
 * runs, so that fragment's list grows by one entry.
 */
package com.pelnobex.campusm.fragment.map;

class AddItemRunnable implements Runnable {
    final AroundHereFragment.SearchTask task;
    final AroundHereFragment.NearbyLocation item;

    AddItemRunnable(AroundHereFragment.SearchTask task, AroundHereFragment.NearbyLocation nearbyLocation) {
        this.task = task;
        item = nearbyLocation;
    }

    public void run() {
        this.task.outer.locations.add(this.item);
    }
}
