/*
 * Shows and edits two attendance settings: automatic check-in, stored per profile through app.dh,
 * and the notification sound flag, stored in shared preferences. Each switch writes its new value
 * first and then calls updateViews, which reads both values back and resets the switches, labels
 * and Bluetooth warning. onResume runs the same refresh so the screen follows Bluetooth changes
 * made elsewhere. Turning auto check-in on while Bluetooth is off also opens a dialog offering the
 * Bluetooth settings.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.object.AttendanceAutoCheckInPreference;
import com.pelnobex.campusm.util.DataHelper;

/**
 * Fragment screen whose view fields are set once in onCreateView and rewritten by updateViews.
 */
public class SettingsAttendance extends Fragment
{
	/**
	 * Kept as fields so updateViews can reset their text and visibility after onCreateView has
	 * finished.
	 */
	private TextView          labelSwitch;
	private TextView          messageAttendance;
	private TextView          messageBluetooth;
	private LinearLayout      bluetoothLayout;
	private TextView          enableSoundLabel;

	/**
	 * Application object that supplies the data helper dh and the profileId the auto check-in
	 * preference is keyed by.
	 */
	private cmApp	            app;
	private View	            rootView;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_settings_attendance, container, false);

		Switch swAutomatic = (Switch)rootView.findViewById(R.id.swAutomatic);
		Switch swEnableSound = (Switch)rootView.findViewById(R.id.swEnableSound);

		labelSwitch = (TextView)rootView.findViewById(R.id.tvSwitchLabel);
		messageAttendance = (TextView)rootView.findViewById(R.id.tvAttendanceMessage);
    messageBluetooth = (TextView)rootView.findViewById(R.id.tvBluetoothMessage);
    enableSoundLabel = (TextView)rootView.findViewById(R.id.tvEnableSoundLabel);

    bluetoothLayout = (LinearLayout)rootView.findViewById(R.id.llBluetooth);
		app = (cmApp)getActivity().getApplication();
		
		swAutomatic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {		
        // The switch is stored as 1 when on and 0 when off, which is what the isPreference(1) test
        // in updateViews reads back.
        AttendanceAutoCheckInPreference pref = new AttendanceAutoCheckInPreference(app.profileId, ((isChecked)?1:0));
        
        // Saved before updateViews runs so the refresh reads the new value rather than the old
        // one.
        app.dh.setAutoCheckInPreference(pref);
              
        //This will trigger updating the view contents
        updateViews();
        		
        /**
         * 	If Bluetooth is not switched on, prompt the user to open the Bluetooth settings.
         */
        if(isChecked && !isBluetoothEnabled())
        {
          // Shown only when the switch was turned on and Bluetooth is off; the buttons are handed
          // listeners built on this fragment.
          new AlertDialog.Builder(getActivity())
          .setTitle(DataHelper.getDatabaseString(getString(R.string.lp_BTdisabled)))
          .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_turnOnBTForAutoCheckin)))
          .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_BTSettings)), new OpenBluetoothSettingsClickListener(SettingsAttendance.this))
          .setNegativeButton(DataHelper.getDatabaseString(getString(R.string.lp_later)), new DismissDialogClickListener(SettingsAttendance.this))
          .create().show();
        }
      }
      
    });
    
    swEnableSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        // Mode 0 is private mode; updateViews reads the same file and key, defaulting to true.
        SharedPreferences prefs = SettingsAttendance.this.getActivity().getSharedPreferences("cmPrefs", 0);
        
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("NOTIFICATION_SOUND", isChecked);
        // apply writes to disk in the background but updates the in-memory values at once, so the
        // updateViews call that follows already sees the new state.
        edit.apply();

        //This will trigger updating the view contents
        updateViews();
      }
      
    });
		
		return rootView;
	}
	
	/**
	 * 	Calls updateViews() to refresh the contents of the fragment screen.
	 */
	@Override
	public void onResume()
	{
	  super.onResume();
	  // Rerun on every resume so the Bluetooth warning reflects changes made in system settings
	  // while this screen was hidden.
	  updateViews();
	}
    
  /**
   * 	Returns whether the device has a Bluetooth adapter that is switched on.
   */
  private boolean isBluetoothEnabled()
  {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // A device without Bluetooth hardware gets a null adapter and counts as disabled.
    return adapter != null && adapter.isEnabled();
  }
  
  /**
   * Update the view controls to reflect the stored auto check-in and sound settings.
   */
  @SuppressLint("NewApi")
  private void updateViews()
  {
    //Auto check-in is off unless a stored preference turns it on
    boolean attendanceMarkedForBluetooth = false;
    
    AttendanceAutoCheckInPreference pref = app.dh.getAttendanceAutoCheckInPreference(app.profileId);
    
    // With no stored preference, auto check-in stays off.
    if(pref != null) attendanceMarkedForBluetooth = pref.isPreference(1);

		boolean soundEnabled = getActivity().getSharedPreferences("cmPrefs", 0).getBoolean("NOTIFICATION_SOUND", true);
		
		Switch swAutomatic = (Switch)rootView.findViewById(R.id.swAutomatic);
		Switch swEnableSound = (Switch)rootView.findViewById(R.id.swEnableSound);
		
		// setChecked calls a change listener only when the state differs, so after a user toggle
		// these calls find the switch already matching the stored value and write nothing again.
		swAutomatic.setChecked(attendanceMarkedForBluetooth);
		swEnableSound.setChecked(soundEnabled);

		labelSwitch.setText(DataHelper.getDatabaseString(getString(R.string.lp_autoCheckIn)));
    // The message differs depending on whether auto check-in is on or off.
    messageAttendance.setText((attendanceMarkedForBluetooth)?DataHelper.getDatabaseString(getString(R.string.lp_autoRecordAttendance_PNtoConfirmRecording)):DataHelper.getDatabaseString(getString(R.string.lp_turnOnAutoCheckin_PNtoConfirmRecording)));
		enableSoundLabel.setText(DataHelper.getDatabaseString(getString(R.string.lp_notificationSound)));

		// The warning row is shown whenever Bluetooth is off, even with auto check-in off, and
		// uses GONE otherwise so it takes no space.
		if(isBluetoothEnabled() == false)
		{
		  bluetoothLayout.setVisibility(View.VISIBLE);
		  messageBluetooth.setText(DataHelper.getDatabaseString(getString(R.string.lp_BTmustBeOn_toAutoCheckIn)));
		}
		else bluetoothLayout.setVisibility(View.GONE);
  }
}
