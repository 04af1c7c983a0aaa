/*
 * Serves the requests a page sends for pictures, addresses, the device location and nearby
 * beacons, and answers each through the script callback named in the request. A request starts a
 * dialog, a permission request or another activity; the result comes back through listeners
 * registered on the FragmentHolder. Every answer goes through callPage, which finds the web view
 * of the page that asked, or of the home page when there is none. The picture path runs
 * showImagePicker, then startForImage, the activity result, readImage, the crop screen and
 * CropListener, in that order.
 */
package com.pelnobex.campusm.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.GUIElement.IImagecropListener;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.ImageCropFragment;
import com.pelnobex.campusm.fragment.ImagePicker;
import com.pelnobex.campusm.fragment.LocationPicker;
import com.pelnobex.campusm.fragment.WebApp;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.councilm.dialog.PostcodeDialog;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.LocationBeacon;

import org.altbeacon.beacon.Beacon;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The web page requests FragmentHolder.performAction hands on: the image picker (dialog 1: take or
 * pick a picture, crop it and hand it over), the address picker (dialog 0), the stored address,
 * the device location and the beacons in range. Each answers the page that asked through the
 * callback it named: cb("complete", ...), cb("cancel") or cb("error", message).
 */
class WebActionHelper {

	/**
	 * Each listener registered in startForImage compares the returned code with one of these, so
	 * the camera and gallery results cannot be mixed up.
	 */
	static final int REQUEST_CAMERA = 1101;
	static final int REQUEST_GALLERY = 1102;

	/**
	 * Supplies the fragment manager, permission requests, activity results and the app object that
	 * every request here goes through.
	 */
	final FragmentHolder holder;
	/** The page that asked; null for the home page. */
	final Fragment page;

	WebActionHelper(FragmentHolder holder, Fragment page) {
		this.holder = holder;
		this.page = page;
	}

	/**
	 * Runs script in the page: a web app runs it once its page shows again; another screen's
	 * page only while the screen is shown.
	 */
	void callPage(String script) {
		if (page instanceof WebApp) {
			((WebApp) page).runPageScript(script);
			return;
		}
		// With no page the home fragment is looked up by tag. A fragment without a view yields
		// null from getView, findWebView returns null for that, and the script is dropped without
		// an error.
		Fragment target = (page != null) ? page : holder.fragmentManager.findFragmentByTag(FragmentHolder.TAG_HOME);
		WebView webView = (target != null) ? findWebView(target.getView()) : null;
		if (webView != null) {
			webView.evaluateJavascript(script, null);
		}
	}

	/**
	 * Depth-first search that returns the first WebView in child order. A null view matches
	 * neither instanceof test and gives null.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// Image picker
	// ************

	void showImagePicker(final Bundle extras) {
		// Each route's listener dismisses the picker before it starts, so the dialog is gone when
		// the camera, the gallery or the permission prompt appears.
		final ImagePicker picker = new ImagePicker();
		picker.setTakePictureListener(new ImagePicker.OnImagePickerTakePictureListener() {
			@Override
			public void onOnImagePickerReturn() {
				picker.dismiss();
				// Only the capture route asks for the CAMERA permission; the gallery route below
				// starts its activity without a permission request.
				holder.requestPermissions(new String[]{Manifest.permission.CAMERA}, null, new OnPermissionRequestListener() {
					@Override
					public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
						// An empty result array, as from an interrupted request, counts as a
						// denial and the page gets a cancel.
						if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							startForImage(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA, extras);
						} else {
							callPage(extras.getString(ImagePicker.TAG_EXTRA_CB) + "(\"cancel\");");
						}
					}
				});
			}
		});
		picker.setUseExistingListener(new ImagePicker.OnImagePickerUseExistingListener() {
			@Override
			public void onOnImagePickerReturn() {
				picker.dismiss();
				startForImage(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY, extras);
			}
		});
		picker.show(holder.fragmentManager, "_IMAGEPICKER");
	}

	/**
	 * The picture comes back in onActivityResult: it is cropped to the page's width and height;
	 * none (cancelled) is reported to the page.
	 */
	private void startForImage(Intent intent, final int requestCode, final Bundle extras) {
		// The listener is registered before the activity starts, so it is already in place when
		// the result arrives. Results with other codes leave it registered; the first matching one
		// removes it, so a later result with the same code is not handled twice.
		holder.addOnActivityResultListener(new FragmentHolder.OnActivityResultListener() {
			@Override
			public void onActiviyResult(int code, int resultCode, Intent data) {
				if (code != requestCode) {
					return;
				}
				holder.removeOnActivityResultListener(this);
				// RESULT_CANCELED, a missing intent or an image that could not be read all end in
				// the same cancel callback.
				Bitmap image = (resultCode == Activity.RESULT_OK && data != null) ? readImage(data) : null;
				if (image == null) {
					callPage(extras.getString(ImagePicker.TAG_EXTRA_CB) + "(\"cancel\");");
					return;
				}
				// The crop screen gets the page's own extras, both flat and nested under
				// ARG_IMAGE_PARAM_BUNDLE, plus the bitmap and a listener that leads back to this
				// helper.
				Bundle args = new Bundle(extras);
				args.putParcelable(ImageCropFragment.ARG_PENDING_CROP_IMAGE, image);
				args.putBundle(ImageCropFragment.ARG_IMAGE_PARAM_BUNDLE, extras);
				args.putSerializable(ImageCropFragment.ARG_IMAGE_CROP_LISTENER, new CropListener(WebActionHelper.this));
				holder.navigate(-1, new ImageCropFragment(), args);
			}
		});
		holder.app.removeGoHomeListener();
		holder.startActivityForResult(intent, requestCode);
	}

