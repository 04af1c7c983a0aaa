/*
 * Downloads one URL in the background into a cache folder, then hands the saved file to an
 * installed app that can view it. doInBackground opens the connection through HttpClientGenerator
 * and shows a bar or a spinner dialog, depending on whether the content length is known. It then
 * streams the body to a file name not yet taken in that folder. onProgressUpdate moves the bar as
 * bytes arrive. onPostExecute dismisses the dialog, builds a FileProvider URI with a MIME type
 * guessed from the URL, and starts an ACTION_VIEW intent. The URL is the first argument to
 * execute, and cookies must be set before execute.
 */
package com.pelnobex.campusm.object;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.filemanager.FileManager;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

public class DownloadFileTask extends AsyncTask<String, Integer, File> {
    /**
     * Holds the requested URL so onPostExecute can guess the MIME type from it; it is filled in at
     * the start of doInBackground.
     */
    private RequestInfo requestInfo;
    /**
     * Optional Cookie header value, sent with the first request only. It is read only in
     * doInBackground, so it must be set before execute.
     */
    private String cookies = null;
    
    private Activity activity;
    /**
     * Created on the UI thread through runOnUiThread, so it can still be null when progress
     * updates or onPostExecute arrive; hence the null checks.
     */
    private ProgressDialog progressDialog;
    private String cacheDirPath;
    
    public DownloadFileTask(Activity activity) {
        this.activity = activity;
    }
    
