package com.pelnobex.campusm.scheduledjobs;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Runs one pocket guide download and records its last-updated date alongside today's date.
 */
public class PocketGuideUpdateAndroidJob extends Job {
    public static final String TAG = "job_update_pocketguide";
    static cmApp app;


    @Override
    @NonNull
    protected Result onRunJob(Params params) {
        // Shares the pgDownloading flag with other callers so only one pocket guide download runs
        // at a time.
        if (!cmApp.pgDownloading.isDownloading()) {

            // Nothing runs until scheduleJob has stored the app reference in this process.
            if (app != null) {

                // The flag stays set only for the length of the download call and is cleared
                // whether or not it succeeded.
                cmApp.pgDownloading.setDownloading(true);
                boolean ok = app.getCachedPocketGuide();
                cmApp.pgDownloading.setDownloading(false);

                if (ok) {
                    //save pocket guide download date to db
                    SimpleDateFormat sdfRetrievedDate = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.UK);
                    // first get the value of the 'latestPocketGuideLastUpdated' from the start up to find the date
                    Calendar cal = DateHelper.getCalFromString(app.startupData.get("latestPocketGuideLastUpdated"));
                    // Formats the server's update time as "dd MMM yyyy HH:mm" with UK month names.
                    String pocketGuideLastUpdated = sdfRetrievedDate.format(cal.getTime());
                    // format date to save to db
                    SimpleDateFormat sdfNow = new SimpleDateFormat("dd MMM yyyy", Locale.UK);
                    // record the pocket guide update date and the current download date
                    app.dh.insertLastDownload(app.profileId, pocketGuideLastUpdated, sdfNow.format(Calendar.getInstance().getTime()), DataHelper.getDatabaseString(app.getString(R.string.lp_pocketGuide)));
                    //end save update date


                    return Result.SUCCESS;
                } else {
                    return Result.FAILURE;
                }

            }

        }

        // Reached when a download is already running or no app is set; returns no Result even
        // though the method is marked NonNull.
        return null;
    }


    /**
     * Stores the app for the job to use, then schedules it to run within 0.5 to 10 seconds.
     */
    public static void scheduleJob(cmApp _app) {
        app = _app;
        new JobRequest.Builder(PocketGuideUpdateAndroidJob.TAG)
                .setExecutionWindow(500, 10000)
                .build()
                .schedule();

    }
}
