/*
 * Toggles the description on CombiCalendarDetailsFragment between unlimited length and 15 lines,
 * and swaps the button's label between show more and show less. The state comes only from the
 * button's current text compared with the localized show-more string.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.view.View;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

//toggles the description between full length and 15 lines
class ShowMoreListener implements View.OnClickListener {

    final CombiCalendarDetailsFragment fragment;

    ShowMoreListener(CombiCalendarDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Any label other than the show-more string, including show less, takes the collapse
        // branch.
        if (fragment.showMoreButton.getText().equals(DataHelper.getDatabaseString(fragment.getString(R.string.lp_eventdesc_showmore)))) {
            // Integer.MAX_VALUE removes the line limit in practice.
            fragment.descriptionView.setMaxLines(Integer.MAX_VALUE);
            fragment.showMoreButton.setText(DataHelper.getDatabaseString(fragment.getString(R.string.lp_eventdesc_showless)));
        } else {
            fragment.descriptionView.setMaxLines(15);
            fragment.showMoreButton.setText(DataHelper.getDatabaseString(fragment.getString(R.string.lp_eventdesc_showmore)));
        }
    }
}
