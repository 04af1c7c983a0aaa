package com.pelnobex.campusm.iaap.iaap_geolocation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import app.helpers.AppHelpers;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.iaap.ProductsDataModel;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

import org.json.JSONObject;

/**
 * Bridges device location into a web view: asks for fine-location permission, checks location
 * settings, takes one fix and pushes it to the page as part of the product state.
 */
public class IaapGeoLocationHelper {

	cmApp app;
	WebView webView;
	Activity activity;
	ProductsDataModel productsModel;
	private LocationRequest locationRequest;
	private FusedLocationProviderClient locationClient;
	/**
	 * One shared callback instance, so removeLocationUpdates in its own handler stops exactly the
	 * request that updateLocation started.
	 */
	public LocationUpdateCallback mLocationCallBack = new LocationUpdateCallback();
	Location location;
	/**
	 * Both flags start false, so the first handleGeoLocationCallback always goes through the
	 * permission request before any location update.
	 */
	private boolean permissionGranted = false;
	private boolean locationSettingsOk = false;
	FragmentHolder.OnActivityResultListener activityResultListener;
	/**
	 * Request code for the settings-resolution dialog; the activity-result listener ignores
	 * results with any other code.
	 */
	public final static int REQUEST_CODE_IAAP_LOCATION = 20001;

	public IaapGeoLocationHelper(Activity activity, cmApp app, WebView webView, ProductsDataModel productsModel) {
		super();
		this.app = app;
		this.webView = webView;
		this.activity = activity;
		this.productsModel = productsModel;
	}


