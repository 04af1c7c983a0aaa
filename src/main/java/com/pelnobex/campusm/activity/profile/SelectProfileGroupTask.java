/*
 * Runnable that passes the activity captured at construction to the static
 * SelectProfileGroup.setupStartup, which defers that setup until run is called.
 */
package com.pelnobex.campusm.activity.profile;

class SelectProfileGroupTask implements Runnable {
    final SelectProfileGroup activity;

    SelectProfileGroupTask(SelectProfileGroup selectProfileGroup) {
        this.activity = selectProfileGroup;
    }

    @Override
    public void run() {
        SelectProfileGroup.setupStartup(this.activity);
    }
}
