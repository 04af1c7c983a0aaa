/*
 * Fetches the signed-in person's check-in history from the attendance add-on service in the
 * background and caches it in the local attendance database. doInBackground builds a namespaced
 * XML request holding the person's id and password, posts it to the configured addonURL plus
 * "/attendanceCheckInHistory", and turns the parsed reply into a list of entries. A non-empty list
 * is passed to AttendanceV2DataHelper. onPostExecute then sends an update notice on the main
 * thread, whether or not anything was stored.
 */
package com.pelnobex.campusm.attendanceV2.jobServices;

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

public class CheckinHistoryCacher extends AsyncTask<Void, Void, Void> {

    /**
     * Application object that supplies credentials, configuration defaults and a context; every
     * step dereferences it, so it must not be null.
     */
    cmApp app;

    public CheckinHistoryCacher(cmApp app){
        this.app = app;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // Stays empty when the request or the parsing throws, so the size check after the catch
        // skips the database write.
        ArrayList checkinHistoryEntries = new ArrayList();

        try{

            Document dom4jAttendanceHistory = DocumentHelper.createDocument();
            Namespace attendanceCheckInNamespace = new Namespace("","http://campusm.gw.com/campusm");
            Element domElement= dom4jAttendanceHistory.addElement( new QName("attendanceCheckInHistoryRequest", attendanceCheckInNamespace));
            NetworkHelper.createdom4jElementWithContent(domElement, "personId",app.personId);
            NetworkHelper.createdom4jElementWithContent(domElement, "password", app.password);

            String addonURL=app.defaults.getProperty("addonURL");
            String url=addonURL+"/attendanceCheckInHistory";
            ServiceConnect serviceConnect=new ServiceConnect();
            serviceConnect.app=app;
            serviceConnect.dom4jpayload=dom4jAttendanceHistory;
            serviceConnect.url=url;
            HashMap<String,Object> responseMap=serviceConnect.callService();

            // The reply arrives as nested maps, and "checkInEntries" is handled in two shapes: a
            // HashMap holding one "checkInEntry", or a list used as is. Any other shape leaves the
            // list empty.
            if(responseMap.get("AttCheckInHistoryResponse")!=null && responseMap.get("AttCheckInHistoryResponse") instanceof HashMap) {
                HashMap attChickinHistoryResponseMap = (HashMap) responseMap.get("AttCheckInHistoryResponse");
               if (attChickinHistoryResponseMap.get("checkInEntries") != null && attChickinHistoryResponseMap.get("checkInEntries") instanceof HashMap) {
                    HashMap checkinEntriesMap = (HashMap) attChickinHistoryResponseMap.get("checkInEntries");

                    Object checkinEntryObject = checkinEntriesMap.get("checkInEntry");
                    // The single entry is wrapped in the list, so the helper always receives a
                    // list.
                    checkinHistoryEntries.add(checkinEntryObject);
                } else if (attChickinHistoryResponseMap.get("checkInEntries") != null && attChickinHistoryResponseMap.get("checkInEntries") instanceof ArrayList) {

                    checkinHistoryEntries = (ArrayList) attChickinHistoryResponseMap.get("checkInEntries");
               }
            }

            }catch(Exception e){
            // Any failure is only logged, and the method carries on with whatever the list holds,
            // for example a missing addonURL or a null reply.
            Dbg.e("CheckinHistoryCacher : doInBackground : ", "" + e.getMessage());
        }

        // Only a non-empty result reaches the helper, so a failed or empty fetch leaves the cached
        // history untouched by this task.
        if(checkinHistoryEntries!=null && checkinHistoryEntries.size()>0){
            AttendanceV2DataHelper attendanceV2DataHelper = new AttendanceV2DataHelper(app.getApplicationContext());
            attendanceV2DataHelper.updateCheckinHistoryData(checkinHistoryEntries);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Runs on the main thread after doInBackground, even when nothing was stored.
        AttendanceV2DataHelper attendanceV2DataHelper = new AttendanceV2DataHelper(app);
        attendanceV2DataHelper.notifyATM2DataUpdated(0);
    }
}
