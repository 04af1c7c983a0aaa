/*
 * Reacts to a school picked in the school dialog: it logs the choice, stores the school among the
 * flow schools, and then asks the owning FlowServicePushNotifications to update the given flow at
 * its index.
 */
package com.pelnobex.councilm.helper;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.councilm.dialog.SchoolDialog;
import com.pelnobex.councilm.object.School;
import com.pelnobex.councilm.object.StartupFlow;

class SchoolSelectionListener extends SchoolDialog.OnSchoolSelectedListener {
	
	final FlowServicePushNotifications notifications;
	final StartupFlow flow;
	/**
	 * The position of the flow, passed back unchanged to modifySchoolFlow so that it can update
	 * that flow.
	 */
	final int flowIndex;
	
	
	SchoolSelectionListener(FlowServicePushNotifications gcm, StartupFlow flow, int flowIndex){
		this.notifications = gcm;
		this.flow = flow;
		this.flowIndex = flowIndex;
	}
	
	@Override
	public void onSelected(School school) {
		Dbg.e("SCHOOL",AppHelpers.newStringBuilder("Selected school: ").append(school.getName()).append(" (").append(school.getId()).append(")").toString());
		notifications.app.dh.insertFlowSchool(school);
		notifications.app.dh.getFlowSchools();
		
		notifications.modifySchoolFlow(flow, flowIndex);
		
	}
}