	private OnPermissionRequestListener permissionListener = new OnPermissionRequestListener() {
		@Override public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
			// Only the first result is read; it assumes the request held the single fine-location
			// permission, and an empty grantResults counts as not granted.
			handlePermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED, false);
		}
	};
	/**
	 * Records the permission state and either asks for permission (only when asked to and not
	 * granted) or moves on to the settings check once granted.
	 */
	void handlePermissionResult(boolean geoLocationPermissionsGranted, boolean requestPermissionsIfNotAlreadyGiven) {
		this.permissionGranted = geoLocationPermissionsGranted;
		// if permission is now granted check the location settings
		if (!geoLocationPermissionsGranted && requestPermissionsIfNotAlreadyGiven){
			((FragmentHolder) activity).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, null, permissionListener);
		}else if(this.permissionGranted && !this.locationSettingsOk){
			// Skipped once settings are known to be satisfied, so a repeated grant does not check
			// them again.
			checkLocationSettings();
		}
	}
	/**
     * Checks whether the device location settings satisfy the location request,
     * and asks the user to resolve them if they do not.
	 **/
	public void checkLocationSettings() {
		try {
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(getLocationRequest());
			SettingsClient client = LocationServices.getSettingsClient(activity.getApplicationContext());
			Task<LocationSettingsResponse> task =client.checkLocationSettings(builder.build());
			// Listeners are bound to the activity, so they are dropped when it stops and no
			// callback runs against a stopped activity.
			task.addOnSuccessListener(activity, new OnSuccessListener() {
				@Override public void onSuccess(Object o) {
					LocationSettingsResponse response = (LocationSettingsResponse) o;
					// Cached so later calls to handleGeoLocationCallback go straight to
					// updateLocation.
					locationSettingsOk = true;
					updateLocation();
				}
			});
			task.addOnFailureListener(activity, new OnFailureListener() {
				@Override public void onFailure(@NonNull Exception e) {
					// Failures that the user cannot resolve from a dialog are dropped here,
					// leaving no location request running.
					if (e instanceof ResolvableApiException) {
						// Location settings are not satisfied, but this can be fixed by showing the user a dialog.
						try {
							//Remove listeners if already exist
							if (activityResultListener != null) {
								((FragmentHolder) activity).removeOnActivityResultListener(activityResultListener);
								// Only one result listener is kept; replacing it stops repeated
								// checks from stacking listeners that would each start updates.
								activityResultListener = null;
							}
							//Add Activity Result Listener
							activityResultListener = new FragmentHolder.OnActivityResultListener() {
								@Override public void onActiviyResult(int requestCode, int resultCode, Intent data) {
									// A cancelled dialog does nothing, and locationSettingsOk
									// stays false, so the next callback checks settings again.
									if (requestCode == REQUEST_CODE_IAAP_LOCATION && resultCode == Activity.RESULT_OK) {
										//Start location update
										updateLocation();
									}
								}
							};
							((FragmentHolder) activity).addOnActivityResultListener(activityResultListener);
							// Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
							ResolvableApiException resolvable = (ResolvableApiException) e;
							resolvable.startResolutionForResult(activity, REQUEST_CODE_IAAP_LOCATION);
						} catch (IntentSender.SendIntentException sendEx) {
							// Ignore the error.
						}
					}
				}
			});
		} catch (Exception ex) {
			StringBuilder _sb = AppHelpers.newStringBuilder("");
			AppHelpers.logError(ex, _sb,"IaapGeoLocationHelper : checkLocationSetting : ");
		}
	}
	/**
	 * Built once and reused, so the settings check and the update request use the same
	 * high-accuracy request.
	 */
	public LocationRequest getLocationRequest() {
		try {
			// Create the LocationRequest object
			if (locationRequest == null) {
				locationRequest = new LocationRequest();
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				// Asks for updates every 5 s and accepts them as often as every 1 s; only the
				// first is used before updates are removed.
				locationRequest.setInterval(5000);
				locationRequest.setFastestInterval(1000);
			}
			return locationRequest;
		} catch (Exception ex) {
			StringBuilder _sb = AppHelpers.newStringBuilder("");
			AppHelpers.logError(ex, _sb,"IaapGeoLocationHelper : getLocationRequest : ");
			// A null here reaches the settings builder and requestLocationUpdates, which then fail
			// inside their own catch blocks.
			return null;
		}

    }
	/**
     * Sends response to the asking product.
     */
	public void handleGeoLocationCallback() {
		try {
			sendGeoStateToWebview();
			if (permissionGranted && locationSettingsOk) {
				updateLocation();
			} else if (!permissionGranted) {
				// Now just request the permission from OS
				((FragmentHolder) activity).requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, null, permissionListener);
			} else {
				checkLocationSettings();
			}
		} catch (Exception ex) {
			StringBuilder _sb = AppHelpers.newStringBuilder("");
			AppHelpers.logError(ex, _sb,"IaapGeoLocationHelper : sendGeoLocationDataToWebview : ");
		}
    }
	/**
     * Sends current geo location data to the asking product.
     */
	public void sendGeoStateToWebview() {
		try {
			//Get productsConfigs from params of modal
			JSONObject _json = new JSONObject(productsModel.getProductConfig());
			//Insert instance and org code to this config
			_json.put("instanceId", String.valueOf(productsModel.getProductInstanceId()));
			_json.put("orgCode", cmApp.getOrgCode(app));
			//Create 'geolocation' JSON object and append to parent JSON object.
			JSONObject _geolocationJSON = new JSONObject();
			// Without a fix the page gets waiting=true with latitude and longitude 0, so callers
			// must check "waiting" rather than the coordinates.
			_geolocationJSON.put("waiting", location == null);
			_geolocationJSON.put("timestamp", System.currentTimeMillis());
			if (location == null) {
				_geolocationJSON.put("latitude", 0);
				_geolocationJSON.put("longitude", 0);
			} else {
				// Replaced with a fresh object, so once a fix exists "waiting" and "timestamp" are
				// not sent.
				_geolocationJSON = new JSONObject();
				_geolocationJSON.put("latitude", location.getLatitude());
				_geolocationJSON.put("longitude", location.getLongitude());
				_geolocationJSON.put("altitude", location.getAltitude());
				_geolocationJSON.put("accuracy", location.getAccuracy());
				_geolocationJSON.put("speed", location.getSpeed());
			}
			_json.put("geolocation", _geolocationJSON);
			//Send geolocation data to webview
			String _call = "_mawiSetState(" + _json + ")";
			// Must run on the UI thread that owns the web view.
			webView.evaluateJavascript(_call, null);
		} catch (Exception ex) {
			StringBuilder _sb = AppHelpers.newStringBuilder("");
			AppHelpers.logError(ex, _sb,"IaapGeoLocationHelper : sendGeoStateToWebview : ");
		}
	}
	/**
     * Start tracking location updates.
     */
	protected void updateLocation () {
		// Updates are delivered on the calling thread's looper, which therefore must have one.
		try {
			if(locationClient == null)
				locationClient =	LocationServices.getFusedLocationProviderClient(app);
			locationClient.requestLocationUpdates(getLocationRequest(), mLocationCallBack, Looper.myLooper());
		} catch(SecurityException ex) {
			StringBuilder _sb = AppHelpers.newStringBuilder("");
			Dbg.e("IaapGeoLocationHelper : startGoogleServiceLocationUpdates : ", _sb.append(ex.getMessage()).toString());
		}
	}

	/**
     * helper class to provide location update method for Fused Location Provider.
     */
	private class LocationUpdateCallback extends LocationCallback {
		@Override
        public void onLocationResult(LocationResult locationResult) {
			Location location = locationResult.getLastLocation();
			//Print location update.
			Dbg.i("Iaap Location  Update", AppHelpers.newStringBuilder("Long->").append(location.getLongitude())
					.append(", Lat->").append(location.getLatitude()).append(", Accuracy->").append(location.getAccuracy()).toString());
			// A smaller accuracy value means a tighter radius; for example a stored 20 m fix is
			// kept over a new 35 m one.
			if (IaapGeoLocationHelper.this.location == null || location.getAccuracy() <= IaapGeoLocationHelper.this.location.getAccuracy()) {
				IaapGeoLocationHelper.this.location = location;
			}
			//Remove location update
			locationClient.removeLocationUpdates(mLocationCallBack);
			//Send webview an update about location data,
			sendGeoStateToWebview();
		}
	}
}
