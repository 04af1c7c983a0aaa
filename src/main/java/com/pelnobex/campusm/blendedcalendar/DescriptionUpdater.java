package com.pelnobex.campusm.blendedcalendar;

import android.view.View;

//sets the description text, limiting it to 15 lines and showing the show more button when longer
class DescriptionUpdater implements Runnable {

    final CombiCalendarDetailsFragment fragment;
    final String text;

    DescriptionUpdater(CombiCalendarDetailsFragment fragment, String text) {
        this.fragment = fragment;
        this.text = text;
    }

    @Override
    public void run() {
        fragment.descriptionView.setText(text);

        // getLineCount returns 0 before the view is laid out, so this must run after layout.
        // Sixteen lines, for example, get clamped to 15 with the button shown.
        if (fragment.descriptionView.getLineCount() > 15) {
            fragment.descriptionView.setMaxLines(15);
            fragment.showMoreButton.setVisibility(View.VISIBLE);
        } else {
            fragment.showMoreButton.setVisibility(View.GONE);
        }
    }
}
