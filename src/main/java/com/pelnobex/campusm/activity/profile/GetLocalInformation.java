/*
 * Runs a startup step that asks whether to look up local information, then turns an address into a
 * profile choice within the profile group picked by the launching intent. The yes button checks
 * the network and location permission before opening a postcode dialog. The no button runs
 * SearchEmptyPostcodeTask, which asks the group's endpoint for properties without a postcode. Both
 * paths feed a CouncilAddress into handleSelectedAddress, which matches the address's role names
 * against the group's profiles through getSelectedProfile. The match is stored on the shared
 * cmApp, and setup continues through setMatchingProfile, continueLogin, preseeding and
 * launchStartupRunnable, with one progressDialog field handed between these stages.
 */
package com.pelnobex.campusm.activity.profile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.councilm.dialog.PostcodeDialog;
import com.pelnobex.councilm.helper.FlowServiceSubmitter;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.StartupFlow;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class GetLocalInformation extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code for ActivityCompat.requestPermissions; onRequestPermissionsResult does not
     * compare it, so any permission result reaching this activity goes to the pending listener.
     */
    public static final int INTENT_PERMISSION = 125;
    TextView headingView;
    TextView descriptionView;
    Button yesButton;
    Button noButton;
    cmApp app;
    FlowServiceSubmitter submitter;
    /**
     * Keys read by getAuthAccess from the profile group's "authAccess" map to get the service
     * endpoint, basic-auth user name and password.
     */
    public static String address_label = "authEndpoint";
    public static String user_label = "authUsername";
    public static String password_label = "authPassword";
    /**
     * Intent extra keys; TAG_PROFILE_SELECTED carries the index into app.profileGroups that
     * onCreate stores in profileGroupIndex.
     */
    public static String TAG_PROFILE_SELECTED = "profileGroupIndex";
    public static String TAG_SUBTYPE = "subtype";
    /**
     * Index into app.profileGroups; auth settings, the profile list and the failure message are
     * all read from the group at this index.
     */
    int profileGroupIndex = 0;
    /**
     * Role names, spelled as in the profile, that getSelectedProfile matched;
     * handleSelectedAddress clears it before matching, and the list object itself is assigned to
     * app.userAppRoles on a single match, so a later clear here empties that too.
     */
    private ArrayList<Object> matchingRoles = new ArrayList<Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_startup_flow);
        ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());
        headingView = (TextView)findViewById(R.id.tvStepHeading);
        descriptionView = (TextView)findViewById(R.id.tvStepDescription);
        yesButton = (Button)findViewById(R.id.btnStepYes);
        noButton = (Button)findViewById(R.id.btnStepNo);
        app = ((cmApp) GetLocalInformation.this.getApplication());

        headingView.setText(getResources().getText(R.string.get_local_info_title));
        descriptionView.setText("");

        Bundle extras = getIntent().getExtras();
        // getExtras() returns null for an intent with no extras, so the launching intent must
        // carry extras; a missing TAG_PROFILE_SELECTED gives index 0, the first profile group.
        profileGroupIndex = extras.getInt(TAG_PROFILE_SELECTED);
        extras.getString(TAG_SUBTYPE);

        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);

        submitter = new FlowServiceSubmitter(this);
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so the delayed permission callback runs there.
        handler = new Handler();
    }


    /**
     * Background lookup behind the no button: shows a spinner, asks the properties service without
     * a postcode, turns the first returned location into a CouncilAddress and passes it to
     * handleSelectedAddress.
     */
    public class SearchEmptyPostcodeTask extends AsyncTask<Void, Void, CouncilAddress> {
        public SearchEmptyPostcodeTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is kept in the shared progressDialog field, and onPostExecute dismisses
            // whatever that field holds at that point.
            progressDialog = new ProgressDialog(GetLocalInformation.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected CouncilAddress doInBackground(Void... params) {
            // Builds the request document: a propertiesRequest root in the campusm namespace with
            // unqualified children, searchType holding "properties" and a postcode element with no
            // text.
            Document requestDoc = DocumentHelper.createDocument();
            Branch request = AppHelpers.addQualifiedElement(
                    "propertiesRequest", new Namespace("", "http://campusm.gw.com/campusm"), requestDoc
            );
            Element searchTypeRequest = request.addElement(new QName("searchType", Namespace.NO_NAMESPACE));
            searchTypeRequest.addText("properties");

            request.addElement(new QName("postcode", Namespace.NO_NAMESPACE));

            // Endpoint and credentials come from the current profile group; each is null when the
            // group has no authAccess map or lacks that key.
            String attributeselectorURL = getAuthAccess(address_label);
            String attributeselectorUser = getAuthAccess(user_label);
            String attributeselectorPassword = getAuthAccess(password_label);

            ServiceConnect sc = new ServiceConnect();
            sc.url = attributeselectorURL;
            sc.basicAuthUser = attributeselectorUser;
            sc.basicAuthPassword = attributeselectorPassword;
            sc.app = app;
            sc.dom4jpayload = requestDoc;

            // callService runs on this background thread and returns the reply as nested maps; a
            // null reply or one without propertiesResponse makes the task return null.
            HashMap<String, Object> response_Map = sc.callService();


            // unpack the locations
            if (response_Map != null && response_Map.containsKey("propertiesResponse")) {
                HashMap propertiesResponse = (HashMap)response_Map.get("propertiesResponse");
                if (propertiesResponse != null) {
                    ArrayList _locationsList = null;
                    // The service may send "locations" either as a list or as a single entry. A
                    // single entry is wrapped in a list so both shapes go through the same path.
                    // Only the first location is read. A missing "locations" entry or an empty
                    // list gives no address.
                    if (propertiesResponse.get("locations") instanceof ArrayList)
                        _locationsList = (ArrayList)propertiesResponse.get("locations");
                    else {
                        _locationsList = new ArrayList();
                        _locationsList.add(propertiesResponse.get("locations"));
                    }

                    if (_locationsList != null && !_locationsList.isEmpty() && _locationsList.get(0) instanceof HashMap) {
                        HashMap location = (HashMap)_locationsList.get(0);
                        // A location may be wrapped in a further "location" key; unwrapping once
                        // lets the field reads below use the same map in both shapes.
                        if (location.containsKey("location")) {
                            location = (HashMap)location.get("location");
                        }

                        CouncilAddress coundilAddress = null;

                        // Roles are handed on as a map: a roleNames list is stored under
                        // "roleName", a roleNames map makes the location map itself the roles, and
                        // any other type leaves an empty map.
                        if (location.containsKey("roleNames")) {
                            HashMap rolesmap = new HashMap();
                            if (location.get("roleNames") instanceof ArrayList) {
                                rolesmap.put("roleName", location.get("roleNames"));
                            } else if (location.get("roleNames") instanceof HashMap) {
                                rolesmap = location;
                            }

                            coundilAddress = new CouncilAddress((String) location.get("propertyID"),
                                    (String) location.get("description"),
                                    (String) location.get("category"), // PropertyCategory
                                    (String) location.get("postcode"),
                                    0,0,0, rolesmap);

                        } else {
                            // With no roleNames the roles are null, so handleSelectedAddress
                            // collects no role names and takes its no-match error path.
                            coundilAddress = new CouncilAddress((String) location.get("propertyID"),
                                    (String) location.get("description"),
                                    (String) location.get("category"), // PropertyCategory
                                    (String) location.get("postcode"),
                                    0,0,0, null);
                        }

                        return coundilAddress;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(CouncilAddress councilAddress) {
            super.onPostExecute(councilAddress);
            progressDialog.dismiss();

            if (councilAddress != null) {
                noButton.setVisibility(View.GONE);
                yesButton.setVisibility(View.GONE);
                GetLocalInformation.handleSelectedAddress(GetLocalInformation.this, councilAddress, "");
            }
        }
    }

    private OnPermissionRequestListener permissionListener;
    private Handler handler;

    /**
     * Forwards the result after 200 ms through the main-thread handler, then drops the listener,
     * so one stored request receives at most one callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (permissionListener != null)
                    permissionListener.onRequestPermissionsResult(permissions, grantResults);

                permissionListener = null;
            }
        }, 200);
    }

    /**
     * Scans the permissions in order and stops at the first one not granted, taking the rationale
     * flag from that permission only; for example, with FINE granted and COARSE denied the loop
     * breaks at COARSE.
     */
    public void requestPermissions(@NonNull final String[] permissions, String rationale, @NonNull OnPermissionRequestListener listener) {
        boolean showRationale = false;
        boolean permissionDenied = false;

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                permissionDenied = true;

                break;
            }
        }

        // When every permission is already held, the listener is called at once with all results
        // set to PERMISSION_GRANTED and no system request is made.
        if (!permissionDenied) {
            int[] results = new int[permissions.length];

            for (int i = 0; i < permissions.length; i++) {
                results[i] = PackageManager.PERMISSION_GRANTED;
            }

            listener.onRequestPermissionsResult(permissions, results);

            return;
        }

        // Stored before any dialog or system request so onRequestPermissionsResult can find it.
        this.permissionListener = listener;

        // Continue in the rationale dialog starts the system request; Cancel only dismisses,
        // leaving the listener stored and uncalled until a later permission result arrives.
        if (showRationale && rationale != null) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.permission_request_title))
                    .setMessage(rationale)
                    .setPositiveButton(getString(R.string.permission_continue), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(GetLocalInformation.this, permissions, INTENT_PERMISSION);
                        }
                    })
                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, INTENT_PERMISSION);
        }
    }

    /**
     * Opens the system app-details screen for this package, where the user can change permissions
     * by hand.
     */
    public void launchAppSettingsIntent() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getApplication().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Hands the endpoint and credentials to PostcodeDialog through its argument bundle; both of
     * its listeners pass the chosen address and the dialog's tag straight to
     * handleSelectedAddress.
     */
    public void launchPostcodeDialog() {
        String attributeselectorURL = getAuthAccess(address_label);
        String attributeselectorUser = getAuthAccess(user_label);
        String attributeselectorPassword = getAuthAccess(password_label);

        PostcodeDialog postcodeDialog = new PostcodeDialog();
        postcodeDialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
        Bundle amounts = AppHelpers.bundleWithTwoStrings("_serviceUrl", attributeselectorURL, "_serviceuser", attributeselectorUser);
        amounts.putString("_sevicepass", attributeselectorPassword);
        postcodeDialog.setArguments(amounts);
        postcodeDialog.setPostcodeSelectedListener(new PostcodeDialog.OnPostcodeSelectedListener() {
            @Override
            public void onPostcodeSelected(CouncilAddress _selectedAddress, String tag) {
                GetLocalInformation.handleSelectedAddress(GetLocalInformation.this, _selectedAddress, tag);
            }
        });
        postcodeDialog.setOneReturnListener(new PostcodeDialog.OnOnePostcodeReturnListener() {
            @Override
            public void onOnPostcodeReturn(CouncilAddress _selectedAddress, String tag) {
                GetLocalInformation.handleSelectedAddress(GetLocalInformation.this, _selectedAddress, tag);
            }
        });
        postcodeDialog.show(getSupportFragmentManager(), "_ADDRESSDIALOG");
    }

    @Override
    public void onClick(View v) {
        if (!NetworkHelper.isNetworkConnected(getApplicationContext())) {
            new AlertDialog.Builder(this)
                    .setTitle(DataHelper.getDatabaseString(getString(R.string.lp_network_connection_required)))
                    .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_needInternetForFirstTime_tryAgainWhenConnected)))
                    .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GetLocalInformation.this.finish();
                        }
                    })
                    .show();

            return;
        }

        // If checkPermissions returns true the dialog opens at once. Otherwise it opens here only
        // when the stored "_shouldCheckLocation" flag is false, and else waits for
        // permissionRequestListener. That listener stores false in the flag and opens the dialog
        // whatever grantResults hold.
        if (v.getId() == R.id.btnStepYes) {
            OnPermissionRequestListener permissionRequestListener = new OnPermissionRequestListener() {
                @Override
                public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                    SharedPreferencesHelper.saveBoolean(GetLocalInformation.this, "_shouldCheckLocation", false);

                    launchPostcodeDialog();
                }
            };

            if (PermissionsHelper.checkPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION, "_shouldCheckLocation", getString(R.string.location_default_permission_rationale), permissionRequestListener)) {
                launchPostcodeDialog();
            } else {
                if (!SharedPreferencesHelper.getBoolean(GetLocalInformation.this, "_shouldCheckLocation")) {
                    launchPostcodeDialog();
                }
            }
        } else if (v.getId() == R.id.btnStepNo) {
            // The no button searches without a postcode instead of asking for location or showing
            // the dialog.
            new SearchEmptyPostcodeTask().execute();
        }
    }
    /**
     * Reads one value from the current profile group's "authAccess" map and returns null when that
     * map is absent or lacks the key; the group at profileGroupIndex must exist and be a HashMap.
     */
    public String getAuthAccess(String key) {
        // Create variable for System configuration from current profilegroup
        HashMap profileGroup = (HashMap) app.profileGroups.get(profileGroupIndex);
        // Get the authAccessLevels from profligroup
        HashMap authAccessLevels = (HashMap) profileGroup.get("authAccess");

        // Get authAccessLevels from profileGroup response
        HashMap _authAccess = (HashMap) profileGroup.get("authAccess");

        if (_authAccess != null && _authAccess.containsKey(key)) {
            return (String) _authAccess.get(key);
        } else {
            return null;
        }
    }

    /**
     * Static but always given the activity, so it can be called from the postcode dialog's
     * listeners and from SearchEmptyPostcodeTask. Role names are read from the address's
     * "roleName" entry: a String gives one name, a list gives each element, and a map gives its
     * own "roleName" value.
     */
    static void handleSelectedAddress( GetLocalInformation getLocalInformation, final CouncilAddress _selectedAddress, String tag){
        // check if selected address has any roles for specific AD Groups
        ArrayList<String> addressRoles = new ArrayList<String>();

        if (_selectedAddress.getRoles() != null && _selectedAddress.getRoles().containsKey("roleName")) {
            if (_selectedAddress.getRoles().get("roleName") instanceof String)
                addressRoles.add((String)_selectedAddress.getRoles().get("roleName"));
            else if (_selectedAddress.getRoles().get("roleName") instanceof ArrayList) {
                ArrayList rolesList = (ArrayList)_selectedAddress.getRoles().get("roleName");
                for (String val : ((ArrayList<String>)rolesList)) {
                    addressRoles.add(val);
                }
            } else if (_selectedAddress.getRoles().get("roleName") instanceof HashMap) {
                String roleName = (String)((HashMap)_selectedAddress.getRoles().get("roleName")).get("roleName");
                addressRoles.add(roleName);
            }
        }

        // loop through available profiles to see which have a matching role with the address.
        ArrayList<HashMap<String, Object>> matchResults = new ArrayList<HashMap<String, Object>>();
        // Cleared before the loop because getSelectedProfile appends each matched role.
        getLocalInformation.matchingRoles.clear();
        // Each role name maps to at most one profile; nulls and profiles already present are
        // skipped. For example, roles "staff" and "Staff" both matching profile P give one result
        // [P], while matchingRoles gets two entries.
        for (String addressRole : addressRoles) {
            HashMap<String, Object> selectedProfile = getLocalInformation.getSelectedProfile(addressRole);
            if (selectedProfile != null && !matchResults.contains(selectedProfile))
                matchResults.add(selectedProfile);
        }

        // if no matches show error
        if (matchResults.size() == 0) {
            // No match: an error dialog is posted through runOnUiThread, using the group's
            // ldapFailureMessage when present and the default no-matching-roles text otherwise.
            HashMap pGroup = (HashMap) getLocalInformation.app.profileGroups.get(getLocalInformation.profileGroupIndex);
            if (pGroup.get("ldapFailureMessage") != null) {
                ShowTitledMessageDialog instactiateDialog = new ShowTitledMessageDialog(getLocalInformation, DataHelper.getDatabaseString(getLocalInformation.getString(R.string.lp_Error)), (String)pGroup.get("ldapFailureMessage"));
                getLocalInformation.runOnUiThread(instactiateDialog);
            } else {
                ShowTitledMessageDialog instactiateDialog = new ShowTitledMessageDialog(getLocalInformation, DataHelper.getDatabaseString(getLocalInformation.getString(R.string.lp_Error)), DataHelper.getDatabaseString(getLocalInformation.getString(R.string.lp_no_matching_roles)));
                getLocalInformation.runOnUiThread(instactiateDialog);
            }
        }
        // if only one match then set profileId and continue startup
        else if (matchResults.size() == 1) {
            HashMap<String, Object> profile =  matchResults.get(0);
            // Exactly one match: the profile's ID and its startup data become current before the
            // address is stored.
            getLocalInformation.app.profileId = (String) profile.get("profileId");
            getLocalInformation.app.startupData = getLocalInformation.app.dh.getStartupData(getLocalInformation.app.profileId);

            getLocalInformation.app.lastSelectAddress = _selectedAddress;
            // A null tag leaves the stored postcode, property ID, address and category unchanged,
            // though lastSelectAddress is still set above.
            if (tag != null) {
                getLocalInformation.app.setUserPostCode(_selectedAddress.getPostcode());
                getLocalInformation.app.setUserPropertyID(_selectedAddress.getPropertyId());
                getLocalInformation.app.setUserAddress(_selectedAddress.getAddress());
                getLocalInformation.app.setPropertyCategory(_selectedAddress.getCategory());
            }
            getLocalInformation.app.userAppRoles = getLocalInformation.matchingRoles;

            // State is saved before the background setup thread starts, so that thread sees the
            // chosen profile and address.
            getLocalInformation.app.saveState();

            // Kept in the shared progressDialog field, where dismissProgressRunnable or
            // preSeedRunnable can close it later.
            getLocalInformation.progressDialog = ProgressDialog.show( getLocalInformation, DataHelper.getDatabaseString(getLocalInformation.getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getLocalInformation.getString(R.string.lp_loading)), true);
            SetMatchingProfileTask dataFetchingRunnable = new SetMatchingProfileTask(getLocalInformation);
            Thread thread =  new Thread(null, dataFetchingRunnable, "setupStartupBackground");
            thread.start();

            getLocalInformation.noButton.setVisibility(View.GONE);
            getLocalInformation.yesButton.setVisibility(View.GONE);
        } else if (matchResults.size() > 1) {
            // Several matches: a set profileId means a signed-in user, whose address fields are
            // stored; otherwise lastSelectAddress is stored as well. Both cases require a non-null
            // tag.
            if (getLocalInformation.app.profileId != null) {
                // user is logged in so use current profile id but includs address data for profile selection
                if (tag != null) {
                    getLocalInformation.app.setUserPostCode(_selectedAddress.getPostcode());
                    getLocalInformation.app.setUserPropertyID(_selectedAddress.getPropertyId());
                    getLocalInformation.app.setUserAddress(_selectedAddress.getAddress());
                    getLocalInformation.app.setPropertyCategory(_selectedAddress.getCategory());
                }
            } else {
                // User is Anon so store selected address in lastSelectedAddress
                if (tag != null) {
                    getLocalInformation.app.lastSelectAddress = _selectedAddress;

                    getLocalInformation.app.setUserPostCode(_selectedAddress.getPostcode());
                    getLocalInformation.app.setUserPropertyID(_selectedAddress.getPropertyId());
                    getLocalInformation.app.setUserAddress(_selectedAddress.getAddress());
                    getLocalInformation.app.setPropertyCategory(_selectedAddress.getCategory());
                }
            }
            getLocalInformation.app.saveState();

            // show list of matching profiles for user to select.
            String[] profileIdList = new String[matchResults.size()];
            // Profile IDs are listed in matchResults order, which follows the order of the
            // address's role names.
            for (int i = 0; i < profileIdList.length; i++) {
                HashMap<String, Object> profile = matchResults.get(i);
                profileIdList[i] = (String) profile.get("profileId");
            }

            // Registers this activity in app.tbd under "GetLocalInformation" before
            // ListAnonymouseProfiles starts with the candidate IDs and the group index.
            getLocalInformation.app.tbd.put("GetLocalInformation", getLocalInformation);
            Intent anonOptIn = new Intent(getLocalInformation, ListAnonymouseProfiles.class);
            anonOptIn.putExtra("profileIDList", profileIdList);
            anonOptIn.putExtra("profileGroupID", getLocalInformation.profileGroupIndex);
            getLocalInformation.startActivity(anonOptIn);
        }
    }

    /**
     * Returns the first profile in the group whose matchingRoles has a name equal to roleType,
     * ignoring case, and appends that name to matchingRoles. A single profile map is wrapped in a
     * list, and profiles without matchingRoles are skipped. For "staff", profiles A{roleName
     * "Students"} and B["Staff","Admin"] give B, and "Staff" is added.
     */
    public HashMap<String, Object> getSelectedProfile(String roleType) {
        // Create variable for System configuration from current profilegroup
        HashMap profileGroup = (HashMap) app.profileGroups.get(profileGroupIndex);
        ArrayList<HashMap<String, Object>> _profilesList = new ArrayList<HashMap<String, Object>>();
        // Get the profiles array to check if more/less than one profile
        if (profileGroup.get("profiles") instanceof ArrayList) _profilesList = (ArrayList<HashMap<String, Object>>) profileGroup.get("profiles");
        // if profile ArrayList is only single HashMap then just add to profilesArrayList to aid in further processing.
        else _profilesList.add((HashMap<String, Object>) profileGroup.get("profiles"));

        for (int i = 0; i < _profilesList.size(); i++) {

            // handle localisation by checking for matchingRoles
            if (_profilesList.get(i).containsKey("matchingRoles")) {

                // handle multiple matching user groups or just one group
                ArrayList<String> roleArray = new ArrayList<String>();

                // attached matchingRoles array to roleArray
                if (_profilesList.get(i).get("matchingRoles") instanceof ArrayList) roleArray = (ArrayList<String>) _profilesList.get(i).get("matchingRoles");
                // just one matchingRole add to array list
                else if (_profilesList.get(i).get("matchingRoles")instanceof HashMap) roleArray.add((String) ((HashMap<String, Object>) _profilesList.get(i).get("matchingRoles")).get("roleName"));
                else if (_profilesList.get(i).get("matchingRoles") instanceof String) roleArray.add((String) _profilesList.get(i).get("matchingRoles"));

                // array of matchingRoles so loop though there names checking for name match with profile.
                for (String matchingRole : roleArray) {

                    if (matchingRole.equalsIgnoreCase(roleType)) {
                        matchingRoles.add(matchingRole);
                        return _profilesList.get(i);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Sends a list of StartupFlow items through the submitter off the UI thread, then starts
     * LocalInfoContinueLoginTask on a new thread named "continueSetupStartupBackground".
     */
    class SendServicesTask extends AsyncTask {
        final GetLocalInformation outer = GetLocalInformation.this;

        @Override
        protected Object doInBackground(Object[] params) {
            // The first parameter must be an ArrayList, matching the ArrayList[] that
            // setMatchingProfile passes; there it holds an empty list.
            ArrayList<StartupFlow> services = ((ArrayList[]) params)[0];

            submitter.sendServices(services);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            LocalInfoContinueLoginTask dataFetchingRunnable = new LocalInfoContinueLoginTask(SendServicesTask.this);
            Thread _thread = new Thread(null, dataFetchingRunnable, "continueSetupStartupBackground");
            _thread.start();
        }
    }

    /**
     * doSetupAnonUser runs first; on failure only the progress dialog is closed, on the UI thread.
     * Any stored postcode other than the empty string, null included, sends services before
     * continuing, while an empty postcode goes straight to continueLogin.
     */
    public void setMatchingProfile() {
        boolean success = app.doSetupAnonUser(this);
        if (success) {

            if (!"".equals(app.getUserPostcode())) {
                // submit the details to get services profile it back, then set profile and continue
                new SendServicesTask().execute(new ArrayList[]{new ArrayList()});
            } else {
                continueLogin();
            }
        } else {
            runOnUiThread(dismissProgressRunnable);
        }
    }

    /**
     * Starts TutorialPage with NEW_TASK and CLEAR_TOP and shows the splash through runOnUiThread.
     * It records the profile among recent profiles, then runs doStartup. A true result leads to
     * preseeding and a false one only closes the progress dialog.
     */
    public void continueLogin() {
        Intent anonymouse_Intent = new Intent(this, TutorialPage.class);
        anonymouse_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(anonymouse_Intent);

        runOnUiThread(hideSplashRunnable);

        RecentProfile profile = new RecentProfile();
        AppHelpers.setProfileAndDate(profile, app.profileId);
        profile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
        app.getRecentManager().insertRecentProfile(profile);

        boolean directStart = app.doStartup(this, true, true);
        if (directStart) {
            runOnUiThread(preSeedRunnable);
        } else {
            runOnUiThread(dismissProgressRunnable);
        }
    }

    /**
     * Hides the action bar and shows the splash container; getSupportActionBar must not return
     * null here.
     */
    private Runnable hideSplashRunnable = new Runnable() {

        @Override
        public void run() {
            ActionBar abar = getSupportActionBar();
            abar.hide();
            RelativeLayout rlSplashContainer = (RelativeLayout) findViewById(R.id.rlSplashContainer);
            rlSplashContainer.setVisibility(View.VISIBLE);
        }

    };
    /**
     * Replaces any open dialog with a horizontal one starting at 0 and passes preseeding to a new
     * thread named "preSeedImages"; errors from the old dialog's dismiss are ignored so the new
     * one still appears.
     */
    private Runnable preSeedRunnable = new Runnable() {

        @Override
        public void run() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception ignored) {}
            }

            progressDialog = new ProgressDialog(GetLocalInformation.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
            progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_configuring_app)));
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.show();

            Runnable dataFetchingRunnable = new Runnable() {
                @Override
                public void run() {
                    doPreSeed();
                }
            };

            Thread thread = new Thread(null, dataFetchingRunnable, "preSeedImages");
            thread.start();
        }
    };

    /**
     * Runs on the preseed thread and passes the current progressDialog to doPreSeedImages, then
     * waits for the tutorial flag before posting launchStartupRunnable to the UI thread.
     */
    public void doPreSeed() {
        ((cmApp) getApplication()).doPreSeedImages(this, progressDialog);

        // Blocks this background thread until hasShowTutorialPage is set; the bounded wait re-reads
        // the flag, so a notify that comes before wait() is not missed. Leave it off the UI thread.
        if (!cmApp.hasShowTutorialPage) {
            final Boolean tutorialLock = cmApp.hasShowTutorialPage;
            synchronized (tutorialLock) {
                try {
                    while (!cmApp.hasShowTutorialPage) tutorialLock.wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        runOnUiThread(launchStartupRunnable);
    }

    /**
     * Closes the progress dialog and registers this activity in app.tbd under "AVAILABLEPROFILE".
     * It starts FragmentHolder, and only then clears the app's history list.
     */
    private Runnable launchStartupRunnable = new Runnable() {

        @Override
        public void run() {
            cmApp app = (cmApp) getApplication();
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception ignored) {}
            }

            app.tbd.put("AVAILABLEPROFILE", GetLocalInformation.this);

            Intent mainIntent = new Intent(GetLocalInformation.this, FragmentHolder.class);
            startActivity(mainIntent);

            app.clearHistoryList();
        }

    };
    /**
     * Shared progress dialog: set by SearchEmptyPostcodeTask, handleSelectedAddress and
     * preSeedRunnable, read by doPreSeed on a background thread, and set to null by the runnables
     * that dismiss it.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Null-checks and nulls the field after dismissing, so posting it more than once does no harm.
     */
    private Runnable dismissProgressRunnable = new Runnable() {

        @Override
        public void run() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception ignored) {}
            }
        }

    };
}
