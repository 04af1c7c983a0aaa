package com.pelnobex.campusm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import androidx.multidex.MultiDex;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.SetupCredentialsCMAUTHViewController;
import com.pelnobex.campusm.activity.profile.SetupCredentialsSSOViewController;
import com.pelnobex.campusm.activity.profile.SetupUniversityCredentials;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.filemanager.FileViewController;
import com.pelnobex.campusm.fragment.WebApp;
import com.pelnobex.campusm.helper.EncryptionHelper;
import com.pelnobex.campusm.listener.OnBeaconInRangeListener;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.SwitchProfileHelper;
import com.pelnobex.campusm.util.Utils;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Application-wide holder of session state (credentials, startup data, defaults, listeners) that
 * also receives beacon region callbacks as the BootstrapNotifier.
 */
public class cmApp extends Application implements BootstrapNotifier {
    /**
     * Allow-list for insight hit types; addHitToInsightExtendedParams compares against these
     * entries exactly and case-sensitively, so a type must match one of them character for
     * character.
     */
    private static String[] hitTypes = {"Page", "Menu", "Maps", "Content", "Locations", "Resources", "Banner", "Session","StartupHitStartupHit", "Biometrics" };
    public DataHelper dh;
    public boolean hasUsedLDAPProfile;
    private String userPropertyCategory;
    AlertDialog alertDialog;
    private BeaconManager beaconManager;
    public String password;
    public String personId;
    public String profileId;
    public RecentManager recentManager;
    public HashMap<String, String> startupData;
    public Properties defaults = new Properties();
    private ArrayList<NotificationActionListener> notificationActionListeners = new ArrayList<>();
    /**
     * Every non-null value placed here must be an Activity, because clearHistoryList casts each
     * value to Activity and finishes it.
     */
    public HashMap<String, Object> tbd = new HashMap<>();
    private ArrayList<OnBeaconInRangeListener> beaconInRangeListeners = new ArrayList<>();
    // 0 = available, 2 = bluetooth off or unavailable, 3 = no BLE support or no beacon manager
    private int beaconAccessState = 1;
    private boolean attendanceEnabled = false;
    private int retryCount = 0;
    ArrayList<OnRetrieveCalendarRequestComplete> calendarRequestListeners = new ArrayList<>();
    /**
     * Beacons already handed to processBeacon, compared with equals; nothing shown here removes
     * entries, so a beacon is processed once per process lifetime.
     */
    private ArrayList<Beacon> beaconList = new ArrayList<>();

    public abstract static class NotificationActionListener {
        public abstract void notificationActionChanged();
    }

    public static abstract class OnRetrieveCalendarRequestComplete {
        public abstract void onRetrieveCalendarComplete();

        public abstract void onRetrieveCalendarStarted();
    }