	/** The camera's picture, or the picked one. */
	private Bitmap readImage(Intent data) {
		try {
			// Without a URI the camera's small bitmap is read from the "data" extra, which
			// ACTION_IMAGE_CAPTURE returns when no output location is given.
			if (data.getData() == null) {
				return (data.getExtras() != null) ? (Bitmap) data.getExtras().get("data") : null;
			}
			// A picked image arrives as a content URI and is decoded from its stream, which the
			// finally block closes. Data that cannot be decoded gives null, and the page gets a
			// cancel.
			InputStream in = holder.getContentResolver().openInputStream(data.getData());
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "WebActionHelper : readImage : ");
			return null;
		}
	}

	/**
	 * Hands the cropped picture to the page as a data URL. The helper is not kept when the screen
	 * is rebuilt from saved state, and nothing is handed over then.
	 */
	static class CropListener extends IImagecropListener {
		transient WebActionHelper helper;

		CropListener(WebActionHelper helper) {
			this.helper = helper;
		}

		/**
		 * Left empty, so a crop cancelled by the user sends nothing to the page.
		 */
		@Override
		public void cancelCropping() {
		}

		@Override
		public void finishCroppingWithImage(byte[] imageData, double latitude, double longitude, String createDate, Bundle args) {
			// Both checks end silently; the page gets neither a complete nor a cancel callback in
			// these cases.
			if (helper == null || args == null) {
				return;
			}
			String format = args.getString(ImagePicker.TAG_EXTRA_FORMAT);
			// Only the data URL's label depends on the format; the bytes are passed on unchanged.
			// For example "png" gives image/png, while a missing or any other format gives
			// image/jpeg.
			String type = (format != null && format.contains("png")) ? "image/png" : "image/jpeg";
			// NO_WRAP keeps the base64 text on one line, and JSONObject.quote escapes the URL and
			// wraps it in double quotes so it is a valid string literal, e.g.
			// onImg("complete","data:image/jpeg;base64,...").
			helper.callPage(args.getString(ImagePicker.TAG_EXTRA_CB) + "(\"complete\","
					+ JSONObject.quote("data:" + type + ";base64," + Base64.encodeToString(imageData, Base64.NO_WRAP)) + ");");
		}
	}

	// Addresses
	// *********

	/**
	 * Looks the address up by postcode with the service of the app's address profile group (the
	 * one GetLocalInformation uses).
	 */
	void showAddressPicker(Bundle extras) {
		// The callback name is read from LocationPicker.TAG_EXTRA_PARAMS here, not from the cb key
		// that sendLocation and sendBeacons read.
		final String callback = extras.getString(LocationPicker.TAG_EXTRA_PARAMS);
		Bundle args = new Bundle();
		if (holder.app.profileGroups != null) {
			// The first ADDRESS group whose authAccess is a map is used; with none, the dialog
			// gets no service arguments at all.
			for (Object group : holder.app.profileGroups) {
				if (group instanceof HashMap && "ADDRESS".equals(((HashMap) group).get("type")) && ((HashMap) group).get("authAccess") instanceof HashMap) {
					HashMap authAccess = (HashMap) ((HashMap) group).get("authAccess");
					args.putString(PostcodeDialog.ARG_SERVICE_URL, (String) authAccess.get("authEndpoint"));
					args.putString(PostcodeDialog.ARG_SERVICE_USER, (String) authAccess.get("authUsername"));
					args.putString(PostcodeDialog.ARG_SERVICE_PASS, (String) authAccess.get("authPassword"));
					break;
				}
			}
		}
		final PostcodeDialog dialog = new PostcodeDialog();
		dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
		dialog.setArguments(args);
		// A selection from a list only sends the address; the dialog stays open until it is
		// closed.
		dialog.setPostcodeSelectedListener(new PostcodeDialog.OnPostcodeSelectedListener() {
			@Override
			public void onPostcodeSelected(CouncilAddress address, String postcode) {
				sendAddress(callback, address.getAddress(), address.getPostcode(), address.getPropertyId());
			}
		});
		// A lookup that returns a single address sends it and dismisses the dialog itself.
		dialog.setOneReturnListener(new PostcodeDialog.OnOnePostcodeReturnListener() {
			@Override
			public void onOnPostcodeReturn(CouncilAddress address, String postcode) {
				sendAddress(callback, address.getAddress(), address.getPostcode(), address.getPropertyId());
				dialog.dismiss();
			}
		});
		// Dismissing the dialog in any way sends a cancel to the page.
		dialog.setOnDialogDismissedListener(new PostcodeDialog.OnDialogDismissedListener() {
			@Override
			public void onDialogDismissed() {
				callPage(callback + "(\"cancel\");");
			}
		});
		dialog.show(holder.fragmentManager, "_ADDRESSDIALOG");
	}

	/** The address stored for the profile (address sign-in or the address picker of the settings). */
	void sendStoredAddress(Bundle extras) {
		String callback = extras.getString(LocationPicker.TAG_EXTRA_PARAMS);
		// An empty stored address, as when none has been saved, gives an error callback instead of
		// an empty complete.
		if (holder.app.getUserAddress().length() == 0) {
			callPage(callback + "(\"error\",\"no stored address\");");
		} else {
			sendAddress(callback, holder.app.getUserAddress(), holder.app.getUserPostcode(), holder.app.getUserPropertyID());
		}
	}

	/**
	 * Null parts become empty strings, so the page always receives all three fields as strings,
	 * e.g. cb("complete",{"address":"...","postcode":"...","propertyId":""}).
	 */
	private void sendAddress(String callback, String address, String postcode, String propertyId) {
		try {
			JSONObject json = new JSONObject();
			json.put("address", address != null ? address : "");
			json.put("postcode", postcode != null ? postcode : "");
			json.put("propertyId", propertyId != null ? propertyId : "");
			callPage(callback + "(\"complete\"," + json + ");");
		} catch (Exception e) {
			AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "WebActionHelper : sendAddress : ");
		}
	}

	// Location and beacons
	// ********************

	/** The app's last known location (kept by cmApp). */
	void sendLocation(Bundle extras) {
		// Reads the static field once; it is null until the app has stored a location.
		Location location = cmApp.currentLocation;
		if (location == null) {
			callPage(extras.getString("cb") + "(\"error\",\"location unavailable\");");
		} else {
			// The three numbers are written straight into the script as numeric arguments, e.g.
			// cb("complete",51.5,-0.12,20.0), with accuracy in metres.
			callPage(extras.getString("cb") + "(\"complete\"," + location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy() + ");");
		}
	}

	/** The beacons seen so far, with their touchpoint and position when includePos is Y. */
	void sendBeacons(Bundle extras) {
		try {
			// "Y" or "true" in any letter case turns positions on; a missing value or anything
			// else turns them off.
			boolean includePos = "Y".equalsIgnoreCase(extras.getString("includePos")) || "true".equalsIgnoreCase(extras.getString("includePos"));
			JSONArray beacons = new JSONArray();
			// The loop runs over a copy, so changes to the app's beacon collection during the loop
			// do not affect it.
			for (Beacon beacon : new ArrayList<Beacon>(holder.app.getInteractiveBeacons())) {
				JSONObject json = new JSONObject();
				json.put("uuid", String.valueOf(beacon.getId1()));
				json.put("major", String.valueOf(beacon.getId2()));
				json.put("minor", String.valueOf(beacon.getId3()));
				if (includePos) {
					// The lookup uses the same id strings that were just stored. When several
					// location rows match, each overwrites the last, so the last one wins; when
					// none match, locRef and posCode are left out.
					for (LocationBeacon location : holder.app.dh.getBeacons(holder.app.profileId, json.getString("uuid"), json.getString("major"), json.getString("minor"))) {
						json.put("locRef", location.getLocRef());
						json.put("posCode", location.getPosCode());
					}
				}
				beacons.put(json);
			}
			callPage(extras.getString("cb") + "(\"complete\"," + beacons + ");");
		} catch (Exception e) {
			AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "WebActionHelper : sendBeacons : ");
		}
	}
}
