/*
 * Wraps a call to setMatchingProfile on the held GetLocalInformation in a Runnable, so it can run
 * later on another thread or handler.
 */
package com.pelnobex.campusm.activity.profile;

class SetMatchingProfileTask implements Runnable {
    final GetLocalInformation localInformation;

    SetMatchingProfileTask(GetLocalInformation getLocalInformation) {
        this.localInformation = getLocalInformation;
    }

    @Override
    public void run() {
        this.localInformation.setMatchingProfile();
    }
}
