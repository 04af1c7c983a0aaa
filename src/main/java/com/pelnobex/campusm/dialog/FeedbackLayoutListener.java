/*
 * Waits for the feedback dialog's first layout pass, then wires the type spinner so that picking a
 * feedback type refreshes the problem spinner with that type's value.
 */
package com.pelnobex.campusm.dialog;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

class FeedbackLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final FeedbackDialog feedbackDialog;

    FeedbackLayoutListener(FeedbackDialog feedbackDialog) {
        this.feedbackDialog = feedbackDialog;
    }

    public void onGlobalLayout() {
        // Global layout fires on every layout pass, so the listener removes itself first to make
        // this setup run only once.
        this.feedbackDialog.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        this.feedbackDialog.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int
                    position, long id) {
                // The position indexes typeAdapter.items directly, so that list must line up with
                // the spinner's rows.
                FeedbackDialog.ChoiceItem item = feedbackDialog.typeAdapter.items
                        .get(position);
                feedbackDialog.updateProblemSpinner(item.getValue());
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
