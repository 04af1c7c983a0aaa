package com.pelnobex.campusm.fragment.beacons.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

/**
 * Last step of the check-in problem report (screen 54): tells that the details were sent and leads
 * back to the attendance screen, with the home screen under it.
 */
public class AttendanceReportSubmittedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(
                R.layout.fragment_attendance_report_submitted,
                container,
                false);

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(DataHelper.getDatabaseString(getString(R.string.lp_reportProblem_with_checkin)));

        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(DataHelper.getDatabaseString(getString(R.string.lp_details_submitted_successfully)));

        Button button = view.findViewById(R.id.btnDone);
        button.setText(DataHelper.getDatabaseString(getString(R.string.lp_done)));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taken first: once the back stack is voided this screen has no activity.
                FragmentHolder holder = (FragmentHolder) getActivity();
                holder.forceHomeScreenOnTop();
                holder.navigate(38, null);
            }
        });

        return view;
    }

}