    /**
     * Posts to the UI thread, so it can be called from the worker thread as well; the OK button
     * only closes the dialog.
     */
    public void displayErrorDialogWithMessage(final String title,final String message){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setMessage(message).setTitle(title).setPositiveButton("OK", null).show();
            }
        });
    }
    
    public void setCookies(String cookies) {
        this.cookies = cookies;
    }
    
    protected File doInBackground(String... url) {
        File resultFile = null;
        String resultFileName;

        InputStream input = null;
        try {

            requestInfo = new RequestInfo();
            requestInfo.url = url[0];

            // The factory returns null when the URL can't be opened; the next use then throws, and
            // the catch below returns a null result.
            HttpURLConnection connection = HttpClientGenerator.getHttpURLConnection(url[0], "GET");
            
            if (cookies != null) {
                connection.setRequestProperty("Cookie", cookies);
            }

            // determine the file size - to generate progress
            float lenghtOfFile = connection.getContentLength();
            float total = 0;
            // getContentLength is -1 when the server sends no length, and then an indeterminate
            // spinner is shown instead of a 0 to 100 bar.
            if(lenghtOfFile > 0){
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setMessage(DataHelper.getDatabaseString(activity.getString(R.string.lp_downloading)));
                        progressDialog.setMax(100);
                        progressDialog.setProgress(0);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                    }
                });
            }else{
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(DataHelper.getDatabaseString(activity.getString(R.string.lp_downloading)));
                        progressDialog.show();
                    }
                });
            }

            // Files land in the cmCacheFileDir folder returned by Utils.GetFileCacheDir, which is
            // created on first use.
            File cacheDirFolder = Utils.GetFileCacheDir(activity, "cmCacheFileDir");

            if (!cacheDirFolder.exists()) {
                cacheDirFolder.mkdirs();
            }
            cacheDirPath = cacheDirFolder.getAbsolutePath();

            // HERE FILE PATH CALCULATION
            int lastPoint = url[0].lastIndexOf('.');
            // With no Content-Disposition or MIME type passed, the name is derived from the URL
            // alone.
            resultFileName = URLUtil.guessFileName(url[0], null, null);

            // Only an explicit length of zero skips the download; an unknown length of -1 still
            // streams the body. When nothing is written, resultFile stays null and onPostExecute
            // shows no message.
            if(lenghtOfFile != 0){
                // download the file
                input = HttpClientGenerator.openConnectionCheckRedirects(connection);

                // 1 MiB read buffer.
                byte data[] = new byte[1024 * 1024];
                int count = 0;
                String resultFilePath = cacheDirPath + "/" + resultFileName;
                File candidateFile = new File(resultFilePath);
                int index = 1;
              // pick a file name that is not taken yet
              while(candidateFile.exists()){
              // The suffix is built from the original name each time, so names don't pile up. With
              // report.pdf and report(1).pdf taken, the loop tries report(1).pdf, then
              // report(2).pdf, and keeps that.
              int extensionIndex = resultFileName.lastIndexOf(".");
              if (extensionIndex != -1) {
              String ext =      resultFileName.substring(extensionIndex);
              String prefix =      resultFileName.substring(0,extensionIndex);
              resultFilePath = cacheDirPath + "/" + prefix+"("+index+")" +ext;
              index++;
              } else {
              resultFilePath = resultFilePath + "_" + index + ")";
              }
              candidateFile = new File(resultFilePath);
              }
                resultFile = new File(resultFilePath);
                BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(resultFile));

                // Reads until read returns -1 at end of stream. The percentage published is bytes
                // so far over the length: 524288 of 2097152 bytes gives 25.
                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                    total += count;
                    // publishing the progress....
                    publishProgress(Math.round((total / lenghtOfFile) * 100));
                }

                output.flush();
                output.close();
                input.close();
            }

        } catch (Exception e) {
            // Any failure ends here, including a null connection or a refused redirect. resultFile
            // is returned as it stands, so a file cut short by a read error can still be returned.
            e.printStackTrace();

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        return resultFile;
    }

    /**
     * After completing background task Dismiss the progress dialog
     * **/
    @Override
    protected void onPostExecute(File resultFile) {
        // dismiss the dialog after the file was downloaded

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // A null result, from a failure before the file was created or from a zero length, shows
        // no message.
        if(resultFile!=null){
        if ((resultFile).exists()) {
            int targetFileExtensionSeparatorIndex = resultFile.getAbsolutePath().lastIndexOf('.');
            // The type comes from the request URL, not the saved name. For a URL ending in .pdf
            // this gives pdf, which is looked up in lower case in FileManager.MIME_TABELE; if
            // absent, application/pdf is used.
            String mimeExtension = MimeTypeMap.getFileExtensionFromUrl(requestInfo.url);
            // The authority is the package name plus .provider, which must match a FileProvider
            // declared for the app. The cache folder must be among its shared paths, or
            // getUriForFile throws.
            Uri resultFileUri = FileProvider.getUriForFile(this.activity, activity.getApplicationContext().getPackageName() + ".provider", resultFile );
            Intent targetFileIntent = new Intent(Intent.ACTION_VIEW);
            
            String mimeType = FileManager.MIME_TABELE.get(mimeExtension.toLowerCase(Locale.UK));
            if(mimeType != null)
            {
                targetFileIntent.setDataAndType(resultFileUri, mimeType);
            }
            else
            {
                targetFileIntent.setDataAndType(resultFileUri, "application/" + mimeExtension.toLowerCase(Locale.UK));
            }

            targetFileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Lets the receiving app read the content URI it is given.
            targetFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                activity.startActivity(targetFileIntent);
            } catch (ActivityNotFoundException e) {
                displayErrorDialogWithMessage(DataHelper.getDatabaseString(activity.getString(R.string.lp_Error)), DataHelper.getDatabaseString(activity.getString(R.string.lp_cannot_find_app_to_open_file_type)));
            }
        } else {
            displayErrorDialogWithMessage(DataHelper.getDatabaseString(activity.getString(R.string.lp_Error)), DataHelper.getDatabaseString(activity.getString(R.string.lp_cannot_find_download_file)));
        }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progressDialog != null) {
            // Values are percentages because the bar's maximum was set to 100.
            progressDialog.setProgress(progress[0]);
        }
    }

    /**
     * Carries the URL of the running request from doInBackground to onPostExecute.
     */
    private class RequestInfo {
        String url = "";
    }
}
