/*
 * Collects the free-text part of a check-in problem report and submits it. The class and room
 * fields are prefilled from the first active timetable item, if any, and the earlier answers
 * (source, yes/no, category, beacon IDs) come in as arguments. On Submit, after an online check,
 * everything is wrapped in AttendanceReportPayloadHelper, and a background thread sends the
 * generated dom4j document to the addonURL checkInProblem service. Results return to the UI thread
 * through a Handler, which dismisses a blocking progress dialog. It then shows the error text,
 * navigates on, or does nothing more.
 */
package com.pelnobex.campusm.fragment.beacons.report;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;

public class AttendanceReportTextInputFragment extends Fragment {

    public static String BACKSTACK_TAG = "_AttendanceReportTextInputFragment";

    /**
     * AttendanceReportSelectionFragment fills these keys through these same constants, so the two
     * screens stay in step even if a value changes.
     */
    public static String ARG_SOURCE = "_source";
    public static String ARG_CURRENT_PROBLEM = "_currentProblem";
    public static String ARG_PROBLEM_CATEGORY = "_problemType";
    public static String ARG_DETECT_BEACON = "_detectBeacon";

    private EditText eventNameInput;
    private EditText eventPlaceInput;
    private EditText problemDetailInput;
    private ProgressDialog progressDialog;
    private Handler handler;
    /**
     * Room taken from the timetable item when the view is created and sent alongside the possibly
     * edited room text. It is empty when no item exists and stays null if the fragment was not
     * added.
     */
    private String location;

    private String source;
    private String currentProblem;
    private String problemCategory;
    private ArrayList<String> detectBeaconIds;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(
                R.layout.fragment_attendance_report_text_input,
                container,
                false);

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(DataHelper.getDatabaseString(getString(R.string.lp_reportProblem_with_checkin)));

        TextView tvSubTitle = view.findViewById(R.id.tvSubTitle);
        tvSubTitle.setText(DataHelper.getDatabaseString(getString(R.string.lp_pleaseTellUs_aboutProblem)));

        TextView tvQuestion1 = view.findViewById(R.id.tvQuestion1);
        tvQuestion1.setText(DataHelper.getDatabaseString(getString(R.string.lp_nameOfClass_youCouldNotCheckin)));

        eventNameInput = view.findViewById(R.id.etEventName);

        TextView tvQuestion2= view.findViewById(R.id.tvQuestion2);
        tvQuestion2.setText(DataHelper.getDatabaseString(getString(R.string.lp_nameOfRoom_youCouldNotCheckin)));

        eventPlaceInput = view.findViewById(R.id.etEventPlace);

        TextView tvQuestion3 = view.findViewById(R.id.tvQuestion3);
        tvQuestion3.setText(DataHelper.getDatabaseString(getString(R.string.lp_provide_additional_details)));

        problemDetailInput = view.findViewById(R.id.etProblemDetail);

        //read the timetable
        if (isAdded()) {
            cmApp app = (cmApp) getActivity().getApplication();
            //this will get the timetable items from the database and if there are any items, get the first one
            ArrayList<HashMap<String, String>> timetableItems = app.dh.getActiveTimetableItems();

            // Only the first active item is used; its desc1 and locAdd1 prefill the class and room
            // fields, which the user can still edit.
            if (timetableItems != null && timetableItems.size() > 0) {
                HashMap<String, String> item = timetableItems.get(0);

                eventNameInput.setText(item.get("desc1"));
                eventPlaceInput.setText(item.get("locAdd1"));
                location = item.get("locAdd1");

            } else {

                // With no timetable item the fields stay empty and only show hints.
                eventNameInput.setHint(DataHelper.getDatabaseString(getString(R.string.lp_eventName)));
                eventPlaceInput.setHint(DataHelper.getDatabaseString(getString(R.string.lp_eventPlace)));
                location = "";
            }
        }

        if (getArguments() != null) {
            source = getArguments().getString(ARG_SOURCE);
            currentProblem = getArguments().getString(ARG_CURRENT_PROBLEM);
            problemCategory = getArguments().getString(ARG_PROBLEM_CATEGORY);
            detectBeaconIds = getArguments().getStringArrayList(ARG_DETECT_BEACON);
        }


        // Created on the thread running onCreateView, the main thread, so the runnables posted
        // below run there and may touch the dialog and views.
        handler = new Handler();

        Button button = view.findViewById(R.id.btnSubmit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Offline submits stop here with a toast, and nothing is sent.
                boolean internet_available = NetworkHelper.isNetworkConnected(getActivity());
                if(!internet_available) {
                    Toast.makeText(getActivity(),DataHelper.getDatabaseString(getString(R.string.lp_mustBeOnline_toReportProblem)),Toast.LENGTH_LONG).show();
                    return;
                }

                final cmApp app = (cmApp) getActivity().getApplication();
                // Field texts are read now, on the UI thread, so edits made during submission do
                // not change the payload.
                final AttendanceReportPayloadHelper payloadHelper
                        = new AttendanceReportPayloadHelper(app, currentProblem,
                                                            source, problemCategory,
                                                            eventPlaceInput.getText().toString(), location,
                                                            eventNameInput.getText().toString(),
                                                            problemDetailInput.getText().toString(),
                                                            detectBeaconIds);

                // The network is checked a second time; if it dropped since the first check, the
                // click does nothing and shows no message.
                if(NetworkHelper.isNetworkConnected(getActivity())) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_submitting)));
                    progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
                    // Not cancelable, so the user waits until one of the three posted branches
                    // below dismisses it.
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // The service call runs off the main thread, and each outcome returns to it
                    // through handler.post.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                        
                            ServiceConnect sc = new ServiceConnect();
                            Document payload = payloadHelper.generatePayload(getActivity());
                            sc.app = app;
                            sc.dom4jpayload = payload;
                            // The endpoint is the addonURL property from the app defaults with
                            // /checkInProblem appended.
                            String url = app.defaults.getProperty("addonURL") + "/checkInProblem";
                            sc.url = url;

                            // The response is read as sections keyed by name, each a map of
                            // fields; only the returnStatus section is examined.
                            HashMap<String, HashMap<String, String>> res = (HashMap) sc.callService();

                            // When the response has no returnStatus, the progress dialog is only
                            // dismissed.
                            if (res != null && res.get("returnStatus") != null) {
                                String response_type = res.get("returnStatus").get("type");
                                // Type "E" marks a failure whose desc text is shown in an alert;
                                // any other type counts as success.
                                if (response_type.equals("E")) {
                                    final String message = res.get("returnStatus").get("desc");
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            // The fragment may have been detached while the
                                            // request ran, so the dialog is still dismissed but no
                                            // alert is built without an activity.
                                            if (getActivity() != null) {
                                                new AlertDialog.Builder(getActivity())
                                                        .setMessage(message)
                                                        .setPositiveButton("Ok", null)
                                                        .show();
                                            }
                                        }
                                    });
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            // On success the activity navigates with id 54 and no
                                            // arguments, again only while the fragment is
                                            // attached.
                                            if (getActivity() != null) {
                                                ((FragmentHolder) getActivity()).navigate(54, null);
                                            }
                                        }
                                    });
                                }

                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                    }
                                });
                            }
                        }
                    }).start();

                }
            }
        });

        return view;
    }

}
