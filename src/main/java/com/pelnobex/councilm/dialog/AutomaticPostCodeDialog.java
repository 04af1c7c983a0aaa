/*
 * Shows a dialog that the user cannot cancel, waits for a location fix, and then offers a postcode
 * that the user can accept or decline. onCreateView inflates the layout and schedules a
 * DismissTimerTask 10,000 ms ahead. When the network provider is on and fine-location permission
 * is already granted, it also registers a LocationUpdateListener for network updates.
 * PostcodeLookupTask turns the latitude and longitude fields into a postcode on a background
 * thread. showPostcode then fills in the text, wires the OK and No buttons, and swaps the progress
 * bar for the content. onDestroyView unregisters the location listener.
 */
package com.pelnobex.councilm.dialog;

import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.councilm.object.LocationHelper;

import java.util.Timer;

public class AutomaticPostCodeDialog extends DialogFragment
{
  private Button        okButton, noButton;
  private View          rootView;
  private LinearLayout  contentLayout;
  private TextView      postcodeText;
  private ProgressBar   progressBar;
  private LocationManager        locationManager;
  private LocationUpdateListener locationListener;
  /**
   * PostcodeLookupTask reads these when it resolves a postcode, so they must hold the fix before
   * that task runs.
   */
  double latitude, longitude;

  boolean                        autoLookup = true;
  OnPostcodeAcquiredListener              postcodeListener;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Back presses and taps outside do not close the dialog, so it stays up until code dismisses
    // it.
    getDialog().setCancelable(false);
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

    rootView        = inflater.inflate(R.layout.dialog_auto_postcode, null);
    contentLayout   = (LinearLayout)rootView.findViewById(R.id.llContent);
    okButton        = (Button)rootView.findViewById(R.id.btnOK);
    noButton        = (Button)rootView.findViewById(R.id.btnNo);
    postcodeText    = (TextView)rootView.findViewById(R.id.tvPostcode);
    progressBar     = (ProgressBar)rootView.findViewById(R.id.pbLoading);

    locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    Timer timer = new Timer();
    // The same Timer goes to the location listener below, so both hold one handle on the pending
    // dismiss task.
    timer.schedule(new DismissTimerTask(this), 10000);

    locationListener = new LocationUpdateListener(this, timer);

    // Register the listener with the Location Manager to receive location updates
    if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && PermissionsHelper.checkPermissionsNoPrompt(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION))
      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, locationListener);

    return rootView;
  }

  @Override
  public void onDestroyView()
  {
    // Both are null if onCreateView never ran, hence the check. Removing updates stops callbacks
    // from reaching a dialog whose views are gone.
    if(locationManager != null && locationListener != null)
      locationManager.removeUpdates(locationListener);
    super.onDestroyView();
  }

  public void setOnPostcodeAcquiredListener(OnPostcodeAcquiredListener                  listener)
  {
    postcodeListener = listener;
  }

  /**
   * The dialog is passed in explicitly so nested helpers can call this. It touches views, so it
   * must run on the main thread. The OK listener captures this exact postcode string.
   */
  static void showPostcode(AutomaticPostCodeDialog                dialog, String postcode)
  {
    dialog.postcodeText.setText(postcode);
    dialog.okButton.setOnClickListener(new PostcodeClickListener(dialog, postcode));
    dialog.noButton.setOnClickListener(new DismissClickListener(dialog));

    dialog.contentLayout.setVisibility(View.VISIBLE);
    dialog.progressBar.setVisibility(View.GONE);
  }

  public abstract static class OnPostcodeAcquiredListener
  {
    public abstract void onPostcodeAcquired(String                postcode);
  }

  class PostcodeLookupTask extends AsyncTask<Void, Void, Void>
  {
    /**
     * Starts empty, so a lookup that never assigns it ends the same way as an empty result: the
     * dialog is dismissed.
     */
    String          postcode = "";

    @Override
    protected Void doInBackground(Void... voids)
    {
      postcode      = LocationHelper.getPostcodeFromLocation(latitude, longitude, getActivity());
      return null;
    }

    @Override
    protected void onPostExecute(Void                avoid)
    {
      super.onPostExecute(avoid);

      // Null and empty results both dismiss. isAdded keeps dismiss from being called on a fragment
      // that is no longer attached.
      if (postcode != null)
      {
        if(!postcode.equals(""))
        {
          showPostcode(AutomaticPostCodeDialog.this, postcode);
        }
        else
        {
          if(isAdded())
            dismiss();
        }
      }
      else
      {
        if(isAdded())
          dismiss();
      }
    }
  }
}
