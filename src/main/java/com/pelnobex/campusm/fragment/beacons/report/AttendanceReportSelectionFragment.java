/*
 * Shows the first step of reporting a check-in problem: a yes/no question about the current class
 * and a choice of problem category, with every label looked up through
 * DataHelper.getDatabaseString. The source and detected beacon IDs arrive as fragment arguments
 * and are only carried forward. When Next is pressed with both questions answered, the answers
 * become "Y"/"N" and a category code. These are packed with the carried values under
 * AttendanceReportTextInputFragment's argument keys and passed to the FragmentHolder activity's
 * navigate call; otherwise a toast asks for both answers.
 */
package com.pelnobex.campusm.fragment.beacons.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;

public class AttendanceReportSelectionFragment extends Fragment {

    public static String BACKSTACK_TAG = "_AttendanceReportSelectionFragment";

    public static String ARG_SOURCE = "_SOURCE";
    public static String ARG_DETECT_BEACON = "_DETECT_BEACON";

    private String source;
    private RadioGroup yesNoGroup;
    private RadioGroup problemGroup;
    private ArrayList<String> detectBeaconIds;

    /**
     * Category codes by position: the Nth child of rgProblem picks the Nth entry, e.g. the third
     * button gives NO_VISIBLE_EVENT_OR_BEACON. The layout order and this array must stay in step,
     * and rgProblem may hold at most four children or the lookup in the click handler goes out of
     * bounds.
     */
    private final String[] problemCategories = {"NO_VISIBLE_EVENT", "NO_VISIBLE_BEACON", "NO_VISIBLE_EVENT_OR_BEACON", "OTHER"};


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(
                R.layout.fragment_attendance_report_selection,
                container,
                false);

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(DataHelper.getDatabaseString(getString(R.string.lp_reportProblem_with_checkin)));

        TextView tvSubTitle = view.findViewById(R.id.tvSubTitle);
        tvSubTitle.setText(DataHelper.getDatabaseString(getString(R.string.lp_pleaseTellUs_aboutProblem)));

        TextView tvQuestion1 = view.findViewById(R.id.tvQuestion1);
        tvQuestion1.setText(DataHelper.getDatabaseString(getString(R.string.lp_problemWith_currentClass)));

        yesNoGroup = view.findViewById(R.id.rgYesNO);
        yesNoGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

            }
        });

        TextView tvQuestion2 = view.findViewById(R.id.tvQuestion2);
        tvQuestion2.setText(DataHelper.getDatabaseString(getString(R.string.lp_best_problem_description)));

        RadioButton rbYes = view.findViewById(R.id.rbYes);
        rbYes.setText(DataHelper.getDatabaseString(getString(R.string.lp_Yes)));
        RadioButton rbNo = view.findViewById(R.id.rbNo);
        rbNo.setText(DataHelper.getDatabaseString(getString(R.string.lp_No)));

        problemGroup = view.findViewById(R.id.rgProblem);
        problemGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

            }
        });

        // Without arguments both fields stay null and are passed on as null in the next bundle.
        if (getArguments() != null) {
            source = getArguments().getString(ARG_SOURCE);
            detectBeaconIds = getArguments().getStringArrayList(ARG_DETECT_BEACON);
        }


        RadioButton rbNotSeeEvent = view.findViewById(R.id.rbNotSeeEvent);
        rbNotSeeEvent.setText(DataHelper.getDatabaseString(getString(R.string.lp_couldNotSee_event)));

        RadioButton rbNotSeeRoom = view.findViewById(R.id.rbNotSeeRoom);
        rbNotSeeRoom.setText(DataHelper.getDatabaseString(getString(R.string.lp_couldNotSee_room)));

        RadioButton rbNotSeeEither = view.findViewById(R.id.rbNotSeeEither);
        rbNotSeeEither.setText(DataHelper.getDatabaseString(getString(R.string.lp_couldNotSee_either)));

        RadioButton rbNotSeeOther = view.findViewById(R.id.rbOther);
        rbNotSeeOther.setText(DataHelper.getDatabaseString(getString(R.string.lp_other)));

        Button button = view.findViewById(R.id.btnNext);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both groups need a checked button; getCheckedOptionIndex returns -1 for a group
                // with none checked.
                if (getCheckedOptionIndex(yesNoGroup) == -1
                        || getCheckedOptionIndex(problemGroup) == -1) {

                    Toast.makeText(getActivity(), DataHelper.getDatabaseString(getString(R.string.lp_provideAnswerFor_bothQuestions)),
                            Toast.LENGTH_LONG).show();
                } else {

                    Bundle bundle = new Bundle();
                    bundle.putString(AttendanceReportTextInputFragment.ARG_SOURCE, source);
                    // Only child index 0 maps to "Y"; any other checked child, such as the No
                    // button at index 1, gives "N".
                    bundle.putString(AttendanceReportTextInputFragment.ARG_CURRENT_PROBLEM,
                            getCheckedOptionIndex(yesNoGroup) == 0 ? "Y" : "N");
                    bundle.putString(AttendanceReportTextInputFragment.ARG_PROBLEM_CATEGORY,
                            problemCategories[getCheckedOptionIndex(problemGroup)]);
                    // The beacon list is forwarded exactly as received, possibly null.
                    bundle.putStringArrayList(AttendanceReportTextInputFragment.ARG_DETECT_BEACON, detectBeaconIds);
                    ((FragmentHolder) getActivity()).navigate(53, bundle);

                }
            }
        });


        return view;
    }


    /**
     * Returns the checked button's position among the group's direct children, not its view id, so
     * the layout order decides the answer. It returns -1 when nothing is checked, and also when
     * the checked button is not a direct child, because indexOfChild returns -1; either way the
     * question counts as unanswered.
     */
    private int getCheckedOptionIndex(RadioGroup radioGroup) {
        int id = radioGroup.getCheckedRadioButtonId();
        int index = -1;
        if (id != -1) {
            View radioButton = radioGroup.findViewById(id);
            index = radioGroup.indexOfChild(radioButton);
        }
        return index;
    }

}
