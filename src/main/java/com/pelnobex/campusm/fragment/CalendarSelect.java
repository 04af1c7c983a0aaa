/*
 * Shows the list of calendar views the user can pick from and keeps that list loaded. onCreateView
 * wraps rootPages in the list adapter. onResume starts a CalendarSelectRefresher thread unless a
 * load is already marked as running. loadCalendars either shows the rows saved for the current
 * profile, when offline or already fetched since app startup, or starts a request picked by the
 * "CAL" service details: SSO, CMAUTH, OAuth, or a saved-credential load. Replies are parsed into
 * CalendarRootPageData rows, saved per profile and stamped in app.calendarLUD, may gain a
 * blended-view row, and are swapped into rootPages on the UI thread. OAuth token callbacks rerun
 * loadCalendars.
 */
package com.pelnobex.campusm.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.calendar.CalendarViewControllerListViewAdpter;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.CMAUTHWebServiceHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.OAuthHelper;
import com.pelnobex.campusm.util.OAuthWebServiceHelper;
import com.pelnobex.campusm.util.SSOWebServiceHelper;
import com.pelnobex.campusm.util.timetable.data.TTResponse;
import com.pelnobex.campusm.util.timetable.main.TTMain;
import com.pelnobex.campusm.util.timetable.services.TTWebServiceListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements both OAuth listener interfaces so that token refreshes and logins started for the
 * calendar request report back here. Refresh and token completion then rerun loadCalendars.
 */
public class CalendarSelect extends Fragment implements Serializable, OAuthHelper.oAuthRefreshHelperListener, OAuthHelper.OAuthLoginListener {

    private View rootView;
    public static final String ROOTDATA_KEY = "root";

    public static final String CALENDARITEM_KEY = "calendarItems";
    ListView listView;

    private ActionBar actionBar;
    cmApp app;
    /**
     * The adapter built in onCreateView wraps this very list. Every update therefore clears and
     * refills it in place on the UI thread and then calls notifyDataSetChanged; assigning a new
     * list would leave the adapter showing the old one.
     */
    ArrayList<CalendarRootPageData> rootPages = new ArrayList<CalendarRootPageData>();
    /**
     * Created in onCreateView on the main thread, so posted work runs there. It must exist before
     * hideProgress or loadCalendars is called.
     */
    Handler handler;
    /**
     * Set only when a reauthentication starts, in OAuthCalendarListener or ReauthRunnable.
     * authComplete relies on it having been set by then.
     */
    OAuthHelper oAuthHelper;
    /**
     * Static, so it is shared by every instance: once the password prompt in loadCalendars has
     * been shown, later loads skip it.
     */
    public static boolean hasrun;
    ProgressBar loadingBar;
    /**
     * Cleared in onCreateView and set by loadCalendars when a network load starts. While it is
     * true, onResume does not start another refresher thread.
     */
    private Boolean isLoading;

    /**
     * Posts the change to the handler so that background callbacks can call it; the bar is hidden
     * on the handler's thread.
     */
    final void hideProgress(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A newly created view starts out not loading, so its first onResume starts a refresh.
        isLoading = false;
        // A Handler built with no looper argument binds to the current thread, which is the main
        // thread during onCreateView.
        handler = new Handler();
        rootView = inflater.inflate(R.layout.fragment_calendar_select, container, false);
        // The host activity must be a FragmentHolder; its action bar is kept so onResume can set
        // the title.
        actionBar = ((FragmentHolder)getActivity()).getSupportActionBar();
        loadingBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);

