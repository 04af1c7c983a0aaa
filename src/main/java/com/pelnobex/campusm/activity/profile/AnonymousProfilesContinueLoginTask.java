package com.pelnobex.campusm.activity.profile;

/**
 * Runnable that resumes login on the ListAnonymouseProfiles activity that owns the given
 * MatchingProfileTask.
 */
class AnonymousProfilesContinueLoginTask implements Runnable {
    final ListAnonymouseProfiles.MatchingProfileTask loginTask;

    AnonymousProfilesContinueLoginTask(ListAnonymouseProfiles.MatchingProfileTask matchingProfileTask) {
        this.loginTask = matchingProfileTask;
    }

    @Override
    public void run() {
        // Resumes login on the activity that owns the task
        this.loginTask.outer.continueLogin();
    }
}
