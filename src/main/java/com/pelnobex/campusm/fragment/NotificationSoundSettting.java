/*
 * Shows notification sound switches tied to two flags on the application object and saves them
 * whenever the user toggles one. onCreateView copies the flags into the switches before
 * registering this fragment as their listener. onCheckedChanged writes the changed flag back and
 * persists it with saveState. The attendance row and its header are hidden when the current
 * profile has no attendance menu item.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.ActionBroker;

/**
 * 
 *updating sounds settings functionality of notofications and attendace(if module enabled)
 * 
 */
public class NotificationSoundSettting extends Fragment implements CompoundButton.OnCheckedChangeListener{
	
	private View rootView;
	private cmApp app;
	private Switch attendanceSwitch;
	private Switch generalSwitch;
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both switches share this one listener, so the sender is matched by reference to choose
		// which flag to update.
		if(buttonView==attendanceSwitch)
		{
			app.isAttendNotifcationEnable=isChecked;
			app.saveState();
		}else if(buttonView==generalSwitch)
		{
			app.isGeneralNotificationEnable=isChecked;
			app.saveState();
		}
		
	}
	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_sound_setting, container,false);
		
		app = (cmApp) getActivity().getApplication();
		attendanceSwitch = (Switch) rootView.findViewById(R.id.swAttendance);
		attendanceSwitch.setChecked(app.isAttendNotifcationEnable);
		
		generalSwitch = (Switch) rootView.findViewById(R.id.swGeneral);
		generalSwitch.setChecked(app.isGeneralNotificationEnable);
		
		// Listeners are attached only after both switches hold their stored values, so building
		// the screen never triggers a saveState call.
		attendanceSwitch.setOnCheckedChangeListener(this);
		
		generalSwitch.setOnCheckedChangeListener(this);
		
		cmApp app =(cmApp)(getActivity().getApplication());
		// The attendance section stays visible only when the database holds an attendance menu
		// item for the current profileId.
		boolean isAttendanceModuleEnabled=app.dh.haveMenuItemWithCode(app.profileId, ActionBroker.MENU_OPTION_ATTENDANCE);
		
		if(!isAttendanceModuleEnabled)
		{
			rootView.findViewById(R.id.llAttendaceSetting).setVisibility(View.GONE);
			rootView.findViewById(R.id.headerSp).setVisibility(View.GONE);
		}
		return rootView;
	}
	
	
}
