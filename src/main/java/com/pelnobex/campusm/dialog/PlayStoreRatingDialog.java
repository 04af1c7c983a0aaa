/*
 * Shows a prompt, after feedback has been sent, asking the user to review the app on the Play
 * Store. All texts come from DataHelper.getDatabaseString. "Not Now" only closes the dialog, while
 * OK opens the store address held by the cmApp application object and then closes it.
 */
package com.pelnobex.campusm.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

public class PlayStoreRatingDialog extends DialogFragment {

	private View rootView;

	/**
	 * Empty public constructor, which the fragment framework needs to recreate the dialog.
	 */
	public PlayStoreRatingDialog(){
	}

//Lifecycle Events
//****************
	@Override public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.dialog_rating_nag, null);

		TextView header = (TextView) rootView.findViewById(R.id.rating_header);
        TextView feedbackBody = (TextView) rootView.findViewById(R.id.feedbackBody);

		header.setText(DataHelper.getDatabaseString(getContext(), R.string.lp_Thank_you_your_feedback_has_been_sent));

        feedbackBody.setText(DataHelper.getDatabaseString(getContext(),
                R.string.lp_If_you_like_the_app_please_consider_leaving_a_review_on_the_Play_Store_));

        Button cancelButton = (Button) rootView.findViewById(R.id.btnCancel);

        cancelButton.setText(DataHelper.getDatabaseString(getContext(), R.string.lp_Not_Now));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        Button okButton = (Button) rootView.findViewById(R.id.btnOK);

        okButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_OK)));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is taken from cmApp.androidMarketplaceUrl and opened with a view
                // intent; the dialog closes after the activity is started.
                String appId = ((cmApp)getActivity().getApplication()).androidMarketplaceUrl;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appId));
                getActivity().startActivity(intent);
                getDialog().dismiss();
            }
        });

		// Hides the title bar, so only the inflated layout is shown.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		return rootView;
	}
}
