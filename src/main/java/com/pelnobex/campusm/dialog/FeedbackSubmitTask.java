/*
 * Submits the feedback and, if submitFeedback reports success, posts UI work through the dialog's
 * handler to show the store rating prompt and close the feedback dialog.
 */
package com.pelnobex.campusm.dialog;

import com.pelnobex.campusm.activity.FragmentHolder;

class FeedbackSubmitTask implements Runnable {
    final FeedbackDialog feedbackDialog;
    final String text;
    final String email;
    final int type;

    FeedbackSubmitTask(FeedbackDialog feedbackDialog, String text, String email, int type) {
        this.feedbackDialog = feedbackDialog;
        this.text = text;
        this.email = email;
        this.type = type;
    }

    public void run() {
        // Both spinner positions are read when the task runs, not when it was built; a false
        // result ends the task with nothing shown here.
        if (FeedbackDialog.submitFeedback(this.feedbackDialog, this.feedbackDialog.feedbackType, this.text, this.email, this.type, this.feedbackDialog.typeSpinner.getSelectedItemPosition(), this.feedbackDialog.problemSpinner.getSelectedItemPosition())) {
            this.feedbackDialog.handler.post(new Runnable() {
                public void run() {
                    FeedbackDialog feedbackDialog = FeedbackSubmitTask.this.feedbackDialog;
                    // The fragment may be detached before the posted work runs; with no activity,
                    // neither the rating prompt nor the dismiss happens.
                    if (feedbackDialog.getActivity() != null) {
                        new PlayStoreRatingDialog().show(((FragmentHolder) feedbackDialog.getActivity()).getSupportFragmentManager(), "_PLAYSTORENAG");
                        feedbackDialog.getDialog().dismiss();
                    }
                }
            });
        }
    }
}