        app = (cmApp)getActivity().getApplication();

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(new CalendarViewControllerListViewAdpter(getActivity(), -1 ,-1, rootPages));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3) {
                // desc is the blended-view label from the string resource, passed through
                // DataHelper.getDatabaseString before it is handed to the FragmentHolder
                // navigation.
                Bundle args = new Bundle();
                args.putString("desc", DataHelper.getDatabaseString(getString(R.string.lp_blendedView)));

                FragmentHolder h = ((FragmentHolder)getActivity());
                h.navigate(47, args);
            }
        });

        // Records a page hit for insights each time the view is created.
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Calendar Select");

        return rootView;
    }
    @Override
    public void onResume() {
        actionBar.setTitle("Select Calendar");

        // The bar is hidden first; a network load started through loadCalendars posts
        // ShowCalendarProgressRunnable before it sends its request.
        hideProgress();
        // A load already marked as running is not restarted. CalendarSelectRefresher is given this
        // fragment and run on a new thread, not on the UI thread.
        if(!isLoading){
            CalendarSelectRefresher cref = new CalendarSelectRefresher(this);
            new Thread(cref).start();
        }
        super.onResume();
    }

    //for getting new token
    @Override
    public void refreshFailed(String reason, int httpResult) {
        Dbg.d("OAUTH", "Couldn't refresh token");
    }

    @Override
    public void refreshComplete(String oauthToken) {
        loadCalendars();
    }

    /**
     * Fetches only when the device is connected and app.startupTime, multiplied by 1000 to match
     * the milliseconds stored in calendarLUD, is later than the last fetch. For example, with
     * startupTime 100 and calendarLUD 99000, 100000 - 99000 > 0, so it fetches. With calendarLUD
     * 100500 the difference is negative, so the rows saved for app.profileId are shown instead. A
     * successful fetch sets calendarLUD to the current time, so later calls use the saved rows
     * while startupTime stays the same.
     */
    final void loadCalendars() {
        if(NetworkHelper.isNetworkConnected(getActivity()) && (this.app.startupTime * 1000L) - this.app.calendarLUD > 0L){
            // Marked before any request starts, so an onResume in the meantime does not start a
            // second load.
            isLoading = true;
            this.handler.post(new ShowCalendarProgressRunnable(this));
            // The "CAL" details pick the branch below: ssoHost first, then accessType CMAUTH, then
            // OAUTH, and otherwise the credential path.
            final HashMap<String, String> conDetails = app.getDetailsForService("CAL");
            TTWebServiceListener ttService = new TTWebServiceListener(){
                @Override
                public void finishedParsingData(Map<String, ?> data) {
                    super.finishedParsingData(data);
                    if(rootPages.size() > 1
                            && app.startupData.containsKey("showBlendedViewInCalendar")
                            && app.startupData.get("showBlendedViewInCalendar") != null
                            && app.startupData.get("showBlendedViewInCalendar").equals("Y")){
                        //Now add the 'Blended view item
                        //add it to rootpages but it is not added to the database
                        CalendarRootPageData rootPage = new CalendarRootPageData();
                        rootPage.setOrder("");
                        rootPage.setDesc(DataHelper.getDatabaseString(getString(R.string.lp_blendedView)));
                        rootPage.setCalType("RBkepSmpCKBVZpMZXvJxZqQmLyEeRDMh");
                        rootPages.add(rootPage);
                    }
                    getActivity().runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            ((CalendarViewControllerListViewAdpter)listView.getAdapter()).notifyDataSetChanged();
                            hideProgress();
                        }
                    });
                }

                @Override
                public void onReauthRequired(@Nullable String userId) {

                }
            };
            // userId stays null when the details have no userid. The OAuth branch passes it to
            // getToken and to the listener, which uses it for reauthentication.
            String userId = null;
            if(conDetails.containsKey("userid"))
                userId = conDetails.get("userid");

            // Runs for every network path, separately from the branch chosen below. Its callback
            // posts CalendarSelectUpdateRunnable through the handler, passing the helper that
            // holds this fragment.
            TTMain.INSTANCE.timeTableStartupRefresh(getContext(), Calendar.getInstance(), new CalendarSelectHelper(this) {
                @Override
                public Unit invoke(TTResponse ttResponse) {
                    ttResponse.getRedirect();

                    handler.post(new CalendarSelectUpdateRunnable(this));
                    return null;
                }
            });


            // SSO branch: SSOWebServiceHelper calls back into this listener. Database writes
            // happen on the callback's thread, and every change to the list is posted to the
            // handler.
            if(conDetails.containsKey("ssoHost")){

                SSOWebServiceHelper sso = new SSOWebServiceHelper(new TTWebServiceListener(){
                    @Override
                    public void setSSOUrl(@NotNull String s) {
                    }

                    @Override
                    public void receiveRedirectURL(@Nullable String s) {
                        super.receiveRedirectURL(s);
                    }

                    @Override
                    public void handleError(String message, String connectionError) {
                        Dbg.v("SSO", message);

                        // An error empties the list so stale calendars are not shown; the list
                        // and the adapter are changed on the UI thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                rootPages.clear();
                                hideProgress();
                                ((CalendarViewControllerListViewAdpter)listView.getAdapter()).notifyDataSetChanged();
                                if(getActivity() != null) {
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                    @Override
                    public void finishedParsingData(Map<String, ?> data, Bundle bundle) {
                        // calViews comes either as an ArrayList with one map per view or as a
                        // single map that holds the only view under "vitem". Both shapes give rows
                        // with order, desc and calType, so a reply with two views yields two rows
                        // and a reply with one view yields one.
                        Object x = ((HashMap<String, Object>)data.get("calendarViewsResponse")).get("calViews");
                        ArrayList<CalendarRootPageData> calAll = new ArrayList<CalendarRootPageData>();

                        if(x instanceof ArrayList){
                            ArrayList<?> calViews = (ArrayList<?>) x;
                            for(int i = 0;i<calViews.size();i++){
                                HashMap<String, String> agendaEntry = (HashMap<String, String>)calViews.get(i);
                                CalendarRootPageData cr = new CalendarRootPageData();
                                cr.setOrder(agendaEntry.get("order"));
                                cr.setDesc(agendaEntry.get("desc"));
                                cr.setCalType(agendaEntry.get("calType"));

                                calAll.add(cr);

                            }
                        } else {
                            HashMap<String, Object> onlyCalView = (HashMap<String, Object>) x;
                            HashMap<String, String> agendaEntry = (HashMap<String, String>)onlyCalView.get("vitem");
                            CalendarRootPageData cr = new CalendarRootPageData();
                            cr.setOrder(agendaEntry.get("order"));
                            cr.setDesc(agendaEntry.get("desc"));
                            cr.setCalType(agendaEntry.get("calType"));

                            calAll.add(cr);

                        }

                        // The list is replaced in place, on the UI thread, because the adapter wraps
                        // this same ArrayList. Each view is also stored under the current profile so
                        // later loads can read it back.
                        for(CalendarRootPageData cr : calAll){
                            app.getDataHelper().insertCalendarValue(cr.getOrder(), cr.getDesc(), cr.getCalType(), app.profileId);
                        }

                        // Stamping the fetch time makes later loadCalendars calls in this session
                        // read the saved rows instead of fetching again.
                        app.calendarLUD = System.currentTimeMillis();

                        // The blended row is added only when more than one real view came back and
                        // startup data has showBlendedViewInCalendar equal to "Y". With three
                        // views the list becomes four, with the blended row last and an empty
                        // order. It is appended after the save loop, which is why it never reaches
                        // the database.
                        if(calAll.size() > 1
                                && app.startupData.containsKey("showBlendedViewInCalendar")
                                && app.startupData.get("showBlendedViewInCalendar") != null
                                && app.startupData.get("showBlendedViewInCalendar").equals("Y")){
                            //Now add the 'Blended view item
                            //add it to rootpages but it is not added to the database
                            CalendarRootPageData rootPage = new CalendarRootPageData();
                            rootPage.setOrder("");
                            rootPage.setDesc(DataHelper.getDatabaseString(app.getString(R.string.lp_blendedView)));
                            rootPage.setCalType("RBkepSmpCKBVZpMZXvJxZqQmLyEeRDMh");
                            calAll.add(rootPage);
                        }
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                rootPages.clear();
                                rootPages.addAll(calAll);
                                ((CalendarViewControllerListViewAdpter)listView.getAdapter()).notifyDataSetChanged();
                                hideProgress();
                            }
                        });

                    }

                    @Override
                    public void onReauthRequired(@Nullable String userId) {

                    }
                }, getActivity());

                // Requests service "CAL"; the outcome arrives in finishedParsingData or
                // handleError above.
                sso.callSSOGetCalendar("CAL");


            } else if(conDetails.containsKey("accessType") && conDetails.get("accessType").equals("CMAUTH")){
                // CMAUTH branch, handled like the SSO branch: an error empties the list and shows
                // a toast, while a result is parsed, saved, stamped and swapped into rootPages on
                // the UI thread.
                CMAUTHWebServiceHelper tsh = new CMAUTHWebServiceHelper(new TTWebServiceListener(){

                    @Override
                    public void handleError(String message, String connectionError) {
                        Dbg.v("CMAUTH", message);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                rootPages.clear();
                                hideProgress();
                                ((CalendarViewControllerListViewAdpter)listView.getAdapter()).notifyDataSetChanged();
                                if(getActivity() != null) {
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                    @Override
                    public void finishedParsingData(Map<String, ?> data, Bundle bundle) {
                        // Same two calViews shapes as in the SSO branch: a list of maps, or one
                        // map under vitem.
                        Object x = ((HashMap<String, Object>)data.get("calendarViewsResponse")).get("calViews");
                        ArrayList<CalendarRootPageData> calAll = new ArrayList<CalendarRootPageData>();

                        if(x instanceof ArrayList){
                            ArrayList<?> calViews = (ArrayList<?>) x;
                            for(int i = 0;i<calViews.size();i++){
                                HashMap<String, String> agendaEntry = (HashMap<String, String>)calViews.get(i);
                                CalendarRootPageData cr = new CalendarRootPageData();
                                cr.setOrder(agendaEntry.get("order"));
                                cr.setDesc(agendaEntry.get("desc"));
                                cr.setCalType(agendaEntry.get("calType"));

                                calAll.add(cr);

                            }
                        } else {
                            HashMap<String, Object> onlyCalView = (HashMap<String, Object>) x;
                            HashMap<String, String> agendaEntry = (HashMap<String, String>)onlyCalView.get("vitem");
                            CalendarRootPageData cr = new CalendarRootPageData();
                            cr.setOrder(agendaEntry.get("order"));
                            cr.setDesc(agendaEntry.get("desc"));
                            cr.setCalType(agendaEntry.get("calType"));

                            calAll.add(cr);

                        }

                        // Rows are saved under app.profileId before the list changes, so the
                        // cached path of loadCalendars can show them later.
                        for(CalendarRootPageData cr : calAll){
                            app.getDataHelper().insertCalendarValue(cr.getOrder(), cr.getDesc(), cr.getCalType(), app.profileId);
                        }

                        app.calendarLUD = System.currentTimeMillis();

                        // Same blended-row rule as the SSO branch: more than one real view and the
                        // flag set to Y.
                        if(calAll.size() > 1
                                && app.startupData.containsKey("showBlendedViewInCalendar")
                                && app.startupData.get("showBlendedViewInCalendar") != null
                                && app.startupData.get("showBlendedViewInCalendar").equals("Y")){
                            //Now add the 'Blended view item
                            //add it to rootpages but it is not added to the database
                            CalendarRootPageData rootPage = new CalendarRootPageData();
                            rootPage.setOrder("");
                            rootPage.setDesc(DataHelper.getDatabaseString(app.getString(R.string.lp_blendedView)));
                            rootPage.setCalType("RBkepSmpCKBVZpMZXvJxZqQmLyEeRDMh");
                            calAll.add(rootPage);
                        }
                        // rootPages is swapped only on the handler's thread, because the adapter
                        // reads that list.
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                rootPages.clear();
                                rootPages.addAll(calAll);
                                ((CalendarViewControllerListViewAdpter)listView.getAdapter()).notifyDataSetChanged();
                                hideProgress();
                            }
                        });

                    }
                }, getActivity());

                tsh.callCMAUTHGetCalendar("CAL");

            } else if(conDetails.containsKey("accessType") && conDetails.get("accessType").equals("OAUTH")){
                // OAuth branch: the stored access token for userId and the service's oAuthScope is
                // sent with the request. OAuthCalendarListener receives the reply and can start a
                // reauthentication with the same userId.
                HashMap<String, Object> token = app.getToken(userId, "accessToken", conDetails.get("oAuthScope"));
                OAuthWebServiceHelper ows = new OAuthWebServiceHelper(new OAuthCalendarListener(this, userId), getActivity());
                ows.callOAuthGetCalendar("CAL", (String) token.get("token"));

            } else {

                // Credential path: with no saved credentials for "CAL" the user is asked for them;
                // otherwise StartCalendarLoadRunnable is posted.
                if(this.app.getCredentialsForService("CAL") == null){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // hasrun lets this prompt appear at most once across all instances.
                            // When the dialog completes, a new refresher thread runs the load
                            // again.
                            if(!hasrun) {
                                hasrun = true;
                                app.createPasswordPromptForCalendarView("CAL", getActivity(), new cmApp.OnAlertDialogCompleteListener() {
                                    @Override
                                    public void onComplete() {
                                        CalendarSelectRefresher cref = new CalendarSelectRefresher(CalendarSelect.this);
                                        new Thread(cref).start();
                                    }
                                });
                            }
                        }
                    });
                    hideProgress();
                } else {
                    try {
                        // An exception from posting is printed and this load is dropped.
                        handler.post(new StartCalendarLoadRunnable(this));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                hideProgress();

            }
        } else {
            // Offline, or already fetched since startup: show the rows saved for the current
            // profile. With none saved, the list is left as it is.
            ArrayList<CalendarRootPageData> roots = this.app.getDataHelper().getCalendarRootData(this.app.profileId);
            if(roots.size() > 0){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // updateCalendarList notifies the adapter, so it runs through the handler.
                        updateCalendarList(roots);
                    }
                });

            }
        }
    }

    /**
     * Replaces rootPages with the given rows and applies the same blended-row rule as the fetch
     * paths, so a cached list looks like a fresh one. The blended row is rebuilt here because it
     * is never saved. Must run on the UI thread, since it notifies the adapter.
     */
    void updateCalendarList(ArrayList<CalendarRootPageData> roots){
        rootPages.clear();
        rootPages.addAll(roots);

        if(rootPages.size() > 1
                && app.startupData.containsKey("showBlendedViewInCalendar")
                && app.startupData.get("showBlendedViewInCalendar") != null
                && app.startupData.get("showBlendedViewInCalendar").equals("Y")){
            //Now add the 'Blended view item
            //add it to rootpages but it is not added to the database
            CalendarRootPageData rootPage = new CalendarRootPageData();
            rootPage.setOrder("");
            rootPage.setDesc(DataHelper.getDatabaseString(getString(R.string.lp_blendedView)));
            rootPage.setCalType("RBkepSmpCKBVZpMZXvJxZqQmLyEeRDMh");
            rootPages.add(rootPage);
        }
        ((CalendarViewControllerListViewAdpter) listView.getAdapter()).notifyDataSetChanged();
    }


    /**
     * Restarts the credential load by posting StartCalendarLoadRunnable; exceptions from posting
     * are printed and ignored.
     */
    public void doDialogReturn() {

        try {
            handler.post(new StartCalendarLoadRunnable(this));
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Username-and-password request for the calendar views. onPreExecute builds the request on the
     * UI thread, doInBackground sends it, and onPostExecute applies the reply on the UI thread,
     * which is why it can change rootPages directly.
     */
    class CalendarLoadTask extends AsyncTask<Void, Void, Void> {
        ServiceConnect serviceConnection;
        HashMap<String, Object> response;
        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                // On an exception the trace is printed and response stays null.
                response = serviceConnection.callService();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {

            // creds must be non-null here; its username and password go into the XML body.
            HashMap<String, String> creds = app.getCredentialsForService("CAL");
            HashMap<String, String> conDetails = app.getDetailsForService("CAL");

            serviceConnection = new ServiceConnect();

            // The body is a calendarViews element in the service namespace, with username and
            // password child elements.
            Document doc = DocumentHelper.createDocument();

            Namespace ns = new Namespace("", "http://gateway.example/mobile");
            Element root = AppHelpers.addQualifiedElement("calendarViews", ns, doc);

            NetworkHelper.createdom4jElementWithContent (root, "username", creds.get("username"));
            NetworkHelper.createdom4jElementWithContent (root, "password", creds.get("password"));

            serviceConnection.app = app;
            serviceConnection.dom4jpayload = doc;
            serviceConnection.proxyAddress = conDetails.get("proxyAddress");
            serviceConnection.proxyKey = conDetails.get("proxyKey");
            serviceConnection.proxyUrl = conDetails.get("proxyUrl");
            serviceConnection.uniProxy = true;
            // Basic auth is set only when both authUser and authPass are present.
            if(conDetails.get("authUser") != null && conDetails.get("authPass") != null){
                serviceConnection.basicAuthUser = conDetails.get("authUser");
                serviceConnection.basicAuthPassword = conDetails.get("authPass");
            }

            // A non-empty serviceURL is used as the request URL; otherwise "/calendarViews" is
            // appended to the default baseURL.
            if(conDetails.containsKey("serviceURL") && !conDetails.get("serviceURL").equals("")){
                serviceConnection.url = conDetails.get("serviceURL");
            } else {
                serviceConnection.url = app.defaults.getProperty("baseURL") + "/calendarViews";
            }

        }

        @Override
        protected void onPostExecute(Void result) {
            // A faultstring means the call failed. A connection-error toast is shown only while
            // the fragment is attached, and the list is left as it was.
            Object faultstring = response.get("faultstring");
            if(faultstring != null) {
                //do some error handling and display a toaster
                if(getActivity() != null) {
                    hideProgress();
                    final String toastdata = DataHelper.getDatabaseString(getString(R.string.lp_connectionError));
                    Toast.makeText(getActivity(), toastdata, Toast.LENGTH_SHORT).show();
                }
            } else {

                if(response.get("returnStatus") != null){
                    hideProgress();
                    if(((HashMap<String, String>)response.get("returnStatus")).get("type").equals("E")){
                        if(((HashMap<String, String>)response.get("returnStatus")).get("desc").equals("Not authorised")
                                || ((HashMap<String, String>)response.get("returnStatus")).get("desc").equals("password is empty") ){
                            //prompt for credentials
                            app.createPasswordPromptForCalendarView("CAL",getActivity());
                            return;
                        }
                    } else if(((HashMap<String, String>)response.get("returnStatus")).get("type").equals("I")){
                        hideProgress();
                        Toast.makeText(getActivity(), DataHelper.getDatabaseString(getString(R.string.lp_Error1)) + ((HashMap<String, String>)response.get("returnStatus")).get("desc"), Toast.LENGTH_SHORT).show();
                        return;
                    }

                }
                if(response.get("calendarViewsResponse") != null){
                    Object x = ((HashMap<String, Object>)response.get("calendarViewsResponse")).get("calViews");
                    ArrayList<CalendarRootPageData> calAll = new ArrayList<CalendarRootPageData>();

                    if(x instanceof ArrayList){
                        ArrayList<?> calViews = (ArrayList<?>) x;
                        for(int i = 0;i<calViews.size();i++){
                            HashMap<String, String> agendaEntry = (HashMap<String, String>)calViews.get(i);
                            CalendarRootPageData cr = new CalendarRootPageData();
                            cr.setOrder(agendaEntry.get("order"));
                            cr.setDesc(agendaEntry.get("desc"));
                            cr.setCalType(agendaEntry.get("calType"));

                            calAll.add(cr);

                        }
                    } else {
                        HashMap<String, Object> onlyCalView = (HashMap<String, Object>) x;
                        HashMap<String, String> agendaEntry = (HashMap<String, String>)onlyCalView.get("vitem");
                        CalendarRootPageData cr = new CalendarRootPageData();
                        cr.setOrder(agendaEntry.get("order"));
                        cr.setDesc(agendaEntry.get("desc"));
                        cr.setCalType(agendaEntry.get("calType"));

                        calAll.add(cr);

                    }

                    // onPostExecute runs on the UI thread, so rootPages is refilled directly while
                    // each row is also saved for the profile.
                    rootPages.clear();
                    for(CalendarRootPageData cr : calAll){
                        app.getDataHelper().insertCalendarValue(cr.getOrder(), cr.getDesc(), cr.getCalType(), app.profileId);
                        rootPages.add(cr);
                    }

                    app.calendarLUD = System.currentTimeMillis();

                    // Checked after the refill, so the count covers real views only.
                    if(rootPages.size() > 1
                                && app.startupData.containsKey("showBlendedViewInCalendar")
                                && app.startupData.get("showBlendedViewInCalendar") != null
                                && app.startupData.get("showBlendedViewInCalendar").equals("Y")){
                            //Now add the 'Blended view item
                        //add it to rootpages but it is not added to the database
                            CalendarRootPageData rootPage = new CalendarRootPageData();
                            rootPage.setOrder("");
                            rootPage.setDesc(DataHelper.getDatabaseString(getString(R.string.lp_blendedView)));
                            rootPage.setCalType("RBkepSmpCKBVZpMZXvJxZqQmLyEeRDMh");
                            rootPages.add(rootPage);
                     }


                    ((CalendarViewControllerListViewAdpter)listView.getAdapter()).notifyDataSetChanged();
                        hideProgress();
                } else {
                    if(getActivity() != null) {
                        hideProgress();
                        final String toastdata = DataHelper.getDatabaseString(getString(R.string.lp_connectionError));
                        Toast.makeText(getActivity(), toastdata, Toast.LENGTH_SHORT).show();
                    }
                }



            }
        }
    }

    /**
     * Exchanges the returned code for a token through oAuthHelper, using the service's
     * oAuthCallbackType. oAuthHelper must already have been set by a reauthentication.
     */
    @Override
    public void authComplete(String token, String serviceID) {
        HashMap<String, String> conDetails = app.getDetailsForServiceId(serviceID);
        oAuthHelper.doUdateTokenWithCode(getActivity(), token, serviceID, conDetails.get("oAuthCallbackType"));

    }

    @Override
    public void oAuthTokenComplete(String oauthToken) {
        loadCalendars();

    }
    @Override
    public void oAuthTokenFailed(String message) {
        Dbg.d("OAUTH", "Couldn't get a new token");
    }


    /**
     * Named base of the timetable-refresh callback in loadCalendars, so that
     * CalendarSelectUpdateRunnable reaches the fragment through it.
     */
    abstract static class CalendarSelectHelper implements Function1<TTResponse, Unit> {
        /**
         * The fragment the callback acts on, fixed at construction.
         */
        final CalendarSelect calendarSelect;

        CalendarSelectHelper(CalendarSelect calendarSelect) {
            this.calendarSelect = calendarSelect;
        }
    }
}
