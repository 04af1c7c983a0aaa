/*
 * Downloads a lecturer's student list for one event as a scheduled job and stores it locally.
 * onStartJob reads the "eventRef" extra and starts StudentListDownloadTask on the thread pool. The
 * task posts a namespaced XML request with the person's credentials and the eventRef to addonURL
 * plus "/retrieveLecturerStudentListService". It reduces the "students" value to a list and
 * inserts it through AttendanceV2DataHelper with the eventRef. Results reach the rest of the app
 * only as broadcasts, because the job returns right away.
 */
package com.pelnobex.campusm.attendanceV2.jobServices;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class DownloadStudentListJobService extends JobService {
    public static final String JOB_TAG = "_student-list_download_job";

    /**
     * Task started by the latest onStartJob; the reference is kept but not read elsewhere here.
     */
    StudentListDownloadTask studentListTask;
    cmApp app;
    /**
     * Event whose students are downloaded. It is written by onStartJob on the main thread and read
     * by the task on a background thread; a null or empty value makes the task do nothing.
     */
    String eventRef ="";
    @Override
    public boolean onStartJob(JobParameters params) {
        // The entry point to the job. Runs on the main thread, so the download
        // is handed off to a background task.

        // Returns false: no further work is held for this job.

        Dbg.i("DownloadStudentListJobService", "Student List Download Job started...");

        // A job without the "eventRef" extra yields null here, which the task treats like an empty
        // reference.
        eventRef = params.getExtras().getString("eventRef");

        app = (cmApp) this.getApplication();
        // Without an application object no task starts, yet the job still reports that it has no
        // ongoing work.
        if (app != null) {
            studentListTask = new StudentListDownloadTask();
            studentListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Called if the job must be stopped before jobFinished() has been called.

        jobFinished(params, false);

        // Returning false tells the scheduler not to reschedule the interrupted job.
        return false;
    }

    class StudentListDownloadTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {

            try {

                // Starts empty, so a reply without a usable "students" value leaves nothing to
                // insert.
                ArrayList studentListenrics = new ArrayList();


                // A null or empty eventRef skips the request and every broadcast, so listeners
                // receive neither success nor error.
                if(null!=eventRef && !eventRef.equals("")) {

                    Document dom4jAttendanceHistory = DocumentHelper.createDocument();
                    Namespace attendanceCheckInNamespace = new Namespace("", "http://campusm.gw.com/campusm");
                    Element domElement = dom4jAttendanceHistory.addElement(new QName("retrieveLecturerStudentListRequest", attendanceCheckInNamespace));
                    NetworkHelper.createdom4jElementWithContent(domElement, "personId", app.personId);
                    NetworkHelper.createdom4jElementWithContent(domElement, "password", app.password);
                    NetworkHelper.createdom4jElementWithContent(domElement, "eventRef", eventRef);

                    String addonURL = app.defaults.getProperty("addonURL");
                    String url = addonURL + "/retrieveLecturerStudentListService";
                    ServiceConnect serviceConnect = new ServiceConnect();
                    serviceConnect.app = app;
                    serviceConnect.dom4jpayload = dom4jAttendanceHistory;
                    serviceConnect.url = url;
                    HashMap<String, Object> responseMap = serviceConnect.callService();

                    //notify the user that the student list was downloaded
                    Intent broadcastIntent = new Intent();
                    // Sent as soon as any reply map returns, before it is checked. A successful
                    // download therefore produces this action twice, and a failed one produces it
                    // just before DOWNLOAD_ERROR.
                    broadcastIntent.setAction("come.pelnobex.campusm.ATTENDANCE_STUDENT_LIST_DOWNLOADED");
                    app.getApplicationContext().sendBroadcast(broadcastIntent);


                    // The reply is nested maps, and "students" is either a HashMap holding one
                    // "student" or a list that is used as is.
                    if (responseMap.get("retrieveLecturerStudentListResponse") != null && responseMap.get("retrieveLecturerStudentListResponse") instanceof HashMap) {
                        HashMap studentListResponseMap = (HashMap) responseMap.get("retrieveLecturerStudentListResponse");

                        if (studentListResponseMap.get("students") != null && studentListResponseMap.get("students") instanceof HashMap) {
                            HashMap studentsMap = (HashMap) studentListResponseMap.get("students");

                            Object studentEntryObject = studentsMap.get("student");
                            // The single student is wrapped so insertStudentsForAttendanceV2
                            // always receives a list.
                            studentListenrics.add(studentEntryObject);
                        } else if (studentListResponseMap.get("students") != null && studentListResponseMap.get("students") instanceof ArrayList) {

                            studentListenrics = (ArrayList) studentListResponseMap.get("students");
                        }

                        // An empty student list inserts nothing and sends neither the second
                        // success broadcast nor an error.
                        if(studentListenrics!=null && studentListenrics.size()>0){
                            AttendanceV2DataHelper attendanceV2DataHelper = new AttendanceV2DataHelper(app.getApplicationContext());
                            attendanceV2DataHelper.insertStudentsForAttendanceV2(studentListenrics,eventRef);

                            //notify the user that the student list was downloaded
                            Intent broadcastIntent2 = new Intent();
                            broadcastIntent2.setAction("come.pelnobex.campusm.ATTENDANCE_STUDENT_LIST_DOWNLOADED");
                            app.getApplicationContext().sendBroadcast(broadcastIntent2);

                        }
                    }else{
                        // A reply without the expected root element is reported as a download
                        // error.
                        Intent broadcastIntent2 = new Intent();
                        broadcastIntent2.setAction("come.pelnobex.campusm.ATTENDANCE_STUDENT_LIST_DOWNLOAD_ERROR");
                        app.getApplicationContext().sendBroadcast(broadcastIntent2);
                    }

                }

            } catch (Exception e) {
                // Any exception, including a null reply map, is logged at info level and reported
                // with the error broadcast.
                Dbg.i("DownloadStudentListJobService : doInBackground : ", "" + e.getMessage());
                Intent errorIntent = new Intent();
                errorIntent.setAction("come.pelnobex.campusm.ATTENDANCE_STUDENT_LIST_DOWNLOAD_ERROR");
                app.getApplicationContext().sendBroadcast(errorIntent);
            }

            return null;
        }
    }

}
