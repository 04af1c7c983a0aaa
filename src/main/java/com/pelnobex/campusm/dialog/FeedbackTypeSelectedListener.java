/*
 * Refreshes the feedback dialog's problem spinner whenever a feedback type is picked, passing the
 * chosen type item's value.
 */
package com.pelnobex.campusm.dialog;

import android.view.View;
import android.widget.AdapterView;

class FeedbackTypeSelectedListener implements AdapterView.OnItemSelectedListener {
    final FeedbackDialog feedbackDialog;

    FeedbackTypeSelectedListener(FeedbackDialog feedbackDialog) {
        this.feedbackDialog = feedbackDialog;
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes typeAdapter.items directly, so that list must match the spinner
        // rows; clearing the selection changes nothing.
        FeedbackDialog.ChoiceItem item = feedbackDialog.typeAdapter.items.get(position);
        this.feedbackDialog.updateProblemSpinner(item.getValue());
    }
}
