/*
 * Refreshes the cached map positions in the background and, when the refresh succeeds, records
 * when maps and locations were last updated. scheduleJob must run first, because it stores the
 * application object in a static field that onRunJob reads. A shared downloading flag on cmApp
 * makes a run skip the refresh while another one is marked in progress.
 */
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

public class LocationUpdateAndroidJob extends Job {

    public static final String TAG = "job_update_locations";
    /**
     * Set only by scheduleJob; while it is null, onRunJob does no refresh and writes nothing.
     */
    static cmApp app;

    @Override
    @NonNull
    protected Result onRunJob(Params params) {
        if (!cmApp.locDownloading.isDownloading()) {

            if (app != null) {
                // The flag is raised before the fetch and cleared after it, so a run that overlaps
                // this window sees the download as busy and skips it.
                cmApp.locDownloading.setDownloading(true);
                boolean ok = app.getCachedMapPositions(app.getApplicationContext());
                cmApp.locDownloading.setDownloading(false);

                if (ok) {
                    SimpleDateFormat sdfRetrievedDate = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.UK);
                    SimpleDateFormat sdfNow = new SimpleDateFormat("dd MMM yyyy", Locale.UK);
                    // Both update times are read from startup data and reformatted as day, short
                    // month, year and hours:minutes in the UK locale.
                    String maps_date = sdfRetrievedDate.format(DateHelper.getCalFromString(app.startupData.get("latestLocationsLastUpdated")).getTime());
                    String maps_update_date = sdfRetrievedDate.format(DateHelper.getCalFromString(app.startupData.get("latestMapsLastUpdated")).getTime());

                    // Writes two rows for the profile, one labelled map and one labelled location,
                    // each pairing its update time with today's date without a time.
                    app.dh.insertLastDownload(app.profileId, maps_update_date, sdfNow.format(Calendar.getInstance().getTime()), DataHelper.getDatabaseString(app.getString(R.string.lp_map)));
                    app.dh.insertLastDownload(app.profileId, maps_date, sdfNow.format(Calendar.getInstance().getTime()), DataHelper.getDatabaseString(app.getString(R.string.lp_location)));

                    return Result.SUCCESS;
                } else {
                    return Result.FAILURE;
                }
            }

        }

        return null;
    }

    public static void scheduleJob(cmApp _app) {
        app = _app;
        // The job may start between 500 and 10000 milliseconds after scheduling.
        new JobRequest.Builder(LocationUpdateAndroidJob.TAG)
                .setExecutionWindow(500, 10000)
                .build()
                .schedule();
    }
}