    /**
     * Reads fileName.bin from the files dir, or else the numbered parts. Each part is decrypted on
     * its own, so every part must be a separately encrypted blob. Returns "" when neither the
     * single file nor fileName_0.bin exists.
     */
    private String readDataFile(String fileName, boolean encrypted) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String separator = File.separator;
        String path = getFilesDir() + separator + fileName + ".bin";
        String content;
        if (new File(path).exists()) {
            BufferedInputStream stream = new BufferedInputStream(new FileInputStream(path), 4096);
            content = encrypted ? EncryptionHelper.decryptText(NetworkHelper.convertStreamToString(stream))
                    : NetworkHelper.convertStreamToString(stream);
        } else {
            // No single file: join the numbered parts fileName_0.bin, fileName_1.bin, ...
            int index = 0;
            String partPath = getFilesDir() + separator + fileName + "_" + 0 + ".bin";
            content = "";
            // Reading stops at the first missing index; with _0 and _2 present but no _1, only _0
            // is read.
            while (new File(partPath).exists()) {
                BufferedInputStream stream = new BufferedInputStream(new FileInputStream(partPath), 4096);
                content = encrypted ? content + EncryptionHelper.decryptText(NetworkHelper.convertStreamToString(stream))
                        : content + NetworkHelper.convertStreamToString(stream);
                index++;
                partPath = getFilesDir() + File.separator + fileName + "_" + index + ".bin";
            }
        }
        return content;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must come after super.attachBaseContext so a base context exists, and before any class
        // from a secondary dex is loaded.
        MultiDex.install(this);
    }

    /**
     * Returns true only when beaconAccessState ends up 0; every other path returns false and
     * records 2 or 3.
     */
    public boolean checkBluetoothStatus() {
        if (beaconManager == null) {
            this.beaconAccessState = 3;
            return false;
        }
        try {
            this.beaconManager.updateScanPeriods();
        } catch (RemoteException e) {
            // A RemoteException from the scan-period update triggers reinitBeaconMonitor; the
            // availability check below still runs afterwards.
            reinitBeaconMonitor();
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        try {
            // checkAvailability throws BleNotAvailableException when the device has no BLE, which
            // maps to state 3. A false result maps to state 2.
            if (this.beaconManager.checkAvailability()) {
                BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBTAdapter == null) {
                    this.beaconAccessState = 3;
                    return false;
                } else if (mBTAdapter.isEnabled()) {
                    this.beaconAccessState = 0;
                    return true;
                } else {
                    this.beaconAccessState = 2;
                    return false;
                }
            }
            this.beaconAccessState = 2;
            return false;
        } catch (BleNotAvailableException e3) {
            this.beaconAccessState = 3;
            return false;
        }
    }

    /**
     * Returns a formatter whose hour style follows the device 12/24-hour setting. It may rewrite
     * the pattern and store it back into defaults under key, so later lookups see the converted
     * pattern.
     */
    public SimpleDateFormat convertDate(String datePattern, String key, Date value, Context context) {
        int monthFormat;
        int dateFormat;
        Locale locale = getResources().getConfiguration().locale;
        Boolean b24TimeOn = DateFormat.is24HourFormat(context);
        if (key.contains("timeDateFormat") || key.contains("dateFormat") || key.contains("newsDateFormat") || key.contains("newsDateTimeFormat")) {
            // Records where day and month sit in the pattern. For "dd/MM/yyyy hh:mm a", d is at 0
            // and M at 3. Other keys read these stored positions later.
            monthFormat = datePattern.indexOf("M");
            dateFormat = datePattern.indexOf("d");
            SharedPreferences.Editor editor = getSharedPreferences("cmPrefs", 0).edit();
            editor.putInt("dateOrderDD", dateFormat);
            editor.putInt("dateOrderMM", monthFormat);
            editor.apply();
        } else if (key.contains("calendarTimeFormat")) {
            // defaults must already hold timeDateFormat here, or indexOf is called on null.
            String timeDateFormat = (String) this.defaults.get("timeDateFormat");
            monthFormat = timeDateFormat.indexOf("M");
            dateFormat = timeDateFormat.indexOf("d");
        } else {
            // If no format key has been seen yet, both positions read as 0, so month is never
            // after day and the hh-to-HH branch below cannot fire.
            dateFormat = getSharedPreferences("cmPrefs", 0).getInt("dateOrderDD", 0);
            monthFormat = getSharedPreferences("cmPrefs", 0).getInt("dateOrderMM", 0);
        }
        // Day-first pattern, 12-hour, on a 24-hour device. "dd/MM/yyyy hh:mm a" becomes
        // "dd/MM/yyyy HH:mm". Only " a" with its leading space is removed.
        if (datePattern.contains("hh") && b24TimeOn && monthFormat > dateFormat) {
            datePattern = datePattern.replace("hh", "HH");
            if (datePattern.contains("a")) {
                datePattern = datePattern.replace(" a", "");
            }
            this.defaults.put(key, datePattern);
            return new SimpleDateFormat(datePattern, Locale.getDefault());
        } else if ((!datePattern.contains("HH") || b24TimeOn) && (!datePattern.contains("HH") || dateFormat <= monthFormat)) {
            return new SimpleDateFormat(datePattern, Locale.getDefault());
        } else {
            // 24-hour pattern shown on a 12-hour device, or in day-first order. "dd/MM/yyyy HH:mm"
            // becomes "dd/MM/yyyy hh:mm a". With no 'm' in the pattern, lastIndexOf gives -1 and "
            // a" is inserted at the very start.
            datePattern = datePattern.replace("HH", "hh");
            datePattern = new StringBuffer(datePattern).insert(datePattern.lastIndexOf("m") + 1, " a").toString();
            this.defaults.put(key, datePattern);
            return new SimpleDateFormat(datePattern, Locale.getDefault());
        }
    }

    public AlertDialog createPasswordPromptForCalendarView(String itemName, Activity activity) {
        return createPasswordPromptForCalendarView(itemName, activity, null);
    }

    /**
     * Looks up the service whose sitems list holds an item named itemName and takes its prompt and
     * default credentials. The break leaves only the inner loop, so if several services list the
     * item, the last one's values are used.
     */
    public AlertDialog createPasswordPromptForFileManager(String itemName, Activity activity) {
        ArrayList<Object> serviceArr = getServices(profileId);
        int promptDefaultCredentials = 0;
        String defaultUsername = null;
        String defaultPassword = null;
        String prompt = "";
        for (int x = 0; x < serviceArr.size(); x++) {
            if ((((HashMap) serviceArr.get(x)).get("sitems") instanceof ArrayList<?>)) {
                for (int y = 0; y < ((ArrayList) ((HashMap) serviceArr.get(x)).get("sitems")).size(); y++) {
                    if (((HashMap) ((ArrayList) ((HashMap) serviceArr.get(x)).get("sitems")).get(y)).get("sname").equals(itemName)) {
                        final String finalUserId = (String) ((HashMap) serviceArr.get(x)).get("userid");
                        prompt = (String) ((HashMap) serviceArr.get(x)).get("prompt");
                        defaultUsername = (String) ((HashMap) serviceArr.get(x)).get("defaultUsername");
                        defaultPassword = (String) ((HashMap) serviceArr.get(x)).get("defaultPassword");
                        String promptDCFlag = (String) ((HashMap) serviceArr.get(x)).get("promptDefaultCredentials");
                        // Defaults are pre-filled only when the flag is "Y" in any case. A missing
                        // flag leaves the fields empty.
                        if (promptDCFlag != null && promptDCFlag.equalsIgnoreCase("Y")) {
                            promptDefaultCredentials = 1;
                        }
                        break;
                    }
                }
            }
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.dialog_password_prompt, null);
        ((EditText) dialogView.findViewById(R.id.username)).setHint(DataHelper.getDatabaseString(getString(R.string.lp_username)));
        ((EditText) dialogView.findViewById(R.id.password)).setHint(DataHelper.getDatabaseString(getString(R.string.lp_password)));
        if (promptDefaultCredentials == 1) {
            EditText username = dialogView.findViewById(R.id.username);
            EditText password = dialogView.findViewById(R.id.password);
            if (defaultUsername != null) {
                username.setText(defaultUsername);
            }
            if (defaultPassword != null) {
                password.setText(defaultPassword);
            }
        }
        // After storing the entered credentials, the caller is told to resume, using whichever
        // return hook its activity type provides.
        AlertDialog create = new AlertDialog.Builder(activity).setMessage(prompt).setView(dialogView).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setCredentialsForService(itemName, ((EditText) dialogView.findViewById(R.id.username)).getText().toString(), ((EditText) dialogView.findViewById(R.id.password)).getText().toString());
                if (activity instanceof FileViewController) {
                   ((FileViewController) activity).doDialogReturn();
                } else if (activity instanceof FragmentHolder) {
                    ((FragmentHolder) activity).doDialogReturnForFileViewController();
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        // The dialog is still created and returned when the activity is finishing, but it is not
        // shown, so a window is never attached to a dying activity.
        if (!activity.isFinishing()) {
            create.show();
        }
        return create;
    }

    /**
     * Same lookup and dialog as the file-manager prompt, but Ok only stores the credentials and
     * notifies nobody.
     */
    public AlertDialog createPasswordPromptForService(String itemName, Activity activity) {
        ArrayList<Object> serviceArr = getServices(profileId);
        int promptDefaultCredentials = 0;
        String defaultUsername = null;
        String defaultPassword = null;
        String prompt = "";
        for (int x = 0; x < serviceArr.size(); x++) {
            if ((((HashMap) serviceArr.get(x)).get("sitems") instanceof ArrayList<?>)) {
                for (int y = 0; y < ((ArrayList) ((HashMap) serviceArr.get(x)).get("sitems")).size(); y++) {
                    if (((HashMap) ((ArrayList) ((HashMap) serviceArr.get(x)).get("sitems")).get(y)).get("sname").equals(itemName)) {
                        final String finalUserId = (String) ((HashMap) serviceArr.get(x)).get("userid");
                        prompt = (String) ((HashMap) serviceArr.get(x)).get("prompt");
                        defaultUsername = (String) ((HashMap) serviceArr.get(x)).get("defaultUsername");
                        defaultPassword = (String) ((HashMap) serviceArr.get(x)).get("defaultPassword");
                        String promptDCFlag = (String) ((HashMap) serviceArr.get(x)).get("promptDefaultCredentials");
                        if (promptDCFlag != null && promptDCFlag.equalsIgnoreCase("Y")) {
                            promptDefaultCredentials = 1;
                        }
                        break;
                    }
                }
            }
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.dialog_password_prompt, null);
        EditText username = dialogView.findViewById(R.id.username);
        EditText password = dialogView.findViewById(R.id.password);
        username.setHint(DataHelper.getDatabaseString(getString(R.string.lp_username)));
        password.setHint(DataHelper.getDatabaseString(getString(R.string.lp_password)));
        if (promptDefaultCredentials == 1) {
            if (defaultUsername != null) {
                username.setText(defaultUsername);
            }
            if (defaultPassword != null) {
                password.setText(defaultPassword);
            }
        }
        AlertDialog create = new AlertDialog.Builder(activity).setMessage(prompt).setView(dialogView).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setCredentialsForService(itemName, ((EditText) dialogView.findViewById(R.id.username)).getText().toString(), ((EditText) dialogView.findViewById(R.id.password)).getText().toString());
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        if (!activity.isFinishing()) {
            create.show();
        }
        return create;
    }

    public AlertDialog createPasswordPromptForServiceWithUserId(String itemName, WebApp activity, MenuItem item) {
        return createPasswordPromptForServiceWithUserId(itemName, activity, item, true);
    }

    /**
     * With an LDAP-style profile, opens the setup screen for the first current profile group
     * found, checked in the order AUTHGROUP, SSOGROUP, CMAUTH. Otherwise a single password prompt
     * is shown.
     */
    public void createPasswordPromptForStartupNotAuthorising(Activity activity) {
        if (hasUsedLDAPProfile) {
            SwitchProfileHelper sph = new SwitchProfileHelper(activity);
            int index = sph.isCurrentProfile("AUTHGROUP");
            int index2 = sph.isCurrentProfile("SSOGROUP");
            int index3 = sph.isCurrentProfile("CMAUTH");
            if (index >= 0) {
                Intent currentActivity = new Intent(activity, SetupUniversityCredentials.class);
                currentActivity.putExtra("profileGroupIndex", index);
                currentActivity.putExtra("forBiometricAuth", true);
                activity.startActivity(currentActivity);
                ((cmApp) activity.getApplication()).tbd.put("CurrentActivity", activity);
            } else if (index2 >= 0) {
                // Cookies are cleared and flushed before the SSO and CMAUTH screens so their web
                // login starts without the previous session.
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
                Intent currentActivity2 = new Intent(activity, SetupCredentialsSSOViewController.class);
                currentActivity2.putExtra("profileGroupIndex", index2);
                currentActivity2.putExtra("forBiometricAuth", true);
                activity.startActivity(currentActivity2);
                ((cmApp) activity.getApplication()).tbd.put("CurrentActivity", activity);
            } else if (index3 >= 0) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
                Intent currentActivity3 = new Intent(activity, SetupCredentialsCMAUTHViewController.class);
                currentActivity3.putExtra("profileGroupIndex", index3);
                currentActivity3.putExtra("forBiometricAuth", true);
                activity.startActivity(currentActivity3);
                ((cmApp) activity.getApplication()).tbd.put("CurrentActivity", activity);
            }
        } else if (!(this.alertDialog == null || !this.alertDialog.isShowing())) {
            // a prompt is already on screen
        } else {
            // Posted to the UI thread because dialogs must be built and shown on the main thread.
            activity.runOnUiThread(new PasswordPromptTask(this,activity));
        }
    }

    public void deleteAlert(Alert alert) {
        ArrayList<Alert> tmp = new ArrayList<>();
        tmp.add(alert);
        deleteAlerts(tmp);
    }

    /**
     * Sends one deleteAlertsRequest for all given alerts. Failures are only logged, so callers get
     * no signal that the delete did not happen.
     */
    public void deleteAlerts(ArrayList<Alert> alerts) {
        try {
            ServiceConnect conn = new ServiceConnect();
            Document doc = DocumentHelper.createDocument();
            Namespace ns = new Namespace("", "http://campusm.example/campusm");
            Element node = doc.addElement(new QName("deleteAlertsRequest", ns));
            String updt = TTCalendarUtilKt.toServiceString(Calendar.getInstance());
            NetworkHelper.createdom4jElementWithContent(node, "personId", personId);
            NetworkHelper.createdom4jElementWithContent(node, "password", password);
            NetworkHelper.createdom4jElementWithContent(node, "updt", updt);
            Element alertsEl = node.addElement("alerts");
            Iterator<Alert> it = alerts.iterator();
            while (it.hasNext()) {
                Alert alert = it.next();
                Element alertEl = alertsEl.addElement("alert");
                NetworkHelper.createdom4jElementWithContent(alertEl, "code", alert.getCode());
                NetworkHelper.createdom4jElementWithContent(alertEl, "dt", alert.getFormattedDate());
                NetworkHelper.createdom4jElementWithContent(alertEl, "note", alert.getTitle());
                NetworkHelper.createdom4jElementWithContent(alertEl, "message", alert.getMessage());
                String read = "N";
                if (alert.isRead()) {
                    read = "Y";
                }
                NetworkHelper.createdom4jElementWithContent(alertEl, "read", read);
            }
            conn.app = this;
            conn.dom4jpayload = doc;
            conn.url = getBaseUrl(this) + "/deleteAlerts";
            HashMap resp = conn.callService();
            // No response means nothing is updated and state is not saved.
            if (resp == null) {
                return;
            }
            if (resp.get("returnStatus") != null) {
                // Only a success status of type "S" moves notificationLastUpdated forward. The
                // server's timestamp is preferred; otherwise the time this request was built is
                // used.
                if (((HashMap) resp.get("returnStatus")).get("type").equals("S")) {
                    if (((HashMap) resp.get("returnStatus")).containsKey("timestamp")) {
                        ((HashMap) this.startupData).put("notificationLastUpdated", ((HashMap) resp.get("returnStatus")).get("timestamp"));
                    } else {
                        this.startupData.put("notificationLastUpdated", updt);
                    }
                    saveState();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteAllLoginData() {
        dh.deleteAllStartupData();
        dh.deleteAllAEK();
        dh.deleteAllInsight();
        dh.deleteCalendarData();
        recentManager.deleteAllRecentData();
    }

    public void deleteCacheDir() {
        // From API 30 the whole cache dir is removed. Earlier versions remove only the image and
        // file cache subdirectories.
        if (Build.VERSION.SDK_INT >= 30) {
            deleteRecursively(Utils.GetFileCacheDir(this.getApplicationContext(), null));
        } else {
            deleteRecursively(Utils.GetFileCacheDir(this.getApplicationContext(), "cmImageCacheDir"));
            deleteRecursively(Utils.GetFileCacheDir(this.getApplicationContext(), "cmCacheFileDir"));
        }
    }

    @Override
    public void didEnterRegion(Region region) {
        Dbg.v("BEACONS", "Did Enter Region for " + region);
        // The notifier fans ranging results out to listeners, then runs each newly seen beacon
        // through processBeacon.
        this.beaconManager.addRangeNotifier(new RangeNotifier() {

            public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
                if (cmApp.this.beaconInRangeListeners.size() > 0) {
                    for (OnBeaconInRangeListener listener : cmApp.this.beaconInRangeListeners) {
                        try {
                            listener.onBeaconInRange(collection, region);
                        } catch (Exception e) {
                            // A listener that throws is dropped so it is not called again.
                            cmApp.this.beaconInRangeListeners.remove(listener);
                            e.printStackTrace();
                        }
                    }
                }
                for (Beacon b : collection) {
                    boolean process = true;
                    // each beacon is only handled the first time it is seen
                    for (Beacon eb : cmApp.this.beaconList) {
                        if (b.equals(eb)) {
                            process = false;
                            Dbg.i("BEACON", "Prevented beacon with UUID " + b.getId1() + " from triggering due to duplication.");
                            break;
                        }
                    }
                    if (process) {
                        try {
                            // The beacon is recorded before processing, so a beacon whose
                            // processing throws is still treated as seen and is not retried.
                            cmApp.this.beaconList.add(b);
                            cmApp.processBeacon(cmApp.this, b, region);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        });
        try {
            // Ranging starts only after the notifier is registered, so the first results already
            // reach it.
            this.beaconManager.startRangingBeaconsInRegion(region);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public long addHitToInsight(String hitType,String hitDescription){
        // Returns -1 without recording anything when the type, the description or the profile is
        // missing, or when the description or the profile is empty.
        if(hitType != null && hitDescription != null && profileId != null && !profileId.isEmpty()&& !hitDescription.isEmpty()) {
            return addHitToInsightExtendedParams(hitType, hitDescription, null, null, null, null, null, null);
        }
        return -1;
    }

    public long addHitToInsightExtendedParams(String hitType ,String hitDescription,String hitMetric, String extraParamOne, String extraParamTwo, String extraParamThree, String extraParamFour, String extraParamFive){
    long result = -1;
        if(hitType != null && hitDescription != null && profileId != null && !profileId.isEmpty()) {
            // Unknown hit types are rejected with -1 before anything is written.
            if(!(Arrays.asList(hitTypes).contains(hitType))) return -1;
                if(!hitDescription.isEmpty()){
                    Dbg.d("cmApp:addHitToInsightExtendedParams","adding an insight record for hit type :" + hitType + "and desc: "+ hitDescription);
                    result = dh.insertInsightRecord(this.profileId, hitType, hitDescription, TTCalendarUtilKt.toServiceString(Calendar.getInstance()),hitMetric,extraParamOne,extraParamTwo,extraParamThree,extraParamFour,extraParamFive);
                }
        }
    return result;
    }

    public void addNotificationActionListener(NotificationActionListener listener) {
        // Only one notification listener is kept; registering a new one replaces the previous one.
        notificationActionListeners.clear();
        notificationActionListeners.add(listener);
    }

    public void addOnBeaconInRangeListener(OnBeaconInRangeListener listener) {
        // No duplicate check here, so a listener added twice is called twice.
        beaconInRangeListeners.add(listener);
    }

    public void addOnonRetrieveCalendarRequestListeners(OnRetrieveCalendarRequestComplete listener) {
        // Added at most once, judged by equals.
        if (!calendarRequestListeners.contains(listener)) {
            calendarRequestListeners.add(listener);
        }
    }

    public void clearHistoryList() {
        // Replacing a value for an existing key is not a structural change, so it is allowed
        // during this iteration. The map is emptied once every activity has been finished.
        for (Map.Entry<String, Object> entry : tbd.entrySet()) {
            if (entry.getValue() != null) {
                ((Activity) entry.getValue()).finish();
                tbd.put(entry.getKey(), null);
            }
        }
        tbd.clear();
    }
}
