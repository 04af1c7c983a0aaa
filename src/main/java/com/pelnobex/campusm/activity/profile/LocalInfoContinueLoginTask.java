package com.pelnobex.campusm.activity.profile;

/**
 * Runnable that resumes login on the GetLocalInformation activity that owns the given
 * SendServicesTask.
 */
class LocalInfoContinueLoginTask implements Runnable {
    final GetLocalInformation.SendServicesTask sendTask;

    LocalInfoContinueLoginTask(GetLocalInformation.SendServicesTask sendServicesTask) {
        this.sendTask = sendServicesTask;
    }

    @Override
    public void run() {
        // Resumes login on the activity that owns the task
        this.sendTask.outer.continueLogin();
    }
}
